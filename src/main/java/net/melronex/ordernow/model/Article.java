/*
 * Builds an Article from a JSON object, copying image URL, last-modified date, text, title and
 * uid. When the image URL is null or empty, it falls back to the logo of the shop currently held
 * by OrderManager.
 */
package net.melronex.ordernow.model;

import java.io.Serializable;
import java.util.Date;

import net.melronex.ordernow.api.OrderManager;

import org.json.JSONObject;

import app.lib.base.util.JsonHelper;

public class Article implements Serializable {


    public Date lastModified;
    public int themeColor;

    public String imageUrl;
    public String text;
    public String title;
    public String uid;

    public static Article fromJson(JSONObject json) {

        Article article = new Article();
        article.imageUrl = JsonHelper.getString(json, "image_url");

        // OrderManager's currentShop must be set at parse time whenever the JSON carries no image.
        if (article.imageUrl == null || article.imageUrl.isEmpty() == true)
            article.imageUrl = OrderManager.getInstance().currentShop.logoUrl;

        article.lastModified = JsonHelper.getDate(json, "last_modified");
        article.text = JsonHelper.getString(json, "text");
        article.title = JsonHelper.getString(json, "title");
        article.uid = JsonHelper.getString(json, "uid");

        return article;
    }
}
