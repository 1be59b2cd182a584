/*
 * Runs the app's main screen: a bottom navigation bar with menu, order and account tabs, each
 * owning its own list of fragments used as a back stack, plus a toolbar whose title, search field
 * and two title buttons follow the fragment on top of the selected tab. Tab selection, push,
 * replace, clear and back each put the top fragment into the content container and then rebuild
 * the toolbar from that fragment. A data URI or a "notification" extra, arriving in onCreate or
 * onNewIntent, is stored in the shared OrderManager or passed on to NotificationActivity. Within
 * this class bottomNav is set only by setupNavigation, which runs from onCreate once the tutorial
 * is done or from onActivityResult when it returns. Methods that read bottomNav therefore need
 * that call first. The shop colour kept in menuTint tints the tab bar, the toolbar navigation icon
 * and dialog buttons.
 */
package net.melronex.ordernow.ui.scenes;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import net.melronex.ordernow.api.OrderManager;
import net.melronex.ordernow.ui.scenes.account.AccountIntroFragment;
import net.melronex.ordernow.ui.scenes.account.AccountLoggedInFragment;
import net.melronex.ordernow.ui.scenes.menu.MapFragment;
import net.melronex.ordernow.ui.scenes.menu.MenuFragment;
import net.melronex.ordernow.ui.scenes.menu.MenuScanFragment;
import net.melronex.ordernow.ui.scenes.notification.NotificationActivity;
import net.melronex.ordernow.ui.scenes.order.OrderFragment;
import net.melronex.ordernow.ui.scenes.order.OrderIntroFragment;
import net.melronex.ordernow.ui.scenes.tutorial.TutorialActivity;
import net.melronex.ordernow.ui.utils.CustomToolbar;
import net.melronex.ordernow.ui.utils.FirebaseMessagingServiceHelper;
import net.melronex.ordernow_taurus.R;

/**
 * Implements TextWatcher to follow its own search field; of the three callbacks only onTextChanged
 * does any work.
 */
public class HomeActivity extends BaseActivity implements TextWatcher {

    /**
     * Request code that marks the tutorial's result in onActivityResult; any other code is passed
     * to the top fragment of the selected tab.
     */
    private static int tutorialRequestCode = 102;

    public FragmentManager fragmentManager;
    public BottomNavigationView bottomNav;
    public LinearLayout searchHolder;
    public EditText searchField;
    public Button searchCancelButton;
    /**
     * Listener of the fragment on top of the selected tab; it receives typed text, null on cancel
     * and the submitted text. It is null when that fragment has no listener.
     */
    public BaseFragment.TextInputListener searchListener;

    /**
     * Passed to a new MenuScanFragment as its "automatic_scanner" argument. It is cleared when the
     * app opens from a URI or notification, on first run, when Play services are missing, and
     * right after the menu tab builds a root. As a result, only the first menu root built on a
     * plain launch can receive true.
     */
    public boolean automaticScanner = true;

    /**
     * Last tab item for which the selection listener built a non-empty stack; pushFragmentTo and
     * refreshMenuTint read it, so it is null until the first selection.
     */
    private MenuItem selectedTabItem;
    /**
     * Keyed by the three navigation item ids. In each list index 0 is the tab's root and the last
     * element is the fragment shown when the tab is selected. Push, replace and clear ignore ids
     * missing from the map.
     */
    private final HashMap<Integer, List<BaseFragment>> fragmentStacks = new HashMap<>();
    private TextView badgeView;
    /**
     * Last colour given to applyNavigationTint. White means no shop tint, and the code then falls
     * back to OrderManager.colorBackground or colorPrimary.
     */
    private int menuTint = Color.WHITE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        setupToolbar();

        searchHolder = findViewById(R.id.title_searchHolder);
        searchField = findViewById(R.id.title_search);
        searchField.addTextChangedListener(HomeActivity.this);
        // The keyboard's search action submits just like the submit button; returning true marks
        // the action handled, and other actions fall through to default handling.
        searchField.setOnEditorActionListener((textView, actionId, keyEvent) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                onSearchSubmit(null);
                return true;
            }
            return false;
        });

        searchCancelButton = findViewById(R.id.title_searchCancel);

        OrderManager.getInstance().restoreConsumer(HomeActivity.this);

        // The three stacks must exist before setupNavigation selects the menu tab, because the
        // selection listener acts only on ids present in this map.
        fragmentStacks.put(R.id.navigation_menu, new ArrayList<>());
        fragmentStacks.put(R.id.navigation_order, new ArrayList<>());
        fragmentStacks.put(R.id.navigation_account, new ArrayList<>());

        fragmentManager = getSupportFragmentManager();

        // The messaging token is fetched only when Play services report SUCCESS; onResume tries
        // again while OrderManager.deviceId is still null.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(HomeActivity.this) == ConnectionResult.SUCCESS) {
            FirebaseMessagingServiceHelper.fetchToken(this);
        }

        Intent intent = getIntent();
        // A data URI starts a table session: it is stored as sessionUri, tableless mode is turned
        // off and the scanner is not started automatically. With a current shop, checkout is
        // called, and its callback only clears automaticScanner on the UI thread.
        if (intent != null && intent.getData() != null) {
            automaticScanner = false;

            OrderManager.getInstance().isTableless = false;
            OrderManager.getInstance().sessionUri = intent.getData();

            if (OrderManager.getInstance().currentShop != null) {
                OrderManager.getInstance().checkout(HomeActivity.this, (httpStatus, apiResponse) -> {
                    runOnUiThread(() -> automaticScanner = false);
                });
            } else {
                automaticScanner = false;
            }
        }

        String name = OrderManager.getInstance().getUserName(this);

        SharedPreferences sharedPrefs = getSharedPreferences("tutorial", Context.MODE_PRIVATE);
        // Navigation is built now if the "tutorial" preferences record the tutorial as shown or a
        // non-empty user name exists; otherwise the tutorial runs first and navigation waits for
        // its result.
        if ((sharedPrefs.contains("tutorial_shown") && sharedPrefs.getBoolean("tutorial_shown", false)) || (name != null && !name.isEmpty())) {

            // The notification extra is read only when there is no data URI. It opens after
            // setupNavigation, so the home tabs are already built under the notification screen.
            String notification = null;
            if (intent != null && intent.getData() != null) {
                automaticScanner = false;

                OrderManager.getInstance().isTableless = false;
                OrderManager.getInstance().sessionUri = intent.getData();

            } else if (intent != null && intent.hasExtra("notification")) {
                notification = intent.getStringExtra("notification");
                automaticScanner = false;
            }

            setupNavigation();

            if (notification != null) {
                Intent notificationIntent = new Intent(HomeActivity.this, NotificationActivity.class);
                notificationIntent.putExtra("data", notification);
                startActivity(notificationIntent);
            }

        } else {
            // First run: no automatic scan, and bottomNav and badgeView stay null until
            // onActivityResult calls setupNavigation.
            automaticScanner = false;

            Intent tutorialIntent = new Intent(HomeActivity.this, TutorialActivity.class);
            startActivityForResult(tutorialIntent, tutorialRequestCode);
            overridePendingTransition(R.anim.slide_in, R.anim.none);
        }

        // The count may be reported off the main thread, so the badge is updated through
        // runOnUiThread. A count of 0 hides it and any other count shows it as a locale-formatted
        // integer, e.g. 3 shows "3". Counts arriving before setupNavigation creates badgeView are
        // dropped.
        OrderManager.getInstance().setItemCountListener(new OrderManager.ItemCountListener() {

            @Override
            public void onCount(int count) {
                HomeActivity.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (badgeView != null) {
                            badgeView.setVisibility(count == 0 ? View.GONE : View.VISIBLE);
                            badgeView.setText(String.format(Locale.getDefault(), "%d", count));
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent != null && intent.getData() != null) {
            automaticScanner = false;

            OrderManager.getInstance().isTableless = false;
            OrderManager.getInstance().sessionUri = intent.getData();

            if (OrderManager.getInstance().currentShop != null) {
                OrderManager.getInstance().checkout(HomeActivity.this, (httpStatus, apiResponse) -> runOnUiThread(() -> {
                    automaticScanner = false;
                    clearStack(R.id.navigation_order);
                    clearStack(R.id.navigation_menu);
                    bottomNav.setSelectedItemId(R.id.navigation_menu);
                }));
            } else {
                automaticScanner = false;
                clearStack(R.id.navigation_order);
                clearStack(R.id.navigation_menu);
                bottomNav.setSelectedItemId(R.id.navigation_menu);
            }
        } else if (intent != null && intent.hasExtra("notification")) {
            String notification = intent.getStringExtra("notification");
            if (notification != null) {
                Intent notificationIntent = new Intent(HomeActivity.this, NotificationActivity.class);
                notificationIntent.putExtra("data", notification);
                startActivity(notificationIntent);
            }
        }
    }

    /**
     * Same path as the system back key, for fragments that need to go back themselves.
     */
    public void goBack() {
        onBackPressed();
    }

    public void pushFragment(BaseFragment fragment) {
        pushFragmentTo(fragment, bottomNav.getSelectedItemId());
    }

    /**
     * Adds the fragment on top of tab id's stack. The up arrow is hidden for a scanner and shown
     * for anything else, even if id is not the selected tab. The fragment is displayed, with a
     * forward slide, only when id is selected. A fragment pushed onto an unselected tab that
     * already has a root does not survive the next selection of that tab, because selection trims
     * the stack back to its root.
     */
    public void pushFragmentTo(BaseFragment fragment, int id) {

        if(!fragmentStacks.containsKey(id)) {
            return;
        }

        boolean isScanner = fragment instanceof MenuScanFragment;
        getSupportActionBar().setDisplayHomeAsUpEnabled(!isScanner);

        fragmentStacks.get(id).add(fragment);

        // A MenuFragment switches the selected tab's icon and title to the menu ones (the root may
        // have been a map) and reapplies the shop tint. This uses selectedTabItem, not tab id.
        if (fragment instanceof MenuFragment) {
            selectedTabItem.setIcon(ContextCompat.getDrawable(this, R.drawable.icon_menu));
            selectedTabItem.setTitle(R.string.menu_title);
            refreshMenuTint();
        }

        if (bottomNav.getSelectedItemId() == id) {

            FragmentTransaction transaction = fragmentManager.beginTransaction();

            transaction.setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
            transaction.replace(R.id.content, fragment);
            transaction.commit();

            setTitle(fragment.title);

            List<BaseFragment> stack = fragmentStacks.get(bottomNav.getSelectedItemId());

            // Toolbar rebuild: if the top fragment has a listener, it becomes searchListener, and
            // only when setUpSearchField returns true is the title swapped for an empty search
            // field. When it returns false, the current title and search visibility are left as
            // they are.
            if (stack != null && !stack.isEmpty() && stack.get(stack.size() - 1).listener != null) {

                searchListener = stack.get(stack.size() - 1).listener;

                if (searchListener.setUpSearchField(searchField)) {
                    findViewById(R.id.title).setVisibility(View.GONE);
                    // searchListener already points at the new fragment here, so the empty text
                    // set here reaches it through onTextChanged and also greys out the cancel
                    // button.
                    searchField.setText("");
                    searchHolder.setVisibility(View.VISIBLE);
                }
            } else {
                findViewById(R.id.title).setVisibility(View.VISIBLE);
                searchHolder.setVisibility(View.GONE);

                searchListener = null;
            }

            // Each title button is shown only if the top fragment's handleButton or
            // handleImageButton returns true for it; with an empty stack both are hidden.
            if (stack != null && !stack.isEmpty()) {

                Button titleButton = findViewById(R.id.title_button);
                findViewById(R.id.title_button).setVisibility(stack.get(stack.size() - 1).handleButton(HomeActivity.this, titleButton) ? View.VISIBLE : View.GONE);

                ImageButton titleImageButton = findViewById(R.id.title_imageButton);
                findViewById(R.id.title_imageButton).setVisibility(stack.get(stack.size() - 1).handleImageButton(HomeActivity.this, titleImageButton) ? View.VISIBLE : View.GONE);
            } else {
                findViewById(R.id.title_button).setVisibility(View.GONE);
                findViewById(R.id.title_imageButton).setVisibility(View.GONE);
            }

            // Fragments whose class simple name starts with "Account" get the navigation icon
            // filtered with colorBackground. Otherwise, when the push makes exactly two entries
            // (root plus one), the up arrow that has just appeared gets menuTint through
            // applyNavigationTint.
            if (fragment.getClass().getSimpleName().startsWith("Account")) {
                CustomToolbar toolbar = findViewById(R.id.toolbar);
                if (toolbar != null && toolbar.getNavigationIcon() != null) {
                    toolbar.getNavigationIcon().setColorFilter(OrderManager.colorBackground, PorterDuff.Mode.SRC_ATOP);
                }
            } else if (stack != null && stack.size() == 2) {
                applyNavigationTint(selectedTabItem, menuTint);
            }
        }
    }

    public void replaceFragment(BaseFragment fragment) {
        replaceFragmentIn(fragment, bottomNav.getSelectedItemId());
    }

    /**
     * Swaps the top of tab id's stack for the fragment, or just adds it if the stack is empty. The
     * toolbar is rebuilt as in pushFragmentTo, but the fragment appears without animation.
     */
    public void replaceFragmentIn(BaseFragment fragment, int id) {

        if(!fragmentStacks.containsKey(id)) {
            return;
        }

        if (fragmentStacks.get(id).size() > 0) {
            fragmentStacks.get(id).remove(fragmentStacks.get(id).size() - 1);
        }

        boolean isScanner = fragment instanceof MenuScanFragment;
        getSupportActionBar().setDisplayHomeAsUpEnabled(!isScanner);

        fragmentStacks.get(id).add(fragment);

        // The icon and title go to the tab replaced in, which need not be the one selected.
        if (fragment instanceof MenuFragment) {
            bottomNav.getMenu().findItem(id).setIcon(ContextCompat.getDrawable(this, R.drawable.icon_menu));
            bottomNav.getMenu().findItem(id).setTitle(R.string.menu_title);
            refreshMenuTint();
        }

        if (bottomNav.getSelectedItemId() == id) {

            // When the tab is selected, this overrides the scanner rule above: the up arrow shows
            // only if the stack has more than one entry.
            getSupportActionBar().setDisplayHomeAsUpEnabled(fragmentStacks.get(id).size() > 1);

            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.content, fragment);
            transaction.commit();

            setTitle(fragment.title);

            List<BaseFragment> stack = fragmentStacks.get(bottomNav.getSelectedItemId());

            if (stack != null && !stack.isEmpty() && stack.get(stack.size() - 1).listener != null) {

                searchListener = stack.get(stack.size() - 1).listener;

                if (searchListener.setUpSearchField(searchField)) {
                    findViewById(R.id.title).setVisibility(View.GONE);
                    searchField.setText("");
                    searchHolder.setVisibility(View.VISIBLE);
                }
            } else {
                findViewById(R.id.title).setVisibility(View.VISIBLE);
                searchHolder.setVisibility(View.GONE);

                searchListener = null;
            }

            if (stack != null && !stack.isEmpty()) {

                Button titleButton = findViewById(R.id.title_button);
                findViewById(R.id.title_button).setVisibility(stack.get(stack.size() - 1).handleButton(HomeActivity.this, titleButton) ? View.VISIBLE : View.GONE);

                ImageButton titleImageButton = findViewById(R.id.title_imageButton);
                findViewById(R.id.title_imageButton).setVisibility(stack.get(stack.size() - 1).handleImageButton(HomeActivity.this, titleImageButton) ? View.VISIBLE : View.GONE);
            } else {
                findViewById(R.id.title_button).setVisibility(View.GONE);
                findViewById(R.id.title_imageButton).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Empties tab id's stack. If that tab is selected, selecting the same id again runs the
     * selection listener, which finds the empty stack, builds a new root and shows it; the toolbar
     * is then rebuilt from that root.
     */
    public void clearStack(int id) {

        if(!fragmentStacks.containsKey(id)) {
            return;
        }

        if (fragmentStacks.containsKey(id)) {
            fragmentStacks.get(id).clear();
            if (id == bottomNav.getSelectedItemId()) {

                bottomNav.setSelectedItemId(id);

                List<BaseFragment> stack = fragmentStacks.get(bottomNav.getSelectedItemId());

                if (stack != null && !stack.isEmpty() && stack.get(stack.size() - 1).listener != null) {

                    searchListener = stack.get(stack.size() - 1).listener;

                    if (searchListener.setUpSearchField(searchField)) {
                        findViewById(R.id.title).setVisibility(View.GONE);
                        searchField.setText("");
                        searchHolder.setVisibility(View.VISIBLE);
                    }
                } else {
                    findViewById(R.id.title).setVisibility(View.VISIBLE);
                    searchHolder.setVisibility(View.GONE);

                    searchListener = null;
                }

                if (stack != null && !stack.isEmpty()) {

                    Button titleButton = findViewById(R.id.title_button);
                    findViewById(R.id.title_button).setVisibility(stack.get(stack.size() - 1).handleButton(HomeActivity.this, titleButton) ? View.VISIBLE : View.GONE);

                    ImageButton titleImageButton = findViewById(R.id.title_imageButton);
                    findViewById(R.id.title_imageButton).setVisibility(stack.get(stack.size() - 1).handleImageButton(HomeActivity.this, titleImageButton) ? View.VISIBLE : View.GONE);
                } else {
                    findViewById(R.id.title_button).setVisibility(View.GONE);
                    findViewById(R.id.title_imageButton).setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Uses the current shop's themeColor, or white when there is no shop, which
     * applyNavigationTint turns into the base colour.
     */
    public void refreshMenuTint() {
        int color = OrderManager.getInstance().currentShop == null ? Color.WHITE : OrderManager.getInstance().currentShop.themeColor;
        applyNavigationTint(selectedTabItem, color);
    }

    /**
     * Stores color as menuTint, then picks the checked-item colour. It uses the stored colour when
     * that colour is not white and the tab is the order or menu tab (the given item, or the
     * selected tab when item is null); otherwise it uses colorBackground. Example: a red shop
     * colour with the account tab selected gives colorBackground for now, but red stays in
     * menuTint and returns on the menu tab. Unchecked items always use secondaryLabelColor.
     */
    public void applyNavigationTint(MenuItem item, int color) {

        menuTint = color;
        if ((color != Color.WHITE && item != null && (item.getItemId() == R.id.navigation_order || item.getItemId() == R.id.navigation_menu)) || (item == null && menuTint != Color.WHITE && (bottomNav.getSelectedItemId() == R.id.navigation_order || bottomNav.getSelectedItemId() == R.id.navigation_menu))) {
            color = menuTint;
        } else {
            color = OrderManager.colorBackground;
        }

        int[][] states = new int[][]{
                new int[]{android.R.attr.state_checked},
                new int[]{-android.R.attr.state_checked}
        };

        int[] colors = new int[]{
                color,
                ContextCompat.getColor(this, R.color.secondaryLabelColor)
        };

        ColorStateList colorStateList = new ColorStateList(states, colors);

        CustomToolbar toolbar = findViewById(R.id.toolbar);
        // The navigation icon gets the same colour, except when the item's top fragment is an
        // Account screen, which keeps colorBackground.
        if (toolbar != null && toolbar.getNavigationIcon() != null && item != null) {

            List<BaseFragment> fragments = fragmentStacks.get(item.getItemId());
            if (fragments != null) {
                toolbar.getNavigationIcon().setColorFilter(fragments.get(fragments.size() - 1).getClass().getSimpleName().startsWith("Account") ? OrderManager.colorBackground : color, PorterDuff.Mode.SRC_ATOP);
            }
        }

        bottomNav.setItemIconTintList(colorStateList);
        bottomNav.setItemTextColor(colorStateList);
    }

    public void setSearchHint(String hint) {
        searchField.setHint(hint);
    }

    public void setSearchText(String text) {
        searchField.setText(text);
    }

    @Override
    public void onBackPressed() {

        hideKeyboard();

        List<BaseFragment> stack = fragmentStacks.get(bottomNav.getSelectedItemId());

        if (stack.size() > 1) {

            if (stack.get(stack.size() - 1).allowsBack()) {

                BaseFragment lastRemoved = stack.remove(stack.size() - 1);

                getSupportActionBar().setDisplayHomeAsUpEnabled(stack.size() > 1);

                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.setCustomAnimations(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
                transaction.replace(R.id.content, stack.get(stack.size() - 1));
                transaction.commit();

                setTitle(stack.get(stack.size() - 1).title);

                List<BaseFragment> newStack = fragmentStacks.get(bottomNav.getSelectedItemId());
                // Unlike push and replace, the search field is shown whenever the new top has a
                // listener, without asking setUpSearchField. searchListener is assigned only after
                // the text is cleared, so the empty text goes to the previous listener.
                if (newStack != null && !newStack.isEmpty() && newStack.get(newStack.size() - 1).listener != null) {

                    findViewById(R.id.title).setVisibility(View.GONE);
                    searchField.setText("");
                    searchHolder.setVisibility(View.VISIBLE);

                    searchListener = newStack.get(newStack.size() - 1).listener;
                } else {
                    findViewById(R.id.title).setVisibility(View.VISIBLE);
                    searchHolder.setVisibility(View.GONE);

                    searchListener = null;
                }

                if (newStack != null && !newStack.isEmpty()) {

                    Button titleButton = findViewById(R.id.title_button);
                    findViewById(R.id.title_button).setVisibility(newStack.get(newStack.size() - 1).handleButton(HomeActivity.this, titleButton) ? View.VISIBLE : View.GONE);

                    ImageButton titleImageButton = findViewById(R.id.title_imageButton);
                    findViewById(R.id.title_imageButton).setVisibility(newStack.get(newStack.size() - 1).handleImageButton(HomeActivity.this, titleImageButton) ? View.VISIBLE : View.GONE);
                } else {
                    findViewById(R.id.title_button).setVisibility(View.GONE);
                    findViewById(R.id.title_imageButton).setVisibility(View.GONE);
                }

                // Back at a MapFragment root, the map icon and title come back, undoing the menu
                // ones set when a MenuFragment was pushed over the map.
                if (newStack.size() == 1 && stack.get(0) instanceof MapFragment) {
                    selectedTabItem.setIcon(ContextCompat.getDrawable(this, R.drawable.icon_map));
                    selectedTabItem.setTitle(R.string.map_title);
                }
                // Leaving an account screen for a non-account one brings back the shop tint on the
                // navigation icon, or the base colour when no shop tint is set.
                if (lastRemoved.getClass().getSimpleName().startsWith("Account") && !stack.get(stack.size() - 1).getClass().getSimpleName().startsWith("Account")) {
                    CustomToolbar toolbar = findViewById(R.id.toolbar);
                    if (toolbar != null && toolbar.getNavigationIcon() != null) {
                        toolbar.getNavigationIcon().setColorFilter(menuTint == Color.WHITE ? OrderManager.colorBackground : menuTint, PorterDuff.Mode.SRC_ATOP);
                    }
                }
            }

        } else if (bottomNav.getSelectedItemId() != R.id.navigation_menu) {

            if (stack.get(stack.size() - 1).allowsBack()) {

                // Selecting the menu tab runs the selection listener, which trims the menu stack
                // to its root or builds one; the search field and title buttons are then set for
                // that top fragment.
                bottomNav.setSelectedItemId(R.id.navigation_menu);

                List<BaseFragment> newStack = fragmentStacks.get(bottomNav.getSelectedItemId());

                if (newStack != null && !newStack.isEmpty() && newStack.get(newStack.size() - 1).listener != null) {

                    findViewById(R.id.title).setVisibility(View.GONE);
                    searchField.setText("");
                    searchHolder.setVisibility(View.VISIBLE);

                    searchListener = newStack.get(newStack.size() - 1).listener;
                } else {
                    findViewById(R.id.title).setVisibility(View.VISIBLE);
                    searchHolder.setVisibility(View.GONE);

                    searchListener = null;
                }

                if (newStack != null && !newStack.isEmpty()) {

                    Button titleButton = findViewById(R.id.title_button);
                    findViewById(R.id.title_button).setVisibility(newStack.get(newStack.size() - 1).handleButton(HomeActivity.this, titleButton) ? View.VISIBLE : View.GONE);

                    ImageButton titleImageButton = findViewById(R.id.title_imageButton);
                    findViewById(R.id.title_imageButton).setVisibility(newStack.get(newStack.size() - 1).handleImageButton(HomeActivity.this, titleImageButton) ? View.VISIBLE : View.GONE);
                } else {
                    findViewById(R.id.title_button).setVisibility(View.GONE);
                    findViewById(R.id.title_imageButton).setVisibility(View.GONE);
                }
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * If Play services are unavailable, automatic scanning is turned off and the user is asked to
     * make them available. The badge is added, and the final selection of the menu tab runs the
     * listener that builds and shows the first root.
     */
    public void setupNavigation() {

        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(HomeActivity.this) != ConnectionResult.SUCCESS) {
            automaticScanner = false;
            GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(HomeActivity.this);
        }

        bottomNav = findViewById(R.id.navigation);

        // the item count badge sits on the second navigation item
        BottomNavigationMenuView bottomNavigationMenuView = (BottomNavigationMenuView) bottomNav.getChildAt(0);
        // Child 0 is the menu view and its child 1 is the second tab's item view. The badge is
        // inflated without attaching and then added, so it takes that item's layout.
        ViewGroup itemView = (ViewGroup) bottomNavigationMenuView.getChildAt(1);
        badgeView = (TextView) LayoutInflater.from(this).inflate(R.layout.view_badge, itemView, false);
        itemView.addView(badgeView);

        bottomNav.setOnNavigationItemSelectedListener(item -> {

            hideKeyboard();

            if (fragmentStacks.containsKey(item.getItemId())) {

                List<BaseFragment> stack = fragmentStacks.get(item.getItemId());

                // Choosing a root for an empty stack. Menu tab: MenuFragment with a current shop,
                // MapFragment when OrderManager.partnerId is set, otherwise a scanner carrying
                // automaticScanner. Order tab: OrderFragment when there is a shop and at least one
                // order, otherwise OrderIntroFragment. Account tab: AccountLoggedInFragment when a
                // consumer exists, otherwise AccountIntroFragment.
                if (stack.isEmpty()) {
                    BaseFragment fragment;
                    switch (item.getItemId()) {
                        case R.id.navigation_menu:
                            if(OrderManager.getInstance().currentShop != null) {
                                item.setIcon(ContextCompat.getDrawable(HomeActivity.this, R.drawable.icon_menu));
                                item.setTitle(R.string.menu_title);
                                fragment = new MenuFragment();
                            } else if(OrderManager.partnerId != null) {
                                item.setIcon(ContextCompat.getDrawable(HomeActivity.this, R.drawable.icon_map));
                                item.setTitle(R.string.map_title);
                                fragment = new MapFragment();
                            } else {
                                item.setIcon(ContextCompat.getDrawable(HomeActivity.this, R.drawable.icon_menu));
                                item.setTitle(R.string.menu_title);
                                fragment = new MenuScanFragment();

                                Bundle bundle = new Bundle();
                                bundle.putBoolean("automatic_scanner", automaticScanner);
                                fragment.setArguments(bundle);
                            }

                            stack.add(fragment);
                            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                            automaticScanner = false;
                            break;
                        case R.id.navigation_order:
                            if (OrderManager.getInstance().currentShop != null && OrderManager.getInstance().orders != null && !OrderManager.getInstance().orders.isEmpty()) {
                                fragment = new OrderFragment();
                            } else {
                                fragment = new OrderIntroFragment();
                            }

                            stack.add(fragment);
                            break;
                        case R.id.navigation_account:
                            if (OrderManager.getInstance().consumer == null) {
                                fragment = new AccountIntroFragment();
                            } else {
                                fragment = new AccountLoggedInFragment();
                            }

                            stack.add(fragment);
                            break;
                        default:
                            break;
                    }
                } else {
                    // A non-empty stack is cut back to its root, so selecting a tab, even the one
                    // already selected, always shows its root. Example: three entries lose index
                    // 2, then index 1.
                    for (int i = (stack.size() - 1); i > 0; i--) {
                        stack.remove(i);
                    }
                }

                // Returning false at the end leaves the item unselected when no fragment could be
                // placed.
                if (!stack.isEmpty()) {

                    selectedTabItem = item;

                    // A root built earlier is upgraded once state allows: the intro order root
                    // becomes an OrderFragment after orders exist, and the intro account root
                    // becomes the logged-in screen after a consumer is set.
                    if (item.getItemId() == R.id.navigation_order && OrderManager.getInstance().currentShop != null && OrderManager.getInstance().orders != null && !OrderManager.getInstance().orders.isEmpty() && (stack.isEmpty() || (stack.size() == 1 && stack.get(0) instanceof OrderIntroFragment))) {
                        stack.clear();
                        stack.add(new OrderFragment());
                    } else if (item.getItemId() == R.id.navigation_account && OrderManager.getInstance().consumer != null && (stack.isEmpty() || (stack.size() == 1 && stack.get(0) instanceof AccountIntroFragment))) {
                        stack.clear();
                        stack.add(new AccountLoggedInFragment());
                    }

                    // Each time the order tab shows an OrderFragment root, its current segment is
                    // selected again through selectSegment.
                    if (item.getItemId() == R.id.navigation_order && stack.get(0) instanceof OrderFragment) {
                        OrderFragment orderFragment = (OrderFragment) stack.get(0);
                        orderFragment.selectSegment(orderFragment.getSelectedSegment());
                    }

                    BaseFragment fragment = stack.get(stack.size() - 1);

                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.replace(R.id.content, fragment);
                    transaction.commit();

                    getSupportActionBar().setDisplayHomeAsUpEnabled(stack.size() > 1);

                    setTitle(stack.get(stack.size() - 1).title);

                    // Reapplies the stored menuTint, so the new tab gets the shop colour or the
                    // base colour by applyNavigationTint's tab rule.
                    applyNavigationTint(item, menuTint);

                    Button titleButton = findViewById(R.id.title_button);
                    findViewById(R.id.title_button).setVisibility(fragment.handleButton(HomeActivity.this, titleButton) ? View.VISIBLE : View.GONE);

                    ImageButton titleImageButton = findViewById(R.id.title_imageButton);
                    findViewById(R.id.title_imageButton).setVisibility(fragment.handleImageButton(HomeActivity.this, titleImageButton) ? View.VISIBLE : View.GONE);

                    searchListener = fragment.listener;

                    if (searchListener == null) {
                        findViewById(R.id.title).setVisibility(View.VISIBLE);
                        searchHolder.setVisibility(View.GONE);

                        searchListener = null;
                    } else {
                        // As in pushFragmentTo, if setUpSearchField returns false, the title and
                        // search visibility stay as they were.
                        if (searchListener.setUpSearchField(searchField)) {
                            findViewById(R.id.title).setVisibility(View.GONE);
                            searchField.setText("");
                            searchHolder.setVisibility(View.VISIBLE);
                        }
                    }

                    return true;
                }
            }

            return false;
        });

        bottomNav.setSelectedItemId(R.id.navigation_menu);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(HomeActivity.this) == ConnectionResult.SUCCESS) {
            if(OrderManager.getInstance().deviceId == null) {
                FirebaseMessagingServiceHelper.fetchToken(this);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == tutorialRequestCode) {
            SharedPreferences sharedPrefs = getSharedPreferences("tutorial", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putBoolean("tutorial_shown", true);
            editor.apply();

            setupNavigation();
        } else {

            List<BaseFragment> stack = fragmentStacks.get(bottomNav.getSelectedItemId());

            BaseFragment fragment = stack.get(stack.size() - 1);
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        List<BaseFragment> stack = fragmentStacks.get(bottomNav.getSelectedItemId());

        BaseFragment fragment = stack.get(stack.size() - 1);
        fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Showing the bar clears the field, which through onTextChanged sends "" to the current
     * searchListener.
     */
    public void setSearchBarVisible(boolean visible) {

        if (!visible) {
            findViewById(R.id.title).setVisibility(View.VISIBLE);
            searchHolder.setVisibility(View.GONE);
        } else {
            findViewById(R.id.title).setVisibility(View.GONE);
            searchField.setText("");
            searchHolder.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shown: the title holder appears, content is moved down by the theme's actionBarSize, layout
     * limits are restored and the soft-button strip has zero height. Hidden: content starts at the
     * top and the window draws without layout limits. The strip then covers the gap between the
     * real and usable display heights, e.g. 2340 − 2214 = 126 px, or 0 when there is no gap.
     */
    public void setToolbarShown(boolean shown) {

        LinearLayout contentHolder = findViewById(R.id.content_holder);
        View softButtonsBackground = findViewById(R.id.softButtonsBg);

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) contentHolder.getLayoutParams();

        if (shown) {
            findViewById(R.id.title_holder).setVisibility(View.VISIBLE);

            TypedValue typedValue = new TypedValue();
            if (getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
                layoutParams.topMargin = TypedValue.complexToDimensionPixelSize(typedValue.data, getResources().getDisplayMetrics());
            }

            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

            LinearLayout.LayoutParams softButtonParams = (LinearLayout.LayoutParams) softButtonsBackground.getLayoutParams();
            softButtonParams.height = 0;

        } else {
            findViewById(R.id.title_holder).setVisibility(View.GONE);
            layoutParams.topMargin = 0;

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int usableHeight = metrics.heightPixels;

            getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
            int realHeight = metrics.heightPixels;

            if (realHeight > usableHeight) {

                LinearLayout.LayoutParams softButtonParams = (LinearLayout.LayoutParams) softButtonsBackground.getLayoutParams();
                softButtonParams.height = realHeight - usableHeight;
            } else {
                LinearLayout.LayoutParams softButtonParams = (LinearLayout.LayoutParams) softButtonsBackground.getLayoutParams();
                softButtonParams.height = 0;
            }
        }

        // The margin and height were changed on the existing LayoutParams objects in place, so a
        // layout pass is requested to apply them.
        contentHolder.requestLayout();
    }

    /**
     * Clearing the text first sends "" through onTextChanged, and then the listener is told
     * explicitly with null that the search was cancelled.
     */
    public void onSearchCancel(View v) {

        hideKeyboard();

        searchField.clearFocus();
        searchField.setText("");

        if (searchListener != null) {
            searchListener.onTextChanged(null);
        }
    }

    /**
     * Called with null from the keyboard's search action; the listener receives the field's
     * current text as a String.
     */
    public void onSearchSubmit(View v) {

        hideKeyboard();

        if (searchListener != null) {
            searchListener.onSearchSubmitted(String.valueOf(searchField.getText()));
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * An empty field greys out and disables the cancel button; any text enables it in
     * colorBackground. Every change, including clears made by this class, is passed to
     * searchListener.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        if (s.toString().isEmpty()) {
            searchCancelButton.setTextColor(ContextCompat.getColor(HomeActivity.this, R.color.secondaryLabelColor));
            searchCancelButton.setEnabled(false);
        } else {
            searchCancelButton.setTextColor(OrderManager.colorBackground);
            searchCancelButton.setEnabled(true);
        }

        if (searchListener != null) {
            searchListener.onTextChanged(String.valueOf(s));
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public AlertDialog showViewDialog(View contentView, int positiveButtonText, DialogInterface.OnClickListener positiveAction, int negativeButtonText, DialogInterface.OnClickListener negativeAction) {

        AlertDialog dialog = super.showViewDialog(contentView, positiveButtonText, positiveAction, negativeButtonText, negativeAction);

        if (bottomNav.getSelectedItemId() == R.id.navigation_menu || bottomNav.getSelectedItemId() == R.id.navigation_order) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(menuTint == Color.WHITE ? ContextCompat.getColor(HomeActivity.this, R.color.colorPrimary) : menuTint);
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(menuTint == Color.WHITE ? ContextCompat.getColor(HomeActivity.this, R.color.colorPrimary) : menuTint);
        }

        return dialog;
    }

    @Override
    public AlertDialog showConfirmDialog(String message, int positiveButtonText, DialogInterface.OnClickListener positiveAction, int negativeButtonText, DialogInterface.OnClickListener negativeAction) {

        AlertDialog dialog = super.showConfirmDialog(message, positiveButtonText, positiveAction, negativeButtonText, negativeAction);

        if (bottomNav.getSelectedItemId() == R.id.navigation_menu || bottomNav.getSelectedItemId() == R.id.navigation_order) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(menuTint == Color.WHITE ? ContextCompat.getColor(HomeActivity.this, R.color.colorPrimary) : menuTint);
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(menuTint == Color.WHITE ? ContextCompat.getColor(HomeActivity.this, R.color.colorPrimary) : menuTint);
        }

        return dialog;
    }

    @Override
    public AlertDialog showAlertWithListener(String message, DialogInterface.OnClickListener action) {

        AlertDialog dialog = super.showAlertWithListener(message, action);

        if (bottomNav.getSelectedItemId() == R.id.navigation_menu || bottomNav.getSelectedItemId() == R.id.navigation_order) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(menuTint == Color.WHITE ? ContextCompat.getColor(HomeActivity.this, R.color.colorPrimary) : menuTint);
        }

        return dialog;
    }
}
