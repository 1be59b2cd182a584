/*
 * Sends a password change to the gateway: the stored uid and password authenticate the request,
 * and the old and new passwords go as separate parameters. PasswordUpdateCallback swaps the stored
 * password only after a successful reply.
 */
package net.melronex.ordernow.api;

import android.content.Context;

import java.util.HashMap;

import app.net.WebsiteConnector;

class PasswordUpdateTask implements Runnable
{
  final OrderManager orderManager;
  final String oldPassword;
  final String newPassword;
  final Context context;
  final OrderManager.ResultCallback callback;

  PasswordUpdateTask(OrderManager orderManager, String oldPassword, String newPassword, Context context, OrderManager.ResultCallback callback)
  {
    this.orderManager = orderManager;
    this.oldPassword = oldPassword;
    this.newPassword = newPassword;
    this.context = context;
    this.callback = callback;
  }

  @Override
  public void run()
  {
    HashMap<String,String> params = new HashMap<String,String>();
    params.put("cmd", "consumer_password");
    params.put("uid", orderManager.consumer.uid);
    // This is the currently stored password, which is sent apart from oldPassword as the caller
    // passed it.
    params.put("password", orderManager.consumer.password);
    params.put("old_password", oldPassword);
    params.put("new_password", newPassword);
    if (OrderManager.partnerId != null) params.put("prid", OrderManager.partnerId);

    WebsiteConnector.getInstance().setUseCache(false);
    WebsiteConnector.getInstance().requestJson(context, WebsiteConnector.HttpMethod.POST,
        "gateway.php", params,
        new PasswordUpdateCallback(this));
  }
}
