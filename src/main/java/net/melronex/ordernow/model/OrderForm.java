/*
 * Parses an order form with three av4 flags, a name, a uid and a list of FormField entries, and
 * writes the same keys back. fromJson returns null when parsing fails, when the uid is empty or
 * when no field could be read, so callers treat such a form as absent.
 */
package net.melronex.ordernow.model;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.lib.base.util.JsonHelper;

public class OrderForm {


    public String name;
    public String uid;

    public ArrayList<FormField> fields;

    public boolean delivery;
    public boolean av4Position;
    public boolean takeaway;

    public static OrderForm fromJson(JSONObject json) {

        OrderForm orderForm = new OrderForm();

        orderForm.delivery = JsonHelper.getBoolean(json, "av4_delivery", false);
        orderForm.av4Position = JsonHelper.getBoolean(json, "av4_position", false);
        orderForm.takeaway = JsonHelper.getBoolean(json, "av4_takeaway", false);

        orderForm.fields = new ArrayList<FormField>();

        orderForm.name = JsonHelper.getString(json, "name");
        orderForm.uid = JsonHelper.getString(json, "uid");

        try {
            // fields may be a single object, read as a one-field list, or an array. Any other
            // value leaves the list empty, which makes the form null below.
            if (json.has("fields") == true && json.isNull("fields") == false) {

                if (json.get("fields") instanceof JSONObject) {

                    FormField field = FormField.fromJson(json.getJSONObject("fields"));

                    if (field != null)
                        orderForm.fields.add(field);

                } else if (json.get("fields") instanceof JSONArray) {

                    JSONArray array = json.getJSONArray("fields");

                    for (int i = 0; i < array.length(); i++) {


                        FormField field = FormField.fromJson(array.getJSONObject(i));

                        if (field != null)
                            orderForm.fields.add(field);


                    }
                }
            }
        } catch (JSONException je) {
            Log.e(OrderForm.class.getName(), "Unable to parse information: " + je, je);
            orderForm = null;
        }

        // Order.readJson keeps its previous form when this returns null.
        if (orderForm != null && (orderForm.uid.isEmpty() == true || orderForm.fields.size() == 0))
            orderForm = null;

        return orderForm;
    }

    /**
     * Always writes fields as an array, empty when fields is null, so a form read from a single
     * field object comes back as a one-element array. Returns null on a JSONException.
     */
    public JSONObject toJson() {

        // Create JSON array object

        JSONArray array = new JSONArray();

        if (fields != null) {
            for (FormField field : fields) {
                array.put(field.toJson());
            }
        }

        // Create JSON object

        JSONObject json = new JSONObject();

        try {
            json.put("av4_delivery", delivery);
            json.put("av4_position", av4Position);
            json.put("av4_takeaway", takeaway);
            json.put("fields", array);
            json.put("name", name);
            json.put("uid", uid);
        } catch (JSONException je) {
            Log.e(OrderForm.class.getName(), "Unable to encode information: " + je, je);
            json = null;
        }

        return json;
    }
}
