/*
 * Holds a payment method read from JSON: labels and their Bl variants, popup texts, option flags,
 * an in-app flag, and absolute and relative costs. toJson writes the same keys back. fromJson
 * always returns an object, while toJson returns null if encoding fails.
 */
package net.melronex.ordernow.model;

import android.util.Log;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import app.net.WebsiteConnector;
import app.lib.base.util.JsonHelper;

public class PaymentMethod2 {

    public Date lastModified;

    /**
     * When non-empty, costsLabel and costsLabelBl replace name and nameBl on the cost line that
     * Order adds.
     */
    public String costsLabel;
    public String costsLabelBl;
    public String iconUrl;
    public String name;
    public String nameBl;
    public String popupAbbr;
    public String popupAbbrBl;
    public String popupText;
    public String popupType;
    public String uid;
    public String value;

    public boolean optionDelivery;
    public boolean optionPosition;
    public boolean optionTakeAway;
    public boolean inAppPayment;

    /**
     * Order.applyPaymentMethod charges costsAbs plus costsRel times the order sum, truncated to
     * int, and adds no cost line when neither is positive. For example, costsRel 0.02 on 1500 with
     * costsAbs 0 gives 30.
     */
    public int costsAbs;
    public double costsRel;

    /**
     * Reads each field by key through JsonHelper, using the same keys toJson writes, so a method
     * can be sent back as it was read.
     */
    public static PaymentMethod2 fromJson(JSONObject json) {

        PaymentMethod2 paymentMethod = new PaymentMethod2();

        paymentMethod.costsAbs = JsonHelper.getInt(json, "costs_abs");
        paymentMethod.costsLabel = JsonHelper.getString(json, "costs_label");
        paymentMethod.costsLabelBl = JsonHelper.getString(json, "costs_label_bl");
        paymentMethod.costsRel = JsonHelper.getDouble(json, "costs_rel");
        paymentMethod.iconUrl = JsonHelper.getString(json, "icon_url");
        paymentMethod.inAppPayment = JsonHelper.getBoolean(json, "in_app_payment", false);
        paymentMethod.lastModified = JsonHelper.getDate(json, "last_modified");
        paymentMethod.name = JsonHelper.getString(json, "name");
        paymentMethod.nameBl = JsonHelper.getString(json, "name_bl");
        paymentMethod.optionDelivery = JsonHelper.getBoolean(json, "option_delivery", false);
        paymentMethod.optionPosition = JsonHelper.getBoolean(json, "option_position", false);
        paymentMethod.optionTakeAway = JsonHelper.getBoolean(json, "option_take_away", false);
        paymentMethod.popupAbbr = JsonHelper.getString(json, "popup_abbr");
        paymentMethod.popupAbbrBl = JsonHelper.getString(json, "popup_abbr_bl");
        paymentMethod.popupText = JsonHelper.getString(json, "popup_text");
        paymentMethod.popupType = JsonHelper.getString(json, "popup_type");
        paymentMethod.uid = JsonHelper.getString(json, "uid");
        paymentMethod.value = JsonHelper.getString(json, "value");

        return paymentMethod;
    }

    public JSONObject toJson() {

        JSONObject json = new JSONObject();

        try {
            json.put("costs_label", costsLabel);
            json.put("costs_label_bl", costsLabelBl);
            json.put("costs_abs", costsAbs);
            json.put("costs_rel", costsRel);
            json.put("icon_url", iconUrl);
            json.put("in_app_payment", inAppPayment);
            // The date uses the shared WebsiteConnector format, and a null date leaves the key
            // out.
            json.put("last_modified", lastModified != null ? WebsiteConnector.DATE_FORMAT.format(lastModified) : null);
            json.put("name", name);
            json.put("name_bl", nameBl);
            json.put("option_delivery", optionDelivery);
            json.put("option_position", optionPosition);
            json.put("option_take_away", optionTakeAway);
            json.put("popup_abbr", popupAbbr);
            json.put("popup_abbr_bl", popupAbbrBl);
            json.put("popup_text", popupText);
            json.put("popup_type", popupType);
            json.put("uid", uid);
            json.put("value", value);
        } catch (JSONException je) {
            Log.e(PaymentMethod2.class.getName(), "Unable to encode data: " + je.toString(), je);
            json = null;
        }

        return json;
    }
}
