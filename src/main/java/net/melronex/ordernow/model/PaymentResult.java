/*
 * Reads a payment result from JSON, keeping only the nested data object, the payment method id and
 * the uid.
 */
package net.melronex.ordernow.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import app.lib.base.util.JsonHelper;

public class PaymentResult {

    public JSONObject data;
    public String paymentMethodId;
    public String uid;

    public static PaymentResult fromJson(JSONObject json) {

        PaymentResult paymentResult = new PaymentResult();

        try {
            JsonHelper.getInt(json, "amount");
            // data is kept only when it is a JSON object; a missing, null or other value leaves it
            // null.
            paymentResult.data = json.has("data") == true && json.isNull("data") == false && json.get("data") instanceof JSONObject == true ? json.getJSONObject("data") : null;
            JsonHelper.getInt(json, "order_counter");
            JsonHelper.getString(json, "order_id");
            paymentResult.paymentMethodId = JsonHelper.getString(json, "payment_method_id");
            JsonHelper.getString(json, "token");
            paymentResult.uid = JsonHelper.getString(json, "uid");
        } catch (JSONException je) {
            Log.e(PaymentResult.class.getName(), "Unable to decode information: " + je.toString(), je);
            // On a JSONException the error is logged and null is returned.
            paymentResult = null;
        }

        return paymentResult;
    }
}
