/*
 * Marks a set of notifications as seen: their ids are joined into one parameter and posted to the
 * gateway with the device session id and the current shop's uid, and the reply goes to
 * SeenNotificationsCallback.
 */
package net.melronex.ordernow.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

import app.net.WebsiteConnector;

class SeenNotificationsTask implements Runnable
{
  final OrderManager orderManager;
  final ArrayList<String> notificationIds;
  final Context context;
  final OrderManager.ResultCallback callback;

  SeenNotificationsTask(OrderManager orderManager, ArrayList<String> notificationIds, Context context, OrderManager.ResultCallback callback)
  {
    this.orderManager = orderManager;
    this.notificationIds = notificationIds;
    this.context = context;
    this.callback = callback;
  }

  @Override
  public void run()
  {
    // comma-separated list of the notification ids
    String nids = "";
    for (String nid : notificationIds)
    {
      // Example: ids a, b, c give a,b,c; an empty list sends an empty string.
      nids = nids + (nids == "" ? "" : ",") + nid;
    }

    HashMap<String,String> params = new HashMap<String,String>();
    params.put("cmd", "notification_seen");
    params.put("nids", nids);
    params.put("did", orderManager.deviceSessionId);
    // currentShop must be set; its uid is read without a null check.
    params.put("uuid", orderManager.currentShop.uid);
    if (OrderManager.partnerId != null) params.put("prid", OrderManager.partnerId);

    WebsiteConnector.getInstance().setUseCache(false);
    WebsiteConnector.getInstance().executeRequest(context, WebsiteConnector.HttpMethod.POST,
        "gateway.php",
        params, false,
        new SeenNotificationsCallback(this));
  }
}
