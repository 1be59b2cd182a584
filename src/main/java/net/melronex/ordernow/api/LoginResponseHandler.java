/*
 * Completes a login request. A reply with no error and a non-null "result" object becomes the
 * consumer's session on the shared OrderManager. The whole consumer is then stored as JSON under
 * "consumer_data" in the private "session" preferences, and the callback gets Boolean.TRUE. Any
 * other reply, or a parse failure, gives Boolean.FALSE with an error message.
 */
package net.melronex.ordernow.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import app.net.WebsiteConnector;

import net.melronex.ordernow.model.LoginRecord;
import net.melronex.ordernow_taurus.R;

import org.json.JSONException;
import org.json.JSONObject;

class LoginResponseHandler implements WebsiteConnector.JsonCallback {
    final OrderManager.ResultCallback callback;
    final Context context;
    final OrderManager orderManager;

    LoginResponseHandler(OrderManager orderManager, Context context, OrderManager.ResultCallback resultCallback) {
        this.orderManager = orderManager;
        this.context = context;
        this.callback = resultCallback;
    }

    @Override
    public void onJsonResult(String error, JSONObject json) {
        try {
            JSONObject result = null;
            if (error == null && json != null && json.has("result") && !json.isNull("result")) {
                result = json.getJSONObject("result");
            }
            if (error == null && result != null) {
                this.orderManager.consumer.session = LoginRecord.fromJson(result);
                // The session is set before the consumer is serialized so the stored copy includes
                // it; apply() updates the preferences in memory at once and writes them to disk in
                // the background.
                SharedPreferences.Editor editor = context.getSharedPreferences("session", Context.MODE_PRIVATE).edit();
                editor.putString("consumer_data", this.orderManager.consumer.toJson().toString());
                editor.apply();
                this.callback.onResult(null, Boolean.TRUE);
                return;
            }
            this.callback.onResult(error == null ? this.context.getString(R.string.connector_requestError) : error, Boolean.FALSE);
        } catch (JSONException e) {
            // Parse failures are logged with the exception, but the caller sees only the generic
            // localized message, not the exception text.
            Log.e(OrderManager.class.getName(), "Unable to parse response: " + e, e);
            this.callback.onResult(this.context.getString(R.string.connector_requestError), Boolean.FALSE);
        }
    }
}
