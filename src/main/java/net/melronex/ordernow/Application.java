/*
 * Sets up the process-wide application: installs the ViewPump interceptor at startup and forwards
 * memory-trim signals to the OrderManager singleton.
 */
package net.melronex.ordernow;

import io.github.inflationx.viewpump.ViewPump;

import java.lang.ref.WeakReference;

import net.melronex.ordernow.api.OrderManager;
import net.melronex.ordernow.ui.scenes.BaseActivity;

import strings.runtime.store.PhraseStore;

public class Application extends android.app.Application
{
  /**
   * Static weak reference, so holding the current activity here does not keep it alive; it starts
   * null and its get() can return null.
   */
  public static WeakReference<BaseActivity> sceneRef = null;

  @Override
  public void onCreate()
  {
    super.onCreate();
    // PhraseStore keeps the phrases in memory only; its interceptor records the string ids of
    // inflated views.
    ViewPump.Builder viewPumpBuilder = ViewPump.builder();
    viewPumpBuilder.addInterceptor(PhraseStore.INTERCEPTOR);
    ViewPump.init(viewPumpBuilder.build());
  }

  @Override
  public void onTrimMemory(int level)
  {
    super.onTrimMemory(level);
    // Called for every trim level, without checking its value.
    OrderManager.getInstance().onLowMemory(getApplicationContext());
  }
}
