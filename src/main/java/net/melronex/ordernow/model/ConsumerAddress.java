/*
 * Postal address with coordinates, read from and written to JSON under the same snake_case keys
 * and formatted for display. fromJson creates an instance and fills it through fillFrom, which can
 * also refresh an existing one. No key is required, so fromJson returns null only when fillFrom
 * throws. formatAddress picks one of four localized format strings by whether the street is wanted
 * and a province is set. It takes the country name from the shared OrderManager country-code table
 * through findCountryEntry.
 */
package net.melronex.ordernow.model;

import android.content.Context;
import android.util.Log;

import java.util.Locale;

import app.lib.base.util.JsonHelper;

import net.melronex.ordernow.api.OrderManager;
import net.melronex.ordernow_taurus.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ConsumerAddress {
    public String address;
    public String city;
    public String country;
    public double latitude;
    public double longitude;
    public String name;
    public String notes;
    public String province;
    public String uid;
    public String zipCode;


    public static ConsumerAddress fromJson(JSONObject json) {
        ConsumerAddress instance = null;
        try {
            instance = new ConsumerAddress();
            instance.fillFrom(json);
        } catch (JSONException e) {
            instance = null;
            Log.e(ConsumerAddress.class.getName(), e.toString(), e);
        }
        return instance;
    }

    /**
     * Overwrites all ten fields in one pass, so a JSONException part-way leaves the earlier fields
     * of this instance already changed.
     */
    public void fillFrom(JSONObject json) throws JSONException {
        this.address = JsonHelper.getString(json, "address");
        this.city = JsonHelper.getString(json, "city");
        this.country = JsonHelper.getString(json, "country");
        this.latitude = JsonHelper.getDouble(json, "latitude");
        this.longitude = JsonHelper.getDouble(json, "longitude");
        this.name = JsonHelper.getString(json, "name");
        this.notes = JsonHelper.getString(json, "notes");
        this.province = JsonHelper.getString(json, "province");
        this.uid = JsonHelper.getString(json, "uid");
        this.zipCode = JsonHelper.getString(json, "zip_code");
    }

    public String getFullAddress(Context ctx) {
        return formatAddress(ctx, true);
    }

    /**
     * With withStreet set the street is part of the text; without it only city, zip, province and country.
     * An empty or null province picks the format string without a province, though the province is
     * still passed as an argument.
     */
    public String formatAddress(Context ctx, boolean withStreet) {
        // Both branches pass the same argument order, with the street first only when wanted, so
        // the format strings pick values by that position. Extra arguments, such as a province the
        // chosen string does not use, are ignored by String.format.
        if (withStreet) {
            return String.format(Locale.getDefault(), ctx.getString((province == null || province.isEmpty())
                    ? R.string.profile_address_noProvince : R.string.profile_address),
                    address, city, zipCode, province, getCountryName());

        } else {
            return String.format(Locale.getDefault(), ctx.getString((province == null || province.isEmpty())
                            ? R.string.profile_address_noStreetNoProvince : R.string.profile_address_noStreet),
                    city, zipCode, province, getCountryName());
        }
    }

    /**
     * Scans the table in order and returns the first row whose first column equals the country
     * code ignoring case, e.g. "IT" matches a row starting with "it". Rows with fewer than two
     * columns or a null first column are skipped, and a null or empty country returns null without
     * scanning.
     */
    public String[] findCountryEntry() {
        if (this.country != null && !this.country.isEmpty()) {
            for (String[] countryCode : OrderManager.getInstance().countryCodes) {
                if (countryCode.length >= 2 && countryCode[0] != null && countryCode[0].toLowerCase().compareTo(this.country.toLowerCase()) == 0) {
                    return countryCode;
                }
            }
        }
        return null;
    }

    /**
     * Returns the localized country name (third column) of the matching entry, or null when there
     * is no match or no third column.
     */
    public String getCountryName() {
        String[] countryCode = findCountryEntry();
        // findCountryEntry only guarantees two columns, so an entry without a third gives null.
        return countryCode != null && countryCode.length > 2 ? countryCode[2] : null;
    }

    public JSONObject toJson() {
        JSONObject result = null;
        try {
            result = new JSONObject();
            result.put("address", this.address);
            result.put("city", this.city);
            result.put("country", this.country);
            // JSONObject.put throws for NaN or infinite doubles, so such coordinates make toJson
            // log and return null; null string fields are left out of the output.
            result.put("latitude", this.latitude);
            result.put("longitude", this.longitude);
            result.put("name", this.name);
            result.put("notes", this.notes);
            result.put("province", this.province);
            result.put("uid", this.uid);
            result.put("zip_code", this.zipCode);
        } catch (JSONException e) {
            result = null;
            Log.e(ConsumerAddress.class.getName(), e.toString(), e);
        }
        return result;
    }
}
