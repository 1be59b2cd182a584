/*
 * Venue settings parsed from a single JSON object by fromJson. It returns null without logging
 * unless color_bg, color_fg, last_modified, latitude, longitude, logo_url, title and uid are all
 * present and non-null. It also logs and returns null on any JSONException or ParseException while
 * reading. Optional keys get defaults, opening hours become a per-weekday array, the location
 * update interval is converted from minutes to milliseconds, and color_fg becomes an opaque theme
 * color. The bitmaps, table, introPage, areas and tableUpdateInterval are not set here.
 */
package net.melronex.ordernow.model;

import android.graphics.Bitmap;
import android.util.Log;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import app.net.WebsiteConnector;
import app.lib.base.util.JsonHelper;

import net.melronex.ordernow.api.OrderManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Venue {
    public String address;
    public Bitmap coverImage;
    public boolean canWriteReview;
    public String contactFormLabel;
    public String currency;
    public int deliveryMinTime;
    public double deliveryMaxDistance;
    public boolean deliverySkipDate;
    public int tableUpdateInterval;
    public long locationUpdateInterval;
    public String logoUrl;
    public Bitmap logo;
    public Table table;
    public String tableId;
    public String tableName;
    public Date lastModified;
    public double latitude;
    public double longitude;
    public int themeColor;
    public String title;
    public String subtitle;
    public String text;
    public int timePrecision;
    public int takeAwayMinTime;
    public int zoneCoverCharge;
    public String zoneCoverChargeHint;
    public String zoneCoverChargeIconUrl;
    public String zoneCoverChargeLabel;
    public String zoneCoverChargeLabelBl;
    public String uid;
    public boolean usesCourses;
    public ArrayList<String> courses;
    public JSONObject courseSettings;
    public boolean usesPromoCodes;
    public Article introPage;
    public double rating;
    public int ratingCount;
    public String qrid;
    public String[] openingHours;
    public ArrayList<Area> areas;
    public long sessionTimeout;
    public boolean optionDelivery;
    public boolean optionTakeAway;


    public static Venue fromJson(JSONObject json) {
        Venue instance = null;
        if (json.has("color_bg") && !json.isNull("color_bg") &&
                json.has("color_fg") && !json.isNull("color_fg") &&
                json.has("last_modified") && !json.isNull("last_modified") &&
                json.has("latitude") && !json.isNull("latitude") &&
                json.has("longitude") && !json.isNull("longitude") &&
                json.has("logo_url") && !json.isNull("logo_url") &&
                json.has("title") && !json.isNull("title") &&
                json.has("uid") && !json.isNull("uid")) {

            try {
                instance = new Venue();
                // A missing or null address, like subtitle below, becomes an empty string rather
                // than null.
                instance.address = (!json.has("address") || json.isNull("address")) ? ""
                        : JsonHelper.getString(json, "address");
                // can_write_review is the one flag given true as the third argument; every other
                // JsonHelper.getBoolean call here passes false.
                instance.canWriteReview = JsonHelper.getBoolean(json, "can_write_review", true);
                // The theme color starts as OrderManager.colorBackground and is only replaced when
                // color_fg is seven characters long.
                instance.themeColor = OrderManager.colorBackground;
                instance.contactFormLabel = JsonHelper.getString(json, "contact_form_label");
                instance.currency = JsonHelper.getString(json, "currency");
                // An empty or missing currency falls back to the euro sign.
                instance.currency = (instance.currency == null || instance.currency.isEmpty() ? "€"
                        : instance.currency);
                instance.deliveryMaxDistance = JsonHelper.getDouble(json, "delivery_max_distance");
                instance.deliveryMinTime = (int)JsonHelper.getLong(json, "delivery_min_time");
                instance.deliverySkipDate = JsonHelper.getBoolean(json, "delivery_skip_date", false);
                // A last_modified string that DATE_FORMAT cannot parse throws ParseException, and
                // the whole venue becomes null.
                instance.lastModified = WebsiteConnector.DATE_FORMAT
                        .parse(JsonHelper.getString(json, "last_modified"));
                // Read with getDouble directly since the guard above ensures the key exists; a
                // non-numeric value throws JSONException.
                instance.latitude = json.getDouble("latitude");
                // The interval arrives in minutes and is kept in milliseconds: 5 becomes 300000
                // and a missing value gives 0. The long operand makes the product long, so large
                // minute counts do not overflow int.
                instance.locationUpdateInterval = 1000 * 60 * (
                        json.has("location_update_interval") && !json.isNull("location_update_interval") ?
                                json.getLong("location_update_interval") : 0);
                instance.longitude = json.getDouble("longitude");
                instance.logoUrl = JsonHelper.getString(json, "logo_url");
                instance.title = JsonHelper.getString(json, "title");
                ArrayList<String> hours = new ArrayList<>();
                final String[] dayColumns = new String[] {
                        "opening_hours_monday", "opening_hours_tuesday", "opening_hours_wednesday",
                        "opening_hours_thursday", "opening_hours_friday", "opening_hours_saturday",
                        "opening_hours_sunday" };
                // Each weekday keeps its position (an empty day stays empty); a venue without any
                // hours gets an empty array.
                for (int i = 0; i < 7; i++) {
                    String dayHours = JsonHelper.getString(json, dayColumns[i]);
                    if (dayHours != null && !dayHours.isEmpty()) {
                        hours.add(dayHours);
                    } else {
                        hours.add("");
                    }
                }
                // The joined string of the seven entries is empty only when every day is empty, so
                // a single set day keeps all seven slots.
                if (String.join("", hours).isEmpty())
                    hours.clear();
                instance.openingHours = hours.toArray(new String[0]);
                instance.optionDelivery = JsonHelper.getBoolean(json, "option_delivery", false);
                instance.optionTakeAway = JsonHelper.getBoolean(json, "option_take_away", false);
                instance.qrid = JsonHelper.getString(json, "qrid");
                instance.rating = (!json.has("rating") || json.isNull("rating") ? 0 :
                        json.getDouble("rating"));
                instance.ratingCount = (!json.has("rating_count") || json.isNull("rating_count") ? 0 :
                        json.getInt("rating_count"));
                instance.sessionTimeout = (!json.has("session_timeout") || json.isNull("session_timeout")
                        ? 0 : json.getLong("session_timeout"));
                // The session token is read but not stored
                if (json.has("session_token") && !json.isNull("session_token")) {
                    JsonHelper.getString(json, "session_token");
                }
                instance.subtitle = (!json.has("subtitle") || json.isNull("subtitle"))
                        ? "" : JsonHelper.getString(json, "subtitle");
                instance.tableId = (json.has("table_id") && !json.isNull("table_id") ?
                        JsonHelper.getString(json, "table_id") : null);
                // An empty table_id is turned into null, so callers only need to check for null.
                instance.tableId = (instance.tableId == null || instance.tableId.isEmpty() ? null : instance.tableId);
                instance.tableName = (json.has("table_name") && !json.isNull("table_name") ?
                        JsonHelper.getString(json, "table_name") : null);
                instance.takeAwayMinTime = (int)JsonHelper.getLong(json, "take_away_min_time");
                // time_prec is at least 1, so a missing, zero or negative value gives 1 while 15
                // stays 15.
                instance.timePrecision = Math.max(1, (int)JsonHelper.getLong(json, "time_prec"));
                instance.text = (json.has("text") && !json.isNull("text") ? JsonHelper.getString(json, "text") : null);
                instance.uid = JsonHelper.getString(json, "uid");
                instance.usesPromoCodes = JsonHelper.getBoolean(json, "uses_promo_codes", false);
                instance.zoneCoverCharge = JsonHelper.getInt(json, "zone_cover_charge");
                instance.zoneCoverChargeHint = JsonHelper.getString(json, "zone_cover_charge_hint");
                instance.zoneCoverChargeIconUrl = JsonHelper.getString(json, "zone_cover_charge_icon_url");
                instance.zoneCoverChargeLabel = JsonHelper.getString(json, "zone_cover_charge_label");
                instance.zoneCoverChargeLabelBl = JsonHelper.getString(json, "zone_cover_charge_label_bl");
                try {
                    // uses_courses may be a boolean or a number, with any non-zero int meaning
                    // true. A value that is neither makes getInt throw inside the catch, and the
                    // outer handler turns that into a null venue.
                    instance.usesCourses = (json.has("uses_courses") && !json.isNull("uses_courses")
                            && json.getBoolean("uses_courses"));
                } catch (JSONException e) {
                    instance.usesCourses = (json.has("uses_courses") && !json.isNull("uses_courses")
                            && json.getInt("uses_courses") != 0);
                }
                // Without a "courses" key the list stays null rather than empty, and a value that
                // isn't an array makes getJSONArray throw, which nulls the venue.
                if (json.has("courses") && !json.isNull("courses")) {
                    JSONArray courses = json.getJSONArray("courses");
                    instance.courses = new ArrayList<>();
                    for (int i = 0; i < courses.length(); i++)
                        instance.courses.add(courses.getString(i));
                }
                // optJSONObject gives null instead of throwing when course_settings is missing or
                // not an object.
                instance.courseSettings = json.optJSONObject("course_settings");

                // The background color is decoded but not stored
                String color = JsonHelper.getString(json, "color_bg");
                if (color.length() == "#757575".length()) {
                    Long.decode("0x" + color.substring(1).toLowerCase());
                }
                color = JsonHelper.getString(json, "color_fg");
                // Only the seven-character form is used, e.g. "#336699" becomes 0xFF336699; other
                // lengths keep the default set earlier.
                if (color.length() == "#757575".length()) {
                    // "#RRGGBB" becomes an opaque ARGB color
                    instance.themeColor = (int) (Long.decode("0x" + color.substring(1).toLowerCase())
                            | 0xFFFFFFFFFF000000L);
                }

            } catch (JSONException | ParseException e) {
                Log.e(Venue.class.getName(), "Unable to parse json information: " + e.toString(), e);
                instance = null;
            }
        }

        return instance;
    }

}
