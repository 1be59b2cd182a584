/*
 * Schedules a session-expiry check: running it posts a RetryTask after delayMillis on a Handler
 * for the running thread's looper.
 */
package net.melronex.ordernow.api;

import android.content.Context;
import android.os.Handler;

class RetryRunnable implements Runnable
{
  final OrderManager orderManager;
  final Context context;
  final long delayMillis;

  RetryRunnable(OrderManager orderManager, Context context, long delayMillis)
  {
    this.orderManager = orderManager;
    this.context = context;
    this.delayMillis = delayMillis;
  }

  @Override
  public void run()
  {
    // new Handler() needs a Looper on the current thread, such as the main thread.
    new Handler().postDelayed(new RetryTask(this), delayMillis);
  }
}
