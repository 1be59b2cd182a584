/*
 * Builds a form from JSON with its name, uid and fields, each field parsed by FormField.fromJson
 * in array order. No key is required: a missing, null or non-array "fields" gives an empty list.
 * The result is null only when a JSONException is thrown.
 */
package net.melronex.ordernow.model;

import android.util.Log;

import java.util.ArrayList;

import app.lib.base.util.JsonHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormDefinition {
    public ArrayList<FormField> fields;
    public String name;
    public String uid;

    public static FormDefinition fromJson(JSONObject json) {
        FormDefinition instance = new FormDefinition();
        try {
            instance.fields = new ArrayList<>();
            instance.name = JsonHelper.getString(json, "name");
            instance.uid = JsonHelper.getString(json, "uid");
            if (json.has("fields") && !json.isNull("fields") &&
                    json.get("fields") instanceof JSONArray) {
                JSONArray fields = json.getJSONArray("fields");
                for (int fieldIndex = 0; fieldIndex < fields.length(); fieldIndex++) {
                    // An element that isn't a JSON object makes getJSONObject throw, so the whole
                    // definition becomes null rather than just that field being skipped.
                    FormField formField = FormField.fromJson(fields.getJSONObject(fieldIndex));
                    if (formField != null) {
                        instance.fields.add(formField);
                    }
                }
            }
        } catch (JSONException e) {
            instance = null;
            Log.e(FormDefinition.class.getName(), e.toString(), e);
        }
        return instance;
    }
}
