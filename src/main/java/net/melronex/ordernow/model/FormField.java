/*
 * One form input described by JSON. fromJson copies each string key straight into a field, and
 * toJson writes the same keys back, so a field can round-trip through JSON. fromJson requires no
 * key and has no path that returns null.
 */
package net.melronex.ordernow.model;

import android.util.Log;

import app.lib.base.util.JsonHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class FormField {
    public String label;
    public boolean mandatory;
    public String name;
    public String nameBl;
    public String options;
    public String optionsBl;
    public String type;
    public String uid;
    public String value;
    public boolean hasError;

    public static FormField fromJson(JSONObject json) {
        FormField instance = new FormField();
        instance.label = JsonHelper.getString(json, "label");
        instance.mandatory = JsonHelper.getBoolean(json, "mandatory", false);
        instance.name = JsonHelper.getString(json, "name");
        instance.nameBl = JsonHelper.getString(json, "name_bl");
        instance.options = JsonHelper.getString(json, "options");
        instance.optionsBl = JsonHelper.getString(json, "options_bl");
        instance.type = JsonHelper.getString(json, "type");
        instance.uid = JsonHelper.getString(json, "uid");
        instance.value = JsonHelper.getString(json, "value");
        return instance;
    }

    /**
     * The hasError flag is neither read nor written.
     */
    public JSONObject toJson() {
        JSONObject result = null;
        try {
            result = new JSONObject();
            // JSONObject.put drops keys whose value is null, so a field without a value or options
            // comes out without those keys; mandatory is always written as a boolean.
            result.put("label", label);
            result.put("mandatory", mandatory);
            result.put("name", name);
            result.put("name_bl", nameBl);
            result.put("options", this.options);
            result.put("options_bl", this.optionsBl);
            result.put("type", this.type);
            result.put("uid", this.uid);
            result.put("value", this.value);
        } catch (JSONException e) {
            // On a JSONException the error is logged and null is returned instead of a partial
            // object.
            result = null;
            Log.e(FormField.class.getName(), "Unable to encode information: " + e, e);
        }
        return result;
    }
}
