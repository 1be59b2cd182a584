/*
 * Turns the reply to the consumer logins request into a list of Venue objects for the task's
 * callback. Each entry of result.user is parsed with Venue.fromJson, and a logo already in the
 * connector's cache is loaded and scaled. Parse errors end in the no-JSON message.
 */
package net.melronex.ordernow.api;

import java.util.ArrayList;

import app.net.WebsiteConnector;

import net.melronex.ordernow.model.Venue;
import net.melronex.ordernow_taurus.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class LoginsCallback implements WebsiteConnector.JsonCallback
{
  final LoginsTask task;

  LoginsCallback(LoginsTask task)
  {
    this.task = task;
  }

  @Override
  public void onJsonResult(String error, JSONObject json)
  {
    try
    {
      // Stays null when the reply has no user array, so the callback then gets the error text,
      // possibly null, with a null list.
      ArrayList<Venue> logins = null;
      if (error == null && json != null && json.has("result"))
      {
        JSONObject result = json.getJSONObject("result");
        if (result != null && result.has("user") && result.get("user") instanceof JSONArray)
        {
          logins = new ArrayList<Venue>();
          // Logos are loaded at 45 dp converted to pixels, e.g. 90 px at density 2.0.
          final float scale = task.context.getResources().getDisplayMetrics().density;
          JSONArray users = result.getJSONArray("user");
          for (int i = 0; i < users.length(); ++i)
          {
            Venue venue = Venue.fromJson(users.getJSONObject(i));
            // Entries that fromJson cannot parse are skipped rather than failing the whole list.
            if (venue == null) continue;
            if (venue.logoUrl != null && venue.logoUrl.length() > 0)
            {
              // Only a cached logo file is used; a null name leaves venue.logo unset.
              String imageData = WebsiteConnector.getInstance().fetchCacheFileName(task.context, venue.logoUrl, venue.lastModified);
              if (imageData != null) venue.logo = OrderManager.getInstance().loadFromFile(task.context, imageData, (int) (45f * scale));
            }
            logins.add(venue);
          }
        }
      }
      task.callback.onResult(error, logins);
    }
    catch (JSONException e)
    {
      task.callback.onResult(task.context.getString(R.string.connector_noJson), null);
    }
  }
}
