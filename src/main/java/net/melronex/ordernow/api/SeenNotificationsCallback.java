/*
 * Reports the notification seen request as true on success; on failure the result is null rather
 * than false, with the error text or the generic request error.
 */
package net.melronex.ordernow.api;

import app.net.WebsiteConnector;

import net.melronex.ordernow_taurus.R;

import org.json.JSONObject;

class SeenNotificationsCallback implements WebsiteConnector.JsonCallback
{
  final SeenNotificationsTask task;

  SeenNotificationsCallback(SeenNotificationsTask task)
  {
    this.task = task;
  }

  @Override
  public void onJsonResult(String error, JSONObject json)
  {
    if (error == null && json != null)
    {
      task.callback.onResult(null, true);
    }
    else
    {
      task.callback.onResult(error == null ? task.context.getString(R.string.connector_requestError) : error, null);
    }
  }
}
