/*
 * Asks the gateway to reset the password for an email address, without any consumer credentials,
 * and passes the reply to PasswordResetCallback.
 */
package net.melronex.ordernow.api;

import android.content.Context;

import java.util.HashMap;

import app.net.WebsiteConnector;

class PasswordResetTask implements Runnable
{
  final String email;
  final Context context;
  final OrderManager.ResultCallback callback;

  PasswordResetTask(OrderManager orderManager, String email, Context context, OrderManager.ResultCallback callback)
  {
    this.email = email;
    this.context = context;
    this.callback = callback;
  }

  @Override
  public void run()
  {
    HashMap<String,String> params = new HashMap<String,String>();
    params.put("cmd", "consumer_reset_password");
    params.put("email", email);
    // The partner id is added only when one is set.
    if (OrderManager.partnerId != null) params.put("prid", OrderManager.partnerId);

    WebsiteConnector.getInstance().setUseCache(false);
    WebsiteConnector.getInstance().requestJson(context, WebsiteConnector.HttpMethod.POST,
        "gateway.php", params,
        new PasswordResetCallback(this));
  }
}
