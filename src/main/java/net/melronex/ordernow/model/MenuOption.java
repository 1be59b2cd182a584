/*
 * Maps one option or ingredient entry to and from JSON. fromJson accepts an object only if it has
 * name, uid and at least one of category_id or item_id. It also accepts two flags sent either as
 * booleans or as numbers. toJson writes those two flags as 1 or 0, so the numeric path reads them
 * back.
 */
package net.melronex.ordernow.model;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import app.lib.base.util.JsonHelper;

public class MenuOption implements Serializable
{
  public String name;
  public String nameBl;
  public String info;
  public String itemId;
  public String categoryId;
  public String ingredientCategoryId;
  public String ingredientCategoryName;
  public int ingredientCategoryMaxSelection;
  public boolean ingredientCategoryShowLimit;
  public int price;
  public boolean baseIngredient;
  public boolean optionAdd;
  public boolean selected = true;
  public String uid;


  public static MenuOption fromJson(JSONObject obj)
  {
    // If this check fails, the method returns null without logging; only JSON errors inside the
    // try are logged.
    if ( ((obj.has("category_id") && !obj.isNull("category_id")) || (obj.has("item_id") && !obj.isNull("item_id")))
        && (obj.has("name") && !obj.isNull("name"))
        && (obj.has("uid") && !obj.isNull("uid"))
       )
      try
      {
        MenuOption option = new MenuOption();
        boolean bVal;

        // the flag may arrive either as a boolean or as a number
        try
        {
          // org.json getBoolean throws for a number, so the catch reads the value again with
          // getInt, where 1 gives true and 0 gives false. A missing or null key gives false on
          // both paths.
          bVal = obj.has("base_ingredient") && !obj.isNull("base_ingredient");
          option.baseIngredient = bVal && obj.getBoolean("base_ingredient");
        }
        catch (JSONException exc)
        {
          bVal = obj.has("base_ingredient") && !obj.isNull("base_ingredient");
          option.baseIngredient = bVal && (obj.getInt("base_ingredient") != 0);
        }
        option.categoryId = JsonHelper.getString(obj, "category_id");
        // An empty category_id or item_id becomes null.
        option.categoryId = ((option.categoryId != null) && !option.categoryId.isEmpty()) ? option.categoryId : null;
        option.info = (obj.has("info") && !obj.isNull("info")) ? JsonHelper.getString(obj, "info") : null;
        option.ingredientCategoryId = JsonHelper.getString(obj, "ingredient_category_id");
        // The value is read as a double and truncated toward zero, so 2.9 becomes 2.
        option.ingredientCategoryMaxSelection = (int)JsonHelper.getDouble(obj, "ingredient_category_max_selection");
        option.ingredientCategoryName = JsonHelper.getString(obj, "ingredient_category_name");
        option.ingredientCategoryShowLimit = JsonHelper.getBoolean(obj, "ingredient_category_show_limit", false);
        option.itemId = JsonHelper.getString(obj, "item_id");
        option.itemId = ((option.itemId != null) && !option.itemId.isEmpty()) ? option.itemId : null;
        option.name = JsonHelper.getString(obj, "name");
        option.nameBl = JsonHelper.getString(obj, "name_bl");
        // option_add defaults to true when it is absent.
        option.optionAdd = JsonHelper.getBoolean(obj, "option_add", true);
        option.price = (obj.has("price") && !obj.isNull("price")) ? obj.getInt("price") : 0;

        try
        {
          bVal = obj.has("selected") && !obj.isNull("selected");
          // A missing selected key gives false here, even though the field starts as true for
          // instances built directly.
          option.selected = bVal && obj.getBoolean("selected");
        }
        catch (JSONException exc)
        {
          bVal = obj.has("selected") && !obj.isNull("selected");
          option.selected = bVal && (obj.getInt("selected") != 0);
        }
        option.uid = JsonHelper.getString(obj, "uid");

        return option;
      }
      catch (JSONException e)
      {
        Log.e(MenuOption.class.getName(), "Unable to parse data: " + e, e);
      }

    return null;
  }


  public JSONObject toJson()
  {
    JSONObject obj = new JSONObject();

    try
    {
      // Only base_ingredient and selected are encoded as numbers; the other booleans are written
      // as JSON booleans.
      obj.put("base_ingredient", this.baseIngredient ? 1 : 0);
      obj.put("category_id", this.categoryId);
      obj.put("info", this.info);
      obj.put("ingredient_category_id", this.ingredientCategoryId);
      obj.put("ingredient_category_max_selection", this.ingredientCategoryMaxSelection);
      obj.put("ingredient_category_name", this.ingredientCategoryName);
      obj.put("ingredient_category_show_limit", this.ingredientCategoryShowLimit);
      obj.put("item_id", this.itemId);
      obj.put("name", this.name);
      obj.put("name_bl", this.nameBl);
      obj.put("option_add", this.optionAdd);
      obj.put("price", this.price);
      obj.put("selected", this.selected ? 1 : 0);
      obj.put("uid", this.uid);
    }
    catch (JSONException e)
    {
      // The partly filled object is still returned on failure.
      Log.e(MenuOption.class.getName(), "Unable to encode information: " + e, e);
    }

    return obj;
  }
}
