/*
 * Lets the user set the quantity, course, notes and ingredients of a menu item before it goes into
 * the order, then returns those choices to the activity that launched it. The launching intent
 * decides the mode: a quantity of 0 gives a swipeable pager over every menu item, and any other
 * quantity gives a single page pre-filled with the passed values. Pages are MenuQuantityFragment
 * instances cached in a position-keyed map that the adapter trims as pages are created. Submit
 * reads the fragment on screen, so the pager must be set up before any click arrives.
 */
package net.melronex.ordernow.ui.scenes.menu;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import net.melronex.ordernow.api.OrderManager;
import net.melronex.ordernow.model.MenuItem2;
import net.melronex.ordernow.ui.scenes.BaseActivity;
import net.melronex.ordernow_taurus.R;

/**
 * Every exit, including cancel and the early finish in onCreate, pairs finish with the same
 * slide-out transition.
 */
public class QuantityActivity extends BaseActivity {
    //UI
    private ViewPager2 pager;
    private FragmentStateAdapter adapter;
    //Data
    private int itemIndex;
    /**
     * Holds one item when an ordered line is edited, or the whole menu list when an item is added
     * fresh; the pager's page count is this size.
     */
    private ArrayList<MenuItem2> items = new ArrayList<>();
    /**
     * Cache of created pages by pager position, read by both createFragment and onSubmitClick;
     * trimmed to the 11 positions nearest the current page.
     */
    protected HashMap<Integer,MenuQuantityFragment> fragments = new HashMap<>();

    public void onCancelClick(View v) {
        setResult(BaseActivity.RESULT_CANCELED);
        finish();
        overridePendingTransition(R.anim.none, R.anim.slide_out);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_quantity);
        getWindow().setStatusBarColor(OrderManager.getInstance().currentShop.themeColor);
        Intent intent = getIntent();
        // Without an "item" extra nothing can be edited, so the screen closes at once.
        if (intent==null || !intent.hasExtra("item")) {
            finish();
            overridePendingTransition(R.anim.none, R.anim.slide_out);
            return;
        }
        itemIndex = intent.getIntExtra("index",0);
        final int course = intent.getIntExtra("course",0);
        final int quantity = intent.getIntExtra("quantity",0);
        final String notes = intent.getStringExtra("notes");
        final MenuItem2 item = (MenuItem2) intent.getSerializableExtra("item");
        final ArrayList ingredients = (ArrayList) intent.getSerializableExtra("ingredients");
        if (quantity==0) {
            //Not in order
            items.addAll(OrderManager.getInstance().allItems!=null ? OrderManager.getInstance().allItems : OrderManager.getInstance().flatItems);
            OrderManager.getInstance().allItems = null;
        } else {
            items.add(item);
        }
        adapter = new FragmentStateAdapter(this) {
            @Override
            public Fragment createFragment(final int position) {
                final MenuQuantityFragment f;
                if (fragments.containsKey(position)) {
                    f = fragments.get(position);
                } else {
                    // Only a single-page pager gets the passed quantity, course, notes and
                    // ingredients; in the list mode every new page starts at quantity 1, course 1,
                    // empty notes and no ingredients.
                    f = new MenuQuantityFragment(items.get(position),items.size()==1 ? quantity : 1,items.size()==1 ? course : 1,items.size()==1 ? notes : "",items.size()==1 ? ingredients: null);
                }
                //Cleanup
                ArrayList<Integer> keys = new ArrayList<>(fragments.keySet());
                // pager is assigned before setAdapter attaches this adapter, so it is set by the
                // time pages are created.
                final int selectedIndex = pager.getCurrentItem();
                Collections.sort(keys, (lhs,rhs) -> Math.abs(selectedIndex-lhs)-Math.abs(selectedIndex-rhs));
                // Keys are sorted nearest first, so indexes above 10 are removed. For example,
                // with page 5 current and positions 0 to 20 cached, 0 to 10 (distance 5 or less)
                // stay and 11 to 20 are dropped.
                for (int j=keys.size()-1; j>10; j--) {
                    fragments.remove(keys.get(j));
                }
                if (!fragments.containsKey(position)) {
                    fragments.put(position,f);
                }
                // The fragment is given the pager's measured size, and an already built view is
                // laid out again to pick it up.
                f.cachedWidth = pager.getMeasuredWidth();
                f.measuredHeight = pager.getMeasuredHeight();
                if (f.rootView!=null) {
                    f.rootView.requestLayout();
                }
                return f;
            }

            @Override
            public int getItemCount() {
                return items.size();
            }
        };
        pager = findViewById(R.id.viewPager);
        pager.setAdapter(adapter);
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                //Hide keyboard when moving away from the current page
                if (position!=pager.getCurrentItem()) {
                    hideKeyboard();
                }
            }
        });
        // Opens on the first item whose uid matches the passed item, with no scroll animation; if
        // none matches, the pager stays on page 0.
        for (int j=0; j<items.size(); j++) {
            if (items.get(j).uid.compareTo(item.uid)==0) {
                pager.setCurrentItem(j,false);
                break;
            }
        }
    }

    public void onSubmitClick(View v) {
        // Only the page on screen counts; a page that the system made again is found by the tag
        // that the pager gives it. Without a fragment for it, the activity closes with no result set.
        MenuQuantityFragment f = fragments.containsKey(pager.getCurrentItem()) ? fragments.get(pager.getCurrentItem())
                : (MenuQuantityFragment) getSupportFragmentManager().findFragmentByTag("f" + adapter.getItemId(pager.getCurrentItem()));
        if (f!=null) {
            Intent result = new Intent();
            result.putExtra("course",f.course);
            // index is handed back exactly as it arrived in the launching intent.
            result.putExtra("index",itemIndex);
            result.putExtra("quantity",f.quantity);
            result.putExtra("notes",f.notesEdit.getText().toString());
            result.putExtra("item",f.item);
            result.putExtra("ingredients",f.ingredients);
            int location[] = new int[2];
            v.getLocationInWindow(location);
            // Window coordinates of the tapped button, as a two-element x, y array.
            result.putExtra("src_position",location);
            setResult(BaseActivity.RESULT_OK,result);
            finish();
            overridePendingTransition(R.anim.none, R.anim.slide_out);
            return;
        }
        finish();
    }

}
