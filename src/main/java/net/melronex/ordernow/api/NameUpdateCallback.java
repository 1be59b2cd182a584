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
      task.orderManager.consumer.name = task.name;
      task.orderManager.consumer.lastModified = new Date();
      SharedPreferences sp = task.context.getSharedPreferences("session", Context.MODE_PRIVATE);
      SharedPreferences.Editor spe = sp.edit();
      spe.putString("consumer_name", task.name);
      spe.putString("consumer_data", task.orderManager.consumer.toJson().toString());
      spe.apply();
      task.callback.onResult(null, true);
    }
    else
    {
      task.callback.onResult(error == null ? task.context.getString(R.string.connector_requestError) : error, false);
    }
  }
}
