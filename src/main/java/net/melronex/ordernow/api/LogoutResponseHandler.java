/*
 * Ends the local login whatever the server answered. It reloads the connector's UUID, drops the
 * consumer's session and stores the consumer without it under "consumer_data" in the "session"
 * preferences. It then resets any item-count listener to zero and reports to the callback.
 */
package net.melronex.ordernow.api;

import android.content.Context;
import android.content.SharedPreferences;

import app.net.WebsiteConnector;

import org.json.JSONObject;

class LogoutResponseHandler implements WebsiteConnector.JsonCallback {
    final OrderManager orderManager;
    final Context context;
    final OrderManager.ResultCallback callback;

    LogoutResponseHandler(OrderManager orderManager, Context context, OrderManager.ResultCallback resultCallback) {
        this.orderManager = orderManager;
        this.context = context;
        this.callback = resultCallback;
    }

    @Override
    public void onJsonResult(String error, JSONObject json) {
        WebsiteConnector.getInstance().loadUuid(this.context);
        this.orderManager.consumer.session = null;
        SharedPreferences.Editor editor = this.context.getSharedPreferences("session", Context.MODE_PRIVATE).edit();
        editor.putString("consumer_data", this.orderManager.consumer.toJson().toString());
        editor.apply();
        if (this.orderManager.itemCountListener != null) {
            this.orderManager.itemCountListener.onCount(0);
        }
        // The Boolean result is true only when error is null, and the error text is passed on
        // unchanged.
        callback.onResult(error, error == null);
    }
}
