/*
 * Maps a menu category to and from a JSON object. fromJson builds an instance from the required
 * icon_url, last_modified, name and uid keys plus optional ones, and toJson writes the scalar
 * fields and zone exclusions back under the same keys. The options, subcategories and items lists
 * are neither read nor written here, so callers fill them separately.
 */
package net.melronex.ordernow.model;

import android.util.Log;

import java.text.ParseException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.net.WebsiteConnector;
import app.lib.base.util.JsonHelper;

public class MenuCategory extends CatalogItem
{
  public ArrayList<MenuOption> options = new ArrayList<>();

  public String categoryId;
  public String stationId;
  public ArrayList<String> zoneExclusions;

  public ArrayList<MenuCategory> subcategories = new ArrayList<>();
  public ArrayList<MenuItem2> items = new ArrayList<>();


  /**
   * Returns null when any required key is absent or null, or when a JSON or date parse error is
   * caught and logged.
   */
  public static MenuCategory fromJson(JSONObject obj)
  {
    try
    {
      if (   (obj.has("icon_url") && !obj.isNull("icon_url"))
          && (obj.has("last_modified") && !obj.isNull("last_modified"))
          && (obj.has("name") && !obj.isNull("name"))
          && (obj.has("uid") && !obj.isNull("uid"))
         )
      {
        MenuCategory category = new MenuCategory();
        category.categoryId = (obj.has("category_id") && !obj.isNull("category_id")) ?
                                  JsonHelper.getString(obj, "category_id") : null;
        // An empty category_id is stored as null, so callers only need to test for null.
        category.categoryId = ((category.categoryId != null) && !category.categoryId.isEmpty()) ? category.categoryId : null;
        category.iconUrl = JsonHelper.getString(obj, "icon_url");
        category.info = (obj.has("info") && !obj.isNull("info")) ? JsonHelper.getString(obj, "info") : null;
        // Throws ParseException if the text does not match WebsiteConnector.DATE_FORMAT, which
        // makes the whole call return null.
        category.lastModified = WebsiteConnector.DATE_FORMAT.parse(JsonHelper.getString(obj, "last_modified"));
        category.name = JsonHelper.getString(obj, "name");
        category.selectIngredientsLabel = JsonHelper.getString(obj, "select_ingredients_label");
        // A missing or null sorting_id defaults to 0.
        category.sortingId = (obj.has("sorting_id") && !obj.isNull("sorting_id")) ? obj.getInt("sorting_id") : 0;
        category.stationId = (obj.has("station_id") && !obj.isNull("station_id")) ? JsonHelper.getString(obj, "station_id") : null;
        category.uid = JsonHelper.getString(obj, "uid");

        // Always non-null after a successful parse; a zone_exclusions value that is not an array
        // is ignored and leaves the list empty.
        category.zoneExclusions = new ArrayList<>();
        if (   obj.has("zone_exclusions") && !obj.isNull("zone_exclusions")
            && (obj.get("zone_exclusions") instanceof JSONArray)
           )
        {
          JSONArray arr = obj.getJSONArray("zone_exclusions");
          for (int i = 0; i < arr.length(); i++)
            category.zoneExclusions.add(arr.getString(i));
        }

        return category;
      }
    }
    catch (JSONException | ParseException e)
    {
      Log.e(MenuCategory.class.getName(), "Unable to parse information: " + e.toString(), e);
    }

    return null;
  }


  public JSONObject toJson()
  {
    JSONObject obj = new JSONObject();

    try
    {
      JSONArray exclusions = new JSONArray();
      // Requires zoneExclusions to be non-null: fromJson sets it, but an instance made with new
      // leaves it null.
      for (String zone : this.zoneExclusions)
        exclusions.put(zone);

      obj.put("category_id", this.categoryId);
      obj.put("icon_url", this.iconUrl);
      obj.put("info", this.info);
      // In org.json, putting a null value removes the key, so a null date or any other null field
      // is left out of the output.
      obj.put("last_modified", this.lastModified != null ? WebsiteConnector.DATE_FORMAT.format(this.lastModified) : null);
      obj.put("name", this.name);
      obj.put("select_ingredients_label", this.selectIngredientsLabel);
      obj.put("sorting_id", this.sortingId);
      obj.put("station_id", this.stationId);
      obj.put("uid", this.uid);
      obj.put("zone_exclusions", exclusions);
    }
    catch (JSONException e)
    {
      // On failure the partly filled object is still returned, not null.
      Log.e(MenuCategory.class.getName(), "Unable to encode category: " + e.toString(), e);
    }

    return obj;
  }
}
