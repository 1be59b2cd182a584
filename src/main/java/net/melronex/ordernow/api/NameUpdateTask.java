/*
 * Sends a consumer name change to the gateway, authenticated by the stored uid and password;
 * NameUpdateCallback applies the name locally only after the reply.
 */
package net.melronex.ordernow.api;

import android.content.Context;

import java.util.HashMap;

import app.net.WebsiteConnector;

class NameUpdateTask implements Runnable
{
  final OrderManager orderManager;
  final String name;
  final Context context;
  final OrderManager.ResultCallback callback;

  NameUpdateTask(OrderManager orderManager, String name, Context context, OrderManager.ResultCallback callback)
  {
    this.orderManager = orderManager;
    this.name = name;
    this.context = context;
    this.callback = callback;
  }

  @Override
  public void run()
  {
    HashMap<String,String> params = new HashMap<String,String>();
    params.put("cmd", "consumer_name");
    // orderManager.consumer must be non-null when run is called.
    params.put("uid", orderManager.consumer.uid);
    params.put("password", orderManager.consumer.password);
    params.put("name", name);
    if (OrderManager.partnerId != null) params.put("prid", OrderManager.partnerId);

    // Caching is switched off on the shared connector before the request.
    WebsiteConnector.getInstance().setUseCache(false);
    WebsiteConnector.getInstance().requestJson(context, WebsiteConnector.HttpMethod.POST,
        "gateway.php", params,
        new NameUpdateCallback(this));
  }
}
