/*
 * Runs the delayed step of RetryRunnable by calling checkSessionExpired with its context and true.
 */
package net.melronex.ordernow.api;

class RetryTask implements Runnable
{
  final RetryRunnable retryRunnable;

  RetryTask(RetryRunnable retryRunnable)
  {
    this.retryRunnable = retryRunnable;
  }

  @Override
  public void run()
  {
    retryRunnable.orderManager.checkSessionExpired(retryRunnable.context, true);
  }
}
