/*
 * Sends the first step of a consumer image change: a gateway POST carrying the consumer's
 * credentials and the bare file name, with the reply going to ImageUploadCallback. A null filePath
 * asks for the image to be removed.
 */
package net.melronex.ordernow.api;

import android.content.Context;

import java.util.HashMap;

import app.net.WebsiteConnector;

class ImageUploadTask implements Runnable
{
  final OrderManager orderManager;
  final String filePath;
  final Context context;
  final OrderManager.ResultCallback callback;
  final OrderManager.ResultCallback progressCallback;

  ImageUploadTask(OrderManager orderManager, String filePath, Context context, final OrderManager.ResultCallback callback, OrderManager.ResultCallback progressCallback)
  {
    this.orderManager = orderManager;
    this.filePath = filePath;
    this.context = context;
    this.callback = callback;
    this.progressCallback = progressCallback;
  }

  @Override
  public void run()
  {
    HashMap<String,String> params = new HashMap<String,String>();
    params.put("cmd", "consumer_image");
    // Requires a logged-in consumer; orderManager.consumer is read without a null check.
    params.put("uid", orderManager.consumer.uid);
    params.put("password", orderManager.consumer.password);
    // Only the part after the last slash is sent, e.g. /sdcard/pics/me.jpg gives me.jpg; a path
    // without a slash is sent whole since lastIndexOf returns -1.
    params.put("filename", filePath == null ? null : filePath.substring(filePath.lastIndexOf("/") + 1));
    if (OrderManager.partnerId != null) params.put("prid", OrderManager.partnerId);

    // Caching is switched off on the shared connector before the request.
    WebsiteConnector.getInstance().setUseCache(false);
    WebsiteConnector.getInstance().requestJson(context, WebsiteConnector.HttpMethod.POST,
        "gateway.php", params,
        new ImageUploadCallback(this));
  }
}
