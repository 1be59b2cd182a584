/*
 * Builds a review from a server JSON object and writes it back with the same keys. fromJson
 * accepts an object only when uid, user_uid, consumer_name, text, title and rating are all present
 * and non-null. consumer_id and created_time are optional. created_time is parsed with
 * WebsiteConnector.DATE_FORMAT, the format toJson writes, so a review read and written again keeps
 * its date text.
 */
package net.melronex.ordernow.model;

import android.util.Log;

import java.text.ParseException;
import java.util.Date;

import app.net.WebsiteConnector;
import app.lib.base.util.JsonHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class Review {
    static public Review fromJson(JSONObject obj) {
        Review r = null;
        try {
            // If any of the six required keys is absent or null, the method returns null without
            // logging.
            if (obj.has("uid") && !obj.isNull("uid") &&
                    obj.has("user_uid") && !obj.isNull("user_uid") &&
                    obj.has("consumer_name") && !obj.isNull("consumer_name") &&
                    obj.has("text") && !obj.isNull("text") &&
                    obj.has("title") && !obj.isNull("title") &&
                    obj.has("rating") && !obj.isNull("rating")) {

                r = new Review();
                r.consumerId = JsonHelper.getString(obj, "consumer_id");
                r.consumerName = JsonHelper.getString(obj, "consumer_name");
                r.createdTime = (obj.has("created_time") && !obj.isNull("created_time")) ? WebsiteConnector.DATE_FORMAT.parse(JsonHelper.getString(obj, "created_time")) : null;
                // org.json's getInt also takes a number given as a string or as a double,
                // truncating it, so 4.7 becomes 4; text that is not numeric throws and ends in the
                // catch.
                r.rating = obj.getInt("rating");
                r.text = JsonHelper.getString(obj, "text");
                r.title = JsonHelper.getString(obj, "title");
                r.uid = JsonHelper.getString(obj, "uid");
                r.userUid = JsonHelper.getString(obj, "user_uid");
            }
        } catch (JSONException | ParseException e) {
            // A bad rating or an unparseable date gives no review.
            Log.e(Review.class.getName(), "Unable to parse information: " + e.toString(), e);
            r = null;
        }
        return r;
    }

    public JSONObject toJson() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("consumer_id", consumerId);
            obj.put("consumer_name", consumerName);
            // A null date is written as null, which matches the optional read in fromJson.
            obj.put("created_time", createdTime != null ? WebsiteConnector.DATE_FORMAT.format(createdTime) : null);
            obj.put("rating", rating);
            obj.put("text", text);
            obj.put("title", title);
            obj.put("uid", uid);
            obj.put("user_uid", userUid);
        } catch (JSONException e) {
            Log.e(Review.class.getName(), "Unable to encode information: " + e.toString(), e);
            obj = null;
        }
        return obj;
    }

    public String consumerId;

    public String consumerName;

    public Date createdTime;

    public int rating;

    public String text;

    public String title;

    public String uid;

    public String userUid;
}
