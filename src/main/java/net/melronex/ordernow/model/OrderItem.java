/*
 * Parses and writes one order line: a MenuItem2, quantity, paid quantity, course, notes, station,
 * status and chosen ingredients. When the JSON carries no totals, the line total is derived from
 * the item price, the selected extra ingredients and the quantity. Order uses these lines for
 * regular items and for its synthetic cost and discount lines.
 */
package net.melronex.ordernow.model;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.lib.base.util.JsonHelper;

public class OrderItem {

    public MenuItem2 item;

    public int course;
    public int quantity;
    public int quantityPaid;
    public int totals;

    public String notes;
    public String stationId;

    public ArrayList<MenuOption> ingredients;

    public Order.OrderStatus status;

    public boolean startsCourse;

    /**
     * A line built in code starts as New, while fromJson uses Unknown when the JSON has no status.
     */
    public OrderItem() {
        ingredients = new ArrayList<MenuOption>();
        status = Order.OrderStatus.New;
    }

    public static OrderItem fromJson(JSONObject json) {

        // Returns null without logging when quantity or item is missing or null. On any
        // JSONException, such as ingredients not being an array, it logs and returns null.
        OrderItem orderItem = null;

        try {
            if (
                    json.has("quantity") == true && json.isNull("quantity") == false &&
                    json.has("item") == true && json.isNull("item") == false
            ) {

                // Create object

                orderItem = new OrderItem();

                // Read data

                orderItem.course = json.has("course") == true && json.isNull("course") == false ? json.getInt("course") : 0;
                orderItem.quantity = json.getInt("quantity");
                orderItem.quantityPaid = json.has("quantity_paid") == true && json.isNull("quantity_paid") == false ? json.getInt("quantity_paid") : 0;
                orderItem.item = MenuItem2.fromJson(json.getJSONObject("item"));
                orderItem.notes = json.has("notes") == true && json.isNull("notes") == false ? JsonHelper.getString(json, "notes") : null;
                orderItem.stationId = json.has("station_id") == true && json.isNull("station_id") == false ? JsonHelper.getString(json, "station_id") : null;
                // A status code not in OrderStatus gives null.
                orderItem.status = json.has("status") == true && json.isNull("status") == false ? Order.OrderStatus.fromCode(json.getInt("status")) : Order.OrderStatus.Unknown;

                if (json.has("ingredients") == true && json.isNull("ingredients") == false) {

                    JSONArray array = json.getJSONArray("ingredients");

                    for (int i = 0; i < array.length(); i++) {
                        MenuOption option = MenuOption.fromJson(array.getJSONObject(i));
                        if (option != null)
                            orderItem.ingredients.add(option);
                    }
                }

                // Calculate total price

                if (json.has("totals") == true && json.isNull("totals") == false)
                    orderItem.totals = json.getInt("totals");
                else {
                    // Adds price and each selected non-base ingredient, then multiplies by
                    // quantity, and also by increment when priced per unit. Example: price 500,
                    // one selected extra of 100 and quantity 2 give 1200; a 700 base with
                    // pricePerUnit, increment 0.25 and quantity 3 gives 525.
                    orderItem.totals = orderItem.item.price;
                    for (MenuOption option : orderItem.ingredients) {
                        orderItem.totals += option.baseIngredient == false && option.selected == true ? option.price : 0;
                    }
                    // The compound *= with a double factor truncates back to int, so 333 times 0.5
                    // gives 166.
                    orderItem.totals *= orderItem.quantity * (orderItem.item.pricePerUnit == true ? orderItem.item.increment : 1.0);
                }
            }
        } catch (JSONException je) {
            Log.e(OrderItem.class.getName(), "Unable to parse information: " + je.toString(), je);
            orderItem = null;
        }

        return orderItem;
    }

    /**
     * A null item or status leaves that key out, since a null value passed to put omits the key.
     * Returns null on a JSONException.
     */
    public JSONObject toJson() {

        // Create JSON array object

        JSONArray array = new JSONArray();

        for (MenuOption ingredient : ingredients) {
            array.put(ingredient.toJson());
        }

        // Create JSON object

        JSONObject json = new JSONObject();

        try {
            json.put("course", course);
            json.put("quantity", quantity);
            json.put("quantity_paid", quantityPaid);
            json.put("ingredients", array);
            json.put("item", item != null ? item.toJson() : null);
            json.put("notes", notes);
            json.put("station_id", stationId);
            json.put("status", status == null ? null : status.getCode());
            json.put("totals", totals);
        } catch (JSONException je) {
            Log.e(OrderItem.class.getName(), "Unable to encode information: " + je.toString(), je);
            json = null;
        }

        return json;
    }
}
