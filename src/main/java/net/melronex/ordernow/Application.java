package net.melronex.ordernow;

import g.a.a.f_2;
import g.a.b.b;

import java.lang.ref.WeakReference;

import net.melronex.ordernow.api.OrderManager;
import net.melronex.ordernow.ui.scenes.BaseActivity;

public class Application extends android.app.Application
{
  public static WeakReference<BaseActivity> sceneRef = null;

  @Override
  public void onCreate()
  {
    super.onCreate();
    g.a.a.g_2.a fcBuilder = new g.a.a.g_2.a();
    fcBuilder.b(false);
    f_2.d(this, fcBuilder.a());
    h.a.a.a.f_2.a analyticsBuilder = h.a.a.a.f_2.c();
    analyticsBuilder.a(b.a);
    h.a.a.a.f_2.e(analyticsBuilder.b());
  }

  @Override
  public void onTrimMemory(int level)
  {
    super.onTrimMemory(level);
    OrderManager.getInstance().onLowMemory(getApplicationContext());
  }
}
