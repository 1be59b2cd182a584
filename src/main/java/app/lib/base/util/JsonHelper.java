package app.lib.base.util;

import org.json.JSONObject;

import java.text.ParseException;
import java.util.Date;

import app.net.WebsiteConnector;

/**
 * Null-safe reads from server JSON: a missing key, a JSON null or a value of the wrong type gives
 * the default (0, false, "" or null as the method name says) instead of a JSONException.
 */
public class JsonHelper {

    /**
     * Missing key, JSON null, null json and null key all come back as null, so every getter below
     * treats them the same way.
     */
    private static Object value(JSONObject json, String key) {
        if (json == null || key == null || !json.has(key) || json.isNull(key))
            return null;
        return json.opt(key);
    }

    /** The value as text, "" when missing. */
    public static String getString(JSONObject json, String key) {
        Object value = value(json, key);
        return value != null ? value.toString() : "";
    }






    /** The value as text, null when missing (json itself may be null). */
    public static String getStringOrNull(JSONObject json, String key) {
        Object value = value(json, key);
        return value != null ? value.toString() : null;
    }


    /** Booleans, numbers (non-zero is true) and the texts "true"/"1" are read; else the default. */
    public static boolean getBoolean(JSONObject json, String key, boolean defaultValue) {
        Object value = value(json, key);
        if (value instanceof Boolean)
            return (Boolean) value;
        if (value instanceof Number)
            return ((Number) value).doubleValue() != 0;
        if (value instanceof String) {
            String text = ((String) value).trim();
            if (text.equalsIgnoreCase("true") || text.equals("1"))
                return true;
            if (text.equalsIgnoreCase("false") || text.equals("0"))
                return false;
        }
        return defaultValue;
    }

    public static double getDouble(JSONObject json, String key) {
        Object value = value(json, key);
        if (value instanceof Number)
            return ((Number) value).doubleValue();
        if (value instanceof String) {
            try {
                // Surrounding spaces are trimmed, so " 2.5 " reads as 2.5; text that does not
                // parse gives 0, like a missing key.
                return Double.parseDouble(((String) value).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }



    public static float getFloat(JSONObject json, String key) {
        return (float) getDouble(json, key);
    }

    public static long getLong(JSONObject json, String key) {
        Object value = value(json, key);
        // Numbers go through longValue so large ids keep every digit instead of passing through a
        // double.
        if (value instanceof Number)
            return ((Number) value).longValue();
        // Text is parsed as a double and cut toward zero: "2.9" gives 2, "-2.9" gives -2.
        return (long) getDouble(json, key);
    }

    public static int getInt(JSONObject json, String key) {
        // The cast keeps only the low 32 bits, so a value past the int range wraps instead of
        // clamping.
        return (int) getLong(json, key);
    }

    /** A date in WebsiteConnector.DATE_FORMAT (UTC), null when missing or unparsable. */
    public static Date getDate(JSONObject json, String key) {
        String text = getStringOrNull(json, key);
        // Empty text counts as missing and gives null without trying to parse.
        if (text == null || text.isEmpty())
            return null;
        try {
            return WebsiteConnector.DATE_FORMAT.parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

}
