/*
 * Reports a password reset request as true on any successful reply, otherwise false with an error
 * text, falling back to the generic request error.
 */
package net.melronex.ordernow.api;

import net.melronex.ordernow_taurus.R;

import org.json.JSONObject;

import app.net.WebsiteConnector;

class PasswordResetCallback implements WebsiteConnector.JsonCallback
{
  final PasswordResetTask task;

  PasswordResetCallback(PasswordResetTask task)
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
      task.callback.onResult(error == null ? task.context.getString(R.string.connector_requestError) : error, false);
    }
  }
}
