/*
 * Applies a consumer name change once the gateway has accepted it, saves it, and reports true or
 * false to the task's callback.
 */
package net.melronex.ordernow.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

import app.net.WebsiteConnector;

import net.melronex.ordernow_taurus.R;

import org.json.JSONObject;

class NameUpdateCallback implements WebsiteConnector.JsonCallback
{
  final NameUpdateTask task;

  NameUpdateCallback(NameUpdateTask task)
  {
    this.task = task;
  }

  @Override
  public void onJsonResult(String error, JSONObject json)
  {
    if (error == null && json != null)
    {
      // Local state changes only after a successful reply, so a failed request leaves the old name
      // in memory and in the preferences.
      task.orderManager.consumer.name = task.name;
      task.orderManager.consumer.lastModified = new Date();
      SharedPreferences prefs = task.context.getSharedPreferences("session", Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = prefs.edit();
      // The name is stored twice: on its own under consumer_name and inside the full consumer
      // JSON.
      editor.putString("consumer_name", task.name);
      editor.putString("consumer_data", task.orderManager.consumer.toJson().toString());
      editor.apply();
      task.callback.onResult(null, true);
    }
    else
    {
      // A null error with no JSON still counts as failure, with the generic request error.
      task.callback.onResult(error == null ? task.context.getString(R.string.connector_requestError) : error, false);
    }
  }
}
