/*
 * Builds a snapshot of a tab from a server JSON object: bar details, table, dates, status, order
 * count and total. Only fromJson creates instances, since the constructor is private. It requires
 * uid, created_time, totals and orders_no, and gives the other keys defaults. Dates are parsed
 * with WebsiteConnector.DATE_FORMAT, and the bar colour falls back to
 * OrderManager.colorBackground.
 */
package net.melronex.ordernow.model;

import android.util.Log;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Date;

import net.melronex.ordernow.api.OrderManager;

import app.net.WebsiteConnector;
import app.lib.base.util.JsonHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class Tab implements Serializable {
    private Tab() {}

    /**
     * Returns null when a required key is missing or null, or when a number or date fails to
     * parse; bar and table names default to an empty string, other optional strings and dates to
     * null.
     */
    static public Tab fromJson(JSONObject obj) {
        Tab tab = null;
        if (obj.has("uid") && !obj.isNull("uid") &&
                obj.has("created_time") && !obj.isNull("created_time") &&
                obj.has("totals") && !obj.isNull("totals") &&
                obj.has("orders_no") && !obj.isNull("orders_no")) {
            tab = new Tab();
            try {
                tab.uid = JsonHelper.getString(obj, "uid");
                tab.address = (obj.has("address") && !obj.isNull("address")) ? ConsumerAddress.fromJson(obj.getJSONObject("address")) : null;
                tab.currency = JsonHelper.getString(obj, "bar_currency");
                // An absent or empty bar_currency falls back to a fixed currency symbol, so
                // currency is never null or empty after parsing.
                tab.currency = tab.currency != null && !tab.currency.isEmpty() ? tab.currency : "\u20ac";
                tab.barImageUrl = obj.has("bar_image_url") && !obj.isNull("bar_image_url") ? JsonHelper.getString(obj, "bar_image_url") : null;
                tab.barLastModified = (obj.has("bar_last_modified") && !obj.isNull("bar_last_modified")) ? WebsiteConnector.DATE_FORMAT.parse(JsonHelper.getString(obj, "bar_last_modified")) : null;
                tab.barName = (obj.has("bar_name") && !obj.isNull("bar_name")) ? JsonHelper.getString(obj, "bar_name") : "";
                tab.barId = obj.has("bar_id") && !obj.isNull("bar_id") ? JsonHelper.getString(obj, "bar_id") : null;
                tab.createdTime = (obj.has("created_time") && !obj.isNull("created_time")) ? WebsiteConnector.DATE_FORMAT.parse(JsonHelper.getString(obj, "created_time")) : null;
                tab.date = (obj.has("date") && !obj.isNull("date")) ? WebsiteConnector.DATE_FORMAT.parse(JsonHelper.getString(obj, "date")) : null;
                tab.dateConfirmed = (obj.has("date_confirmed") && !obj.isNull("date_confirmed")) ? WebsiteConnector.DATE_FORMAT.parse(JsonHelper.getString(obj, "date_confirmed")) : null;
                tab.did = JsonHelper.getString(obj, "did");
                tab.ordersNo = obj.getInt("orders_no");
                tab.paid = JsonHelper.getBoolean(obj, "paid", false);
                // phrases is kept only when it is a JSON object; any other value, such as an
                // array, gives an empty object, so readers never get null here.
                tab.phrases = (obj.has("phrases") && !obj.isNull("phrases") && obj.get("phrases") instanceof JSONObject) ? obj.getJSONObject("phrases") : new JSONObject();
                tab.sid = JsonHelper.getString(obj, "sid");
                // status is read as a double and cast, so 2.0 and 2 give the same code.
                tab.status = Order.OrderStatus.fromCode((int) JsonHelper.getDouble(obj, "status"));
                tab.tableId = JsonHelper.getString(obj, "table_id");
                tab.tableName = (obj.has("table_name") && !obj.isNull("table_name")) ? JsonHelper.getString(obj, "table_name") : "";
                // totals is kept in hundredths as a long, so 12.34 becomes 1234; it is rounded, as
                // a double such as 9.45 * 100 lies just under the value.
                tab.totals = Math.round(obj.getDouble("totals") * 100);

                tab.barColor = OrderManager.colorBackground;
                String barColorFg = JsonHelper.getString(obj, "bar_color_fg");
                // Only a seven-character value such as "#1A2B3C" is used: the first character is
                // dropped, the six hex digits are decoded and full alpha is added, giving
                // 0xFF1A2B3C; any other length keeps the default colour.
                if (barColorFg.length() == 7) {
                    tab.barColor = (int) (0xFF000000L | Long.decode("0x" + barColorFg.substring(1).toLowerCase()));
                }
            }
            catch (JSONException | ParseException e) {
                // On a parse error no tab is returned.
                Log.e(Tab.class.getName(), "Unable to parse object: " + e.toString(), e);
                tab = null;
            }
        }
        return tab;
    }

    public Date date;

    public String barName;

    public JSONObject phrases;

    public String tableName;

    public String uid;

    public Order.OrderStatus status;

    public String barId;

    public String sid;

    public String tableId;

    public long totals;

    public int barColor;

    public String barImageUrl;

    public Date dateConfirmed;

    public String did;

    public Date barLastModified;

    public Date createdTime;

    public ConsumerAddress address;

    public int ordersNo;

    /**
     * Not set by fromJson, so it stays false on every parsed tab.
     */
    public boolean inAppPayments;

    public boolean paid;

    public String currency;
}
