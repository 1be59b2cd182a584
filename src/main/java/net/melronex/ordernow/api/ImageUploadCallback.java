/*
 * Handles the reply to the consumer image request built by ImageUploadTask. A successful reply
 * with no file path means the image was removed, so the consumer's image URL is cleared and saved;
 * with a path it starts the chunked upload from offset 0. Failures reach the task's callback as an
 * error text.
 */
package net.melronex.ordernow.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.Date;

import app.net.WebsiteConnector;

import net.melronex.ordernow_taurus.R;

import org.json.JSONObject;

class ImageUploadCallback implements WebsiteConnector.JsonCallback
{
  final ImageUploadTask task;

  ImageUploadCallback(ImageUploadTask task)
  {
    this.task = task;
  }

  @Override
  public void onJsonResult(String error, JSONObject json)
  {
    if (error == null && json != null)
    {
      // no file given: the image was removed
      if (task.filePath == null)
      {
        task.orderManager.consumer.imageUrl = null;
        task.orderManager.consumer.lastModified = new Date();
        SharedPreferences prefs = task.context.getSharedPreferences("session", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // The whole consumer is saved as JSON under consumer_data in the session preferences, so
        // the cleared URL persists.
        editor.putString("consumer_data", task.orderManager.consumer.toJson().toString());
        editor.apply();
        task.callback.onResult(null, task.orderManager.consumer.imageUrl);
        return;
      }

      File file = new File(task.filePath);
      // The first chunk starts at byte 0 and the file's length is passed along; progress and final
      // results go to the task's two callbacks.
      task.orderManager.uploadImageChunk(task.context, task.filePath, 0, file.length(), task.progressCallback, task.callback);
    }
    else
    {
      // A null error with no JSON still fails, using the generic request error message.
      task.callback.onResult(error == null ? task.context.getString(R.string.connector_requestError) : error, null);
    }
  }
}
