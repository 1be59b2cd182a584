/*
 * Lets the user pick extra and base ingredients for a menu item and returns the chosen list to the
 * caller. onCreate reads the full list and the current selection from the intent, drops options
 * that are neither addable nor base, and builds visibleIngredients with selected entries first.
 * Row taps flip MenuOption.selected, keep selectedIngredients and selectedUids in step and enforce
 * per-category limits, while typing in the search field rebuilds visibleIngredients through the
 * TextWatcher methods. Submit returns selectedIngredients as the "ingredients" extra with
 * RESULT_OK; backing out after a change first asks whether to submit or discard.
 */
package net.melronex.ordernow.ui.scenes.menu;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;

import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

import net.melronex.appcore.ui.view.CustomRecyclerView;
import net.melronex.ordernow.api.OrderManager;
import net.melronex.ordernow.model.MenuOption;
import net.melronex.ordernow.ui.scenes.BaseActivity;
import net.melronex.ordernow.ui.utils.CustomToolbar;
import net.melronex.ordernow_taurus.R;

/*
 * ================= Menu Ingredients Activity ====================================
 */
public class MenuIngredientsActivity extends BaseActivity implements TextWatcher {

    /**
     * allIngredients and selectedIngredients come from the intent; selectedUids mirrors the uids
     * in selectedIngredients and must be kept in step with it.
     */
    private ArrayList<MenuOption> allIngredients;
    private ArrayList<MenuOption> selectedIngredients;
    private ArrayList<String> selectedUids;
    /**
     * Rows the list shows, indexed by adapter position: selected ingredients first, then
     * unselected ones from allIngredients; each search rebuilds it.
     */
    private ArrayList<MenuOption> visibleIngredients;

    private CustomRecyclerView recyclerView;
    private IngredientAdapter adapter;

    private EditText searchField;

    /**
     * Set by every row tap, even one rejected by a category limit; onBackPressed uses it to decide
     * whether to ask before leaving, and onCancelClick clears it.
     */
    private boolean changed = false;



    @Override
    public void onBackPressed() {
        hideKeyboard();
        // With changes pending, confirming submits, while closing goes through onCancelClick,
        // which clears changed and calls back here so the else branch ends with RESULT_CANCELED.
        if (changed)
            showConfirmDialog(getString(R.string.menu_quantity_ingredients_back), R.string.label_confirm, (dialog, which) -> {
                onSubmitClick(null);
            }, R.string.label_close, (dialog, which) -> {
                onCancelClick(null);
            });
        else {
            setResult(Activity.RESULT_CANCELED);
            finish();
            overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
        }
    }


    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_menu_ingredients);
        setupToolbar();

        final CustomToolbar toolbar = findViewById(R.id.toolbar);
        // Tints the toolbar back arrow in the current shop's theme colour, skipping the tint when
        // the layout has no toolbar or the toolbar has no icon.
        if (toolbar != null && toolbar.getNavigationIcon() != null)
            toolbar.getNavigationIcon().setColorFilter(OrderManager.getInstance().currentShop.themeColor, PorterDuff.Mode.SRC_ATOP);


        final Intent intent = getIntent();

        // Both extras are required; without them the activity closes straight away with the
        // slide-out animation and sets no result.
        if (intent.hasExtra("ingredients") && intent.hasExtra("ingredients_all")) {

            allIngredients = (ArrayList<MenuOption>)intent.getSerializableExtra("ingredients_all");
            selectedIngredients = (ArrayList<MenuOption>)intent.getSerializableExtra("ingredients");

            // keep only addable or base ingredients
            for (int i = selectedIngredients.size() - 1; i >= 0; i--)
                if (!selectedIngredients.get(i).optionAdd && !selectedIngredients.get(i).baseIngredient)
                    selectedIngredients.remove(i);

            // keep only addable or base ingredients
            for (int i = allIngredients.size() - 1; i >= 0; i--)
                if (!allIngredients.get(i).optionAdd && !allIngredients.get(i).baseIngredient)
                    allIngredients.remove(i);

            // Uids of the selection, used to tell which entries of allIngredients are already
            // selected.
            selectedUids = new ArrayList<>();
            for (final MenuOption option : selectedIngredients)
                selectedUids.add(option.uid);
            // The selection comes first, then each remaining ingredient whose uid is not selected,
            // so no selected uid is listed twice. Example: selected [A] and all [A, B, C] give [A,
            // B, C], with A taken from the selection.
            visibleIngredients = new ArrayList<>(selectedIngredients);
            for (final MenuOption option : allIngredients)
                if (selectedUids.indexOf(option.uid) == -1)
                    visibleIngredients.add(option);


            recyclerView = findViewById(R.id.menu_ingredients_list);
            recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
            recyclerView.setAdapter(adapter = new IngredientAdapter());
            // Rows whose view type is not VIEW_TYPE_OPTION, such as this submit footer, are
            // skipped by the click listener and by onBindViewHolder.
            recyclerView.setFooterView(new CustomRecyclerView.SimpleViewHolder(
                    LayoutInflater.from(this).inflate(R.layout.view_ingredients_list_submit, recyclerView, false)
            ));
            recyclerView.setOnItemClickListener((v, position) -> {
                if (adapter.getItemViewType(position) != IngredientAdapter.VIEW_TYPE_OPTION)
                    return;

                // Marked before any limit check, so even a rejected selection counts as a change.
                changed = true;

                final MenuOption selectedOption = visibleIngredients.get(position);
                if (selectedOption.selected) {
                    // deselect ingredient
                    selectedOption.selected = false;
                    for (final MenuOption option : selectedIngredients)
                        if (option.uid.compareTo(selectedOption.uid) == 0) {
                            // Non-base ingredients leave the selection entirely; base ingredients
                            // stay in it with selected false, which the adapter shows with the
                            // remove icon and onSubmitClick returns as part of the list.
                            if (!selectedOption.baseIngredient) {
                                selectedIngredients.remove(option);
                                selectedUids.remove(option.uid);
                            }
                            else
                                option.selected = false;
                            break;
                        }
                }
                else {
                    // select ingredient

                    boolean select = true;

                    // check maximum ingredients of a category
                    if (selectedOption.ingredientCategoryId != null && !selectedOption.ingredientCategoryId.isEmpty() &&
                            selectedOption.ingredientCategoryMaxSelection > 0) {

                        // count starts at 1 for the ingredient being added and grows by one for
                        // each other selected, non-base ingredient of the same category. Example:
                        // a limit of 2 with two already selected gives 3, which exceeds the limit
                        // and shows the alert.
                        int count = 1;
                        for (int i = selectedIngredients.size() - 1; i >= 0; i--) {
                            final MenuOption option = selectedIngredients.get(i);
                            if (option.uid.compareTo(selectedOption.uid) != 0 && option.ingredientCategoryId != null &&
                                    option.ingredientCategoryId.compareTo(selectedOption.ingredientCategoryId) == 0) {

                                if (option.selected && !option.baseIngredient) {
                                    // With a limit of 1 the category acts as a single choice: the
                                    // previous pick is unselected, its row redrawn and it is
                                    // dropped from both lists instead of being counted, so count
                                    // stays 1 and the new pick goes through. Walking the list
                                    // backwards keeps the index loop valid after the removal.
                                    if (selectedOption.ingredientCategoryMaxSelection == 1) {
                                        option.selected = false;
                                        final int index = visibleIngredients.indexOf(option);
                                        if (index != -1)
                                            adapter.notifyItemChanged(index);

                                        if (!option.baseIngredient) {
                                            selectedIngredients.remove(option);
                                            selectedUids.remove(option.uid);
                                        }
                                    }
                                    else
                                        count++;
                                }
                            }
                        }
                        if (count > selectedOption.ingredientCategoryMaxSelection) {
                            showAlert(getString(R.string.menu_quantity_ingredients_limitAlert, selectedOption.ingredientCategoryMaxSelection,
                                    selectedOption.ingredientCategoryName));
                            select = false;
                        }
                    }

                    // An entry with the same uid already in the selection, such as an unselected
                    // base ingredient, is reselected in place; otherwise the tapped option is
                    // appended to both selectedIngredients and selectedUids.
                    if (select) {
                        // select ingredient
                        boolean found = false;
                        for (final MenuOption option : selectedIngredients)
                            if (option.uid.compareTo(selectedOption.uid) == 0) {
                                option.selected = true;
                                found = true;
                                break;
                            }
                        if (!found) {
                            selectedOption.selected = true;
                            selectedIngredients.add(selectedOption);
                            selectedUids.add(selectedOption.uid);
                        }
                    }
                }
                // Redraws only the tapped row; rows changed by the single-choice rule were
                // notified above.
                adapter.notifyItemChanged(position);
            });


            // bind controls
            final Button searchCancel = findViewById(R.id.title_searchCancel);
            // The button beside the search field is relabelled as confirm and submits the
            // selection.
            searchCancel.setText(R.string.label_confirm);
            searchCancel.setTextColor(OrderManager.getInstance().currentShop.themeColor);
            searchCancel.setOnClickListener(v -> onSubmitClick(null));

            searchField = findViewById(R.id.title_search);
            searchField.addTextChangedListener(this);
            // The search action only hides the keyboard; filtering already happens as the user
            // types.
            searchField.setOnEditorActionListener((v, actionId, event) -> {
                if(actionId == EditorInfo.IME_ACTION_SEARCH) {
                    hideKeyboard();
                    return true;
                }
                return false;
            });
        }
        else {
            finish();
            overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
        }
    }

    /**
     * Clearing the text fires onTextChanged with an empty string, which lists every ingredient
     * again.
     */
    public void onSearchCancel(final View view) {
        hideKeyboard();
        searchField.clearFocus();
        searchField.setText("");
    }


    /**
     * Returns the whole selectedIngredients list, including base ingredients with selected false,
     * as the "ingredients" extra.
     */
    public void onSubmitClick(final View view) {
        final Intent intent = new Intent();
        intent.putExtra("ingredients", selectedIngredients);
        hideKeyboard();
        setResult(Activity.RESULT_OK, intent);
        finish();
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }

    /**
     * Resets changed so the following onBackPressed closes with RESULT_CANCELED instead of asking
     * again.
     */
    public void onCancelClick(final View view) {
        changed = false;
        onBackPressed();
    }








    /*
     * ================= Ingredients adapter ======================================
     */

    public class IngredientAdapter extends CustomRecyclerView.HeaderFooterAdapter<CustomRecyclerView.SimpleViewHolder> {

        /**
         * View type of an ingredient row; other types get the holder the base header/footer
         * adapter creates.
         */
        private static final int VIEW_TYPE_OPTION = 0;

        private LayoutInflater inflater = LayoutInflater.from(MenuIngredientsActivity.this);

        public IngredientAdapter() {
            super();
        }


        @Override
        public void onBindViewHolder(@NonNull final CustomRecyclerView.SimpleViewHolder holder, int position) {

            if (getItemViewType(position) != VIEW_TYPE_OPTION)
                return;

            // A selected ingredient gets the add icon, an unselected base ingredient the remove
            // icon, anything else no image. Prices are cents split over two views, only for
            // non-base ingredients with a non-zero price: for -150 the first reads "- <currency>
            // 1" plus the locale's decimal separator and the second "50".
            final MenuOption ingredient = visibleIngredients.get(position);

            ((ImageView)holder.itemView.findViewById(R.id.ingredient_icon)).setImageResource(ingredient.selected ? R.drawable.icon_ingredient_add :
                    ingredient.baseIngredient ? R.drawable.icon_ingredient_remove : 0);

            ((TextView)holder.itemView.findViewById(R.id.ingredient_title)).setText(ingredient.name);
            ((TextView)holder.itemView.findViewById(R.id.ingredient_price)).setText(!ingredient.baseIngredient && ingredient.price != 0 ? String.format(Locale.getDefault(), "%s %s %d%s",
                    ingredient.price < 0 ? "-" : "+",
                    OrderManager.getInstance().currentShop.currency,
                    Math.abs(ingredient.price / 100),
                    DecimalFormatSymbols.getInstance().getDecimalSeparator()
            ) : "");
            ((TextView)holder.itemView.findViewById(R.id.ingredient_cents)).setText(!ingredient.baseIngredient && ingredient.price != 0 ? String.format(Locale.getDefault(), "%02d",
                    Math.abs(ingredient.price % 100)
            ) : "");

            // For a non-base ingredient with a named, limited category, the description becomes
            // the category name or the limit text, then " - " and the info when there is any; e.g.
            // category "Sauces" with info "spicy" and no shown limit gives "Sauces - spicy".
            String description = ingredient.info;
            if (!ingredient.baseIngredient && ingredient.ingredientCategoryId != null && !ingredient.ingredientCategoryId.isEmpty() &&
                    ingredient.ingredientCategoryMaxSelection > 0 && ingredient.ingredientCategoryName != null && !ingredient.ingredientCategoryName.isEmpty()) {

                description = String.format(Locale.getDefault(), "%s%s%s",
                    ingredient.ingredientCategoryShowLimit ? getString(R.string.menu_quantity_ingredients_limit,
                            ingredient.ingredientCategoryName, ingredient.ingredientCategoryMaxSelection) : ingredient.ingredientCategoryName,
                    description != null && !description.isEmpty() ? " - " : "",
                    description != null && !description.isEmpty() ? description : ""
                );
            }

            // A null or empty description hides the info view.
            if (description != null && !description.isEmpty()) {
                holder.itemView.findViewById(R.id.ingredient_info).setVisibility(View.VISIBLE);
                ((TextView)holder.itemView.findViewById(R.id.ingredient_info)).setText(description);
            }
            else
                holder.itemView.findViewById(R.id.ingredient_info).setVisibility(View.GONE);
        }

        @Override
        public int getItemCount() {
            // The base adapter's own count plus one row per visible ingredient.
            return super.getItemCount() + visibleIngredients.size();
        }

        @NonNull
        @Override
        public CustomRecyclerView.SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The base holder is created first; it is returned for other view types and discarded
            // for ingredient rows, which get the item layout.
            final CustomRecyclerView.SimpleViewHolder holder = super.onCreateViewHolder(parent, viewType);
            if (viewType == VIEW_TYPE_OPTION)
                return new CustomRecyclerView.SimpleViewHolder(inflater.inflate(R.layout.view_ingredients_list_item, parent, false));
            return holder;
        }
    }









    /*
     * ================== Text Watcher ==================================
     */

    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {}

    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
        // Rebuilds visibleIngredients from scratch in the same order as onCreate: matching
        // selected entries first, then matching unselected ones.
        visibleIngredients.clear();
        // typed words are matched literally, in order, with anything between them
        final String search = ".*" + Pattern.quote(s.toString().toLowerCase()).replace(" ", "\\E.*\\Q") + ".*";
        // Example: typing "red on" builds .*\Qred\E.*\Qon\E.*, which matches "red onion" and "red
        // sweet onion" regardless of case since both sides are lowercased; an empty search matches
        // every name.
        for (final MenuOption option : selectedIngredients)
            if (option.name.toLowerCase().matches(search))
                visibleIngredients.add(option);
        for (final MenuOption option : allIngredients)
            if (selectedUids.indexOf(option.uid) == -1 && option.name.toLowerCase().matches(search))
                visibleIngredients.add(option);
        // Positions can all shift at once, so the whole list is redrawn.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void afterTextChanged(final Editable s) {}
}
