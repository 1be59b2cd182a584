/*
 * Holds a table with its orders, rebuilt from a server JSON object. fromJson demands uid, name and
 * zone_id and then delegates to fillFrom, which an existing Table can also call again to refresh
 * itself. fillFrom gathers the orders from every session into one list sorted by numeric uid. It
 * also works out the status and whether a concluded table is fully paid, and it keeps a trailing
 * order that has no uid.
 */
package net.melronex.ordernow.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.lib.base.util.JsonHelper;

public class Table {
    private Table() {
        /* do nothing */
    }
    static public Table fromJson(JSONObject obj) {
        Table t = null;
        if (obj.has("uid") && !obj.isNull("uid") &&
                obj.has("name") && !obj.isNull("name") &&
                obj.has("zone_id") && !obj.isNull("zone_id")) {
            t = new Table();
            if (!t.fillFrom(obj)) {
                t = null;
            }
        }
        return t;
    }

    /**
     * Returns false on a JSON error, leaving fields already assigned in place; fromJson then
     * discards the object.
     */
    public boolean fillFrom(JSONObject obj) {
        try {
            name = obj.has("name") && !obj.isNull("name") ? JsonHelper.getString(obj, "name") : null;
            uid = obj.has("uid") && !obj.isNull("uid") ? JsonHelper.getString(obj, "uid") : null;
            zoneId = obj.has("zone_id") && !obj.isNull("zone_id") ? JsonHelper.getString(obj, "zone_id") : null;
            // The last order of the previous list is carried over only when its uid is null, so an
            // order without a uid survives the refresh.
            Order leftOver = orders != null && orders.size() > 0 ? orders.get(orders.size() - 1) : null;
            if (leftOver != null && leftOver.uid != null) {
                leftOver = null;
            }
            orders = new ArrayList<Order>();
            if (obj.has("sessions") && !obj.isNull("sessions") && obj.get("sessions") instanceof JSONArray) {
                JSONArray sessions = obj.getJSONArray("sessions");
                for (int i = 0 ; i < sessions.length() ; i++) {
                    JSONObject session = sessions.getJSONObject(i);
                    if (session != null && session.has("orders") && !session.isNull("orders") && session.get("orders") instanceof JSONArray) {
                        JSONArray sessionOrders = session.getJSONArray("orders");
                        for (int j = 0 ; j < sessionOrders.length() ; j++) {
                            Order o = Order.fromJson(sessionOrders.getJSONObject(j));
                            if (o != null) {
                                orders.add(o);
                            }
                        }
                    }
                }
            }
            // Uids are compared as integers, so "9" sorts before "10", which string order would
            // reverse.
            Collections.sort(orders, new Comparator<Order>() {
                @Override
                public int compare(Order o1, Order o2) {
                    return Integer.parseInt(o1.uid) - Integer.parseInt(o2.uid);
                }
            });
            // A missing status falls back to Unknown's code.
            status = Order.OrderStatus.fromCode(obj.has("status") && !obj.isNull("status") ? obj.getInt("status") : Order.OrderStatus.Unknown.getCode());
            if (status == Order.OrderStatus.Concluded) {
                concluded = true;
                // concluded ends true only when every order is paid; with no orders it stays true.
                for (Order o : orders) {
                    concluded = concluded && o.paid;
                }
            }
            // Because it is appended after the sort, the carried-over order stays last and never
            // reaches the uid comparison.
            if (leftOver != null) {
                orders.add(leftOver);
            }
            return true;
        }
        catch (JSONException e) {
            Log.d(Table.class.getName(), "Unable to parse table: " + e, e);
            return false;
        }
    }

    public boolean concluded;

    public String name;

    public ArrayList<Order> orders;

    public String uid;

    public Order.OrderStatus status;

    public String zoneId;
}
