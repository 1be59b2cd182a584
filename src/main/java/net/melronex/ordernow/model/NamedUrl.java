package net.melronex.ordernow.model;

import app.lib.base.util.JsonHelper;

import org.json.JSONObject;

public class NamedUrl {
    public String name;
    public String url;

    /**
     * Returns null if either the name or the url is missing or empty.
     */
    public static NamedUrl fromJson(JSONObject json) {
        NamedUrl i = new NamedUrl();
        i.name = JsonHelper.getString(json, "name");
        i.url = JsonHelper.getString(json, "url");
        if (i.name == null || i.name.isEmpty() || i.url == null || i.url.isEmpty()) {
            i = null;
        }
        return i;
    }

}
