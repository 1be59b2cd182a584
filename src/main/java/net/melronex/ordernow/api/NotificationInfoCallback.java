/*
 * Passes the result object of a notification info reply to the task's callback, or an error text.
 */
package net.melronex.ordernow.api;

import app.net.WebsiteConnector;

import net.melronex.ordernow_taurus.R;

import org.json.JSONException;
import org.json.JSONObject;

class NotificationInfoCallback implements WebsiteConnector.JsonCallback
{
  final NotificationInfoTask task;

  NotificationInfoCallback(NotificationInfoTask task)
  {
    this.task = task;
  }

  @Override
  public void onJsonResult(String error, JSONObject json)
  {
    // A missing or JSON-null result counts as failure, reported with the generic error when no
    // error text came.
    if (error == null && json != null && json.has("result") && !json.isNull("result"))
    {
      try
      {
        task.callback.onResult(null, json.getJSONObject("result"));
      }
      catch (JSONException e)
      {
        // getJSONObject throws when result is not an object; its message becomes the error.
        task.callback.onResult(e.getMessage(), null);
      }
    }
    else
    {
      task.callback.onResult(error == null ? task.context.getString(R.string.connector_requestError) : error, null);
    }
  }
}
