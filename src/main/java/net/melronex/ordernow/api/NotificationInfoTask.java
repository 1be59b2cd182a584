/*
 * Requests details for one notification from the gateway and hands the reply to
 * NotificationInfoCallback. It works without a logged-in consumer: the password and login session
 * id are then sent as null.
 */
package net.melronex.ordernow.api;

import android.content.Context;

import java.util.HashMap;

import app.net.WebsiteConnector;

class NotificationInfoTask implements Runnable
{
  final OrderManager orderManager;
  final String notificationId;
  final String deviceId;
  final String uuid;
  final Context context;
  final OrderManager.ResultCallback callback;

  NotificationInfoTask(OrderManager orderManager, String notificationId, String deviceId, String uuid, Context context, OrderManager.ResultCallback callback)
  {
    this.orderManager = orderManager;
    this.notificationId = notificationId;
    this.deviceId = deviceId;
    this.uuid = uuid;
    this.context = context;
    this.callback = callback;
  }

  @Override
  public void run()
  {
    HashMap<String,String> params = new HashMap<String,String>();
    params.put("cmd", "notification_info");
    // The uid parameter carries the notification id here, not the consumer uid.
    params.put("uid", notificationId);
    params.put("password", orderManager.consumer == null ? null : orderManager.consumer.password);
    // A null or empty deviceId falls back to the manager's deviceSessionId.
    params.put("did", deviceId != null && deviceId.length() > 0 ? deviceId : orderManager.deviceSessionId);
    // Null when there is no consumer or the consumer has no session.
    params.put("user_login_session_id", orderManager.consumer == null || orderManager.consumer.session == null ? null : orderManager.consumer.session.uid);
    params.put("uuid", uuid);
    if (OrderManager.partnerId != null) params.put("prid", OrderManager.partnerId);

    WebsiteConnector.getInstance().setUseCache(false);
    WebsiteConnector.getInstance().executeRequest(context, WebsiteConnector.HttpMethod.POST,
        "gateway.php", params, false,
        new NotificationInfoCallback(this));
  }
}
