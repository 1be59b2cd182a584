/*
 * Holds an area's name, uid and cover-charge settings read from JSON; fromJson returns null unless
 * both "uid" and "name" are present and non-null.
 */
package net.melronex.ordernow.model;

import java.util.ArrayList;

import app.lib.base.util.JsonHelper;

import org.json.JSONObject;

public class Area {
    public int coverCharge;
    public String coverChargeHint;
    public String coverChargeIconUrl;
    public String coverChargeLabel;
    public String coverChargeLabelBl;
    public String name;
    public ArrayList<Table> items;
    public String uid;

    /**
     * Private, so an Area can only come from fromJson, which enforces the uid and name check.
     */
    private Area() {}

    public static Area fromJson(JSONObject json) {
        Area instance = null;
        if (json.has("uid") && !json.isNull("uid") &&
                json.has("name") && !json.isNull("name")) {
            instance = new Area();
            instance.coverCharge = JsonHelper.getInt(json, "cover_charge");
            instance.coverChargeHint = JsonHelper.getString(json, "cover_charge_hint");
            instance.coverChargeIconUrl = JsonHelper.getString(json, "cover_charge_icon_url");
            instance.coverChargeLabel = JsonHelper.getString(json, "cover_charge_label");
            instance.coverChargeLabelBl = JsonHelper.getString(json, "cover_charge_label_bl");
            instance.name = JsonHelper.getString(json, "name");
            // The table list always starts empty because fromJson reads no tables from the JSON.
            instance.items = new ArrayList<>();
            instance.uid = JsonHelper.getString(json, "uid");
        }
        return instance;
    }
}
