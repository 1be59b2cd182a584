/*
 * Sends the consumer logins request to the gateway with the consumer's credentials and passes the
 * reply to LoginsCallback.
 */
package net.melronex.ordernow.api;

import android.content.Context;

import java.util.HashMap;

import app.net.WebsiteConnector;

class LoginsTask implements Runnable
{
  final OrderManager orderManager;
  final Context context;
  final OrderManager.ResultCallback callback;

  LoginsTask(OrderManager orderManager, Context context, final OrderManager.ResultCallback callback)
  {
    this.orderManager = orderManager;
    this.context = context;
    this.callback = callback;
  }

  @Override
  public void run()
  {
    HashMap<String,String> params = new HashMap<String,String>();
    params.put("cmd", "consumer_logins");
    // Requires orderManager.consumer to be set; it is read without a null check.
    params.put("uid", orderManager.consumer.uid);
    params.put("password", orderManager.consumer.password);
    if (OrderManager.partnerId != null) params.put("prid", OrderManager.partnerId);

    WebsiteConnector.getInstance().setUseCache(false);
    // The boolean argument is true only when this is not a test build and no partner id is set, so
    // it is false whenever partnerId is given.
    WebsiteConnector.getInstance().executeRequest(context, WebsiteConnector.HttpMethod.POST,
        "gateway.php",
        params, !OrderManager.isTestBuild && OrderManager.partnerId == null,
        new LoginsCallback(this));
  }
}
