/*
 * Reads four float coordinates from a JSON object into a Bounds box, one field per JSON key.
 */
package net.melronex.ordernow.model;

import org.json.JSONObject;

import app.lib.base.util.JsonHelper;

public class Bounds {

    /**
     * The sw pair comes from keys swlat and swlon, and the ne pair from nelat and nelon.
     */
    public float swLat;
    public float swLon;
    public float neLat;
    public float neLon;

    // ============================
    // Class functions
    // ============================

    public static Bounds fromJson (JSONObject json) {

        Bounds bounds = new Bounds ();

        bounds.swLat = JsonHelper.getFloat(json, "swlat");
        bounds.swLon = JsonHelper.getFloat(json, "swlon");
        bounds.neLat = JsonHelper.getFloat(json, "nelat");
        bounds.neLon = JsonHelper.getFloat(json, "nelon");

        return bounds;
    }
}
