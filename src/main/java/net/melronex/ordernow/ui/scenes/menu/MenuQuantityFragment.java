package net.melronex.ordernow.ui.scenes.menu;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import eightbitlab.com.blurview.BlurView;
import eightbitlab.com.blurview.BoxBlur;

import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

import app.net.WebsiteConnector;

import net.melronex.ordernow.api.OrderManager;
import net.melronex.ordernow.model.MenuCategory;
import net.melronex.ordernow.model.MenuItem2;
import net.melronex.ordernow.model.MenuOption;
import net.melronex.ordernow_taurus.R;

/**
 * Quantity Fragment - Change the amount chosen for the menuItem
 *
 */
public class MenuQuantityFragment extends Fragment {

    // base menu-item
    public MenuItem2 item;
    // ingredient-options for menu-item
    public ArrayList<MenuOption> ingredients = new ArrayList<>();
    public ArrayList<MenuOption> allIngredients = new ArrayList<>();

    // quantity selected menu item
    public int quantity;
    // course number
    public int course;
    // selected options/notes of the menu item
    public String notes;

    // options-holder
    private LinearLayout ingredientsHolder;
    // ingredients list
    private LinearLayout ingredientsList;

    // the item holder layout
    private LinearLayout holder;

    // quantity changer
    public TextView quantityView;

    // course number view
    public TextView courseView;

    // descriptionView of menuItem
    private TextView descriptionView;
    // notes input
    public EditText notesEdit;
    // total price
    public TextView totalsView;

    // view-inflater
    private LayoutInflater inflater;

    // current activity of fragment
    public QuantityActivity activity;
    // the view of the fragment
    public View rootView;

    // cached item-width
    public int cachedWidth;
    // cached height of the holder's parent
    public int measuredHeight;

    /**
     * New Fragment instance.
     *
     * @param item  the menu-product
     * @param quantity  the selected quantity of the menu-product
     * @param course  the selected course number of the menu-product
     * @param notes  notes-field text of the menu-product
     * @param ingredients  the list of the previous selected ingredients
     *
     */
    public MenuQuantityFragment(MenuItem2 item, int quantity, int course, String notes, ArrayList<MenuOption> ingredients) {
        this.item = item;
        this.quantity = quantity;
        this.course = course;
        this.notes = notes;
        this.ingredients = ingredients;
        // kept as arguments, so a fragment made again after rotation or restore gets them back
        Bundle arguments = new Bundle();
        arguments.putSerializable("item", item);
        arguments.putInt("quantity", quantity);
        arguments.putInt("course", course);
        arguments.putString("notes", notes);
        arguments.putSerializable("ingredients", ingredients);
        setArguments(arguments);
    }

    /**
     * Fragment instance made again by the system, from the arguments above.
     */
    public MenuQuantityFragment() {
    }

    /**
     * Update the ingredients list with changed data
     * 	based on activity @MenuIngredientsActivity
     */
    public void refreshIngredients() {

        // hide or show the ingredients section
        if (allIngredients.size() == 0) {
            // The section depends on the available options, not on the current selection. An item
            // with no options hides it even when ingredients is non-empty.
            ingredientsHolder.setVisibility(View.GONE);
        } else {
            ingredientsHolder.setVisibility(View.VISIBLE);

            // The list is rebuilt from scratch on every call, so repeated refreshes do not
            // duplicate rows.
            ingredientsList.removeAllViews();
            // loop through the chosen ingredients
            for (MenuOption ingredient : ingredients) {
                // skip unchanged base ingredients
                if (ingredient.baseIngredient && ingredient.selected) {
                    // Untouched default ingredients are not listed. Only removed defaults (remove
                    // icon) and added extras (add icon) get a row.
                    continue;
                }

                // add a row with the ingredient to the list
                LinearLayout row = (LinearLayout) inflater.inflate(R.layout.view_ingredient, ingredientsList, false);

                ((ImageView) row.findViewById(R.id.ingredient_icon)).setImageResource(
                        ingredient.selected ? R.drawable.icon_ingredient_add : R.drawable.icon_ingredient_remove);

                ((TextView) row.findViewById(R.id.ingredient_title)).setText(ingredient.name);
                ((TextView) row.findViewById(R.id.ingredient_price)).setText(
                        !ingredient.baseIngredient && ingredient.price > 0 ? String.format(Locale.getDefault(), "%s %s %d%s", ingredient.price < 0 ? "-" : "+", OrderManager.getInstance().currentShop.currency, Math.abs(ingredient.price / 100), DecimalFormatSymbols.getInstance().getDecimalSeparator()) : "");
                ((TextView) row.findViewById(R.id.ingredient_cents)).setText(
                        !ingredient.baseIngredient && ingredient.price > 0 ? String.format(Locale.getDefault(), "%02d", Math.abs(ingredient.price % 100)) : "");

                // Price text is only filled for non-base options with a positive price, split into
                // the euro part with separator and a two-digit cents field.
                ingredientsList.addView(row);

            }
        }

        // refresh the total price
        updateTotals();

    }

    /**
     * Recalculate the total price
     */
    public void updateTotals() {

        // calculate combined menu item price
        int price = item.price;
        // add ingredients price
        for (MenuOption ingredient : ingredients) {
            // Only selected extras add to the price. Base ingredients are included in item.price,
            // and deselected options add nothing.
            price += (ingredient.selected && !ingredient.baseIngredient ? ingredient.price : 0);
        }
        // multiply combined ingredient price
        price *= (quantity * (item.pricePerUnit ? item.increment : 1));

        // price was multiplied by quantity, and also by increment when pricePerUnit is set. The
        // compound assignment truncates the fraction back to int. Example: 450 cents, quantity 3,
        // increment 0.5 gives 450 * 1.5 = 675, shown as "6.75" plus the currency with the locale
        // separator.
        totalsView.setText(String.format(Locale.getDefault(), "%d%s%02d %s", price / 100, new DecimalFormatSymbols(Locale.getDefault()).getDecimalSeparator(), Math.abs(price % 100), OrderManager.getInstance().currentShop.currency));

    }

    /**
     * Activity-callback -> refreshes data of ingredients changed
     *
     * @param requestCode	different request codes for each launch will be used for determine which activity is returning the result data while the fragment is getting destroyed
     * @param resultCode	la request eseguita è andata a buon fine ?
     * @param data  data intent from previous activity
     *
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The returned ingredients replace the current list only on RESULT_OK. A cancelled return
        // keeps the previous selection.
        super.onActivityResult(requestCode, resultCode, data);

        // successful
        if (resultCode == Activity.RESULT_OK) {

            // fill ingredients-data
            ingredients = (ArrayList<MenuOption>) data.getSerializableExtra("ingredients");

            // update
            refreshIngredients();

        }
    }

    /**
     * Managing constructor dependencies
     * @param context android activity as context
     *
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host activity must be a QuantityActivity, or this cast fails.
        activity = (QuantityActivity) getActivity();

        // made again by the system: the values come from the arguments
        if (item == null && getArguments() != null) {
            item = (MenuItem2) getArguments().getSerializable("item");
            quantity = getArguments().getInt("quantity");
            course = getArguments().getInt("course");
            notes = getArguments().getString("notes");
            ingredients = (ArrayList<MenuOption>) getArguments().getSerializable("ingredients");
        }
    }

    /**
     * Android-Lifecycle event onCreateView() - Loading interface components and adding callback methods
     *
     * @param inflater the view-inflater
     * @param container the view-container
     * @param savedInstanceState  the static-saved instance-state
     *
     * @return  Return the View for the fragment's UI, or null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_menu_quantity, container, false);

        // Bind view and get handle to it
        final BlurView blurView = rootView.findViewById(R.id.imageBlur);
        // Get handle of the image holder
        final View imageHolder = rootView.findViewById(R.id.menu_quantity_image_holder);
        //Set the root view of activity
        blurView.setupWith((ViewGroup) imageHolder);
        // blur algorithm
        blurView.setBlurAlgorithm(new BoxBlur());
        // blur radius
        blurView.setBlurRadius(25f);
        blurView.setHasFixedTransformationMatrix(false);

        // collect the options that belong to this menu-item
        for (MenuOption option : OrderManager.getInstance().ingredients) {
            // Options with a null itemId are skipped. compareTo == 0 means the ids are equal
            // strings.
            if (option.itemId != null && option.itemId.compareTo(item.uid) == 0) {
                allIngredients.add(option);
            }
        }

        // add the options of the item's category and its parent categories
        String ingredientHeader = item.selectIngredientsLabel;
        String subCategoryId = item.categoryId;
        // This walks from the item's category up through the parents, collecting each one's
        // options. The walk ends at a null parent id or an id missing from categoriesById.
        while (subCategoryId != null) {
            MenuCategory subCategory = OrderManager.getInstance().categoriesById.get(subCategoryId);
            if (subCategory != null) {
                // set the ingredient-header to the base-ingredient header
                if (ingredientHeader == null || ingredientHeader.isEmpty()) {
                    // The item's own title wins. Otherwise the nearest category with a non-empty
                    // title supplies it.
                    ingredientHeader = subCategory.selectIngredientsLabel;
                }
                allIngredients.addAll(subCategory.options);
                subCategoryId = subCategory.categoryId;
            } else {
                // unknown category ends the walk
                break;
            }
        }

        // select the default ingredients only
        if (ingredients == null) {
            // Defaults are only built when no earlier selection was passed in. A non-null list,
            // even an empty one, is kept as given.
            ingredients = new ArrayList<>();
            // filter out the default ingredients
            for (String uid : item.ingredients) {
                for (MenuOption option : allIngredients) {
                    if (option.uid.compareTo(uid) == 0) {
                        // switch instance of option to framed baseIngredient - to prevent side-effects on delivering the request
                        MenuOption selected = MenuOption.fromJson(option.toJson());
                        // The JSON round trip gives a separate instance, so setting these flags
                        // leaves the shared OrderManager options untouched.
                        selected.baseIngredient = true;
                        selected.selected = true;
                        ingredients.add(selected);
                        // Only the first option matching each uid is taken. A uid with no matching
                        // option is dropped.
                        break;
                    }
                }
            }
        }
        // exclude the non-selected modifiable-ingredients from the non-default ingredients for visual representation only
        for (int opt = allIngredients.size() - 1; opt >= 0; opt--) {
            // The loop runs backwards so that removing by index does not skip the following
            // element.
            MenuOption option = allIngredients.get(opt);
            // An option stays only if it can be added or is one of the item's default ingredients.
            if (!option.optionAdd && item.ingredients.indexOf(option.uid) == -1) {
                allIngredients.remove(opt);
            }
        }

        // screen/phone dimensions for maximum height calculation
        int statusBarHeight = 0;
        LinearLayout.LayoutParams imageParams;
        // The system status bar dimension is looked up by name. If it is missing the id is 0, the
        // height stays 0 and the close button keeps its padding.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            // status-height
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
            // reset close-button's top-padding
            int padding = rootView.findViewById(R.id.menu_quantity_close).getPaddingLeft();
            // The image height includes the status bar height, so the close button is pushed down
            // by the same amount to stay below the bar.
            rootView.findViewById(R.id.menu_quantity_close).setPadding(padding, padding + statusBarHeight, padding, padding);
        }

        // item holder
        holder = rootView.findViewById(R.id.menu_quantity_holder);
        // quantity-changer
        quantityView = rootView.findViewById(R.id.menu_quantity_quantity);
        // course changer
        courseView = rootView.findViewById(R.id.menu_quantity_course);
        // descriptionView of menuItem
        descriptionView = rootView.findViewById(R.id.menu_quantity_description);
        // notes input
        notesEdit = rootView.findViewById(R.id.menu_quantity_notes);
        // notes comes from the constructor and is shown here for editing.
        notesEdit.setText(notes);
        // total price
        totalsView = rootView.findViewById(R.id.menu_quantity_totals);
        // totalsView must be bound before updateTotals runs. The inflater and ingredient views
        // below must be bound before refreshIngredients.
        updateTotals();

        // view-inflater
        this.inflater = LayoutInflater.from(activity);
        // options-holder
        ingredientsHolder = rootView.findViewById(R.id.menu_quantity_ingredientsHolder);
        // ingredients list
        ingredientsList = rootView.findViewById(R.id.menu_quantity_ingredients);

        // set the quantity-value of menu-product
        quantityView.setText(
                item.quantityUnit != null && item.increment < 1 ?
                        String.format(Locale.getDefault(), "%.1f%s", quantity * item.increment, item.quantityUnit.abbreviation) :
                        String.format(Locale.getDefault(), "%d%s", (int) (quantity * item.increment), item.quantityUnit != null ? item.quantityUnit.abbreviation : ""));

        // set the course-number of the menu selection
        courseView.setText(String.valueOf(course));

        // set the descriptionView to TextView-element
        if (item.description != null && !item.description.isEmpty()) {
            descriptionView.setText(item.description);
        } else {
            ((ViewGroup) descriptionView.getParent()).setVisibility(View.GONE);
        }

        // collapse the course selection
        if (OrderManager.getInstance().currentShop.usesCourses &&
                ((OrderManager.getInstance().currentShop.courses != null && !OrderManager.getInstance().currentShop.courses.isEmpty()) ||
                OrderManager.getInstance().currentShop.courseSettings != null)) {

        } else {
            rootView.findViewById(R.id.menu_quantity_course_holder).setVisibility(View.GONE);
        }

        // set the label of the menu-product (title + price + pricePerQuantity + quantityUnit)
        String unitAmount = (item.increment == 1 || item.pricePerUnit ? "" : (item.increment < 1 ? String.format(Locale.getDefault(), "%.1f", item.increment) : String.format(Locale.getDefault(), "%d", (long) item.increment)));
        // Example: increment 0.5 with unit "kg" gives " / 0.5kg". With increment 1 or pricePerUnit
        // set, the amount is omitted and the result is " / kg".
        String pricePerQuantity = item.quantityUnit != null ? String.format(Locale.getDefault(), " / %s%s", unitAmount, item.quantityUnit.abbreviation) : "";
        ((TextView) rootView.findViewById(R.id.menu_quantity_title)).setText(item.name);
        ((TextView) rootView.findViewById(R.id.menu_quantity_price)).setText(getString(R.string.menu_quantity_price, item.price / 100, new DecimalFormatSymbols(Locale.getDefault()).getDecimalSeparator(), item.price % 100, pricePerQuantity, OrderManager.getInstance().currentShop.currency));

        // calculate maximum-height of image by width/screen-height
        final FrameLayout frame = rootView.findViewById(R.id.menu_quantity_image_holder);
        imageParams = (LinearLayout.LayoutParams) frame.getLayoutParams();

        // pixel-density of display
        final float scale = getResources().getDisplayMetrics().density;
        // This is an effectively final copy so the layout lambda can capture it.
        final int statusHeight = statusBarHeight;
        // layout-observer if layout is shrinking or expanding
        frame.getViewTreeObserver().addOnGlobalLayoutListener(() -> {

            // draw only if container-item layout is changed
            if (cachedWidth == holder.getMeasuredWidth()) {
                // This listener runs on every layout pass. Returning while the width is unchanged
                // keeps the requestLayout below from starting a new pass each time.
                return;
            }

            // calculate maximum-height of image by width/screen-height
            cachedWidth = holder.getMeasuredWidth();
            // height of screen
            measuredHeight = ((ViewGroup) holder.getParent()).getMeasuredHeight();

            // Image height is the status bar height plus the smallest of 550dp, half the parent's
            // height and 3/5 of the holder width. Example: density 2, width 1000, parent 1800
            // gives min(1100, 900, 600) = 600 plus the status bar. The width is divided by 5
            // before the multiply, so 1003 also gives 600.
            int newHeight = statusHeight + Math.min((int) (Math.min(scale * 550, measuredHeight * 0.5)), (cachedWidth / 5) * 3);

            // The layout is only requested when the height actually differs, so a stable size ends
            // the layout cycle.
            if (imageParams.height != newHeight) {
                imageParams.height = newHeight;
                frame.requestLayout();
            }

        });
        // initial height of the image from the cached measurements
        int newHeight = statusHeight + Math.min((int) (Math.min(scale * 550, measuredHeight * 0.5)), (cachedWidth / 5) * 3);
        // Before the first layout pass, cachedWidth and measuredHeight are still 0 for a new
        // fragment, so this first height is just the status bar height. The listener corrects it
        // once the holder has been measured.
        if (imageParams.height != newHeight) {
            imageParams.height = newHeight;
            frame.requestLayout();
        }

        // the thumbnail view
        final ImageView image = rootView.findViewById(R.id.menu_quantity_image);
        final View background = rootView.findViewById(R.id.menu_quantity_image_background);
        final View overlay = rootView.findViewById(R.id.menu_quantity_image_overlay);
        // the current shop's background-color
        background.setBackgroundColor(OrderManager.getInstance().currentShop.themeColor);
        // download the item image
        if (item.imageUrl != null && !item.imageUrl.isEmpty()) {
            final WebsiteConnector.DownloadCallback downloadImageListener = new WebsiteConnector.DownloadCallback() {

                @Override
                public void onStart() {
                    // loading image for list
                    activity.runOnUiThread(() -> {
                        // clear pre-set image
                        image.setScaleType(ImageView.ScaleType.CENTER);
                        // onStart may arrive off the UI thread, so view changes are posted to it.
                        image.setImageResource(R.drawable.loading);

                        // rotate loading image
                        final Animation rotation = AnimationUtils.loadAnimation(activity, R.anim.rotate);
                        rotation.setFillAfter(true);
                        image.startAnimation(rotation);
                    });

                }

                @Override
                public void onResult(String error, String path) {
                    // request not succeeded
                    if (error != null || path == null) {
                        // show the error and set the error image
                        activity.showAlert(error).getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(OrderManager.getInstance().currentShop.themeColor);
                        image.clearAnimation();
                        image.setScaleType(ImageView.ScaleType.CENTER);
                        image.setImageResource(R.drawable.no_image);
                    } else {
                        // This stops the rotating loading animation that onStart started.
                        image.clearAnimation();
                        image.setScaleType(ImageView.ScaleType.CENTER_CROP);

                        // render the downloaded image scaled to the image-view width
                        image.setImageBitmap(OrderManager.getInstance().loadFromFile(activity, path, image.getMeasuredWidth()));

                        // show overlay-image for gradient overlay
                        overlay.setVisibility(View.VISIBLE);
                    }
                }
            };

            // clear the image before loading
            image.setImageDrawable(null);
            // The image key is passed along with the URL. The callback fills the image or shows
            // the error dialog.
            WebsiteConnector.getInstance().fetchFile(activity, item.imageUrl, item.lastModified, downloadImageListener);

        }

        // show the ingredients-button if options are available
        if (allIngredients.size() > 0) {
            String label = (ingredientHeader == null || ingredientHeader.isEmpty() ? getString(R.string.menu_quantity_ingredients_show) : ingredientHeader);
            ((TextView) rootView.findViewById(R.id.menu_quantity_ingredientsLabel)).setText(label);
            ((TextView) rootView.findViewById(R.id.menu_quantity_ingredientsButton)).setText(label);
            // show ingredients-section by button
            rootView.findViewById(R.id.menu_quantity_ingredientsButton).setOnClickListener(view -> {

                Intent intent = new Intent(activity, MenuIngredientsActivity.class);
                // Both lists go as serializable extras. The result comes back under "ingredients"
                // with request code 0 in onActivityResult.
                intent.putExtra("ingredients", ingredients);
                intent.putExtra("ingredients_all", allIngredients);
                startActivityForResult(intent, 0);
                activity.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);

            });
        }

        // decrease course number
        rootView.findViewById(R.id.menu_quantity_course_decrease).setOnClickListener(view -> {
            // decrease course
            course = Math.max(1, --course);

            // update label
            courseView.setText(String.valueOf(course));
        });
        // increase course number
        rootView.findViewById(R.id.menu_quantity_course_increase).setOnClickListener(view -> {
            // increase course
            course++;

            // update label
            courseView.setText(String.valueOf(course));
        });

        // decrease quantity
        rootView.findViewById(R.id.menu_quantity_decrease).setOnClickListener(view -> {
            // decrease quantity
            quantity = Math.max(0, --quantity);

            // update label
            quantityView.setText(
                    item.quantityUnit != null && item.increment < 1 ?
                            String.format(Locale.getDefault(), "%.1f%s", quantity * item.increment, item.quantityUnit.abbreviation) :
                            String.format(Locale.getDefault(), "%d%s", (int) (quantity * item.increment), item.quantityUnit != null ? item.quantityUnit.abbreviation : ""));

            // Quantity floors at 0 and has no upper bound. The total is recomputed on every step.
            // Display example: quantity 3, increment 0.5, unit "l" shows "1.5l"; quantity 2,
            // increment 250, unit "g" shows "500g".
            updateTotals();

        });
        // increase quantity
        rootView.findViewById(R.id.menu_quantity_increase).setOnClickListener(view -> {
            // increase quantity
            quantity += 1;

            // update label
            quantityView.setText(
                    item.quantityUnit != null && item.increment < 1 ?
                            String.format(Locale.getDefault(), "%.1f%s", quantity * item.increment, item.quantityUnit.abbreviation) :
                            String.format(Locale.getDefault(), "%d%s", (int) (quantity * item.increment), item.quantityUnit != null ? item.quantityUnit.abbreviation : ""));

            // The total follows every increase so the price always matches the shown quantity.
            updateTotals();
        });

        // set the ingredients-values of menu-product
        refreshIngredients();


        return rootView;

    }

    @Override
    public void onResume() {
        // A fresh layout pass lets the global layout listener recompute the image height after
        // returning.
        super.onResume();

        // request a new layout pass of the fragment's view
        rootView.requestLayout();

    }

}
