/*
 * Turns the server reply to an address request into a list of ConsumerAddress objects for an
 * OrderManager.ResultCallback. onJsonResult reads the "result" object. When there is no error and
 * that object holds a "consumer_address" array, it passes the parsed list with a null error. In
 * every other case it passes an error message and a null list.
 */
package net.melronex.ordernow.api;

import android.content.Context;

import java.util.ArrayList;

import app.net.WebsiteConnector;

import net.melronex.ordernow.model.ConsumerAddress;
import net.melronex.ordernow_taurus.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ConsumerAddressHandler implements WebsiteConnector.JsonCallback {
    final OrderManager.ResultCallback callback;

    final Context context;

    ConsumerAddressHandler(OrderManager orderManager, OrderManager.ResultCallback resultCallback, Context context) {
        callback = resultCallback;
        this.context = context;
    }

    @Override
    public void onJsonResult(String error, JSONObject json) {
        try {
            JSONObject result = null;
            if (json != null && json.has("result") && !json.isNull("result")) {
                result = json.getJSONObject("result");
            }
            if (error == null && result != null && result.has("consumer_address") && result.get("consumer_address") instanceof JSONArray) {
                ArrayList<ConsumerAddress> consumerAddresses = new ArrayList<>();
                JSONArray addresses = result.getJSONArray("consumer_address");
                for (int i = 0; i < addresses.length(); i++) {
                    // Entries for which ConsumerAddress.fromJson returns null are skipped, and an
                    // empty array still counts as success with an empty list. An element that
                    // isn't an object makes getJSONObject throw, and the catch below then fails
                    // the whole reply.
                    ConsumerAddress address = ConsumerAddress.fromJson(addresses.getJSONObject(i));
                    if (address != null) {
                        consumerAddresses.add(address);
                    }
                }
                callback.onResult(null, consumerAddresses);
                return;
            }
            // A reply with no error text but no array gets the generic localized request error, so
            // this branch never hands the callback a null error.
            callback.onResult(error == null ? context.getString(R.string.connector_requestError) : error, null);
        } catch (JSONException e) {
            callback.onResult(e.getMessage(), null);
        }
    }
}
