/*
 * Holds a promo code read from JSON, with its display names, icon, minimum order sum and absolute
 * or relative discount, and writes the same keys back.
 */
package net.melronex.ordernow.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import app.lib.base.util.JsonHelper;

public class PromoCode {

    public String code;
    public String iconUrl;
    public String name;
    public String nameBl;
    public String uid;

    /**
     * Order.applyPromoCode uses discountAbs when it is positive and discountRel otherwise. A
     * minTotals of 0 means no minimum.
     */
    public int discountAbs;
    public int minTotals;

    public double discountRel;

    public static PromoCode fromJson(JSONObject json) {

        PromoCode promoCode = new PromoCode();

        promoCode.code = JsonHelper.getString(json, "code");
        promoCode.discountAbs = JsonHelper.getInt(json, "discount_abs");
        // Read as a float and widened to double, so the stored value carries float precision.
        promoCode.discountRel = JsonHelper.getFloat(json, "discount_rel");
        promoCode.iconUrl = JsonHelper.getString(json, "icon_url");
        promoCode.minTotals = JsonHelper.getInt(json, "min_totals");
        promoCode.name = JsonHelper.getString(json, "name");
        promoCode.nameBl = JsonHelper.getString(json, "name_bl");
        promoCode.uid = JsonHelper.getString(json, "uid");

        return promoCode;
    }

    public JSONObject toJson() {

        JSONObject json = new JSONObject();

        try {
            json.put("code", code);
            json.put("discount_abs", discountAbs);
            json.put("discount_rel", discountRel);
            json.put("icon_url", iconUrl);
            json.put("min_totals", minTotals);
            json.put("name", name);
            json.put("name_bl", nameBl);
            json.put("uid", uid);
        } catch (JSONException je) {
            // Unlike the other models, the object filled so far is still returned after a
            // JSONException.
            Log.e(PromoCode.class.getName(), "Unable to encode information: " + je.toString(), je);
        }

        return json;
    }
}
