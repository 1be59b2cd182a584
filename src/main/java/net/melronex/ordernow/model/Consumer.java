/*
 * Consumer profile that round-trips through JSON: fromJson reads server or stored data and toJson
 * writes the same keys back, which is how the login and logout handlers persist it in preferences.
 * Both directions format "last_modified" with WebsiteConnector.DATE_FORMAT and nest the login
 * session under "user_login_session" through LoginRecord. The avatar bitmap is neither read nor
 * written.
 */
package net.melronex.ordernow.model;

import android.graphics.Bitmap;
import android.util.Log;

import java.text.ParseException;
import java.util.Date;

import app.net.WebsiteConnector;
import app.lib.base.util.JsonHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class Consumer {
    public Bitmap avatar;
    public String imageUrl;
    public boolean isEmployed;
    public Date lastModified;
    public String name;
    public String password;
    public String phone;
    public String uid;
    public LoginRecord session;


    public static Consumer fromJson(JSONObject json) {
        Consumer instance = null;
        try {
            // Without uid, name and last_modified the result is null and nothing is logged.
            if (json.has("uid") && !json.isNull("uid") &&
                    json.has("name") && !json.isNull("name") &&
                    json.has("last_modified") && !json.isNull("last_modified")) {
                instance = new Consumer();
                // image_url and phone are only checked for presence, while password must also be
                // non-null.
                instance.imageUrl = (json.has("image_url") ? JsonHelper.getString(json, "image_url") : null);
                instance.lastModified = WebsiteConnector.DATE_FORMAT
                        .parse(JsonHelper.getString(json, "last_modified"));
                instance.name = JsonHelper.getString(json, "name");
                instance.password = (json.has("password") && !json.isNull("password") ? JsonHelper.getString(json, "password") : null);
                instance.phone = (json.has("phone") ? JsonHelper.getString(json, "phone") : null);
                instance.uid = JsonHelper.getString(json, "uid");
                // A session of any other JSON type is ignored, leaving session null.
                if (json.has("user_login_session") && !json.isNull("user_login_session") &&
                        json.get("user_login_session") instanceof JSONObject) {
                    instance.session = LoginRecord.fromJson(json.getJSONObject("user_login_session"));
                }
                // is_employed may be a boolean or a number. getBoolean throws on 1, and the
                // fallback treats any non-zero int as true, so 1 gives true and 0 gives false. A
                // value that is neither makes getInt throw, and the outer catch then discards the
                // whole consumer.
                try {
                    instance.isEmployed = (json.has("is_employed") && !json.isNull("is_employed") &&
                            json.getBoolean("is_employed"));
                } catch (JSONException e) {
                    instance.isEmployed = (json.has("is_employed") && !json.isNull("is_employed") &&
                            json.getInt("is_employed") != 0);
                }
            }
        } catch (JSONException | ParseException e) {
            Log.e(Consumer.class.getName(), "Unable to parse information: " + e.toString(), e);
            instance = null;
        }
        return instance;
    }

    public JSONObject toJson() {
        JSONObject result = null;
        try {
            result = new JSONObject();
            result.put("image_url", this.imageUrl);
            result.put("is_employed", this.isEmployed);
            result.put("last_modified", WebsiteConnector.DATE_FORMAT.format(this.lastModified));
            result.put("name", this.name);
            result.put("password", this.password);
            result.put("phone", this.phone);
            result.put("uid", this.uid);
            // JSONObject.put with a null value removes the key, so a consumer without a session,
            // image or phone is written without those keys and reads back with them null.
            result.put("user_login_session", this.session != null ?
                    this.session.toJson() : null);
        } catch (JSONException e) {
            result = null;
            Log.e(Consumer.class.getName(), "Unable to encode information: " + e.toString(), e);
        }
        return result;
    }

}
