/*
 * Maps an orderable menu item to and from JSON. fromJson needs name and price and reads the rest
 * as optional with defaults. It turns empty identifier strings into null and splits a
 * comma-separated ingredients string into a list. toJson writes the same keys back and joins the
 * ingredients again. sortingId, index and isInvalid are not written on output.
 */
package net.melronex.ordernow.model;

import android.util.Log;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import app.net.WebsiteConnector;
import app.lib.base.util.JsonHelper;

public class MenuItem2 extends CatalogItem implements Serializable
{
  public String description;
  public String categoryId;
  public String deliveryOptionId;
  public String paymentMethodId;
  public String quantityUnitId;
  public double increment;
  public int originalPrice;
  public int price;
  public boolean pricePerUnit;
  public String promoCodeId;
  public ArrayList<String> ingredients = new ArrayList<>();
  public String ean;
  public boolean av4Delivery;
  public boolean av4Takeaway;
  public String imageUrl;
  public boolean isCoverCharge;

  public Language quantityUnit;

  public boolean isInvalid;
  public int index;
  public String cashDeskButtonId;


  /**
   * Returns null when name or price is absent or null, or when a JSON or date parse error is
   * caught and logged.
   */
  public static MenuItem2 fromJson(JSONObject obj)
  {
    try
    {
      if (   (obj.has("name") && !obj.isNull("name"))
          && (obj.has("price") && !obj.isNull("price"))
         )
      {
        MenuItem2 item = new MenuItem2();

        item.av4Delivery = JsonHelper.getBoolean(obj, "av4_delivery", false);
        item.av4Takeaway = JsonHelper.getBoolean(obj, "av4_takeaway", false);
        item.cashDeskButtonId = (obj.has("cash_desk_button_id") && !obj.isNull("cash_desk_button_id")) ? JsonHelper.getString(obj, "cash_desk_button_id") : null;
        // The same step repeats for several ids: an empty string becomes null, so null is the
        // single not-set value.
        item.cashDeskButtonId = (item.cashDeskButtonId != null) && (!item.cashDeskButtonId.isEmpty()) ? item.cashDeskButtonId : null;
        item.categoryId = (obj.has("category_id") && !obj.isNull("category_id")) ? JsonHelper.getString(obj, "category_id") : null;
        item.categoryId = (item.categoryId != null) && (!item.categoryId.isEmpty()) ? item.categoryId : null;
        item.deliveryOptionId = JsonHelper.getString(obj, "delivery_option_id");
        item.deliveryOptionId = (item.deliveryOptionId != null) && (!item.deliveryOptionId.isEmpty()) ? item.deliveryOptionId : null;
        item.ean = JsonHelper.getString(obj, "ean");
        item.iconUrl = (obj.has("icon_url") && !obj.isNull("icon_url")) ? JsonHelper.getString(obj, "icon_url") : null;
        item.imageUrl = (obj.has("image_url") && !obj.isNull("image_url")) ? JsonHelper.getString(obj, "image_url") : null;
        item.increment = JsonHelper.getDouble(obj, "increment");
        // index defaults to 0 and is read here but not written back by toJson.
        item.index = (obj.has("index") && !obj.isNull("index")) ? obj.getInt("index") : 0;
        item.info = (obj.has("info") && !obj.isNull("info")) ? JsonHelper.getString(obj, "info") : null;
        item.isCoverCharge = JsonHelper.getBoolean(obj, "is_cover_charge", false);
        // Unlike in MenuCategory, last_modified is optional here and stays null when missing.
        item.lastModified = (obj.has("last_modified") && !obj.isNull("last_modified")) ? WebsiteConnector.DATE_FORMAT.parse(JsonHelper.getString(obj, "last_modified")) : null;
        item.name = JsonHelper.getString(obj, "name");
        item.nameBl = JsonHelper.getString(obj, "name_bl");
        item.originalPrice = JsonHelper.getInt(obj, "original_price");
        item.paymentMethodId = JsonHelper.getString(obj, "payment_method_id");
        item.paymentMethodId = (item.paymentMethodId != null) && (!item.paymentMethodId.isEmpty()) ? item.paymentMethodId : null;
        // getInt throws if price is not numeric, so a malformed price drops the whole item rather
        // than taking a default.
        item.price = obj.getInt("price");
        // pricePerUnit defaults to true when the key is missing, unlike the other flags.
        item.pricePerUnit = JsonHelper.getBoolean(obj, "price_per_unit", true);
        item.promoCodeId = JsonHelper.getString(obj, "promo_code_id");
        item.promoCodeId = (item.promoCodeId != null) && (!item.promoCodeId.isEmpty()) ? item.promoCodeId : null;
        // getJSONObject throws if quantity_unit is present but is not an object, which also makes
        // the item null.
        item.quantityUnit = (obj.has("quantity_unit") && !obj.isNull("quantity_unit")) ? Language.fromJson(obj.getJSONObject("quantity_unit")) : null;
        item.quantityUnitId = JsonHelper.getString(obj, "quantity_unit_id");
        item.quantityUnitId = (item.quantityUnitId != null) && (!item.quantityUnitId.isEmpty()) ? item.quantityUnitId : null;
        item.selectIngredientsLabel = JsonHelper.getString(obj, "select_ingredients_label");
        item.sortingId = (obj.has("sorting_id") && !obj.isNull("sorting_id")) ? obj.getInt("sorting_id") : 0;

        // fall back to the info text when no description is given
        item.description = JsonHelper.getString(obj, "description");
        // Example: an empty description with info Spicy gives the description Spicy; a non-empty
        // description is kept as it is.
        if (((item.description == null) || item.description.isEmpty()) && (item.info != null) && !item.info.isEmpty())
          item.description = item.info;

        item.uid = (obj.has("uid") && !obj.isNull("uid")) ? JsonHelper.getString(obj, "uid") : null;

        if ((obj.has("ingredients") && !obj.isNull("ingredients")))
        {
          String strIngredients = JsonHelper.getString(obj, "ingredients");
          // String.split drops trailing empty pieces and the check below skips the inner ones, but
          // nothing is trimmed: a,,b gives a and b, while a, b gives a and a second entry with a
          // leading space.
          for (String strIngredient : strIngredients.split(","))
            if (!strIngredient.isEmpty())
              item.ingredients.add(strIngredient);
        }

        return item;
      }
    }
    catch (JSONException | ParseException e)
    {
      Log.e(MenuItem2.class.getName(), "Unable to parse information: " + e.toString(), e);
    }

    return null;
  }


  /**
   * Unlike MenuCategory and MenuOption, returns null instead of a partial object when encoding
   * fails.
   */
  public JSONObject toJson()
  {
    JSONObject obj = new JSONObject();

    try
    {
      // Stays null for an empty list, so the key is left out. Otherwise the entries are joined
      // with commas, e.g. cheese and ham become cheese,ham, which fromJson splits back as long as
      // no ingredient itself contains a comma.
      String ingredientList = null;
      if ((this.ingredients != null) && (this.ingredients.size() > 0))
      {
        ingredientList = "";
        for (String ingredient : this.ingredients)
          ingredientList += (ingredientList.isEmpty() ? "" : ",") + ingredient;
      }

      obj.put("av4_delivery", this.av4Delivery);
      obj.put("av4_takeaway", this.av4Takeaway);
      obj.put("cash_desk_button_id", this.cashDeskButtonId);
      obj.put("category_id", this.categoryId);
      obj.put("delivery_option_id", this.deliveryOptionId);
      obj.put("ean", this.ean);
      obj.put("icon_url", this.iconUrl);
      obj.put("increment", this.increment);
      obj.put("info", this.info);
      obj.put("ingredients", ingredientList);
      obj.put("is_cover_charge", this.isCoverCharge);
      // org.json removes a key that is put with null, so null fields such as this date are omitted
      // rather than written as JSON null.
      obj.put("last_modified", (this.lastModified == null) ? null : WebsiteConnector.DATE_FORMAT.format(this.lastModified));
      obj.put("name", this.name);
      obj.put("name_bl", this.nameBl);
      obj.put("original_price", this.originalPrice);
      obj.put("payment_method_id", this.paymentMethodId);
      obj.put("price", this.price);
      obj.put("price_per_unit", this.pricePerUnit);
      obj.put("promo_code_id", this.promoCodeId);
      obj.put("quantity_unit_id", this.quantityUnitId);
      // Nests the unit's own JSON so that fromJson can rebuild it through Language.fromJson.
      obj.put("quantity_unit", (this.quantityUnit != null) ? this.quantityUnit.toJson() : null);
      obj.put("select_ingredients_label", this.selectIngredientsLabel);

      obj.put("description", this.description);
      obj.put("uid", this.uid);
    }
    catch (JSONException e)
    {
      obj = null;
      Log.e(MenuItem2.class.getName(), "Unable to encode information: " + e.toString(), e);
    }

    return obj;
  }
}
