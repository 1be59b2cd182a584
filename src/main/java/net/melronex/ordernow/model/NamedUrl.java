/*
 * Pairs a display name with a URL from JSON; fromJson returns null unless both are non-null and
 * non-empty, so callers only get complete pairs.
 */
package net.melronex.ordernow.model;

import app.lib.base.util.JsonHelper;

import org.json.JSONObject;

public class NamedUrl {
    public String name;
    public String url;

    public static NamedUrl fromJson(JSONObject json) {
        NamedUrl namedUrl = new NamedUrl();
        namedUrl.name = JsonHelper.getString(json, "name");
        namedUrl.url = JsonHelper.getString(json, "url");
        if (namedUrl.name == null || namedUrl.name.isEmpty() || namedUrl.url == null || namedUrl.url.isEmpty()) {
            namedUrl = null;
        }
        return namedUrl;
    }

}
