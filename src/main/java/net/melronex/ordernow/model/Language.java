/*
 * Maps a language record to and from the JSON object exchanged with the server, using the keys
 * abbr, name, name_bl and uid for the four public fields. fromJson and toJson use the same keys,
 * so an object written by toJson reads back through fromJson as long as uid is set.
 */
package net.melronex.ordernow.model;

import android.util.Log;

import java.io.Serializable;

import app.lib.base.util.JsonHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class Language implements Serializable {
    /**
     * Returns null when uid is missing or JSON null; the other keys are read through JsonHelper
     * without a presence check.
     */
    static public Language fromJson(JSONObject obj) {
        Language l = null;
        if (obj.has("uid") && !obj.isNull("uid")) {
            l = new Language();
            l.abbreviation = JsonHelper.getString(obj, "abbr");
            l.name = JsonHelper.getString(obj, "name");
            l.localizedName = JsonHelper.getString(obj, "name_bl");
            l.uid = JsonHelper.getString(obj, "uid");
        }
        return l;
    }

    public JSONObject toJson() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("abbr", abbreviation);
            obj.put("name", name);
            obj.put("name_bl", localizedName);
            obj.put("uid", uid);
        } catch (JSONException e) {
            Log.e(Language.class.getName(), e.getLocalizedMessage(), e);
            obj = null;
        }
        return obj;
    }

    public String abbreviation;

    public String name;

    public String localizedName;

    public String uid;
}
