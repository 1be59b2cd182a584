/*
 * Converts a login record between its JSON form and its public fields, and a record is built only
 * when the object carries a non-null uid. toJson writes the created time through
 * WebsiteConnector.DATE_FORMAT, while fromJson reads it back with JsonHelper.getDate.
 */
package net.melronex.ordernow.model;

import android.util.Log;

import java.util.Date;

import app.net.WebsiteConnector;
import app.lib.base.util.JsonHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginRecord {
    public LoginRecord() {}

    static public LoginRecord fromJson(JSONObject obj) {
        LoginRecord r = null;
        if (obj.has("uid") && !obj.isNull("uid")) {
            r = new LoginRecord();
            r.createdTime = JsonHelper.getDate(obj, "created_time");
            r.uid = JsonHelper.getString(obj, "uid");
            // The app name and user uid are read with getStringOrNull, while the uid and login id
            // use getString.
            r.userAppName = JsonHelper.getStringOrNull(obj, "user_appname");
            r.userUid = JsonHelper.getStringOrNull(obj, "user_uid");
            r.userLoginId = JsonHelper.getString(obj, "user_login_id");
        }
        return r;
    }

    public JSONObject toJson() {
        JSONObject obj = new JSONObject();
        try {
            // A missing date is written as null rather than formatted.
            obj.put("created_time", createdTime != null ? WebsiteConnector.DATE_FORMAT.format(createdTime) : null);
            obj.put("uid", uid);
            obj.put("user_appname", userAppName);
            obj.put("user_uid", userUid);
            obj.put("user_login_id", userLoginId);
        } catch (JSONException e) {
            Log.e(LoginRecord.class.getName(), "Unable to encode information: " + e.toString(), e);
            // On an encoding error the caller gets null instead of a partly filled object.
            obj = null;
        }
        return obj;
    }

    public Date createdTime;

    public String uid;

    public String userAppName;

    public String userLoginId;

    public String userUid;
}
