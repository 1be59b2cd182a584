/*
 * Searches OrderManager's flat item list for the text typed in the title search field and shows
 * the matches, with their hits highlighted, in a recycler list. Typing more than two characters
 * schedules a search half a second later. Each run checks that the input is unchanged, scores and
 * filters the items, then replaces the shared items list and notifies the adapter. The adapter
 * binds rows from that same list, loads icons on demand, caches them on the items, and toggles the
 * intro and empty messages from its item count. Tapping an item opens QuantityActivity with
 * request code 101; its result adds the item to the order and animates copies of the row icon
 * flying to the order tab.
 */
package net.melronex.ordernow.ui.scenes.menu;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.net.WebsiteConnector;
import lib.base.common.util.Pair2;

import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import net.melronex.appcore.ui.view.CustomRecyclerView;
import net.melronex.ordernow.api.OrderManager;
import net.melronex.ordernow.model.CatalogItem;
import net.melronex.ordernow.model.Language;
import net.melronex.ordernow.model.MenuCategory;
import net.melronex.ordernow.model.MenuItem2;
import net.melronex.ordernow.ui.scenes.BaseFragment;
import net.melronex.ordernow_taurus.R;

public class MenuSearchFragment extends BaseFragment implements CustomRecyclerView.OnItemClickListener
{
    private CustomRecyclerView recyclerView;
    private SearchResultAdapter adapter;
    private View emptyView, introView;
    private EditText searchInput;
    private Button cancelButton;
    /**
     * Item whose quantity screen was opened last. onActivityResult compares the returned item
     * against it to choose where the flying icons start.
     */
    private MenuItem2 selectedItem;
    /**
     * Current results, created in onCreateView and shared by searchItems, the adapter, allowsBack
     * and onItemClick, so it must exist before any search runs.
     */
    private ArrayList<MenuItem2> items;

    public MenuSearchFragment()
    {
        // The input is captured in setUpSearchField; onSearchSubmitted runs a search right away
        // with the submitted text, after dropping focus and hiding the keyboard.
        listener = new TextInputListener()
        {
            @Override
            public boolean setUpSearchField(EditText input)
            {
                // Kept so searchItems can read and compare the live text, and so the adapter can
                // choose between the intro and empty messages.
                searchInput = input;
                // The cancel button is looked up as a sibling of the input inside the same parent
                // view.
                cancelButton = ((ViewGroup)input.getParent()).findViewById(R.id.title_searchCancel);
                cancelButton.setTextColor(OrderManager.getInstance().currentShop.themeColor);
                input.setHint(R.string.menu_quantity_ingredients_search);

                return true;
            }

            @Override
            public void onSearchSubmitted(String value)
            {
                if (activity != null)
                {
                    if (searchInput.hasFocus())
                        searchInput.clearFocus();
                    activity.hideKeyboard();

                    searchItems(value);
                }
            }

            @Override
            public void onTextChanged(String value)
            {
                if (activity != null)
                {
                    // More than two characters schedules a search. Shorter input clears the
                    // results, so the adapter shows the intro message again.
                    if ((value != null) && (value.length() > 2))
                    {
                        cancelButton.setTextColor(OrderManager.getInstance().currentShop.themeColor);
                        cancelButton.setEnabled(false);

                        // Every keystroke posts its own delayed run. A run whose value no longer
                        // equals the input stops before scoring any item, so only the latest text
                        // produces results: typing "piz" and then "pizz" within 500 ms leaves only
                        // the "pizz" run to finish.
                        Handler handler = new Handler();
                        handler.postDelayed(() -> searchItems(value), 500);
                    }
                    else
                    {
                        cancelButton.setTextColor(ContextCompat.getColor(activity, R.color.secondaryLabelColor));
                        cancelButton.setEnabled(true);

                        items.clear();
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        };
    }

    /**
     * Filters OrderManager's flatItems against the words of the current input and replaces the
     * shown list. The value parameter only detects staleness; the terms come from the live text,
     * split on spaces with dashes read as spaces, so "red-wine" gives "red" and "wine". Each term
     * must hit the name, a subtitle set by an earlier term, the EAN, the description or the price
     * text, or the item is dropped. Uses the input, items and adapter, so it only works after
     * onCreateView and the search field setup.
     */
    public void searchItems(String value)
    {
        String currentValue = searchInput.getText().toString();
        String[] terms = currentValue.replace("-", " ").toLowerCase().split(" ");
        ArrayList<MenuItem2> newItems = new ArrayList<>();
        // Uids already accepted. A later entry with the same uid is skipped, so an item listed
        // twice appears once; a copy that failed to match does not block a later copy.
        ArrayList<String> uids = new ArrayList<>();
        boolean stillCurrent = true;

        for (MenuItem2 item : OrderManager.getInstance().flatItems)
        {
            // Abandon the search if the input changed in the meantime
            if (searchInput.getText().toString().toLowerCase().compareTo(value.toLowerCase()) != 0)
            {
                stillCurrent = false;
                break;
            }

            if (uids.indexOf(item.uid) != -1)
                continue;

            // Match state lives on the shared item objects themselves and is cleared here before
            // scoring, so ranges from an earlier search do not carry over.
            item.displayOrder = 0;
            item.subtitle = null;
            item.subtitleMatches = new ArrayList<>();
            item.nameMatches = new ArrayList<>();
            item.priceMatches = new ArrayList<>();
            item.centsMatches = new ArrayList<>();

            int price = item.price;
            Language unit = (item.quantityUnitId != null) ? item.quantityUnit : null;
            // Unit suffix: no number for an increment of 1 or for per-unit pricing, one decimal
            // below 1, otherwise a whole number. Without a quantity unit the suffix is empty;
            // increment 0.5 with abbreviation kg gives " / 0.5kg".
            String increment = (item.increment == 1.0) || item.pricePerUnit ? "" : (item.increment < 1.0) ? String.format(Locale.getDefault(), "%.1f", item.increment) : String.format(Locale.getDefault(), "%d", (long)item.increment);
            increment = (unit != null) ? String.format(Locale.getDefault(), " / %s%s", increment, unit.abbreviation) : "";

            // The price is an integer in hundredths, split into whole and fraction parts. For 1250
            // with currency C and '.' as separator, priceText is "C 12." and centsText "50"; for
            // -305 they are "- C 3." and "05", because both parts use absolute values.
            item.priceText = String.format(Locale.getDefault(), "%s%s %d%c", (price < 0) ? "- " : "", OrderManager.getInstance().currentShop.currency, (int)Math.abs(price / 100.0f), new DecimalFormatSymbols(Locale.getDefault()).getDecimalSeparator());
            item.centsText = String.format(Locale.getDefault(), "%02d%s", Math.abs(price % 100), increment);
            // Set to false, with the term loop broken, as soon as one term finds nothing, so every
            // term must match somewhere.
            boolean match = true;

            for (String term : terms)
            {
                if (term.isEmpty())
                    continue;

                // Counts the places where this term hit; zero rejects the item.
                int offset, matches = 0;
                offset = item.name.toLowerCase().indexOf(term);

                if (offset != -1)
                {
                    matches++;
                    item.displayOrder += 1000;
                    item.nameMatches.add(new Pair2<>(offset, offset + term.length()));
                }

                // The subtitle starts out null for each item, so this only fires once an earlier
                // term has set it through an EAN or description hit.
                if (item.subtitle != null)
                {
                    offset = item.subtitle.toLowerCase().indexOf(term);

                    if (offset != -1)
                    {
                        matches++;
                        // Earlier hits weigh more: offset 10 in a 40-character subtitle adds 100 *
                        // 0.75 = 75.
                        item.displayOrder += 100 * (1.0 - ((float)offset / item.subtitle.length()));
                        item.subtitleMatches.add(new Pair2<>(offset, offset + term.length()));
                    }
                }

                offset = item.ean.toLowerCase().indexOf(term);

                if (offset != -1)
                {
                    matches++;
                    item.displayOrder += 500;
                    // An EAN hit puts the EAN text in the subtitle. The match offset is then found
                    // again inside that new text, so the highlight lines up; ranges marked in an
                    // earlier, other subtitle are dropped with it.
                    String eanSubtitle = getString(R.string.menu_ean, item.ean);
                    if (!eanSubtitle.equals(item.subtitle))
                        item.subtitleMatches.clear();
                    item.subtitle = eanSubtitle;
                    offset = item.subtitle.toLowerCase().indexOf(term);
                    item.subtitleMatches.add(new Pair2<>(offset, offset + term.length()));
                }

                offset = item.description.toLowerCase().indexOf(term);

                if (offset != -1)
                {
                    matches ++;
                    // Description hits add up to 50, scaled by position as for the subtitle; a hit
                    // at offset 0 adds the full 50.
                    item.displayOrder += 50 * (1.0 - ((float)offset / item.description.length()));

                    // The excerpt is only used when no EAN text or earlier excerpt has already
                    // filled the subtitle.
                    if ((item.subtitle == null) || item.subtitle.isEmpty())
                    {
                        // Show an excerpt of the description around the match
                        offset -= 25;
                        offset = Math.max(0, offset);
                        // The excerpt starts 25 characters before the hit, clamped to 0, and is up
                        // to 50 characters long: a hit at 60 in a 200-character description shows
                        // characters 35 to 85. The term is then found again in the excerpt, at its
                        // first occurrence there.
                        item.subtitle = item.description.substring(offset, Math.min(item.description.length(), offset + 50));
                        offset = item.subtitle.toLowerCase().indexOf(term);
                        item.subtitleMatches.add(new Pair2<>(offset, offset + term.length()));
                    }
                }

                // Price matching runs on the joined text, so a term can cross the separator, such
                // as "12.5" against "C 12." followed by "50".
                String text = String.format(Locale.getDefault(), "%s%s", item.priceText, item.centsText);
                offset = text.indexOf(term);

                if (offset != -1)
                {
                    matches++;
                    // The hit is split at the joint: the part before priceText's length highlights
                    // the price, the rest the cents. With "C 12." (length 5) and the term "2.5" at
                    // offset 3, the price gets 3 to 5 and the cents 0 to 1.
                    if (offset < item.priceText.length())
                    {
                        int length = item.priceText.length();
                        item.priceMatches.add(new Pair2<>(offset, Math.min(offset + term.length(), length)));
                    }
                    if (offset + term.length() > item.priceText.length())
                        item.centsMatches.add(new Pair2<>((offset > item.priceText.length()) ? offset - item.priceText.length() : 0, (offset > item.priceText.length()) ? offset - item.priceText.length() + term.length() : term.length() - (item.priceText.length() - offset)));
                }

                // A term with no hit rejects the item and clears the display fields set so far.
                if (matches == 0)
                {
                    match = false;
                    item.displayOrder = 0;
                    item.subtitle = null;
                    item.priceText = null;
                    item.centsText = null;
                    break;
                }
            }

            if (match)
            {
                newItems.add(item);
                uids.add(item.uid);
            }
        }

        // A stale run leaves the current list untouched, so the newer run owns the result.
        if (!stillCurrent)
            return;

        // Results are ordered by sortingId, then by name without regard to case.
        Collections.sort(newItems, (item1, item2) ->
        {
         int order = item1.sortingId - item2.sortingId;

         if (order == 0)
             order = item1.name.toLowerCase().compareTo(item2.name.toLowerCase());
         return order;
        });

        // The list is refilled in place because the adapter and OrderManager.allItems hold this
        // same list object.
        items.clear();
        items.addAll(newItems);
        adapter.notifyDataSetChanged();
    }

    /**
     * Recycles each cached icon of the listed items, then always allows going back. The item's
     * reference is cleared before recycling, and the adapter checks both null and isRecycled, so a
     * later bind fetches the icon again.
     */
    @Override
    public boolean allowsBack()
    {
        for (CatalogItem item : items)
        {
            if ((item.bitmap != null) && !item.bitmap.isRecycled())
            {
                Bitmap bitmap = item.bitmap;
                item.bitmap = null;
                bitmap.recycle();
            }
        }

        return true;
    }

    /**
     * Handles the quantity screen started by onItemClick with code 101. Only a confirmed result is
     * used: with a quantity above 0 the item is added to the order, then copies of its icon fly
     * from the start point to the order tab.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if ((requestCode == 101) && (resultCode == Activity.RESULT_OK))
        {
            // A missing course defaults to 1, and a missing quantity to 0, which skips adding.
            int course = data.getIntExtra("course", 1);
            int quantity = data.getIntExtra("quantity", 0);
            String notes = data.getStringExtra("notes");
            int[] position = data.getIntArrayExtra("src_position");
            ArrayList ingredients = (ArrayList)data.getSerializableExtra("ingredients");
            MenuItem2 selectedItem = (MenuItem2)data.getSerializableExtra("item");
            // The returned item is a deserialized copy, so the matching instance is looked up in
            // its category by uid and used instead when it is found.
            MenuCategory category = OrderManager.getInstance().categoriesById.get(selectedItem.categoryId);

            if (category != null)
            {
                for (MenuItem2 item : category.items)
                {
                    if (item.uid.compareTo(selectedItem.uid) == 0)
                    {
                        selectedItem = item;
                        break;
                    }
                }
            }

            if (quantity > 0)
            {
                OrderManager.getInstance().addToOrder(activity, selectedItem, quantity, course, notes, ingredients);

                // clickedView is the row tapped in onItemClick; its icon supplies the image and
                // size of the flying copies.
                ImageView view = clickedView.findViewById(R.id.category_icon);

                // Uses the position sent back by the quantity screen unless it is missing or the
                // returned item is the one tapped; then the row icon's own window position is
                // used.
                if ((position == null) || (selectedItem.uid.compareTo(this.selectedItem.uid) == 0))
                {
                    position = new int[2];
                    view.getLocationInWindow(position);
                }

                GradientDrawable shape = new GradientDrawable();
                shape.setShape(GradientDrawable.RECTANGLE);
                // Half the icon width as corner radius makes the background round, for example 20
                // for a 40-pixel icon.
                shape.setCornerRadius(view.getMeasuredWidth() / 2);
                shape.setColor(ContextCompat.getColor(activity, R.color.systemBackground));

                // Locate the order tab the icons fly towards
                int[] targetPosition = new int[]{ 0, 0};
                // Breadth-first search from the bottom navigation: the first group is scanned,
                // nested groups are queued at the end, then the first one is removed. If no order
                // tab is found, the target stays at 0,0.
                ArrayList<ViewGroup> groups = new ArrayList<>();
                groups.add(activity.bottomNav);

                while (groups.size() > 0)
                {
                    boolean found = false;

                    for (int i = 0; i < groups.get(0).getChildCount(); i++)
                    {
                        View child = groups.get(0).getChildAt(i);

                        if (child.getId() == R.id.navigation_order)
                        {
                            child.getLocationInWindow(targetPosition);
                            groups.clear();
                            found = true;

                            // Centres the icon on the tab: a tab at x 300 and 120 wide, with a
                            // 40-wide icon, gives 300 + 60 - 20 = 340.
                            targetPosition[0] += (child.getMeasuredWidth() / 2) - (view.getMeasuredWidth() / 2);
                            targetPosition[1] += (child.getMeasuredHeight() / 2) - (view.getMeasuredHeight() / 2);
                            break;
                        }
                        else if (child instanceof ViewGroup)
                            groups.add((ViewGroup)child);
                    }

                    if (found)
                        break;

                    if (!groups.isEmpty())
                        groups.remove(0);
                }

                FrameLayout layout = activity.findViewById(R.id.container);
                int[] offset = new int[2];
                // The container's screen offset is subtracted from the positions to turn them into
                // margins inside the container.
                layout.getLocationOnScreen(offset);

                final int[] startPosition = position;
                // One icon for items sold in a unit with an increment other than 1, and for
                // quantities above 5; otherwise one icon per unit, so quantity 3 gives 3 icons.
                int iconCount = (selectedItem.quantityUnitId != null) && (selectedItem.increment != 1.0) ? 1 : (quantity > 5) ? 1 : quantity;

                for (int index = 0; index < iconCount; index++)
                {
                    ImageView flyView = new ImageView(activity);
                    flyView.setBackground(shape);
                    flyView.setImageDrawable(view.getDrawable());
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(view.getWidth(), view.getHeight());
                    params.leftMargin = startPosition[0] - offset[0];
                    params.topMargin = startPosition[1] - offset[1];
                    layout.addView(flyView, params);
                    Animation anim = new Animation()
                    {
                        @Override
                        protected void applyTransformation(float interpolatedTime, Transformation t)
                        {
                            // Moves the margins in a straight line from start to target; at
                            // interpolated time 0.5 the icon is halfway there.
                            params.leftMargin = (int)(startPosition[0] - offset[0] + ((targetPosition[0] - startPosition[0]) * interpolatedTime));
                            params.topMargin = (int)(startPosition[1] - offset[1] + ((targetPosition[1] - startPosition[1]) * interpolatedTime));
                            flyView.requestLayout();
                        }
                    };
                    anim.setDuration(300);
                    // The copies leave one after another: with 3 icons they start 500, 800 and
                    // 1100 ms after this call, and each flies for 300 ms.
                    anim.setStartOffset(500 + index * 300);
                    // When a flight ends, IconFlyListener runs the shrink step on the same copy.
                    anim.setAnimationListener(new IconFlyListener(flyView, layout));
                    flyView.startAnimation(anim);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.fragment_menu_search, container, false);
        // The items list is created here, before the adapter, so searches and binding only work
        // after this has run.
        items = new ArrayList<>();

        emptyView = root.findViewById(R.id.search_empty);
        introView = root.findViewById(R.id.search_intro);
        recyclerView = root.findViewById(R.id.search_list);
        adapter = new SearchResultAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);
        recyclerView.setOnItemClickListener(this);

        return root;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        introView.getParent().requestLayout();
    }

    @Override
    public void onItemClick(View view, int position)
    {
        // A category opens a new search fragment with its uid as an argument. Any other row stores
        // the item and the row for onActivityResult, points OrderManager.allItems at the current
        // results and opens the quantity screen with code 101.
        CatalogItem item = items.get(position);

        if (item != null)
        {
            if (item instanceof MenuCategory)
            {
                MenuSearchFragment search = new MenuSearchFragment();
                Bundle data = new Bundle();
                data.putString("category_id", item.uid);
                search.setArguments(data);
                activity.pushFragment(search);
            }
            else
            {
                selectedItem = (MenuItem2)item;
                clickedView = view;
                OrderManager.getInstance().allItems = items;
                Intent intent = new Intent(activity, QuantityActivity.class);
                intent.putExtra("item", item);
                activity.startActivityForResult(intent, 101);
                activity.overridePendingTransition(R.anim.slide_in, R.anim.none);
            }
        }
    }

    /**
     * Row tapped last, read in onActivityResult, so a result must follow a tap in this fragment.
     */
    private View clickedView;

    /**
     * Binds rows from the fragment's items list and toggles the intro and empty views in
     * getItemCount.
     */
    public class SearchResultAdapter extends CustomRecyclerView.HeaderFooterAdapter<CustomRecyclerView.SimpleViewHolder>
    {
        /**
         * Tags inserted around each hit; the text is then passed through Html.fromHtml when bound.
         */
        private String openTag = "<font color=\"#00AA00\">";
        private String closeTag = "</font>";
        private LayoutInflater inflater;

        public SearchResultAdapter()
        {
            inflater = LayoutInflater.from(activity);
        }

        // Wraps each matched range in a highlight tag, working from the last range backwards
        private String highlightMatches(String text, ArrayList<Pair2<Integer, Integer>> boundaries)
        {
            String result = text;

            // Ranges are applied from the last start to the first, so the tags inserted later in
            // the text leave earlier indices valid. Overlapping or repeated ranges are joined first.
            Collections.sort(boundaries, (pair1, pair2) -> pair2.first - pair1.first);
            // Sorted by start in descending order, index i starts before i-1, and an end past the
            // next start joins the two ranges: (0,3) and (2,5) become (0,5). The passed list is
            // changed in place, so the item keeps the joined ranges.
            for (int i = boundaries.size() - 1; i > 0; i--)
                if (boundaries.get(i).second > boundaries.get(i - 1).first)
                {
                    boundaries.get(i).second = Math.max(boundaries.get(i).second, boundaries.get(i - 1).second);
                    boundaries.remove(i - 1);
                }

            for (Pair2<Integer, Integer> boundary : boundaries)
            {
                // Start and end are offsets into the text as it was before any tags: range (0,5)
                // on "Pizza Roma" wraps the first five characters.
                result = (boundary.first > 0 ? result.substring(0, boundary.first) : "") + openTag + result.substring(boundary.first, boundary.second) + closeTag + (boundary.second < result.length() ? result.substring(boundary.second) : "");
            }

            return result;
        }

        @Override
        public void onBindViewHolder(final CustomRecyclerView.SimpleViewHolder holder, int position)
        {
            // Every row is rebuilt from the item's name, subtitle, icon and price fields as set by
            // the last search, so all views a bind can change are also reset in the other
            // branches.
            final CatalogItem item = items.get(position);

            if (item != null)
            {
                TextView view = holder.itemView.findViewById(R.id.category_title);
                view.setText(Html.fromHtml(highlightMatches(item.name, item.nameMatches)));

                // The subtitle line is only shown when a search has set a subtitle.
                if ((item.subtitle != null) && !item.subtitle.isEmpty())
                {
                    holder.itemView.findViewById(R.id.category_info).setVisibility(View.VISIBLE);
                    view = holder.itemView.findViewById(R.id.category_info);
                    view.setText(Html.fromHtml(highlightMatches(item.subtitle, item.subtitleMatches)));
                }
                else
                    holder.itemView.findViewById(R.id.category_info).setVisibility(View.GONE);

                // The icon URL is stored as the view's tag, so a download that finishes after the
                // row was rebound to another item can tell and skip it.
                holder.itemView.findViewById(R.id.category_icon).setTag(item.iconUrl);

                ImageView iconView = holder.itemView.findViewById(R.id.category_icon);

                // A cached, live bitmap is shown directly; otherwise the image is cleared first
                // and the icon is fetched.
                if ((item.bitmap != null) && !item.bitmap.isRecycled())
                    iconView.setImageBitmap(Bitmap.createBitmap(item.bitmap));
                else if ((item.iconUrl != null) && (item.iconUrl.length() > 0))
                {
                    iconView.setImageBitmap(null);

                    WebsiteConnector.getInstance().fetchFile(activity, item.iconUrl, item.lastModified, new WebsiteConnector.DownloadCallback()
                    {
                        @Override
                        public void onResult(String error, String filename)
                        {
                            ImageView iconView = holder.itemView.findViewById(R.id.category_icon);

                            // Only apply the icon if the view still shows the same item
                            if ((iconView != null) && (iconView.getTag() != null) && (((String)iconView.getTag()).compareTo(item.iconUrl) == 0))
                            {
                                if (filename != null)
                                {
                                    // The file is loaded with 70 dp given in pixels, such as 210
                                    // at density 3, and the bitmap is cached on the item for later
                                    // binds.
                                    Bitmap icon = OrderManager.getInstance().loadFromFile(activity, filename, (int)(70 * activity.getResources().getDisplayMetrics().density));
                                    item.bitmap = icon;
                                    iconView.setImageBitmap(Bitmap.createBitmap(item.bitmap));
                                }
                            }
                        }

                        @Override
                        public void onStart()
                        {}
                    });
                }
                else
                    iconView.setImageBitmap(null);

                View infoView = holder.itemView.findViewById(R.id.category_info);
                infoView.setVisibility(((item.subtitle != null) && !item.subtitle.isEmpty()) ? View.VISIBLE : View.GONE);

                holder.itemView.setSelected(false);
                holder.itemView.findViewById(R.id.category_expandButton).setVisibility(View.GONE);

                // Price fields are only filled for items that passed a search, because rejected
                // items have priceText cleared.
                if ((item.priceText != null) && !item.priceText.isEmpty())
                {
                    MenuItem2 menuItem = (MenuItem2)item;

                    // A non-zero original price that differs from the price marks a discount: the
                    // original price and the strike view are shown, and the price turns red.
                    if ((menuItem.originalPrice != 0) && (menuItem.originalPrice != menuItem.price))
                    {
                        holder.itemView.findViewById(R.id.category_original_price).setVisibility(View.VISIBLE);
                        holder.itemView.findViewById(R.id.category_original_price_st).setVisibility(View.VISIBLE);
                        ((TextView)holder.itemView.findViewById(R.id.category_price)).setTextColor(0xFFFF2222);
                        ((TextView)holder.itemView.findViewById(R.id.category_cents)).setTextColor(0xFFFF2222);

                        // Same unit suffix as built in searchItems, appended to the original price
                        // with two decimals; 1500 gives "C 15.00" with '.' as the separator.
                        Language unit = (menuItem.quantityUnitId != null) ? menuItem.quantityUnit : null;
                        String increment = (menuItem.increment == 1.0) || menuItem.pricePerUnit ? "" : (menuItem.increment < 1.0) ? String.format(Locale.getDefault(), "%.1f", menuItem.increment) : String.format(Locale.getDefault(), "%d", (long)menuItem.increment);
                        increment = (unit != null) ? String.format(Locale.getDefault(), " / %s%s", increment, unit.abbreviation) : "";

                        ((TextView)holder.itemView.findViewById(R.id.category_original_price)).setText(String.format(Locale.getDefault(), "%s %.02f%s", OrderManager.getInstance().currentShop.currency, menuItem.originalPrice / 100.0f, increment));
                    }
                    else
                    {
                        // Without a discount, price and cents take the title's colour, undoing any
                        // red left from an earlier bind of this recycled row.
                        holder.itemView.findViewById(R.id.category_original_price).setVisibility(View.GONE);
                        holder.itemView.findViewById(R.id.category_original_price_st).setVisibility(View.GONE);
                        ((TextView)holder.itemView.findViewById(R.id.category_price)).setTextColor(((TextView)holder.itemView.findViewById(R.id.category_title)).getCurrentTextColor());
                        ((TextView)holder.itemView.findViewById(R.id.category_cents)).setTextColor(((TextView)holder.itemView.findViewById(R.id.category_title)).getCurrentTextColor());
                    }

                    ((TextView)holder.itemView.findViewById(R.id.category_price)).setText(Html.fromHtml(highlightMatches(item.priceText, item.priceMatches)));
                    ((TextView)holder.itemView.findViewById(R.id.category_cents)).setText(Html.fromHtml(highlightMatches(item.centsText, item.centsMatches)));
                    holder.itemView.findViewById(R.id.category_priceHolder).setVisibility(View.VISIBLE);
                }
                else
                {
                    ((TextView)holder.itemView.findViewById(R.id.category_price)).setText(null);
                    ((TextView)holder.itemView.findViewById(R.id.category_cents)).setText(null);
                    holder.itemView.findViewById(R.id.category_priceHolder).setVisibility(View.GONE);
                }
            }
            else
            {
                // A null entry shows the no-items message and clears the price and icon.
                TextView view = holder.itemView.findViewById(R.id.category_title);
                view.setText(R.string.order_error_noItems);
                ((TextView)holder.itemView.findViewById(R.id.category_price)).setText(null);
                ((TextView)holder.itemView.findViewById(R.id.category_cents)).setText(null);
                ((ImageView)holder.itemView.findViewById(R.id.category_icon)).setImageDrawable(null);

                View infoView = holder.itemView.findViewById(R.id.category_info);
                infoView.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount()
        {
            // Counts header and footer rows plus results, and also toggles the messages: no rows
            // with more than two characters typed shows the empty message, and no rows with
            // shorter or no input shows the intro.
            int count = super.getItemCount() + items.size();
            boolean showEmptyMessage = (count == 0) && (searchInput != null) && (searchInput.getText().length() > 2);
            boolean showIntroMessage = (count == 0) && ((searchInput == null) || (searchInput.getText().length() <= 2));

            emptyView.setVisibility(showEmptyMessage ? View.VISIBLE : View.GONE);
            introView.setVisibility(showIntroMessage ? View.VISIBLE : View.GONE);

            return count;
        }

        @Override
        public CustomRecyclerView.SimpleViewHolder onCreateViewHolder(android.view.ViewGroup parent, int viewType)
        {
            return new CustomRecyclerView.SimpleViewHolder(inflater.inflate(R.layout.view_categories_root, parent, false));
        }
    }
}
