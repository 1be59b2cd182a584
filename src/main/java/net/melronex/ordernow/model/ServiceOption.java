/*
 * Service option read from JSON and written back by toJson under the same keys, including the
 * "cap_filter" list of from/to string pairs. fromJson returns null without logging unless uid and
 * name are present and non-null. A JSONException during reading logs and discards the whole
 * object. toJson always writes "cap_filter" as an array, which is empty when there are no pairs.
 */
package net.melronex.ordernow.model;

import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Date;

import app.net.WebsiteConnector;
import app.lib.base.util.JsonHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceOption {
    public ArrayList<Pair<String, String>> capFilters;
    public String country;
    public int freeLimit;
    public String iconUrl;
    public Date lastModified;
    public String name;
    public String nameBl;
    public int price;
    public int totalsMax;
    public int totalsMin;
    public String uid;

    public static ServiceOption fromJson(JSONObject json) {
        ServiceOption instance = null;
        if (json.has("uid") && !json.isNull("uid") &&
                json.has("name") && !json.isNull("name")) {
            instance = new ServiceOption();
            try {
                instance.country = JsonHelper.getString(json, "country");
                // free_limit and price are read as long and narrowed to int, which keeps only the
                // low 32 bits, e.g. 4294967297 becomes 1.
                instance.freeLimit = (int)JsonHelper.getLong(json, "free_limit");
                instance.iconUrl = JsonHelper.getString(json, "icon_url");
                instance.lastModified = JsonHelper.getDate(json, "last_modified");
                instance.name = JsonHelper.getString(json, "name");
                instance.nameBl = JsonHelper.getString(json, "name_bl");
                instance.price = (int)JsonHelper.getLong(json, "price");
                instance.totalsMin = JsonHelper.getInt(json, "totals_min");
                instance.totalsMax = JsonHelper.getInt(json, "totals_max");
                instance.uid = JsonHelper.getString(json, "uid");
                // After a successful parse capFilters is never null; it is only empty when the key
                // is missing or not an array.
                instance.capFilters = new ArrayList<>();
                if (json.has("cap_filter") && !json.isNull("cap_filter") &&
                        json.get("cap_filter") instanceof JSONArray) {
                    JSONArray capFilters = json.getJSONArray("cap_filter");
                    for (int row = 0; row < capFilters.length(); row++) {
                        // Rows that aren't objects, and pairs with a missing or empty end, are
                        // skipped rather than fatal:
                        // [{"from":"1","to":"5"},{"from":"","to":"9"},"x"] yields only the pair
                        // (1, 5).
                        if (capFilters.get(row) instanceof JSONObject) {
                            JSONObject filter = capFilters.getJSONObject(row);
                            String from = JsonHelper.getString(filter, "from");
                            String to = JsonHelper.getString(filter, "to");
                            if (from != null && !from.isEmpty() && to != null && !to.isEmpty()) {
                                instance.capFilters.add(new Pair<>(from, to));
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                instance = null;
                Log.e(ServiceOption.class.getName(), e.toString(), e);
            }
        }
        return instance;
    }

    public JSONObject toJson() {
        JSONObject result = null;
        try {
            result = new JSONObject();
            JSONArray capFilters = new JSONArray();
            // A null list writes the same empty array as an empty one, so both read back through
            // fromJson as an empty list.
            if (this.capFilters != null) {
                for (Pair<String, String> capFilter : this.capFilters) {
                    JSONObject filter = new JSONObject();
                    filter.put("from", capFilter.first);
                    filter.put("to", capFilter.second);
                    capFilters.put(filter);
                }
            }
            result.put("cap_filter", capFilters);
            result.put("country", this.country);
            result.put("free_limit", this.freeLimit);
            result.put("icon_url", this.iconUrl);
            // A null date is passed as null, which removes "last_modified" from the output.
            result.put("last_modified", (this.lastModified != null ? WebsiteConnector.DATE_FORMAT
                    .format(this.lastModified) : null));
            result.put("name", this.name);
            result.put("name_bl", this.nameBl);
            result.put("price", this.price);
            result.put("totals_min", this.totalsMin);
            result.put("totals_max", this.totalsMax);
            result.put("uid", this.uid);
        } catch (JSONException e) {
            result = null;
            Log.e(ServiceOption.class.getName(), e.toString(), e);
        }
        return result;
    }
}
