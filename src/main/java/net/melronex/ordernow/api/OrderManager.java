package net.melronex.ordernow.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;

import app.media.bitmap.BitmapLoader;
import app.lib.base.util.JsonHelper;
import app.net.WebsiteConnector;
import app.resources2.StringIds;

import strings.runtime.store.PhraseStore;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import net.melronex.ordernow.Application;
import net.melronex.ordernow.model.Area;
import net.melronex.ordernow.model.Article;
import net.melronex.ordernow.model.Bounds;
import net.melronex.ordernow.model.CatalogItem;
import net.melronex.ordernow.model.Consumer;
import net.melronex.ordernow.model.ConsumerAddress;
import net.melronex.ordernow.model.FormDefinition;
import net.melronex.ordernow.model.FormField;
import net.melronex.ordernow.model.Language;
import net.melronex.ordernow.model.MenuCategory;
import net.melronex.ordernow.model.MenuItem2;
import net.melronex.ordernow.model.MenuOption;
import net.melronex.ordernow.model.NamedUrl;
import net.melronex.ordernow.model.Order;
import net.melronex.ordernow.model.OrderForm;
import net.melronex.ordernow.model.OrderItem;
import net.melronex.ordernow.model.PaymentMethod2;
import net.melronex.ordernow.model.PaymentResult;
import net.melronex.ordernow.model.PromoCode;
import net.melronex.ordernow.model.Review;
import net.melronex.ordernow.model.ServiceOption;
import net.melronex.ordernow.model.Tab;
import net.melronex.ordernow.model.Table;
import net.melronex.ordernow.model.Venue;
import net.melronex.ordernow.ui.scenes.BaseActivity;
import net.melronex.ordernow.ui.scenes.HomeActivity;
import net.melronex.ordernow.ui.utils.KeyHashHelper;
import net.melronex.ordernow_taurus.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses BitmapLoader; no loadFromFile method is declared here, so the unqualified
 * loadFromFile calls that decode cached shop logos and order item icons resolve to that base
 * class.
 */
public class OrderManager
    extends BitmapLoader
{
    /**
     * These colour values are public, static and not final, so any code can overwrite them at run
     * time and every later reader sees the new value.
     */
    public static int colorPrimary = -16027986;
    public static int colorSecondary = -65495;
    public static int colorBackground = -13212755;
    public static int colorWarning = -1892828;

    /**
     * Backing field of getInstance; once set it is never replaced or cleared by this class, so all
     * the state below lives as long as the process.
     */
    private static OrderManager instance;

    /**
     * Final flags fixed in the static block below; a non-null partnerId adds a prid parameter to
     * the requests built here, and both flags feed the boolean passed to executeRequest and the
     * location interval rules.
     */
    public static final boolean isTestBuild;
    public static final String partnerId;

    /**
     * Venue capabilities read by loadUserModes from option_delivery and option_take_away, which
     * default to false when the keys are missing.
     */
    public boolean optionDelivery;
    public boolean optionTakeAway;
    /**
     * Receives the number of regular lines in the open order after each change to it;
     * package-private, so code in this package can reach it directly.
     */
    ItemCountListener itemCountListener;
    /**
     * Order forms from the last menu load or user check-in; replaced by a new list on each
     * successful parse.
     */
    public ArrayList<OrderForm> orderForms;
    /**
     * Orders of the current session or of the selected table; code here always reads the last
     * element as the open order being edited and earlier ones as already submitted. Null until
     * loadSession or setTable fills it and again after endSession or setTable(null), so order
     * editing methods must not run in those states.
     */
    public ArrayList<Order> orders;
    /**
     * Set when handleNotification handles a notification while no listener is attached;
     * setNotificationListener replays it once and clears it.
     */
    private boolean pendingNotification;
    private ResultCallback<Object> notificationListener;
    /**
     * Set to true when a menu reload after login or logout changes the price of a line in the open
     * order; code here only sets it, so clearing it is up to its readers.
     */
    public boolean priceChanged;
    /**
     * Payment methods of the loaded menu; addToOrder counts their table, delivery and take-away
     * flags to choose a method for the open order.
     */
    public ArrayList<PaymentMethod2> paymentMethods;
    /**
     * Project bounds from loadConsumerShops, filled only when a partner ID is set and the response
     * carries a project object, otherwise null.
     */
    public Bounds project;
    public String qrId;
    /**
     * Device identifier sent as device_id; check-in also uses it as deviceSessionId when the
     * response has no did string.
     */
    public String deviceId;
    /**
     * loadSession and checkinUserLogin poll this every 500 ms before sending anything, and no code
     * here sets it, so some other component must set it to true or those threads never proceed.
     */
    public boolean sessionReady;
    public ArrayList<MenuItem2> allItems;
    /**
     * Server session ID taken from the sid of a successful check-in, null when it was missing or
     * empty; submitOrder, checkout, loginConsumer and the payment calls send it as sid.
     */
    public String sessionId;
    /**
     * Device-specific session ID from the check-in did; always sent as did alongside sessionId.
     */
    public String deviceSessionId;
    /**
     * Absolute expiry time in milliseconds since the epoch, where 0 means the session never
     * expires; mirrored as session_timeout in the session preferences.
     */
    private long sessionTimeout;
    /**
     * Default texts of selected string resources keyed by resource name, built once by
     * ensureInitialized; venue phrase rules are applied to copies of these values, and endSession
     * hands this map back to PhraseStore to undo them.
     */
    private HashMap<String, String> phrases;
    public Uri sessionUri;
    /**
     * Set by hasValidSession to the inverse of the stored session_table flag, so it is true
     * whenever no flag has been saved.
     */
    public boolean isTableless;
    /**
     * Guest name sent as consumer_name when no consumer is logged in; getUserName reads it lazily
     * from the userName preference.
     */
    protected String userName;
    /**
     * Venue of the active session, set by loadSession or checkinUserLogin and cleared by
     * endSession; many methods dereference it without a null check and so need an active session.
     */
    public Venue currentShop;
    public ArrayList<Venue> shops;
    /**
     * All categories of the loaded menu keyed by uid, including synthetic promotion categories
     * whose key is P followed by the promotion uid; addToOrder only accepts items whose category
     * is present here.
     */
    public HashMap<String, MenuCategory> categoriesById;
    /**
     * Logged-in consumer, null for guests; its uid and password accompany most account and order
     * requests.
     */
    public Consumer consumer;
    public ArrayList<FormDefinition> contactForms;
    public ArrayList<ServiceOption> deliveryOptions;
    public ArrayList<NamedUrl> documents;
    /**
     * Fused location client, created again on each location request that has permission.
     */
    FusedLocationProviderClient locationClient;
    public ArrayList<MenuOption> ingredients;
    public ArrayList<MenuItem2> flatItems;
    /**
     * Most recent location passed to notifyLocation; its latitude, longitude and accuracy go with
     * check-in, order, payment and cancel requests when it is present.
     */
    private Location lastLocation;
    /**
     * Callback waiting for the next usable location; notifyLocation clears it after delivering one
     * result, so each request gets at most one answer.
     */
    public LocationCallback locationCallback;
    /**
     * Remembers whether the pending request accepts a cached location, so
     * onRequestPermissionsResult can repeat the request with the same choice; null before the
     * first request.
     */
    private Boolean useCachedLocation;
    /**
     * Incremented on every location request; the value at that moment is handed to
     * LocationFetchTask together with the request.
     */
    int locationRequestCount;
    public ResultCallback<Boolean> sessionListener;
    /**
     * Top-level entries of the loaded menu, with promotion categories inserted ahead of regular
     * root categories; null after a menu load whose response lacks the required arrays.
     */
    public ArrayList<CatalogItem> menuEntries;
    /**
     * Flag read by loadUserModes from option_codes, false when the key is missing.
     */
    public boolean optionCodes;
    /**
     * Index into contactForms of the chosen contact form, where -1 means none; menu loading
     * selects index 0 automatically when exactly one form exists.
     */
    public int selectedContactForm = -1;
    /**
     * Rows of country code, dialing prefix and localized country name, built and sorted by name in
     * ensureInitialized; null until the first call.
     */
    public String[][] countryCodes = null;
    /**
     * Dialing prefix of the device locale's country, or null when no row of countryCodes matches
     * it.
     */
    public String dialingCode = null;
    /**
     * Location update interval copied from the venue at check-in and used for location requests
     * while no venue is active; -1 until a check-in succeeds.
     */
    private long lastLocationUpdateInterval = -1L;

    static
    {
        // The two integer literals differ, so this comparison makes isTestBuild false and each
        // !isTestBuild branch below is the one taken.
        isTestBuild = -1892828 == -65495;
        partnerId = null;
    }

    /**
     * Protected, so only subclasses and this package can create instances; fields start at their
     * declared defaults and the lookup tables are built lazily by ensureInitialized.
     */
    protected OrderManager()
    {

    }

    /**
     * Called when the system is running low on memory.
     */
    public void onLowMemory(final Context context)
    {
        // Initializing first keeps this call valid even when it is the first use of the instance.
        ensureInitialized(context);

        Log.w(OrderManager.class.getName(), "Running low on memory!");

        // Visits every loaded category and each of its items and looks at their bitmaps, the items
        // before the category's own; categoriesById is null before any menu load, which skips the
        // walk.
        if (categoriesById != null)
            for (MenuCategory currentMenuCategory : categoriesById.values())
            {
                for (MenuItem2 currentMenuItem : currentMenuCategory.items)
                {
                    Bitmap bitmap = currentMenuItem.bitmap;

                    if (bitmap != null)
                        bitmap.isRecycled();
                }

                Bitmap bitmap = currentMenuCategory.bitmap;

                if (bitmap != null)
                    bitmap.isRecycled();
            }
    }

    /**
     * Creates and returns the single instance of the order manager.
     *
     * @return the shared order manager object
     */
    public static OrderManager getInstance()
    {
        // Created on the first call; every later call returns the same object, so all screens
        // share the session, menu and order state held in its fields.
        if (instance == null)
        {
            instance = new OrderManager();
        }

        return instance;
    }

    /**
     * Builds two lookup tables the first time it runs and returns almost at once afterwards: the
     * country dialing table and the default phrase map. Each table has its own null guard, so each
     * is built on whichever thread calls first, and both need a context whose resources contain
     * the string resources named below.
     */
    public void ensureInitialized(Context context)
    {
        if (countryCodes == null)
        {
            // Each row is a country code, a dialing prefix and an empty slot that the loop below
            // fills with the localized country name; some codes appear in more than one row with
            // different prefixes.
            countryCodes = new String[][] {
                    { "AF", "+93", "" }, { "AL", "+355", "" }, { "DZ", "+213", "" }, { "AS", "+1-684", "" },
                    { "AD", "+376", "" }, { "AO", "+244", "" }, { "AI", "+1-264", "" }, { "AQ", "+672", "" },
                    { "AG", "+1-268", "" }, { "AR", "+54", "" }, { "AM", "+374", "" }, { "AW", "+297", "" },
                    { "AU", "+61", "" }, { "AT", "+43", "" }, { "AZ", "+994", "" }, { "BS", "+1-242", "" },
                    { "BH", "+973", "" }, { "BD", "+880", "" }, { "BB", "+1-246", "" }, { "BY", "+375", "" },
                    { "BE", "+32", "" }, { "BZ", "+501", "" }, { "BJ", "+229", "" }, { "BM", "+1-441", "" },
                    { "BT", "+975", "" }, { "BO", "+591", "" }, { "BA", "+387", "" }, { "BW", "+267", "" },
                    { "BR", "+55", "" }, { "BN", "+673", "" }, { "BG", "+359", "" }, { "BF", "+226", "" },
                    { "BI", "+257", "" }, { "KH", "+855", "" }, { "CM", "+237", "" }, { "CA", "+1", "" },
                    { "CV", "+238", "" }, { "KY", "+1-345", "" }, { "CF", "+236", "" }, { "TD", "+235", "" }, { "CL", "+56", "" }, { "CN", "+86", "" },
                    { "CX", "+53", "" }, { "CC", "+61", "" }, { "CO", "+57", "" }, { "KM", "+269", "" },
                    { "CD", "+243", "" }, { "CG", "+242", "" }, { "CK", "+682", "" }, { "CR", "+506", "" },
                    { "CI", "+225", "" }, { "HR", "+385", "" }, { "CU", "+53", "" }, { "CY", "+357", "" },
                    { "CZ", "+420", "" }, { "DK", "+45", "" }, { "DJ", "+253", "" }, { "DM", "+1-767", "" },
                    { "DO", "+1-809", "" }, { "DO", "+1-829", "" }, { "TP", "+670", "" }, { "EC", "+593 ", "" },
                    { "EG", "+20", "" }, { "SV", "+503", "" }, { "GQ", "+240", "" }, { "ER", "+291", "" },
                    { "EE", "+372", "" }, { "ET", "+251", "" }, { "FK", "+500", "" }, { "FO", "+298", "" },
                    { "FJ", "+679", "" }, { "FI", "+358", "" }, { "FR", "+33", "" }, { "GF", "+594", "" }, { "PF", "+689", "" }, { "GA", "+241", "" },
                    { "GM", "+220", "" }, { "GE", "+995", "" }, { "DE", "+49", "" }, { "GH", "+233", "" },
                    { "GI", "+350", "" }, { "GR", "+30", "" }, { "GL", "+299", "" }, { "GD", "+1-473", "" },
                    { "GP", "+590", "" }, { "GU", "+1-671", "" }, { "GT", "+502", "" }, { "GN", "+224", "" },
                    { "GW", "+245", "" }, { "GY", "+592", "" }, { "HT", "+509", "" }, { "HN", "+504", "" },
                    { "HK", "+852", "" }, { "HU", "+36", "" }, { "IS", "+354", "" }, { "IN", "+91", "" },
                    { "ID", "+62", "" }, { "IR", "+98", "" }, { "IQ", "+964", "" }, { "IE", "+353", "" },
                    { "IL", "+972", "" }, { "IT", "+39", "" }, { "JM", "+1-876", "" }, { "JP", "+81", "" },
                    { "JO", "+962", "" }, { "KZ", "+7", "" }, { "KE", "+254", "" }, { "KI", "+686", "" },
                    { "KP", "+850", "" }, { "KR", "+82", "" }, { "KW", "+965", "" }, { "KG", "+996", "" },
                    { "LA", "+856", "" }, { "LV", "+371", "" }, { "LB", "+961", "" }, { "LS", "+266", "" },
                    { "LR", "+231", "" }, { "LY", "+218", "" }, { "LI", "+423", "" }, { "LT", "+370", "" },
                    { "LU", "+352", "" }, { "MO", "+853", "" }, { "MK", "+389", "" }, { "MG", "+261", "" },
                    { "MW", "+265", "" }, { "MY", "+60", "" }, { "MV", "+960", "" }, { "ML", "+223", "" },
                    { "MT", "+356", "" }, { "MH", "+692", "" }, { "MQ", "+596", "" }, { "MR", "+222", "" },
                    { "MU", "+230", "" }, { "YT", "+269", "" }, { "MX", "+52", "" }, { "FM", "+691", "" },
                    { "MD", "+373", "" }, { "MC", "+377", "" }, { "MN", "+976", "" }, { "MS", "+1-664", "" },
                    { "MA", "+212", "" }, { "MZ", "+258", "" }, { "MM", "+95", "" }, { "NA", "+264", "" },
                    { "NR", "+674", "" }, { "NP", "+977", "" }, { "NL", "+31", "" }, { "AN", "+599", "" },
                    { "NC", "+687", "" }, { "NZ", "+64", "" }, { "NI", "+505", "" }, { "NE", "+227", "" },
                    { "NG", "+234", "" }, { "NU", "+683", "" }, { "NF", "+672", "" }, { "MP", "+1-670", "" },
                    { "NO", "+47", "" }, { "OM", "+968", "" }, { "PK", "+92", "" }, { "PW", "+680", "" },
                    { "PS", "+970", "" }, { "PA", "+507", "" }, { "PG", "+675", "" }, { "PY", "+595", "" },
                    { "PE", "+51", "" }, { "PH", "+63", "" }, { "PL", "+48", "" }, { "PT", "+351", "" },
                    { "PR", "+1-787", "" }, { "PR", "+1-939", "" }, { "QA", "+974 ", "" }, { "RE", "+262", "" },
                    { "RO", "+40", "" }, { "RU", "+7", "" }, { "RW", "+250", "" }, { "SH", "+290", "" },
                    { "KN", "+1-869", "" }, { "LC", "+1-758", "" }, { "PM", "+508", "" }, { "VC", "+1-784", "" },
                    { "WS", "+685", "" }, { "SM", "+378", "" }, { "ST", "+239", "" }, { "SA", "+966", "" },
                    { "SN", "+221", "" }, { "SC", "+248", "" }, { "SL", "+232", "" }, { "SG", "+65", "" },
                    { "SK", "+421", "" }, { "SI", "+386", "" }, { "SB", "+677", "" }, { "SO", "+252", "" },
                    { "ZA", "+27", "" }, { "ES", "+34", "" }, { "LK", "+94", "" }, { "SD", "+249", "" },
                    { "SR", "+597", "" }, { "SZ", "+268", "" }, { "SE", "+46", "" }, { "CH", "+41", "" },
                    { "SY", "+963", "" }, { "TW", "+886", "" }, { "TJ", "+992", "" }, { "TZ", "+255", "" },
                    { "TH", "+66", "" }, { "TK", "+690", "" }, { "TO", "+676", "" }, { "TT", "+1-868", "" },
                    { "TN", "+216", "" }, { "TR", "+90", "" }, { "TM", "+993", "" }, { "TC", "+1-649", "" },
                    { "TV", "+688", "" }, { "UG", "+256", "" }, { "UA", "+380", "" }, { "AE", "+971", "" },
                    { "GB", "+44", "" }, { "US", "+1", "" }, { "UY", "+598", "" }, { "UZ", "+998", "" },
                    { "VU", "+678", "" }, { "VA", "+418", "" }, { "VE", "+58", "" }, { "VN", "+84", "" },
                    { "VG", "+1-284", "" }, { "VI", "+1-340", "" }, { "WF", "+681", "" }, { "YE", "+967", "" },
                    { "ZM", "+260", "" }, { "ZW", "+263", "" }
            };

            // Locale.toString gives forms such as en_US, so the text after the first underscore is
            // taken as the country, for example en_US becomes US; a language-only locale such as
            // de stays de and matches no row, leaving dialingCode null.
            String currentCountry = Locale.getDefault().toString();

            if (currentCountry.indexOf('_') > -1)
                currentCountry = currentCountry.substring(currentCountry.indexOf('_') + 1);
            // A second cut handles a hyphen in what remains, keeping only the part after it.
            if (currentCountry.indexOf('-') > -1)
                currentCountry = currentCountry.substring(currentCountry.indexOf('-') + 1);

            Resources resources = context.getResources();

            // Every row is visited even after a match, so when two rows share a country code the
            // later row's prefix is the one kept in dialingCode.
            for (String[] countryCurrent : countryCodes)
            {
                if (countryCurrent[0].compareTo(currentCountry) == 0)
                    dialingCode = countryCurrent[1];

                // Looks up a string resource named country_ plus the code, such as country_DE;
                // getIdentifier returns 0 when that resource is absent and getString(0) then
                // throws Resources.NotFoundException, so each code in the table needs its
                // resource.
                countryCurrent[2] = context.getString(resources.getIdentifier("country_" + countryCurrent[0], "string", context.getPackageName()));
            }

            // Sorts rows by localized name with plain String.compareTo, which is case-sensitive
            // and ignores locale collation; from here on, row order no longer follows the code
            // order above.
            Arrays.sort(countryCodes, (country1, country2) -> country1[2].compareTo(country2[2]));
        }

        // Built once; endSession later puts this map back into PhraseStore, so it must keep the
        // unmodified resource texts and is never edited in place.
        if (phrases == null)
        {
            phrases = new HashMap<>();

            // Reflection over StringIds supplies candidate names, and each name is looked up as a
            // string resource of this package; names without a resource, identifier 0, are
            // skipped.
            Field[] stringIds = StringIds.class.getDeclaredFields();

            for (Field currentStringId : stringIds)
            {
                int resId = context.getResources().getIdentifier(currentStringId.getName(), "string", context.getPackageName());

                if (resId == 0)
                    continue;

                String key = currentStringId.getName();

                // Since && binds tighter than ||, the exclusions apply only to the order_ branch:
                // five named keys, every menu_ and notification_ key, and order_ keys other than
                // order_intro, order_paid, order_shops and any order_status key are kept. For
                // example order_title is kept, order_status_new is not.
                if (key.compareTo("dialog_fillMandatoryContactFormFields") == 0
                        || key.compareTo("dialog_leavePremise") == 0
                        || key.compareTo("dialog_leaveTable") == 0
                        || key.compareTo("dialog_modifyItem") == 0
                        || key.compareTo("label_leave") == 0
                        || key.startsWith("menu_")
                        || key.startsWith("notification_")
                        || key.startsWith("order_") && key.compareTo("order_intro") != 0
                                                   && key.compareTo("order_paid") != 0
                                                   && key.compareTo("order_shops") != 0
                                                   && !key.startsWith("order_status"))
                    phrases.put(key, context.getString(resId));
            }
        }
    }

    /**
     * Start loading the shops of the logged in consumer.
     *
     * @param context  the context to use for requests
     * @param callback a callback that is invoked upon completion with an error message or the shops
     */
    public void loadShops(final Context context, final ResultCallback<ArrayList<Venue>> callback)
    {
        ensureInitialized(context);

        // Only a consumer with a uid gets a LoginsTask thread; otherwise the callback runs at once
        // on the caller's thread with the table-not-found message and a null list.
        if (consumer != null && consumer.uid != null)
            new Thread(new LoginsTask(this, context, callback)).start();
        else
            callback.onResult(context.getString(R.string.order_error_tableNotFound), null);
    }

    /**
     * Try loading an order session for a table
     *
     * @param context    the context to use for requests
     * @param sessionUri the URI from which to load information
     * @param callback   a callback that is invoked upon completion (or failure)
     */
    public void loadSession(final Context context, final Uri sessionUri, final ResultCallback<Venue> callback)
    {
        ensureInitialized(context);

        // The flow runs on a new thread because it waits for sessionReady and then performs the
        // request; the callback comes either from this thread or from the connector's response
        // handler.
        new Thread(() ->
        {
            // uri is reassigned below when it has to come from preferences, so the final parameter
            // is copied into a local first.
            Uri uri = sessionUri;

            // Polls every 500 ms until sessionReady is true; an interruption is only logged and
            // the loop keeps waiting, so nothing but the flag ends the wait.
            while (!sessionReady)
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    Log.e(OrderManager.class.getName(), "Unable to sleep: " + e.toString(), e);
                }
            boolean timedOut = false;
            String activeSessionId = null;
            String activeDeviceSessionId = null;

            // Without a URI the session is rebuilt from the session preferences: stored session
            // and device IDs turn the request into a recovery instead of a fresh check-in.
            if (uri == null)
            {
                SharedPreferences prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE);

                activeSessionId = prefs.getString("session_id", null);
                activeDeviceSessionId = prefs.getString("session_device_id", null);

                long prefTimeout = prefs.getLong("session_timeout", 0);

                // A stored expiry of 0 means none was saved; a non-zero one is copied into
                // sessionTimeout and checked without showing any UI, and when time remains
                // checkSessionExpired reschedules the timeout.
                if (prefTimeout != 0)
                {
                    sessionTimeout = prefTimeout;
                    if (checkSessionExpired(context, false))
                    {
                        // An expired session discards the stored IDs so nothing is recovered, and
                        // the timedOut flag skips the request entirely.
                        timedOut = true;
                        activeSessionId = null;
                        activeDeviceSessionId = null;
                    }
                }

                // The stored URL is used only when the session has not expired; otherwise uri
                // stays null. A null uri without expiry still reaches the request below, just with
                // no table ID.
                if (!timedOut && prefs.contains("session_url") && prefs.getString("session_url", null) != null)
                    uri = Uri.parse(prefs.getString("session_url", null));
                else
                    uri = null;
            }
            // The table ID is the URI query, or the host when there is no query; for example a
            // link ending in ?T12 gives T12, and a link whose host is T12 with no query also gives
            // T12.
            String tableId = uri == null ? null : uri.getQuery();
            if (tableId == null && uri != null)
                tableId = uri.getHost();

            // Only an expired stored session skips the request; that case goes straight to the
            // error callback at the end of the thread.
            if (!timedOut)
            {
                HashMap<String, String> parameters = new HashMap<String, String>();

                // Stored IDs lead to order_recover_session with table, session and device IDs;
                // otherwise order_checkin identifies the logged-in consumer or the guest name,
                // plus this device and its operating system.
                if (activeSessionId != null)
                {
                    parameters.put("cmd", "order_recover_session");

                    parameters.put("tid", tableId);
                    parameters.put("sid", activeSessionId);
                    parameters.put("did", activeDeviceSessionId);
                } else
                {
                    parameters.put("cmd", "order_checkin");

                    parameters.put("tid", tableId);
                    parameters.put("consumer_name", consumer == null ? userName : consumer.name);
                    parameters.put("consumer_id", consumer == null ? null : consumer.uid);
                    parameters.put("consumer_password", consumer == null ? null : consumer.password);
                    parameters.put("device_id", deviceId);
                    parameters.put("device_os", "android");
                }

                // Every check-in also sends the package name and, when a location is known, its
                // latitude, longitude and accuracy; without a location those entries hold null.
                parameters.put("bid", context.getPackageName());
                parameters.put("location_latitude", lastLocation != null ? String.valueOf(lastLocation.getLatitude()) : null);
                parameters.put("location_longitude", lastLocation != null ? String.valueOf(lastLocation.getLongitude()) : null);
                parameters.put("location_accuracy", lastLocation != null ? String.valueOf(lastLocation.getAccuracy()) : null);

                if (partnerId != null)
                    parameters.put("prid", partnerId);

                WebsiteConnector.getInstance().setUseCache(false);

                // A lambda may only capture effectively final locals, and uri was reassigned
                // above, so a final copy is taken for storing session_url after success.
                final Uri requestUri = uri;

                WebsiteConnector.getInstance().requestJson(context, WebsiteConnector.HttpMethod.POST, "gateway.php", parameters, (error, response) ->
                {
                    // loadUuid runs before the response is read; a successful check-in later
                    // replaces the connector's UUID with the venue uid through setUuid.
                    WebsiteConnector.getInstance().loadUuid(context);

                    String sessionErrorMessage = error;
                    Venue shop = null;

                    try
                    {
                        JSONObject result = null;
                        String activeSid = null;

                        // The venue is read only when result and result.user are JSON objects; an
                        // empty sid is turned into null so sessionId never holds an empty string.
                        if (response != null && response.has("result") && !response.isNull("result") && response.get("result") instanceof JSONObject)
                        {
                            result = response.getJSONObject("result");

                            if (result != null && result.has("user") && !result.isNull("user") && result.get("user") instanceof JSONObject)
                            {
                                shop = Venue.fromJson(result.getJSONObject("user"));
                                activeSid = JsonHelper.getStringOrNull(result, "sid");

                                if (activeSid == null || activeSid.isEmpty())
                                    activeSid = null;
                            }
                        }

                        // A login_required flag in the response replaces any transport error with
                        // the login-required message.
                        if (response != null && JsonHelper.getBoolean(response, "login_required", false))
                            sessionErrorMessage = context.getString(R.string.order_loginRequired);

                        // No venue means the check-in failed: the stored session is wiped through
                        // endSession without a callback, and a generic request error is reported
                        // when no other message exists.
                        if (shop == null)
                        {
                            if (sessionErrorMessage == null)
                                sessionErrorMessage = context.getString(R.string.connector_requestError);
                            endSession(context, null);
                        }
                        else if (sessionErrorMessage == null)
                        {
                            // Reached only with a venue and no error message; a venue that arrives
                            // with a message, such as login_required, changes no state and both go
                            // to the callback.
                            currentShop = shop;
                            sessionId = activeSid;

                            // The interval is kept for location requests made later while no venue
                            // is active.
                            if (!isTestBuild)
                                lastLocationUpdateInterval = shop.locationUpdateInterval;

                            WebsiteConnector.getInstance().setUuid(currentShop.uid);

                            // The logo is loaded only when the connector already has a cached file
                            // for this URL and modification date; 1024 is passed as the size
                            // argument to loadFromFile.
                            if (currentShop.logoUrl != null && !currentShop.logoUrl.isEmpty())
                            {
                                String logoFile = WebsiteConnector.getInstance().fetchCacheFileName(context, currentShop.logoUrl, currentShop.lastModified);

                                if (logoFile != null)
                                    currentShop.logo = loadFromFile(context, logoFile, 1024);
                            }

                            // The server's did wins when it is a string; any other type or a
                            // missing key falls back to deviceId.
                            deviceSessionId = result.has("did") && !result.isNull("did") && result.get("did") instanceof String ? result.getString("did") : deviceId;

                            // Venue phrase rules rewrite every default text: each rule carries a
                            // key, a search word and a replacement, and a rule missing any of
                            // these is ignored. The resulting map holds every phrase, changed or
                            // not, and replaces the store's phrases for the default locale.
                            if (result.getJSONObject("user").has("phrases") && result.getJSONObject("user").get("phrases") instanceof JSONArray)
                            {
                                JSONArray phraseInfos = result.getJSONObject("user").getJSONArray("phrases");
                                HashMap<String, String> currentPhrases = new HashMap<String, String>();

                                for (Map.Entry<String, String> currentPhrase : phrases.entrySet())
                                {
                                    String phraseKey = currentPhrase.getKey();
                                    String phraseValue = currentPhrase.getValue();

                                    for (int pos = 0; pos < phraseInfos.length(); pos++)
                                    {
                                        JSONObject phraseInfo = phraseInfos.get(pos) instanceof JSONObject ? phraseInfos.getJSONObject(pos) : null;

                                        if (phraseInfo == null)
                                            continue;

                                        String replacementKey = JsonHelper.getStringOrNull(phraseInfo, "key");

                                        if (replacementKey == null || replacementKey.isEmpty())
                                            continue;

                                        String phraseSearch = JsonHelper.getStringOrNull(phraseInfo, "search");

                                        if (phraseSearch == null || phraseSearch.isEmpty())
                                            continue;

                                        String phraseReplace = JsonHelper.getStringOrNull(phraseInfo, "replace");

                                        if (phraseReplace == null || phraseReplace.isEmpty())
                                            continue;

                                        // Scoped rules: phrase.orderApp applies only to
                                        // order_title, phrase.menuApp only to menu_title and
                                        // menu_segmented_menu, and any phrase.notification rule
                                        // only to keys starting with notification_order; rules
                                        // with other keys apply to every phrase.
                                        if (replacementKey.compareTo("phrase.orderApp") == 0 && phraseKey.compareTo("order_title") != 0
                                                || replacementKey.compareTo("phrase.menuApp") == 0 && phraseKey.compareTo("menu_title") != 0 && phraseKey.compareTo("menu_segmented_menu") != 0
                                                || replacementKey.startsWith("phrase.notification") && !phraseKey.startsWith("notification_order"))
                                            continue;

                                        // Three passes cover the lower-case, capitalized and
                                        // upper-case forms, so search table with replacement room
                                        // turns Table 4 into Room 4 and TABLE into ROOM; the
                                        // non-empty checks above keep substring(0, 1) from
                                        // failing.
                                        phraseValue = phraseValue.replace(phraseSearch, phraseReplace);
                                        phraseValue = phraseValue.replace(phraseSearch.substring(0, 1).toUpperCase() + phraseSearch.substring(1), phraseReplace.substring(0, 1).toUpperCase() + phraseReplace.substring(1));
                                        phraseValue = phraseValue.replace(phraseSearch.toUpperCase(), phraseReplace.toUpperCase());
                                    }

                                    currentPhrases.put(phraseKey, phraseValue);
                                }

                                PhraseStore.setPhrases(Locale.getDefault(), currentPhrases);
                            }

                            // The session is persisted so that a later loadSession without a URI
                            // can recover it.
                            SharedPreferences prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefs.edit();

                            editor.putString("session_url", requestUri.toString());
                            editor.putString("session_id", sessionId);
                            editor.putBoolean("session_table", currentShop.tableId != null);
                            editor.putString("session_device_id", deviceSessionId);

                            // The venue timeout is in minutes: 30 gives now plus 30 × 60 × 1000 =
                            // 1,800,000 ms, while 0 stores 0, meaning no expiry.
                            long newSessionTimeout = currentShop.sessionTimeout == 0 ? 0 : new Date().getTime() + currentShop.sessionTimeout * 60 * 1000;

                            editor.putLong("session_timeout", newSessionTimeout);

                            // commit writes synchronously on this background thread, so the stored
                            // session is on disk before the callback runs.
                            editor.commit();

                            // sessionTimeout is only updated for a real expiry; a venue without
                            // one leaves its earlier value in place.
                            if (newSessionTimeout > 0)
                            {
                                sessionTimeout = newSessionTimeout;
                                scheduleSessionTimeout(context, newSessionTimeout - new Date().getTime());
                            }

                            // Orders from the server are rebuilt in response order, skipping
                            // entries that Order.fromJson rejects.
                            orders = new ArrayList<Order>();

                            if (result.has("order") && result.get("order") instanceof JSONArray)
                            {
                                JSONArray orderInfos = result.getJSONArray("order");

                                for (int pos = 0; pos < orderInfos.length(); pos++)
                                {
                                    Order order = Order.fromJson(orderInfos.getJSONObject(pos));

                                    if (order != null)
                                        orders.add(order);
                                }
                            }

                            // The open order is restored from current_order when one was saved,
                            // otherwise a new one is made; for a venue without a table, the new
                            // order copies address and date from the last server order.
                            Order currentOrder = null;
                            String currentOrderJson = prefs.contains("current_order") ? prefs.getString("current_order", null) : null;

                            if (currentOrderJson != null)
                                currentOrder = Order.fromJson(new JSONObject(currentOrderJson));

                            if (currentOrder == null)
                            {
                                currentOrder = new Order();

                                if (currentShop.tableId == null && orders.size() > 0)
                                {
                                    currentOrder.address = orders.get(orders.size() - 1).address;
                                    currentOrder.date = orders.get(orders.size() - 1).date;
                                }
                            }

                            // For a venue without a table, an address is dropped when delivery is
                            // off, and a missing address becomes an empty ConsumerAddress when
                            // take-away is off.
                            if (currentShop.tableId == null)
                            {
                                if (currentOrder.address != null && !currentShop.optionDelivery)
                                    currentOrder.address = null;
                                else if (currentOrder.address == null && !currentShop.optionTakeAway)
                                    currentOrder.address = new ConsumerAddress();
                            }

                            // The open order is appended last, which is where every editing method
                            // looks for it.
                            orders.add(currentOrder);

                            if (itemCountListener != null)
                            {
                                // Counts regular lines only, skipping delivery, payment, promo and
                                // cover-charge lines; here a line with a quantity unit counts as 1
                                // and others by quantity, so 2 coffees plus one quantity-unit line
                                // of quantity 3 give 3.
                                int itemCount = 0;

                                currentOrder = orders.get(orders.size() - 1);

                                for (OrderItem currentItem : currentOrder.items)
                                    if (currentItem.item.deliveryOptionId == null && currentItem.item.paymentMethodId == null && currentItem.item.promoCodeId == null && !currentItem.item.isCoverCharge)
                                        itemCount += currentItem.item.quantityUnitId != null ? 1 : currentItem.quantity;

                                itemCountListener.onCount(itemCount);
                            }
                        }
                    }
                    catch (JSONException e)
                    {
                        // Parse failures log, call loadUuid and drop the venue; the callback then
                        // gets a null venue with whatever message was set, which may itself be
                        // null.
                        Log.e(OrderManager.class.getName(), "Unable to parse result: " + e.toString(), e);
                        WebsiteConnector.getInstance().loadUuid(context);
                        shop = null;
                    }

                    callback.onResult(sessionErrorMessage, shop);
                });
            }
            else
                callback.onResult(context.getString(timedOut ? R.string.error_sessionExpired : R.string.order_error_tableNotFound), null);
        }).start();
    }

    /**
     * Restore the logged in consumer from the locally stored information.
     *
     * @param context the context to use for requests
     */
    public void restoreConsumer(Context context)
    {
        ensureInitialized(context);

        SharedPreferences prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE);

        // Only an existing consumer_data entry is parsed; a parse failure is logged and leaves
        // consumer as it was.
        if (prefs.contains("consumer_data"))
        try
        {
            consumer = Consumer.fromJson(new JSONObject(prefs.getString("consumer_data", "{}")));
        }
        catch (JSONException e)
        {
            Log.e(OrderManager.class.getName(), "Unable to parse consumer information: " + e.toString(), e);
        }
    }

    /**
     * Checks whether or not there is a valid (unexpired) session for the current device.
     *
     * @param context the context to use for requests
     *
     * @return true if there is a valid session, false otherwise
     */
    public boolean hasValidSession(Context context)
    {
        ensureInitialized(context);

        boolean result;
        SharedPreferences prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE);

        String sessionUrl = prefs.getString("session_url", null);

        // Side effect: isTableless is refreshed from the stored session_table flag on every call.
        isTableless = !prefs.getBoolean("session_table", false);

        // An expiry already in memory wins; the stored one is read only when none is set.
        if (sessionTimeout == 0)
        {
            long prefsTimeout = prefs.getLong("session_timeout", 0);

            if (prefsTimeout != 0)
                sessionTimeout = prefsTimeout;
        }

        // 0 means no expiry; otherwise the expiry must still lie ahead of the current time, and a
        // stored session_url is required as well.
        result = sessionTimeout == 0 || sessionTimeout > new Date().getTime();

        return result && sessionUrl != null;
    }

    /**
     * Loads the menu for a given shop.
     *
     * @param context        the context to use for requests
     * @param shop           the shop to load the menu for
     * @param resultCallback a callback that is invoked upon success or failure
     */
    public void loadMenu(final Context context, final Venue shop, final ResultCallback<ArrayList<CatalogItem>> resultCallback)
    {
        ensureInitialized(context);

        // Without a venue uid the callback runs at once on the caller's thread with
        // table-not-found, and no request is made.
        if (shop.uid == null || shop.uid.isEmpty())
        {
            resultCallback.onResult(context.getString(R.string.order_error_tableNotFound), null);
            return;
        }

        new Thread(() ->
        {
            HashMap<String, String> parameters = new HashMap<String, String>();

            parameters.put("cmd", "order_menu");

            // The menu is requested by table ID, with consumer credentials when someone is logged
            // in.
            parameters.put("consumer_id", consumer == null ? null : consumer.uid);
            parameters.put("consumer_password", consumer == null ? null : consumer.password);
            parameters.put("tid", shop.tableId);

            if (partnerId != null)
                parameters.put("prid", partnerId);

            WebsiteConnector.getInstance().setUseCache(false);
            WebsiteConnector.getInstance().requestJson(context, WebsiteConnector.HttpMethod.POST, "gateway.php", parameters, (error, response) ->
            {
                // Cleared first so that a response lacking the required arrays yields a null menu
                // in the callback.
                menuEntries = null;

                try
                {
                    if (error == null && response != null && response.has("result"))
                    {
                        JSONObject result = response.getJSONObject("result");

                        // category, item and ingredient must all be arrays, with ingredient also
                        // non-null; otherwise every other menu structure keeps its old content and
                        // the callback gets the error, possibly null, with a null menu.
                        if (result != null && result.has("category") && result.get("category") instanceof JSONArray
                                        && result.has("item") && result.get("item") instanceof JSONArray
                                        && result.has("ingredient") && !result.isNull("ingredient") && result.get("ingredient") instanceof JSONArray)
                        {
                            // All menu structures are replaced only after the response shape has
                            // been confirmed.
                            categoriesById = new HashMap<String, MenuCategory>();
                            contactForms = new ArrayList<FormDefinition>();
                            deliveryOptions = new ArrayList<ServiceOption>();
                            documents = new ArrayList<NamedUrl>();
                            flatItems = new ArrayList<MenuItem2>();
                            menuEntries = new ArrayList<CatalogItem>();
                            orderForms = new ArrayList<OrderForm>();
                            paymentMethods = new ArrayList<PaymentMethod2>();

                            // Maps each item uid to its index in the first flatItems list, so
                            // promotions can find items by uid.
                            HashMap<String, Integer> flatItemIndexes = new HashMap<String, Integer>();

                            JSONArray categories = result.getJSONArray("category");
                            // Optional arrays default to empty; a present value that is not an
                            // array makes getJSONArray throw, which ends in the no-JSON error.
                            JSONArray deliveryOptionInfos = result.has("delivery_option") && !result.isNull("delivery_option") ? result.getJSONArray("delivery_option") : new JSONArray();
                            JSONArray documentInfos = result.has("document") && !result.isNull("document") ? result.getJSONArray("document") : new JSONArray();
                            JSONArray paymentMethodInfos = result.has("payment_method") && !result.isNull("payment_method") ? result.getJSONArray("payment_method") : new JSONArray();
                            JSONArray items = result.getJSONArray("item");
                            JSONArray ingredientInfos = result.getJSONArray("ingredient");
                            JSONArray quantityUnits = result.has("quantity_unit") && !result.isNull("quantity_unit") ? result.getJSONArray("quantity_unit") : new JSONArray();

                            float density = context.getResources().getDisplayMetrics().density;

                            // Categories are registered first, since items, options and
                            // subcategories are attached to them by uid afterwards.
                            for (int pos = 0; pos < categories.length(); pos++)
                            {
                                MenuCategory currentMenuCategory = MenuCategory.fromJson(categories.getJSONObject(pos));

                                if (currentMenuCategory != null)
                                    categoriesById.put(currentMenuCategory.uid, currentMenuCategory);
                            }

                            // Quantity units keyed by uid; items refer to them through
                            // quantityUnitId.
                            HashMap<String, Language> quantityUnitSet = new HashMap<String, Language>();

                            for (int pos = 0; pos < quantityUnits.length(); pos++)
                            {
                                Language currentQuantityUnit = Language.fromJson(quantityUnits.getJSONObject(pos));

                                if (currentQuantityUnit != null)
                                    quantityUnitSet.put(currentQuantityUnit.uid, currentQuantityUnit);
                            }

                            for (int pos = 0; pos < deliveryOptionInfos.length(); pos++)
                            {
                                ServiceOption currentDeliveryOption = ServiceOption.fromJson(deliveryOptionInfos.getJSONObject(pos));

                                if (currentDeliveryOption != null)
                                    deliveryOptions.add(currentDeliveryOption);
                            }

                            // contact_form may be a single object or an array of objects; both end
                            // up in contactForms.
                            if (result.has("contact_form") && !result.isNull("contact_form") && result.get("contact_form") instanceof JSONObject)
                            {
                                FormDefinition form = FormDefinition.fromJson(result.getJSONObject("contact_form"));

                                if (form != null)
                                    contactForms.add(form);
                            }
                            else if (result.has("contact_form") && !result.isNull("contact_form") && result.get("contact_form") instanceof JSONArray)
                            {
                                JSONArray contactFormInfos = result.getJSONArray("contact_form");

                                for (int pos = 0; pos < contactFormInfos.length(); pos++)
                                {
                                    FormDefinition form = FormDefinition.fromJson(contactFormInfos.getJSONObject(pos));

                                    if (form != null)
                                        contactForms.add(form);
                                }
                            }

                            // With exactly one form it is preselected; otherwise the choice is
                            // reset to none.
                            selectedContactForm = contactForms.size() == 1 ? 0 : -1;

                            // The intro page is attached only when a venue is active.
                            if (currentShop != null && result.has("page_intro") && result.get("page_intro") instanceof JSONObject)
                                currentShop.introPage = Article.fromJson(result.getJSONObject("page_intro"));

                            for (int pos = 0; pos < documentInfos.length(); pos++)
                            {
                                NamedUrl currentDocument = NamedUrl.fromJson(documentInfos.getJSONObject(pos));

                                if (currentDocument != null)
                                    documents.add(currentDocument);
                            }

                            // order_form follows the same object-or-array rule as contact_form.
                            if (result.has("order_form") && !result.isNull("order_form") && result.get("order_form") instanceof JSONObject)
                            {
                                OrderForm orderForm = OrderForm.fromJson(result.getJSONObject("order_form"));

                                if (orderForm != null)
                                    orderForms.add(orderForm);
                            }
                            else if (result.has("order_form") && !result.isNull("order_form") && result.get("order_form") instanceof JSONArray)
                            {
                                JSONArray orderFormInfos = result.getJSONArray("order_form");

                                for (int pos = 0; pos < orderFormInfos.length(); pos++)
                                {
                                    OrderForm orderForm = OrderForm.fromJson(orderFormInfos.getJSONObject(pos));

                                    if (orderForm != null)
                                        orderForms.add(orderForm);
                                }
                            }

                            for (int pos = 0; pos < paymentMethodInfos.length(); pos++)
                            {
                                PaymentMethod2 currentPaymentMethod = PaymentMethod2.fromJson(paymentMethodInfos.getJSONObject(pos));

                                if (currentPaymentMethod != null)
                                    paymentMethods.add(currentPaymentMethod);
                            }

                            // An item keeps its quantityUnitId only when that unit is known;
                            // otherwise the ID is cleared so counting treats it as a plain item.
                            // Items whose category is unknown are left out of the menu entirely.
                            for (int pos = 0; pos < items.length(); pos++)
                            {
                                MenuItem2 currentMenuItem = MenuItem2.fromJson(items.getJSONObject(pos));

                                if (currentMenuItem != null && currentMenuItem.quantityUnitId != null && quantityUnitSet.containsKey(currentMenuItem.quantityUnitId))
                                    currentMenuItem.quantityUnit = quantityUnitSet.get(currentMenuItem.quantityUnitId);
                                else if (currentMenuItem != null)
                                    currentMenuItem.quantityUnitId = null;

                                if (currentMenuItem != null && currentMenuItem.categoryId != null && categoriesById.containsKey(currentMenuItem.categoryId))
                                {
                                    MenuCategory menuCategory = categoriesById.get(currentMenuItem.categoryId);

                                    menuCategory.items.add(currentMenuItem);

                                    // The index is taken before adding, so it equals the item's
                                    // position in flatItems.
                                    flatItemIndexes.put(currentMenuItem.uid, flatItems.size());
                                    flatItems.add(currentMenuItem);
                                }
                            }

                            // Options tied to a known category go to that category; the rest,
                            // including those with an unknown category, form the shared
                            // ingredients list.
                            ingredients = new ArrayList<MenuOption>();

                            for (int pos = 0; pos < ingredientInfos.length(); pos++)
                            {
                                MenuOption currentIngredient = MenuOption.fromJson(ingredientInfos.getJSONObject(pos));

                                if (currentIngredient != null && currentIngredient.categoryId != null && categoriesById.containsKey(currentIngredient.categoryId))
                                    categoriesById.get(currentIngredient.categoryId).options.add(currentIngredient);
                                else if (currentIngredient != null)
                                    ingredients.add(currentIngredient);
                            }

                            // Categories are sorted by their natural order before linking, so each
                            // parent's subcategories are filled in that order.
                            ArrayList<MenuCategory> sortedCategories = new ArrayList<MenuCategory>(categoriesById.values());

                            Collections.sort(sortedCategories);

                            for (Iterator<MenuCategory> iterator = sortedCategories.iterator(); iterator.hasNext(); )
                            {
                                MenuCategory currentMenuCategory = iterator.next();

                                // Root categories without a parent ID become top-level entries; a
                                // category whose parent is unknown is dropped from the sorted copy
                                // only and stays in categoriesById; all others join their parent's
                                // subcategories.
                                if (currentMenuCategory.categoryId == null || currentMenuCategory.categoryId.isEmpty())
                                    menuEntries.add(currentMenuCategory);
                                else if (!categoriesById.containsKey(currentMenuCategory.categoryId))
                                    iterator.remove();
                                else
                                    categoriesById.get(currentMenuCategory.categoryId).subcategories.add(currentMenuCategory);

                                // Each category's items are sorted here, including those of
                                // dropped categories.
                                Collections.sort(currentMenuCategory.items);
                            }

                            // Each promotion becomes a synthetic category holding copies of
                            // selected categories and items; entries that are not objects or lack
                            // a name or icon URL are skipped.
                            if (result.has("promotion") && !result.isNull("promotion") && result.get("promotion") instanceof JSONArray)
                            {
                                JSONArray promotions = result.getJSONArray("promotion");

                                for (int pos = 0; pos < promotions.length(); pos++)
                                    if (promotions.isNull(pos) || !(promotions.get(pos) instanceof JSONObject))
                                        continue;
                                    else
                                    {
                                        JSONObject currentPromotion = promotions.getJSONObject(pos);
                                        String name = JsonHelper.getString(currentPromotion, "name");
                                        String iconUrl = JsonHelper.getString(currentPromotion, "icon_url");

                                        if (name.isEmpty() || iconUrl.isEmpty())
                                            continue;

                                        MenuCategory promotionCategory = new MenuCategory();

                                        promotionCategory.subcategories = new ArrayList<>();
                                        promotionCategory.iconUrl = iconUrl;
                                        promotionCategory.items = new ArrayList<>();
                                        promotionCategory.lastModified = JsonHelper.getDate(currentPromotion, "last_modified");
                                        promotionCategory.name = name;
                                        // The P prefix keeps promotion keys apart from regular
                                        // category uids within the same map.
                                        promotionCategory.uid = "P" + JsonHelper.getString(currentPromotion, "uid");

                                        categoriesById.put(promotionCategory.uid, promotionCategory);

                                        // Inserted at the promotion's index in the JSON array, so
                                        // promotions come before regular entries; promotions at 0
                                        // and 1 become entries 0 and 1, ahead of the root
                                        // categories.
                                        menuEntries.add(pos, promotionCategory);

                                        if (currentPromotion.has("categories") && !currentPromotion.isNull("categories") && currentPromotion.get("categories") instanceof JSONArray)
                                        {
                                            JSONArray promotionCategoryInfos = currentPromotion.getJSONArray("categories");

                                            for (int pos2 = 0; pos2 < promotionCategoryInfos.length(); pos2++)
                                            {
                                                if (promotionCategoryInfos.isNull(pos2) || !(promotionCategoryInfos.get(pos2) instanceof JSONObject))
                                                    continue;

                                                JSONObject categoryInfo = promotionCategoryInfos.getJSONObject(pos2);
                                                String categoryId = JsonHelper.getString(categoryInfo, "category_id");

                                                // Only references marked visible that name a known
                                                // category are used.
                                                if (categoryId.isEmpty() || !categoriesById.containsKey(categoryId) || !JsonHelper.getBoolean(categoryInfo, "visible", false))
                                                    continue;

                                                MenuCategory category = categoriesById.get(categoryId);

                                                if (category != null)
                                                {
                                                    // A JSON round trip creates a separate category
                                                    // object so its sortingId can differ per promotion;
                                                    // its subcategories and items lists are then shared
                                                    // with the source category, not copied.
                                                    JSONObject categoryJson = category.toJson();

                                                    if (categoryJson != null)
                                                    {
                                                        MenuCategory categoryCopy = MenuCategory.fromJson(categoryJson);

                                                        categoryCopy.subcategories = category.subcategories;
                                                        categoryCopy.items = category.items;
                                                        categoryCopy.sortingId = JsonHelper.getInt(categoryInfo, "sorting_id");

                                                        promotionCategory.subcategories.add(categoryCopy);
                                                    }
                                                }
                                            }
                                        }

                                        if (currentPromotion.has("items") && !currentPromotion.isNull("items") && currentPromotion.get("items") instanceof JSONArray)
                                        {
                                            JSONArray promotionItemInfos = currentPromotion.getJSONArray("items");

                                            for (int pos2 = 0; pos2 < promotionItemInfos.length(); pos2++)
                                            {
                                                if (promotionItemInfos.isNull(pos2) || !(promotionItemInfos.get(pos2) instanceof JSONObject))
                                                    continue;

                                                JSONObject itemInfo = promotionItemInfos.getJSONObject(pos2);
                                                String itemId = JsonHelper.getString(itemInfo, "item_id");

                                                // Only visible references to items found in
                                                // flatItemIndexes are used; each copy gets the
                                                // promotion's own sortingId.
                                                if (itemId.isEmpty() || !flatItemIndexes.containsKey(itemId) || !JsonHelper.getBoolean(itemInfo, "visible", false))
                                                    continue;

                                                JSONObject itemJson = flatItems.get(flatItemIndexes.get(itemId)).toJson();

                                                if (itemJson != null)
                                                {
                                                    MenuItem2 itemCopy = MenuItem2.fromJson(itemJson);

                                                    itemCopy.sortingId = JsonHelper.getInt(itemInfo, "sorting_id");

                                                    promotionCategory.items.add(itemCopy);
                                                }
                                            }
                                        }
                                    }
                            }

                            // flatItems is rebuilt in display order by walking menuEntries
                            // depth-first; it now includes promotion copies, so flatItemIndexes no
                            // longer matches its positions.
                            flatItems = new ArrayList<MenuItem2>();

                            for (CatalogItem currentEntry : menuEntries)
                                if (currentEntry instanceof MenuCategory)
                                    flattenCategory((MenuCategory) currentEntry);
                                else
                                    flatItems.add((MenuItem2) currentEntry);
                        }
                    }

                    // Recounts the open order for the listener; here a quantity-unit line counts
                    // as 1 only when its increment differs from 1.0, otherwise by quantity, so
                    // quantity 3 with increment 0.5 counts 1 and with increment 1.0 counts 3.
                    if (itemCountListener != null && orders != null && !orders.isEmpty())
                    {
                        int itemCount = 0;

                        Order currentOrder = orders.get(orders.size() - 1);

                        for (OrderItem currentItem : currentOrder.items)
                            if (currentItem.item.deliveryOptionId == null && currentItem.item.paymentMethodId == null && currentItem.item.promoCodeId == null && !currentItem.item.isCoverCharge)
                                itemCount += currentItem.item.quantityUnitId != null && currentItem.item.increment != 1.0 ? 1 : currentItem.quantity;

                        itemCountListener.onCount(itemCount);
                    }

                    // On a valid response the error is null and the entries are the new menu; on a
                    // failed request the error comes through with a null menu.
                    resultCallback.onResult(error, menuEntries);
                }
                catch (JSONException e)
                {
                    // Any JSON type mismatch, including a non-array optional section, ends here.
                    resultCallback.onResult(context.getString(R.string.connector_noJson), null);
                }
            });
        }).start();
    }

    /**
     * Check a promo code for the current shop.
     *
     * @param context  the context to use for requests
     * @param code     the promo code to check
     * @param callback a callback that is invoked with the promo code (or null) and an error message
     */
    public void loadPromoCode(final Context context, final String code, final ResultCallback<PromoCode> callback)
    {
        ensureInitialized(context);

        // currentShop must be set; a venue without uid fails at once with the invalid-code
        // message. No thread is started here, so the request is issued from the caller's thread.
        if (currentShop.uid == null || currentShop.uid.isEmpty())
        {
            callback.onResult(context.getString(R.string.order_promo_code_invalid), null);
            return;
        }

        HashMap<String, String> parameters = new HashMap<String, String>();

        parameters.put("cmd", "order_promo_code");
        parameters.put("uuid", currentShop.uid);
        parameters.put("code", code);
        // Table ID preference: the venue's tableId, then the chosen table's uid, then none.
        parameters.put("tid", currentShop.tableId != null ? currentShop.tableId : currentShop.table != null ? currentShop.table.uid : null);
        parameters.put("consumer_id", consumer == null ? null : consumer.uid);
        parameters.put("consumer_password", consumer == null ? null : consumer.password);

        if (partnerId != null)
            parameters.put("prid", partnerId);

        WebsiteConnector.getInstance().setUseCache(false);
        WebsiteConnector.getInstance().requestJson(context, WebsiteConnector.HttpMethod.POST, "gateway.php", parameters, new WebsiteConnector.JsonCallback()
        {
            @Override
            public void onJsonResult(String error, JSONObject response)
            {
                try
                {
                    JSONObject result;
                    PromoCode promoCode;

                    // result is assigned inside the condition; a missing or non-object promo_code
                    // yields a null code together with the transport error, which may also be
                    // null.
                    if (error == null && response != null && response.has("result")
                            && (result = response.getJSONObject("result")) != null && result.has("promo_code")
                            && result.get("promo_code") instanceof JSONObject)
                        promoCode = PromoCode.fromJson(result.getJSONObject("promo_code"));
                    else
                        promoCode = null;

                    callback.onResult(error, promoCode);
                }
                catch (JSONException e)
                {
                    callback.onResult(context.getString(R.string.connector_noJson), null);
                }
            }
        });
    }

    /**
     * Submit another order to the server.
     *
     * @param context  the context to use for requests
     * @param order    the order to be submitted
     * @param callback a callback to page the error (or null) and whether or not the order was accepted
     */
    public void submitOrder(final Context context, final Order order, final ResultCallback<Boolean> callback)
    {
        ensureInitialized(context);

        // Without session IDs an order can still go out; the guard below applies only when there
        // is also no user login session and the order is not a take-away, meaning take-away is off
        // or an address is set. A guest with no session, take-away allowed and no address passes
        // straight through.
        if (sessionId == null || deviceSessionId == null)
        {
            if ((consumer == null || consumer.session == null) && (!currentShop.optionTakeAway || order.address != null))
            {
                // Check if the shop allows delivery orders
                if (!currentShop.optionDelivery)
                {
                    callback.onResult(context.getString(R.string.order_error_sessionId), false);
                    return;
                }

                // Check whether an address has been set
                if (order.address == null || order.address.uid == null || order.address.uid.isEmpty())
                {
                    callback.onResult(context.getString(R.string.order_error_sessionId), false);
                    return;
                }
            }
        }

        new Thread(() ->
        {
            HashMap<String, String> parameters = new HashMap<String, String>();

            // order_submit carries both session IDs, the consumer or guest identity, the device,
            // the table, the login session, the venue and the serialized order.
            parameters.put("cmd", "order_submit");

            parameters.put("bid", context.getPackageName());
            parameters.put("sid", sessionId);
            parameters.put("did", deviceSessionId);
            parameters.put("consumer_name", consumer == null ? userName : consumer.name);
            parameters.put("consumer_id", consumer == null ? null : consumer.uid);
            parameters.put("consumer_password", consumer == null ? null : consumer.password);
            parameters.put("device_id", deviceId);
            parameters.put("device_os", "android");
            parameters.put("tid", currentShop.table == null ? null : currentShop.table.uid);
            // The whole order is serialized with toJson and sent as the data text.
            parameters.put("data", order.toJson().toString());
            parameters.put("user_login_session_id", consumer == null || consumer.session == null ? null : consumer.session.uid);
            parameters.put("uuid", currentShop.uid);
            parameters.put("location_latitude", lastLocation != null ? String.valueOf(lastLocation.getLatitude()) : null);
            parameters.put("location_longitude", lastLocation != null ? String.valueOf(lastLocation.getLongitude()) : null);
            parameters.put("location_accuracy", lastLocation != null ? String.valueOf(lastLocation.getAccuracy()) : null);

            if (partnerId != null)
                parameters.put("prid", partnerId);

            WebsiteConnector.getInstance().setUseCache(false);
            WebsiteConnector.getInstance().requestJson(context, WebsiteConnector.HttpMethod.POST, "gateway.php", parameters, (error, response) ->
            {
                try
                {
                    if (error == null && response != null && response.has("result"))
                    {
                        JSONObject result = response.getJSONObject("result");

                        if (result != null && result.has("order"))
                        {
                            JSONObject orderInfo = result.getJSONObject("order");

                            // Success needs result.order with a uid; the submitted order takes
                            // that uid and status New.
                            if (orderInfo != null && orderInfo.has("uid"))
                            {
                                order.uid = orderInfo.getString("uid");
                                order.status = Order.OrderStatus.New;

                                if (result.has("notification") && !response.isNull("notification"))
                                    handleNotification(result.getJSONObject("notification"));

                                // A new empty open order is appended, so the submitted one becomes
                                // history and later edits go to the new one.
                                orders.add(new Order());

                                if (itemCountListener != null)
                                {
                                    Order lastOrder = orders.get(orders.size() - 1);
                                    int itemCount = 0;

                                    for (OrderItem currentItem : lastOrder.items)
                                        if (currentItem.item.deliveryOptionId == null && currentItem.item.paymentMethodId == null && currentItem.item.promoCodeId == null && !currentItem.item.isCoverCharge)
                                            itemCount += currentItem.item.quantityUnitId != null && currentItem.item.increment != 1.0 ? 1 : currentItem.quantity;

                                    itemCountListener.onCount(itemCount);
                                }

                                // Each accepted order pushes the expiry to now plus the venue
                                // timeout in minutes, so 15 minutes gives now + 900,000 ms.
                                long lastSessionTimeout = currentShop.sessionTimeout == 0 ? 0 : new Date().getTime() + currentShop.sessionTimeout * 60 * 1000;

                                if (lastSessionTimeout > 0)
                                {
                                    sessionTimeout = lastSessionTimeout;
                                    scheduleSessionTimeout(context, lastSessionTimeout - new Date().getTime());
                                }

                                SharedPreferences.Editor editor = context.getSharedPreferences("session", Context.MODE_PRIVATE).edit();

                                // Persists the new open order and the new expiry, 0 when the venue
                                // has none.
                                editor.putString("current_order", orders.get(orders.size() - 1).toJson().toString());
                                editor.putLong("session_timeout", lastSessionTimeout);
                                editor.apply();

                                callback.onResult(null, true);
                                return;
                            }
                        }
                    }

                    // A failed submit with a truthy sync flag, true or a non-zero number, reloads
                    // the menu and reconciles the order against it before reporting.
                    if (error != null && response != null && response.has("sync") && (response.get("sync") instanceof Boolean && response.getBoolean("sync") || response.get("sync") instanceof Integer && response.getInt("sync") != 0))
                        loadMenu(context, currentShop, (menuError, menu) ->
                        {
                            String errorMessage;

                            if (menuError == null)
                            {
                                StringBuilder updatedItems = new StringBuilder();
                                StringBuilder removedItems = new StringBuilder();

                                // Starts as a copy of all lines; matched lines are removed by
                                // index while walking backwards, which keeps lower indexes valid.
                                // For lines A, B, C where A and C match, index 2 goes first, then
                                // 0, leaving B.
                                ArrayList<OrderItem> itemsNotFound = new ArrayList<OrderItem>(order.items);

                                int totals = 0;

                                for (int pos = order.items.size() - 1; pos >= 0; pos--)
                                {
                                    MenuItem2 currentMenuItem = order.items.get(pos).item;

                                    // The item's own category is searched first; when it no longer
                                    // exists, all categories are searched.
                                    MenuCategory foundCategory = categoriesById.get(currentMenuItem.categoryId);

                                    ArrayList<MenuCategory> categories;

                                    if (foundCategory != null)
                                    {
                                        categories = new ArrayList<MenuCategory>();
                                        categories.add(foundCategory);
                                    }
                                    else
                                        categories = new ArrayList<MenuCategory>(categoriesById.values());

                                    for (int pos2 = 0; pos2 < categories.size(); pos2++)
                                    {
                                        MenuCategory currentCategory = categories.get(pos2);

                                        for (int pos3 = 0; pos3 < currentCategory.items.size(); pos3++)
                                            if (currentCategory.items.get(pos3).uid.compareTo(currentMenuItem.uid) == 0)
                                            {
                                                // A changed price adds a line of a dash, the
                                                // currency, the price divided by 100 to two decimals
                                                // and the name (450 shows as 4.50), raises the line
                                                // total by the difference times quantity, and
                                                // increment for per-unit pricing, and swaps in the
                                                // new menu item.
                                                if (currentCategory.items.get(pos3).price != currentMenuItem.price)
                                                {
                                                    // Each new line is prepended with a newline after
                                                    // it, and since lines are walked backwards the
                                                    // finished text lists them in order.
                                                    updatedItems.insert(0, String.format(Locale.getDefault(), "- %s %.2f %s%s", currentShop.currency, currentCategory.items.get(pos3).price / 100.0F, currentCategory.items.get(pos3).name, updatedItems.length() > 0 ? "\n" : ""));
                                                    order.items.get(pos).totals += (currentCategory.items.get(pos3).price - currentMenuItem.price) * order.items.get(pos).quantity * (currentMenuItem.pricePerUnit ? currentMenuItem.increment : 1.0);
                                                    order.items.get(pos).item = currentCategory.items.get(pos3);
                                                }

                                                // The order total sums every matched line at its
                                                // current price, truncated to int at each step;
                                                // unmatched lines add nothing.
                                                totals = (int) (totals + order.items.get(pos).item.price * order.items.get(pos).quantity * (order.items.get(pos).item.pricePerUnit ? order.items.get(pos).item.increment : 1.0));
                                                itemsNotFound.remove(pos);

                                                // Setting pos2 to the size and breaking ends both
                                                // inner loops once the item has been found.
                                                pos2 = categories.size();
                                                break;
                                            }
                                    }

                                    order.totals = totals;
                                }

                                // Unmatched lines are listed by name and removed from the order by
                                // identity.
                                for (int pos = 0; pos < itemsNotFound.size(); pos++)
                                {
                                    removedItems.append(String.format(Locale.getDefault(), "%s- %s", removedItems.length() == 0 ? "" : "\n", itemsNotFound.get(pos).item.name));

                                    for (int pos2 = order.items.size() - 1; pos2 >= 0; pos2--)
                                        if (order.items.get(pos2) == itemsNotFound.get(pos))
                                        {
                                            order.items.remove(pos2);
                                            break;
                                        }
                                }

                                // The message combines the menu-changed heading with the price and
                                // removal sections that apply; with neither, a generic request
                                // error is reported.
                                if (updatedItems.length() > 0 && removedItems.length() > 0)
                                    errorMessage = String.format("%s\n%s\n%s\n\n%s\n%s", context.getString(R.string.order_error_menuHasChanged), context.getString(R.string.order_error_menuHasChanged_newPrice), updatedItems, context.getString(R.string.order_error_menuHasChanged_removed), removedItems);
                                else if (updatedItems.length() > 0)
                                    errorMessage = String.format("%s\n%s\n%s", context.getString(R.string.order_error_menuHasChanged), context.getString(R.string.order_error_menuHasChanged_newPrice), updatedItems);
                                else if (removedItems.length() > 0)
                                    errorMessage = String.format("%s\n%s\n%s", context.getString(R.string.order_error_menuHasChanged), context.getString(R.string.order_error_menuHasChanged_removed), removedItems);
                                else
                                    errorMessage = context.getString(R.string.connector_requestError);
                            }
                            else
                                errorMessage = menuError;

                            // Recounts the last entry of orders, which need not be the order
                            // passed in.
                            if (itemCountListener != null)
                            {
                                int itemCount = 0;

                                Order lastOrder = orders.get(orders.size() - 1);

                                for (OrderItem currentItem : lastOrder.items)
                                    if (currentItem.item.deliveryOptionId == null && currentItem.item.paymentMethodId == null && currentItem.item.promoCodeId == null && !currentItem.item.isCoverCharge)
                                        itemCount += currentItem.item.quantityUnitId != null && currentItem.item.increment != 1.0 ? 1 : currentItem.quantity;

                                itemCountListener.onCount(itemCount);
                            }

                            SharedPreferences.Editor editor = context.getSharedPreferences("session", Context.MODE_PRIVATE).edit();

                            editor.putString("current_order", orders.get(orders.size() - 1).toJson().toString());
                            editor.apply();

                            // The order was not accepted, so the result is false even though its
                            // lines were updated.
                            callback.onResult(errorMessage, false);
                        });
                    else
                    {
                        String errorMessage;

                        // Without a sync flag, login_required takes priority, then the transport
                        // error, then a generic request error.
                        if (response != null && JsonHelper.getBoolean(response, "login_required", false))
                            errorMessage = context.getString(R.string.order_loginRequired);
                        else
                        {
                            if (error != null)
                            {
                                callback.onResult(error, false);
                                return;
                            }

                            errorMessage = context.getString(R.string.connector_requestError);
                        }

                        callback.onResult(errorMessage, false);
                    }
                }
                catch (JSONException e)
                {
                    // A JSON error reports null rather than false as the result.
                    callback.onResult(context.getString(R.string.connector_noJson), null);
                }
            });
        }).start();
    }

    /**
     * End the user login session of the current consumer.
     *
     * @param context  the context to use for requests
     * @param callback a callback that is invoked upon completion
     */
    private void endUserLoginSession(final Context context, final ResultCallback<Boolean> callback)
    {
        ensureInitialized(context);

        new Thread(() ->
        {
            HashMap<String, String> parameters = new HashMap<String, String>();

            // consumer_user_login_session_end names the login session by its uid;
            // LogoutResponseHandler processes the answer and invokes the callback.
            parameters.put("cmd", "consumer_user_login_session_end");
            parameters.put("consumer_id", consumer != null ? consumer.uid : null);
            parameters.put("consumer_password", consumer != null ? consumer.password : null);
            parameters.put("uid", consumer != null && consumer.session != null ? consumer.session.uid : null);

            if (partnerId != null)
                parameters.put("prid", partnerId);

            WebsiteConnector.getInstance().setUseCache(false);
            WebsiteConnector.getInstance().requestJson(context, WebsiteConnector.HttpMethod.POST, "gateway.php", parameters, new LogoutResponseHandler(this, context, callback));
        }).start();
    }

    /**
     * Clear the local order cache, invalidating all information.
     *
     * @param context  the context to use for requests
     * @param callback an optional callback invoked once the session has been cleared
     */
    public void endSession(final Context context, final ResultCallback<Boolean> callback)
    {
        ensureInitialized(context);

        // A user login session is ended on the server first and then this method runs again; that
        // second pass reaches the local clean-up once consumer.session is null.
        if (consumer != null && consumer.session != null)
            endUserLoginSession(context, (error, result) -> endSession(context, callback));
        else
        {
            SharedPreferences prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            // Only session keys and the saved open order are removed; consumer credentials and
            // consumer_data stay, so the login outlives the session.
            editor.remove("session_url");
            editor.remove("session_id");
            editor.remove("session_device_id");
            editor.remove("session_table");
            editor.remove("session_timeout");
            editor.remove("current_order");

            editor.apply();

            // Restores the unmodified phrases, undoing the venue rules applied at check-in.
            PhraseStore.setPhrases(Locale.getDefault(), phrases);

            // In-memory session state is reset; menu structures such as categoriesById are left as
            // they are.
            currentShop = null;
            sessionId = null;
            deviceSessionId = null;
            sessionTimeout = 0;
            orders = null;

            // The count drops to 0 since no open order remains.
            if (itemCountListener != null)
                itemCountListener.onCount(0);

            WebsiteConnector.getInstance().loadUuid(context);

            // The callback is optional; loadSession passes null when a check-in fails.
            if (callback != null)
                callback.onResult(null, true);
        }
    }

    /**
     * Start a session as a user after ending the current session.
     *
     * @param menuContext the context to be used for the session
     * @param userId      the ID of the user to start the session for
     * @param callback    a callback that is invoked upon completion
     */
    public void startUserLoginSession(final Context menuContext, final String userId, final ResultCallback<Boolean> callback)
    {
        ensureInitialized(menuContext);

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // The current session is ended first, and the login session start request is sent
                // from its callback with the consumer's credentials and the chosen user ID.
                endSession(menuContext, (error, result) ->
                {
                    HashMap<String, String> parameters = new HashMap<String, String>();

                    parameters.put("cmd", "consumer_user_login_session_start");

                    parameters.put("uid", consumer == null ? null : consumer.uid);
                    parameters.put("password", consumer == null ? null : consumer.password);
                    parameters.put("user_id", userId);

                    if (partnerId != null)
                        parameters.put("prid", partnerId);

                    WebsiteConnector.getInstance().setUseCache(false);
                    // LoginResponseHandler processes the answer and invokes the callback.
                    WebsiteConnector.getInstance().requestJson(menuContext, WebsiteConnector.HttpMethod.POST, "gateway.php", parameters, new LoginResponseHandler(OrderManager.this, menuContext, callback));
                });
            }
        }).start();
    }

    /**
     * Logs in with username and password and decides from the returned consumer whether the login
     * is complete. A consumer without a phone or one that needs phone verification is returned
     * with a message but not adopted; otherwise it becomes consumer, is persisted, and with an
     * active venue the menu is reloaded and open-order prices are aligned before the callback.
     */
    public void loginConsumer(final Context context, final String username, final String password, final ResultCallback<Consumer> callback)
    {
        ensureInitialized(context);

        new Thread(() ->
        {
            HashMap<String, String> parameters = new HashMap<String, String>();

            parameters.put("cmd", "consumer_login");

            parameters.put("username", username);
            parameters.put("password", password);

            // Session IDs are sent only when both are known.
            if (sessionId != null && deviceSessionId != null)
            {
                parameters.put("sid", sessionId);
                parameters.put("did", deviceSessionId);
            }

            if (partnerId != null)
                parameters.put("prid", partnerId);

            WebsiteConnector.getInstance().setUseCache(false);
            // The boolean argument is true only outside test builds and with no partner ID; what
            // it changes is handled inside WebsiteConnector.
            WebsiteConnector.getInstance().executeRequest(context, WebsiteConnector.HttpMethod.POST, "gateway.php", parameters, !isTestBuild && partnerId == null, (error, response) ->
            {
                try
                {
                    if (error == null && response != null && response.has("result"))
                    {
                        JSONObject result = response.getJSONObject("result");
                        Consumer loggedInConsumer = Consumer.fromJson(result);

                        if (loggedInConsumer != null)
                        {
                            // The password is kept on the object because later requests send
                            // consumer.password.
                            loggedInConsumer.password = password;

                            SharedPreferences prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefs.edit();

                            // Credentials are staged before the phone checks, and apply at the end
                            // writes them whenever a consumer was parsed; consumer_data is added
                            // only for a complete login.
                            editor.putString("consumer_username", username);
                            editor.putString("consumer_password", password);
                            editor.putString("consumer_uid", loggedInConsumer.uid);

                            // A missing phone or required verification returns the consumer with a
                            // message but leaves this.consumer unchanged, so the caller can
                            // complete those steps first.
                            if (loggedInConsumer.phone == null || loggedInConsumer.phone.isEmpty())
                                callback.onResult(context.getString(R.string.profile_addPhone), loggedInConsumer);
                            else if (JsonHelper.getBoolean(result, "phone_verification_required", false))
                                callback.onResult(context.getString(R.string.account_verify_required), loggedInConsumer);
                            else
                            {
                                consumer = loggedInConsumer;

                                editor.putString("consumer_data", loggedInConsumer.toJson().toString());

                                boolean menuRequested = false;

                                if (currentShop != null)
                                {
                                    try
                                    {
                                        // getBoolean throws when can_write_review is not a
                                        // boolean; the catch then reads it as an int, and in that
                                        // case the menu is not reloaded.
                                        currentShop.canWriteReview = result.has("can_write_review") && !result.isNull("can_write_review") && result.getBoolean("can_write_review");

                                        // The menu is reloaded for the logged-in consumer; each
                                        // open-order line whose menu item now has another price
                                        // takes that price, is recalculated through
                                        // updateOrderLine, and sets priceChanged.
                                        loadMenu(context, currentShop, (menuError, menu) ->
                                        {
                                            // With no orders the menu result alone is reported.
                                            if (menuError == null && orders != null)
                                            {
                                                Order order = orders.get(orders.size() - 1);

                                                for (int pos = order.items.size() - 1; pos >= 0; pos--)
                                                {
                                                    OrderItem currentOrderItem = order.items.get(pos);
                                                    MenuItem2 originalMenuItem = currentOrderItem.item;

                                                    for (MenuItem2 currentMenuItem : flatItems)
                                                        if (currentMenuItem.uid != null && originalMenuItem.uid != null && currentMenuItem.uid.compareTo(originalMenuItem.uid) == 0 && originalMenuItem.price != currentMenuItem.price)
                                                        {
                                                            originalMenuItem.price = currentMenuItem.price;

                                                            getInstance().updateOrderLine(context, currentOrderItem, currentOrderItem.quantity, currentOrderItem.course, currentOrderItem.notes, new ArrayList<MenuOption>(currentOrderItem.ingredients));

                                                            priceChanged = true;
                                                            break;
                                                        }
                                                }

                                                callback.onResult(null, loggedInConsumer);
                                            }
                                            else
                                                callback.onResult(menuError, loggedInConsumer);
                                        });

                                        menuRequested = true;
                                    }
                                    catch (JSONException e)
                                    {
                                        currentShop.canWriteReview = result.has("can_write_review") && !result.isNull("can_write_review") && result.getInt("can_write_review") != 0;
                                    }
                                }

                                // Without a menu reload the callback reports right away, with the
                                // error that is null on this path.
                                if (!menuRequested)
                                    callback.onResult(error, loggedInConsumer);
                            }

                            editor.apply();
                        }
                    }
                    else
                        callback.onResult(error == null ? context.getString(R.string.connector_requestError) : error, null);
                }
                catch (JSONException e)
                {
                    callback.onResult(context.getString(R.string.connector_noJson), null);
                }
            });
        }).start();
    }

    /**
     * Log out the current consumer and reload the menu of the current shop.
     *
     * @param context  the context to use for requests
     * @param callback a callback that is invoked upon success or failure
     */
    public void logoutConsumer(final Context context, final ResultCallback<Boolean> callback)
    {
        ensureInitialized(context);

        new Thread(() ->
        {
            // With a user login session, that session is ended first and the logout continues in
            // its callback; both branches then clear stored credentials, send consumer_logout,
            // drop the consumer and reload the active venue's menu.
            if (consumer != null && consumer.session != null)
                endUserLoginSession(context, (endError, ended) ->
                {
                    SharedPreferences.Editor editor = context.getSharedPreferences("session", Context.MODE_PRIVATE).edit();

                    // Removes the stored credentials and consumer data, so restoreConsumer finds
                    // nothing afterwards.
                    editor.remove("consumer_username");
                    editor.remove("consumer_password");
                    editor.remove("consumer_uid");
                    editor.remove("consumer_data");
                    editor.apply();

                    HashMap<String, String> parameters = new HashMap<String, String>();

                    parameters.put("cmd", "consumer_logout");
                    // Credentials are copied into the parameters before consumer is set to null
                    // below; this branch and the next both need a logged-in consumer.
                    parameters.put("uid", consumer.uid);
                    parameters.put("password", consumer.password);

                    if (sessionId != null && deviceSessionId != null)
                    {
                        parameters.put("sid", sessionId);
                        parameters.put("did", deviceSessionId);
                    }

                    if (partnerId != null)
                        parameters.put("prid", partnerId);

                    // The avatar bitmap is recycled because the consumer object is dropped right
                    // after.
                    Bitmap avatar = consumer.avatar;

                    if (avatar != null && !avatar.isRecycled())
                        consumer.avatar.recycle();

                    consumer = null;

                    // canWriteReview is reset to true on the active venue once no consumer is
                    // logged in.
                    if (currentShop != null)
                        currentShop.canWriteReview = true;

                    WebsiteConnector.getInstance().setUseCache(false);
                    WebsiteConnector.getInstance().requestJson(context, WebsiteConnector.HttpMethod.POST, "gateway.php", parameters, (error, result) ->
                    {
                        if (error == null && result != null)
                        {
                            // After logout the menu is reloaded and open-order prices are
                            // realigned the same way as after login.
                            Venue shop = currentShop;

                            if (shop != null)
                                loadMenu(context, shop, (menuError, menu) ->
                                {
                                    if (menuError == null && orders != null)
                                    {
                                        Order order = orders.get(orders.size() - 1);

                                        for (int pos = order.items.size() - 1; pos >= 0; pos--)
                                        {
                                            OrderItem currentOrderItem = order.items.get(pos);
                                            MenuItem2 originalMenuItem = currentOrderItem.item;

                                            for (MenuItem2 currentMenuItem : flatItems)
                                                if (currentMenuItem.uid != null && currentMenuItem.uid.compareTo(originalMenuItem.uid) == 0 && originalMenuItem.price != currentMenuItem.price)
                                                {
                                                    originalMenuItem.price = currentMenuItem.price;

                                                    getInstance().updateOrderLine(context, currentOrderItem, currentOrderItem.quantity, currentOrderItem.course, currentOrderItem.notes, new ArrayList<MenuOption>(currentOrderItem.ingredients));

                                                    priceChanged = true;
                                                    break;
                                                }
                                        }

                                        callback.onResult(null, true);
                                    }
                                    else
                                        callback.onResult(menuError, true);
                                });
                            else
                                callback.onResult(endError, true);
                        }
                        else
                            callback.onResult(error == null ? context.getString(R.string.connector_requestError) : error, false);
                    });
                });
            else
            {
                // Same steps as the branch above without a login session to end; consumer must be
                // non-null since its uid is read.
                SharedPreferences.Editor editor = context.getSharedPreferences("session", Context.MODE_PRIVATE).edit();

                editor.remove("consumer_username");
                editor.remove("consumer_password");
                editor.remove("consumer_uid");
                editor.remove("consumer_data");
                editor.apply();

                HashMap<String, String> parameters = new HashMap<String, String>();

                parameters.put("cmd", "consumer_logout");
                parameters.put("uid", consumer.uid);
                parameters.put("password", consumer.password);

                if (sessionId != null && deviceSessionId != null)
                {
                    parameters.put("sid", sessionId);
                    parameters.put("did", deviceSessionId);
                }

                if (partnerId != null)
                    parameters.put("prid", partnerId);

                Bitmap avatar = consumer.avatar;

                if (avatar != null && !avatar.isRecycled())
                    consumer.avatar.recycle();

                consumer = null;

                if (currentShop != null)
                    currentShop.canWriteReview = true;

                WebsiteConnector.getInstance().setUseCache(false);
                WebsiteConnector.getInstance().requestJson(context, WebsiteConnector.HttpMethod.POST, "gateway.php", parameters, (error, result) ->
                {
                    Boolean success;

                    if (error == null && result != null)
                    {
                        Venue shop = currentShop;

                        if (shop != null)
                        {
                            loadMenu(context, shop, (menuError, menu) ->
                            {
                                if (menuError == null && orders != null)
                                {
                                    Order order = orders.get(orders.size() - 1);

                                    for (int pos = order.items.size() - 1; pos >= 0; pos--)
                                    {
                                        OrderItem currentOrderItem = order.items.get(pos);
                                        MenuItem2 originalMenuItem = currentOrderItem.item;

                                        for (MenuItem2 currentMenuItem : flatItems)
                                            if (currentMenuItem.uid != null && originalMenuItem.uid != null && currentMenuItem.uid.compareTo(originalMenuItem.uid) == 0 && originalMenuItem.price != currentMenuItem.price)
                                            {
                                                originalMenuItem.price = currentMenuItem.price;

                                                getInstance().updateOrderLine(context, currentOrderItem, currentOrderItem.quantity, currentOrderItem.course, currentOrderItem.notes, new ArrayList<MenuOption>(currentOrderItem.ingredients));

                                                priceChanged = true;
                                                break;
                                            }
                                    }

                                    callback.onResult(null, true);
                                }
                                else
                                    callback.onResult(menuError, true);
                            });
                            // The menu callback reports the outcome, so this handler returns
                            // without its own callback.
                            return;
                        }

                        // No active venue: the logout counts as successful with no menu reload.
                        success = true;
                    }
                    else
                    {
                        if (error == null)
                            error = context.getString(R.string.connector_requestError);

                        success = false;
                    }

                    callback.onResult(error, success);
                });
            }
        }).start();
    }

    /**
     * Hands the reset request for the email address to PasswordResetTask on a new thread.
     */
    public void requestPasswordChange(final Context context, final String emailAddress, final ResultCallback<Boolean> callback)
    {
        ensureInitialized(context);

        new Thread(new PasswordResetTask(this, emailAddress, context, callback)).start();
    }

    /**
     * Submit a new account's information to the server.
     *
     * @param context        the context to use for requests
     * @param name           the new name
     * @param phoneNumber    the telephone number
     * @param password       the password to be used
     * @param resultCallback a callback that is invoked upon success or failure
     */
    public void registerConsumer(final Context context, final String name, final String phoneNumber, final String password, final ResultCallback<Consumer> resultCallback)
    {
        ensureInitialized(context);

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                HashMap<String, String> parameters = new HashMap<String, String>();

                // consumer_register sends name, phone and password; no login state is sent.
                parameters.put("cmd", "consumer_register");

                parameters.put("name", name);
                parameters.put("phone", phoneNumber);
                parameters.put("password", password);

                if (partnerId != null)
                    parameters.put("prid", partnerId);

                WebsiteConnector.getInstance().setUseCache(false);
                WebsiteConnector.getInstance().requestJson(context, WebsiteConnector.HttpMethod.POST, "gateway.php", parameters, (error, response) ->
                {
                    Consumer registeredConsumer = null;
                    String message;

                    try
                    {
                        JSONObject result;

                        if (error == null && response != null && response.has("result")
                                && (result = response.getJSONObject("result")) != null && result.has("consumer"))
                        {
                            registeredConsumer = Consumer.fromJson(result.getJSONObject("consumer"));

                            if (registeredConsumer != null)
                            {
                                // On success the password is attached and credentials are saved
                                // with the phone as username, but the consumer is not adopted as
                                // logged in; the caller receives it to continue.
                                registeredConsumer.password = password;

                                SharedPreferences.Editor editor = context.getSharedPreferences("session", Context.MODE_PRIVATE).edit();

                                editor.putString("consumer_username", registeredConsumer.phone);
                                editor.putString("consumer_password", password);
                                editor.putString("consumer_uid", registeredConsumer.uid);
                                editor.apply();
                            }
                        }
                        else if (error == null)
                            error = context.getString(R.string.connector_requestError);

                        // The message is the transport error or, when the result lacked a
                        // consumer, a generic request error.
                        message = error;
                    }
                    catch (JSONException e)
                    {
                        message = context.getString(R.string.connector_noJson);
                    }

                    resultCallback.onResult(message, registeredConsumer);
                });
            }
        }).start();
    }

    /**
     * Request a verification code for the phone number of a consumer.
     *
     * @param context        the context to use for requests
     * @param consumer       the consumer to verify
     * @param resultCallback a callback that is invoked with the validity of the code or an error message
     */
    public void requestVerificationCode(final Context context, final Consumer consumer, final ResultCallback<Integer> resultCallback)
    {
        ensureInitialized(context);

        new Thread(() ->
        {
            // All signing key hashes from KeyHashHelper are joined with commas and sent as sig.
            StringBuilder sigs = new StringBuilder();

            for (String keyHash : new KeyHashHelper(context).getKeyHashes())
            {
                if (sigs.length() > 0)
                    sigs.append(",");
                sigs.append(keyHash);
            }

            HashMap<String, String> parameters = new HashMap<String, String>();

            parameters.put("cmd", "consumer_verification_code_request");

            parameters.put("phone", consumer.phone);
            parameters.put("password", consumer.password);
            parameters.put("uid", consumer.uid);
            parameters.put("sig", sigs.toString());
            parameters.put("os", "android");
            parameters.put("bid", context.getPackageName());

            if (partnerId != null)
                parameters.put("prid", partnerId);

            WebsiteConnector.getInstance().setUseCache(false);
            WebsiteConnector.getInstance().requestJson(context, WebsiteConnector.HttpMethod.POST, "gateway.php", parameters, (error, response) ->
            {
                // code_validity is handed back as the result, or 0 when the request failed.
                int codeValidity = 0;
                String message;

                try
                {
                    JSONObject result;

                    if (error == null && response != null && response.has("result")
                            && (result = response.getJSONObject("result")) != null && result.has("code_validity"))
                        codeValidity = result.getInt("code_validity");
                    else if (error == null)
                        error = context.getString(R.string.connector_requestError);

                    message = error;
                }
                catch (JSONException e)
                {
                    message = context.getString(R.string.connector_noJson);
                }

                resultCallback.onResult(message, codeValidity);
            });
        }).start();
    }

    /**
     * Sends the code for the given consumer; on success that consumer becomes the logged-in
     * consumer and is persisted as consumer_data, and the callback result is true exactly when no
     * error remains.
     */
    public void submitVerificationCode(final Context context, final String code, final Consumer consumer, final ResultCallback<Boolean> resultCallback)
    {
        ensureInitialized(context);

        new Thread(() ->
        {
            HashMap<String, String> parameters = new HashMap<String, String>();

            parameters.put("cmd", "consumer_verification_code_submission");

            parameters.put("phone", consumer.phone);
            parameters.put("password", consumer.password);
            parameters.put("uid", consumer.uid);
            parameters.put("code", code);

            if (partnerId != null)
                parameters.put("prid", partnerId);

            WebsiteConnector.getInstance().setUseCache(false);
            WebsiteConnector.getInstance().requestJson(context, WebsiteConnector.HttpMethod.POST, "gateway.php", parameters, (error, result) ->
            {
                if (error == null && result != null)
                {
                    OrderManager.this.consumer = consumer;

                    SharedPreferences.Editor editor = context.getSharedPreferences("session", Context.MODE_PRIVATE).edit();

                    editor.putString("consumer_data", OrderManager.this.consumer.toJson().toString());
                    editor.apply();
                }
                else if (error == null)
                    error = context.getString(R.string.connector_requestError);

                resultCallback.onResult(error, error == null);
            });
        }).start();
    }

    /**
     * Update the name of the currently logged in Consumer.
     *
     * @param context        the context to use for requests
     * @param name           the new name
     * @param resultCallback a callback that is invoked upon success or failure
     */
    public void updateConsumerName(final Context context, final String name, final ResultCallback<Boolean> resultCallback)
    {
        ensureInitialized(context);

        // NameUpdateTask performs the request on a new thread and reports through resultCallback.
        new Thread(new NameUpdateTask(this, name, context, resultCallback)).start();
    }

    /**
     * Change the currently logged in Consumer's password.
     *
     * @param context        the context to use for requests
     * @param oldPassword    the existing password
     * @param newPassword    the new password
     * @param resultCallback a callback that is invoked upon success or failure
     */
    public void changePassword(final Context context, final String oldPassword, final String newPassword, final ResultCallback<Boolean> resultCallback)
    {
        ensureInitialized(context);

        // PasswordUpdateTask performs the change on a new thread and reports through
        // resultCallback.
        new Thread(new PasswordUpdateTask(this, oldPassword, newPassword, context, resultCallback)).start();
    }

    /**
     * Update the telephone number of a Consumer.
     *
     * @param context        the context to use for requests
     * @param consumer       the consumer to update
     * @param phone          the new telephone number
     * @param resultCallback a callback that is invoked upon success or failure
     */
    public void updatePhone(final Context context, final Consumer consumer, final String phone, final ResultCallback<Boolean> resultCallback)
    {
        ensureInitialized(context);

        new Thread(() ->
        {
            HashMap<String, String> parameters = new HashMap<String, String>();

            parameters.put("cmd", "consumer_phone");

            parameters.put("uid", consumer.uid);
            parameters.put("password", consumer.password);
            parameters.put("value", phone);

            if (partnerId != null)
                parameters.put("prid", partnerId);

            WebsiteConnector.getInstance().setUseCache(false);
            WebsiteConnector.getInstance().requestJson(context, WebsiteConnector.HttpMethod.POST, "gateway.php", parameters, (error, result) ->
            {
                if (error == null && result != null)
                {
                    // The phone is set on the passed consumer after success; it is persisted, with
                    // lastModified bumped, only when that object is the logged-in consumer.
                    consumer.phone = phone;

                    if (consumer == OrderManager.this.consumer)
                    {
                        consumer.lastModified = new Date();

                        SharedPreferences.Editor editor = context.getSharedPreferences("session", Context.MODE_PRIVATE).edit();

                        editor.putString("consumer_data", OrderManager.this.consumer.toJson().toString());
                        editor.apply();
                    }

                    resultCallback.onResult(null, true);
                }
                else
                    resultCallback.onResult(error == null ? context.getString(R.string.connector_requestError) : error, false);
            });
        }).start();
    }

    /**
     * Adds a menu item to the open order, merging it into a matching line when possible, then
     * reapplies delivery and payment choices, pushes the item count and saves the order. orders
     * must hold at least one order, and the return value is always null.
     */
    public String addToOrder(Context context, MenuItem2 item, int quantity, int course, String notesText, ArrayList<MenuOption> ingredients)
    {
        ensureInitialized(context);

        Order order = orders.get(orders.size() - 1);

        for (OrderItem orderItem : order.items)
        {
            String itemUid = orderItem.item.uid;

            // A line merges only with the same item uid and course when neither side has
            // ingredients; notes must then match exactly whenever either side has any. Adding 1
            // plain cola to a line of 2 plain colas makes 3.
            if (itemUid != null && itemUid.compareTo(item.uid) == 0 && orderItem.course == course && ingredients.size() == 0 && orderItem.ingredients.size() == 0)
            {
                if ((orderItem.notes != null && !orderItem.notes.isEmpty()) || (notesText != null && !notesText.isEmpty()))
                    if (orderItem.notes == null || notesText == null || orderItem.notes.compareTo(notesText) != 0)
                        continue;

                orderItem.quantity += quantity;
                // Merged totals are price × quantity, times the increment for per-unit pricing:
                // price 250 and quantity 3 give 750, or 375 with increment 0.5.
                orderItem.totals = (int) (orderItem.item.price * orderItem.quantity * (orderItem.item.pricePerUnit ? orderItem.item.increment : 1.0));
                // quantity is zeroed so no new line is added below; any further matching line
                // receives += 0 and just a recomputed total.
                quantity = 0;
            }
        }

        // A new line needs a known category, which supplies its stationId; otherwise nothing is
        // added.
        if (quantity > 0 && categoriesById.containsKey(item.categoryId))
        {
            OrderItem orderItem = new OrderItem();

            orderItem.item = item;
            orderItem.course = course;
            orderItem.ingredients.addAll(ingredients);
            orderItem.quantity = quantity;
            orderItem.stationId = categoriesById.get(item.categoryId).stationId;
            // The line total is the price plus selected non-base ingredient prices, times quantity
            // and increment: 800 plus a selected extra at 150 with quantity 2 gives 1900.
            orderItem.totals = item.price;

            for (MenuOption currentIngredient : orderItem.ingredients)
                orderItem.totals += !currentIngredient.baseIngredient && currentIngredient.selected ? currentIngredient.price : 0;

            orderItem.totals *= orderItem.quantity * (orderItem.item.pricePerUnit ? orderItem.item.increment : 1.0);

            if (notesText != null && !notesText.isEmpty())
                orderItem.notes = notesText;

            boolean added = false;

            // The new line goes before the first line of a later course or any service line such
            // as delivery, payment, promo or cover charge. With courses 1, 1, 2 and a delivery
            // line, a course-1 line lands at index 2.
            for (int pos = 0; pos < order.items.size(); pos++)
                if (order.items.get(pos).course > orderItem.course || order.items.get(pos).item.deliveryOptionId != null || order.items.get(pos).item.paymentMethodId != null || order.items.get(pos).item.promoCodeId != null || order.items.get(pos).item.isCoverCharge)
                {
                    order.items.add(pos, orderItem);
                    added = true;
                    break;
                }

            if (!added)
                order.items.add(orderItem);
        }

        // The delivery option is recalculated since the order content changed.
        order.applyDeliveryOption(order.findDeliveryOption());

        if (paymentMethods != null && paymentMethods.size() > 0)
        {
            // Counts the methods usable at a table, for delivery and for take-away.
            int optionPositionCount = 0;
            int optionDeliveryCount = 0;
            int optionTakeAwayCount = 0;

            for (PaymentMethod2 currentPaymentMethod : paymentMethods)
            {
                optionPositionCount += currentPaymentMethod.optionPosition ? 1 : 0;
                optionDeliveryCount += currentPaymentMethod.optionDelivery ? 1 : 0;
                optionTakeAwayCount += currentPaymentMethod.optionTakeAway ? 1 : 0;
            }

            // When no method fits the order's mode, the payment method is cleared: a table order
            // with no address is cleared only when neither table nor take-away methods exist, and
            // a delivery order only when no delivery method exists.
            if ((currentShop.tableId == null || currentShop.tableId.isEmpty() || optionPositionCount <= 0)
                    && (orders.get(orders.size() - 1).address == null || optionDeliveryCount <= 0)
                    && (orders.get(orders.size() - 1).address != null || optionTakeAwayCount <= 0))
                orders.get(orders.size() - 1).applyPaymentMethod(null);
            else
            {
                // The current method is kept when it fits: table order and table method, address
                // and delivery method, or no address and take-away method; otherwise an empty
                // PaymentMethod2 is applied.
                PaymentMethod2 preferredPaymentMethod = orders.get(orders.size() - 1).getPaymentMethod();

                if ((currentShop.tableId == null || currentShop.tableId.isEmpty() || preferredPaymentMethod == null || !preferredPaymentMethod.optionPosition)
                        && (orders.get(orders.size() - 1).address == null || preferredPaymentMethod == null || !preferredPaymentMethod.optionDelivery)
                        && (orders.get(orders.size() - 1).address != null || preferredPaymentMethod == null || !preferredPaymentMethod.optionTakeAway))
                    preferredPaymentMethod = new PaymentMethod2();

                orders.get(orders.size() - 1).applyPaymentMethod(preferredPaymentMethod);
            }
        }

        if (itemCountListener != null)
        {
            int itemCount = 0;

            Order lastOrder = orders.get(orders.size() - 1);

            for (OrderItem currentItem : lastOrder.items)
                if (currentItem.item.deliveryOptionId == null && currentItem.item.paymentMethodId == null && currentItem.item.promoCodeId == null && !currentItem.item.isCoverCharge)
                    itemCount += currentItem.item.quantityUnitId != null && currentItem.item.increment != 1.0 ? 1 : currentItem.quantity;

            itemCountListener.onCount(itemCount);
        }

        // The open order is saved to current_order only when the venue has no areas; areas are
        // filled by checkinUserLogin, where orders belong to tables.
        if (currentShop.areas == null)
        {
            SharedPreferences.Editor editor = context.getSharedPreferences("session", Context.MODE_PRIVATE).edit();

            editor.putString("current_order", orders.get(orders.size() - 1).toJson().toString());
            editor.apply();
        }

        // Always null; callers learn the outcome from the order and the count callback.
        return null;
    }

    public void loadAddresses(final Context context, final ResultCallback<ArrayList<ConsumerAddress>> resultCallback)
    {
        ensureInitialized(context);

        new Thread(() ->
        {
            HashMap<String, String> parameters = new HashMap<String, String>();

            parameters.put("cmd", "consumer_addresses");
            // Requires a logged-in consumer; ConsumerAddressHandler parses the answer and calls
            // resultCallback.
            parameters.put("uid", consumer.uid);
            parameters.put("password", consumer.password);

            if (partnerId != null)
                parameters.put("prid", partnerId);

            WebsiteConnector.getInstance().setUseCache(false);
            WebsiteConnector.getInstance().executeRequest(context, WebsiteConnector.HttpMethod.POST, "gateway.php", parameters, !isTestBuild && partnerId == null, new ConsumerAddressHandler(this, resultCallback, context));
        }).start();
    }

    public void checkout(final Context context, final ResultCallback<Boolean> callback)
    {
        ensureInitialized(context);

        // With a session, order_checkout is sent and the session is ended locally only after
        // success; without one, the session is ended locally and success is reported.
        if (sessionId != null)
        {
            new Thread(() ->
            {
                HashMap<String, String> parameters = new HashMap<String, String>();

                parameters.put("cmd", "order_checkout");
                parameters.put("uuid", currentShop == null ? null : currentShop.uid);
                parameters.put("did", deviceSessionId);
                parameters.put("sid", sessionId);

                if (partnerId != null)
                    parameters.put("prid", partnerId);

                WebsiteConnector.getInstance().setUseCache(false);
                WebsiteConnector.getInstance().requestJson(context, WebsiteConnector.HttpMethod.POST, "gateway.php", parameters, (error, result) ->
                {
                    // On success endSession runs and its completion reports true; a failed
                    // checkout keeps the session.
                    if (error == null)
                        endSession(context, (endError, ended) -> callback.onResult(error, error == null));
                    else
                        callback.onResult(error, false);
                });
            }).start();
        }
        else
            endSession(context, (error, result) -> callback.onResult(null, true));
    }

    /**
     * Save the current order locally (for recovery later)
     *
     * @param context the context to use for persisting information
     */
    public void saveCurrentOrder(Context context)
    {
        ensureInitialized(context);

        // Requires an open order and an active venue; like the editing methods, it saves only when
        // the venue has no areas.
        Order order = orders.get(orders.size() - 1);

        if (currentShop.areas == null)
        {
            SharedPreferences.Editor editor = context.getSharedPreferences("session", Context.MODE_PRIVATE).edit();

            editor.putString("current_order", order.toJson().toString());
            editor.apply();
        }
    }

    public String getUserName(Context context)
    {
        ensureInitialized(context);

        // The stored name is read once and cached; a null stored value means the lookup repeats on
        // later calls.
        if (userName == null)
            userName = context.getSharedPreferences("session", Context.MODE_PRIVATE).getString("userName", null);

        return userName;
    }

    public void setUserName(Context context, String name)
    {
        ensureInitialized(context);

        // Memory and preferences are updated together, so getUserName returns the name after a
        // restart too.
        userName = name;

        SharedPreferences.Editor editor = context.getSharedPreferences("session", Context.MODE_PRIVATE).edit();

        editor.putString("userName", name);
        editor.apply();
    }

    public void saveAddress(final Context context, final ConsumerAddress address, final ResultCallback<Boolean> callback)
    {
        ensureInitialized(context);

        new Thread(() ->
        {
            HashMap<String, String> parameters = new HashMap<String, String>();

            parameters.put("cmd", "consumer_address");
            parameters.put("uid", consumer.uid);
            parameters.put("password", consumer.password);
            // The address goes as JSON text; the consumer must be logged in.
            parameters.put("data", address.toJson().toString());

            if (partnerId != null)
                parameters.put("prid", partnerId);

            WebsiteConnector.getInstance().setUseCache(false);
            WebsiteConnector.getInstance().executeRequest(context, WebsiteConnector.HttpMethod.POST, "gateway.php", parameters, !isTestBuild && partnerId == null, (error, response) ->
            {
                try
                {
                    JSONObject result;

                    if (response != null && response.has("result") && !response.isNull("result"))
                        result = response.getJSONObject("result");
                    else
                        result = null;

                    // consumer_address may be an object or an array whose first element carries
                    // the uid; an empty array throws, and that exception's message becomes the
                    // error.
                    if (error == null && result != null && result.has("consumer_address") && (result.get("consumer_address") instanceof JSONObject && result.getJSONObject("consumer_address").has("uid") || result.get("consumer_address") instanceof JSONArray && result.getJSONArray("consumer_address").getJSONObject(0).has("uid")))
                    {
                        JSONObject addressInfo = result.get("consumer_address") instanceof JSONObject ? result.getJSONObject("consumer_address") : result.getJSONArray("consumer_address").getJSONObject(0);

                        // The server uid is written back into the passed address.
                        address.uid = addressInfo.getString("uid");
                        callback.onResult(null, true);
                    }
                    else
                        callback.onResult(error == null ? context.getString(R.string.connector_requestError) : error, null);
                }
                catch (JSONException e)
                {
                    callback.onResult(e.getMessage(), null);
                }
            });
        }).start();
    }

    public void deleteAddress(final Context context, final ConsumerAddress address, final ResultCallback<Boolean> callback)
    {
        ensureInitialized(context);

        new Thread(() ->
        {
            HashMap<String, String> parameters = new HashMap<String, String>();

            parameters.put("cmd", "consumer_address_delete");
            parameters.put("password", consumer == null ? null : consumer.password);
            parameters.put("uid", consumer == null ? null : consumer.uid);
            parameters.put("aid", address.uid);

            if (partnerId != null)
                parameters.put("prid", partnerId);

            WebsiteConnector.getInstance().setUseCache(false);
            WebsiteConnector.getInstance().requestJson(context, WebsiteConnector.HttpMethod.POST, "gateway.php", parameters, (error, result) ->
            {
                Boolean success;

                // Success needs no error and a non-null response; a missing response without an
                // error reports a generic request error.
                if (error == null && result != null)
                    success = true;
                else
                {
                    if (error == null)
                    {
                        callback.onResult(context.getString(R.string.connector_requestError), false);
                        return;
                    }

                    success = false;
                }

                callback.onResult(error, success);
            });
        }).start();
    }

    /**
     * Public entry for location requests; it always allows the permission prompt.
     */
    public void requestLocationFresh(BaseActivity activity, LocationCallback callback, boolean preferCachedLocation)
    {
        requestLocationFix(activity, callback, preferCachedLocation, false);
    }

    private void requestLocationFix(final BaseActivity activity, final LocationCallback callback, final boolean preferCachedLocation, final boolean ignoreAsk)
    {
        // Callback and preference are stored so a permission result can resume this same request.
        locationCallback = callback;
        useCachedLocation = preferCachedLocation;

        // Each call takes the next request number. When permission is missing, the rationale
        // dialog or a direct prompt uses request code 16345, which onRequestPermissionsResult
        // matches; after a permission result with no rationale to show, the callback gets null on
        // the UI thread instead of prompting again.
        final int requestCount = ++this.locationRequestCount;

        // Without the cached preference the previous location is discarded, so only a new reading
        // can be delivered.
        if (!preferCachedLocation)
            lastLocation = null;

        // Check for permission to access the current location
        if (ContextCompat.checkSelfPermission(activity, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED)
        {
            // Check whether we should show a rationale for requesting this permission
            if (activity.shouldShowRequestPermissionRationale("android.permission.ACCESS_FINE_LOCATION"))
                activity.showConfirmDialog(activity.getString(R.string.dialog_locationPermission), R.string.label_ok,
                        (dialog, which) -> ActivityCompat.requestPermissions(activity, new String[] { "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION" }, 16345),
                        R.string.label_cancel, (dialog, which) -> {});
            else if (!ignoreAsk)
                ActivityCompat.requestPermissions(activity, new String[] { "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION" }, 16345);
            else
                activity.runOnUiThread(() -> callback.onLocation(null));
        }
        else
        {
            // With permission granted, a cached location may be returned immediately before the
            // fused provider is asked.
            Date currentTime = new Date();
            // The active venue's interval wins; otherwise the one saved at the last check-in, or
            // -1 if none.
            long updateInterval = currentShop != null ? currentShop.locationUpdateInterval : lastLocationUpdateInterval;

            if (useCachedLocation)
            {
                // Interval 0 returns the last location at once, even if null, for an active venue
                // or, with no venue, outside test and partner builds.
                if (currentShop != null && updateInterval == 0 || currentShop == null && !isTestBuild && partnerId == null && updateInterval == 0)
                {
                    notifyLocation(activity, lastLocation);
                    return;
                }

                // A positive interval reuses the last location only if its accuracy is 20 m or
                // better and it is younger than the interval in ms: with 60000 a 30 s old reading
                // is reused, a 90 s old one is not.
                if (currentShop != null && updateInterval > 0 || currentShop == null && updateInterval > 0 && !isTestBuild && partnerId == null)
                    if (lastLocation != null && lastLocation.hasAccuracy() && lastLocation.getAccuracy() <= 20 && lastLocation.getTime() + updateInterval > currentTime.getTime())
                    {
                        notifyLocation(activity, lastLocation);
                        return;
                    }
            }

            try
            {
                // LocationFetchTask receives the interval and request number together with the
                // provider's last known location.
                locationClient = LocationServices.getFusedLocationProviderClient(activity);

                locationClient.getLastLocation().addOnSuccessListener(activity, new LocationFetchTask(this, updateInterval, activity, requestCount));
            }
            catch (SecurityException e)
            {
                // A SecurityException is only logged; the callback then stays pending.
                Log.e(OrderManager.class.getName(), "Security exception while requesting location: " + e, e);
            }
        }
    }

    public void onRequestPermissionsResult(BaseActivity activity, int requestCode, String[] permissions, int[] grantResults)
    {
        // Repeats the pending request with ignoreAsk true, so a denial does not lead to another
        // prompt.
        if (requestCode == 16345)
            requestLocationFix(activity, locationCallback, useCachedLocation, true);
    }

    /**
     * Propagate location results to the waiting location callback.
     *
     * @param location the location to provide (or null)
     */
    public void notifyLocation(final Context resultContext, Location location)
    {
        ensureInitialized(resultContext);

        // A null argument never overwrites the stored location.
        if (location != null)
            this.lastLocation = location;

        // Only null or a reading accurate to 20 m or better is delivered; a less accurate reading
        // is stored but the callback keeps waiting.
        if (locationCallback != null)
            if (location == null || location.hasAccuracy() && location.getAccuracy() <= 20)
                new Handler().post(() ->
                {
                    // Read again inside the post so a second queued post finds null and delivers
                    // nothing; the stored lastLocation is what is delivered, so a null argument
                    // still yields an earlier location when one was kept.
                    LocationCallback callback = locationCallback;

                    if (callback != null)
                    {
                        callback.onLocation(lastLocation);
                        locationCallback = null;
                    }
                });
    }

    public void loadNotificationInfo(final Context context, final String notificationId, final String userUid, final String deviceId, final ResultCallback<JSONObject> resultCallback)
    {
        ensureInitialized(context);

        // NotificationInfoTask fetches the notification for the given user and device on a new
        // thread.
        new Thread(new NotificationInfoTask(this, notificationId, deviceId, userUid, context, resultCallback)).start();
    }

    public void postReview(final Context menuContext, final String name, final String text, final float rating, final ResultCallback<Review> resultCallback)
    {
        ensureInitialized(menuContext);

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                HashMap<String, String> parameters = new HashMap<String, String>();

                parameters.put("cmd", "user_review");

                // Requires a logged-in consumer; the venue uid and both session IDs are sent along
                // with title, text and rating.
                parameters.put("uid", consumer.uid);
                parameters.put("password", consumer.password);
                parameters.put("uuid", currentShop == null ? null : currentShop.uid);
                parameters.put("did", deviceSessionId);
                parameters.put("sid", sessionId);
                parameters.put("title", name);
                parameters.put("text", text);
                // The rating is sent scaled by 10, so 4.5 becomes 45.0.
                parameters.put("rating", String.valueOf(rating * 10.0F));

                if (partnerId != null)
                    parameters.put("prid", partnerId);

                WebsiteConnector.getInstance().setUseCache(false);
                WebsiteConnector.getInstance().requestJson(menuContext, WebsiteConnector.HttpMethod.POST, "gateway.php", parameters, new WebsiteConnector.JsonCallback()
                {
                    @Override
                    public void onJsonResult(String error, JSONObject response)
                    {
                        try
                        {
                            JSONObject result;

                            if (response != null && response.has("result") && !response.isNull("result"))
                                result = response.getJSONObject("result");
                            else
                                result = null;

                            if (error == null && result != null && result.has("user") && result.get("user") instanceof JSONObject && result.has("review") && result.get("review") instanceof JSONObject)
                            {
                                JSONObject userInfo = result.getJSONObject("user");

                                // The venue's rating and rating_count are refreshed from the
                                // returned user, defaulting to 0, and canWriteReview is turned
                                // off.
                                currentShop.rating = userInfo.has("rating") ? userInfo.getInt("rating") : 0.0;
                                currentShop.ratingCount = userInfo.has("rating_count") ? userInfo.getInt("rating_count") : 0;
                                currentShop.canWriteReview = false;

                                Review review = Review.fromJson(result.getJSONObject("review"));

                                resultCallback.onResult(null, review);
                            }
                            else
                                resultCallback.onResult(error == null ? menuContext.getString(R.string.connector_requestError) : error, null);
                        }
                        catch (JSONException e)
                        {
                            resultCallback.onResult(e.getMessage(), null);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Fetches the reviews of a shop.
     *
     * @param menuContext    the context to be used for connections etc.
     * @param shop           the shop to fetch the reviews for
     * @param fromReviewId   the review ID from which to page
     * @param newer          whether to fetch newer or older reviews
     * @param resultCallback an invoked callback with either a result or an error message
     */
    public void loadUserReviews(final Context menuContext, final Venue shop, final String fromReviewId, final boolean newer, final ResultCallback<ArrayList<Review>> resultCallback)
    {
        ensureInitialized(menuContext);

        // Needs a venue uid, else fails at once; no thread is started here, so the request is
        // issued from the caller's thread.
        if (shop.uid == null || shop.uid.isEmpty())
        {
            resultCallback.onResult(menuContext.getString(R.string.order_error_tableNotFound), null);
            return;
        }

        HashMap<String, String> parameters = new HashMap<String, String>();

        parameters.put("cmd", "user_reviews");

        parameters.put("uuid", shop.uid);
        // Paging: the uid names the entry to page from, and newer picks the direction, sent as 1
        // or 0.
        parameters.put("uid", fromReviewId);
        parameters.put("newer", newer ? "1" : "0");

        if (partnerId != null)
            parameters.put("prid", partnerId);

        WebsiteConnector.getInstance().setUseCache(false);
        WebsiteConnector.getInstance().requestJson(menuContext, WebsiteConnector.HttpMethod.POST, "gateway.php", parameters, new WebsiteConnector.JsonCallback()
        {
            @Override
            public void onJsonResult(String error, JSONObject response)
            {
                try
                {
                    JSONObject result;
                    ArrayList<Review> reviews;

                    // A result without a review array yields a null list with the transport error,
                    // possibly null.
                    if (error == null && response != null && response.has("result")
                            && (result = response.getJSONObject("result")) != null && result.has("review")
                            && result.get("review") instanceof JSONArray)
                    {
                        reviews = new ArrayList<Review>();
                        JSONArray reviewInfos = result.getJSONArray("review");

                        for (int pos = 0; pos < reviewInfos.length(); pos++)
                        {
                            Review review = Review.fromJson(reviewInfos.getJSONObject(pos));

                            if (review != null)
                                reviews.add(review);
                        }
                    }
                    else
                        reviews = null;

                    resultCallback.onResult(error, reviews);
                }
                catch (JSONException e)
                {
                    resultCallback.onResult(menuContext.getString(R.string.connector_noJson), null);
                }
            }
        });
    }

    /**
     * Load basic information on the shops.
     *
     * @param menuContext    the context to be used for connections etc.
     * @param currentUser    whether or not the logged in consumer should be sent along
     * @param search         the filter to apply
     * @param offset         the offset from which to load
     * @param resultCallback the invoked callback with either a result or an error message
     */
    public void loadConsumerShops(final Context menuContext, final boolean currentUser, final String search, final int offset, final ResultCallback<ArrayList<Venue>> resultCallback)
    {
        ensureInitialized(menuContext);

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                HashMap<String, String> parameters = new HashMap<String, String>();

                parameters.put("cmd", "consumer_shops");

                // Credentials are sent only when currentUser is true and a consumer is logged in.
                parameters.put("uid", currentUser && consumer != null ? consumer.uid : null);
                parameters.put("password", currentUser && consumer != null ? consumer.password : null);
                parameters.put("filter", search);
                parameters.put("offset", String.valueOf(offset));

                if (partnerId != null)
                    parameters.put("prid", partnerId);

                WebsiteConnector.getInstance().setUseCache(false);
                WebsiteConnector.getInstance().executeRequest(menuContext, WebsiteConnector.HttpMethod.POST, "gateway.php", parameters, !isTestBuild && partnerId == null, (error, response) ->
                {
                    try
                    {
                        JSONObject result;
                        ArrayList<Venue> shopList;

                        if (error == null && response != null && response.has("result")
                                && (result = response.getJSONObject("result")) != null && result.has("user")
                                && result.get("user") instanceof JSONArray)
                        {
                            shopList = new ArrayList<Venue>();

                            // project is overwritten on every successful load and is null without
                            // a partner ID.
                            if (partnerId != null && result.has("project") && result.get("project") instanceof JSONObject)
                                project = Bounds.fromJson(result.getJSONObject("project"));
                            else
                                project = null;

                            float density = menuContext.getResources().getDisplayMetrics().density;
                            JSONArray shopInfos = result.getJSONArray("user");

                            for (int pos = 0; pos < shopInfos.length(); pos++)
                            {
                                Venue shop = Venue.fromJson(shopInfos.getJSONObject(pos));

                                if (shop != null)
                                {
                                    if (shop.logoUrl != null && shop.logoUrl.length() > 0)
                                    {
                                        String imageFile = WebsiteConnector.getInstance().fetchCacheFileName(menuContext, shop.logoUrl, shop.lastModified);

                                        if (imageFile != null)
                                            shop.logo = OrderManager.getInstance().loadFromFile(menuContext, imageFile, (int) (45.0F * density));
                                    }

                                    shopList.add(shop);
                                }
                            }
                        }
                        else
                            shopList = null;

                        resultCallback.onResult(error, shopList);
                    }
                    catch (JSONException e)
                    {
                        resultCallback.onResult(menuContext.getString(R.string.connector_noJson), null);
                    }
                });
            }
        }).start();
    }

    public void loadUserModes(final Context context, final ResultCallback<Boolean> callback)
    {
        ensureInitialized(context);

        new Thread(() ->
        {
            HashMap<String, String> parameters = new HashMap<String, String>();

            parameters.put("cmd", "user_modes");

            if (partnerId != null)
                parameters.put("prid", partnerId);

            WebsiteConnector.getInstance().setUseCache(false);
            WebsiteConnector.getInstance().executeRequest(context, WebsiteConnector.HttpMethod.POST, "gateway.php", parameters, !isTestBuild && partnerId == null, (error, response) ->
            {
                try
                {
                    JSONObject result;

                    if (response != null && response.has("result") && !response.isNull("result"))
                        result = response.getJSONObject("result");
                    else
                        result = null;

                    if (error == null && result != null && result.has("user"))
                    {
                        Object user = result.get("user");

                        // Only an object in result.user updates the mode flags and qrId; an array
                        // or other value falls through to the error callback.
                        if (user instanceof JSONObject)
                        {
                            JSONObject userInfo = (JSONObject) user;

                            optionCodes = JsonHelper.getBoolean(userInfo, "option_codes", false);
                            optionDelivery = JsonHelper.getBoolean(userInfo, "option_delivery", false);
                            optionTakeAway = JsonHelper.getBoolean(userInfo, "option_take_away", false);
                            qrId = JsonHelper.getStringOrNull(userInfo, "qrid");

                            callback.onResult(null, true);
                            return;
                        }
                    }

                    callback.onResult(error == null ? context.getString(R.string.connector_requestError) : error, null);
                }
                catch (JSONException e)
                {
                    callback.onResult(e.getMessage(), null);
                }
            });
        }).start();
    }

    /**
     * Updates the tables of an area for the current user login session.
     *
     * @param context  the context to use
     * @param area     the area whose tables are updated
     * @param callback a callback that is invoked upon success or failure
     */
    public void updateTableLogin(final Context context, final Area area, final ResultCallback<Boolean> callback)
    {
        ensureInitialized(context);

        // Without a user login session the method returns without calling the callback.
        if (consumer == null || consumer.session == null)
            return;

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                HashMap<String, String> parameters = new HashMap<String, String>();

                parameters.put("cmd", "consumer_user_login_session_table_update");
                parameters.put("bid", context.getPackageName());
                parameters.put("consumer_id", consumer.uid);
                parameters.put("consumer_password", consumer.password);
                parameters.put("uid", consumer.session.uid);
                parameters.put("device_id", deviceId);
                parameters.put("device_os", "android");
                // zid names the area whose tables are requested.
                parameters.put("zid", area.uid);
                parameters.put("location_latitude", lastLocation != null ? String.valueOf(lastLocation.getLatitude()) : null);
                parameters.put("location_longitude", lastLocation != null ? String.valueOf(lastLocation.getLongitude()) : null);
                parameters.put("location_accuracy", lastLocation != null ? String.valueOf(lastLocation.getAccuracy()) : null);

                if (partnerId != null)
                    parameters.put("prid", partnerId);

                WebsiteConnector.getInstance().setUseCache(false);
                WebsiteConnector.getInstance().requestJson(context, WebsiteConnector.HttpMethod.POST, "gateway.php", parameters, new WebsiteConnector.JsonCallback()
                {
                    @Override
                    public void onJsonResult(String error, JSONObject response)
                    {
                        try
                        {
                            JSONObject result;

                            if (response != null && response.has("result") && !response.isNull("result"))
                                result = response.getJSONObject("result");
                            else
                                result = null;

                            if (error == null && result != null && result.has("table") && result.get("table") instanceof JSONArray)
                            {
                                JSONArray tables = result.getJSONArray("table");

                                for (int pos = 0; pos < tables.length(); pos++)
                                {
                                    JSONObject tableInfo = tables.getJSONObject(pos);

                                    if (!tableInfo.has("uid") || tableInfo.isNull("uid"))
                                        continue;

                                    boolean found = false;

                                    // Known tables are updated in place through fillFrom and
                                    // unknown ones are appended; tables absent from the response
                                    // stay in the area.
                                    for (Table currentTable : area.items)
                                        if (currentTable.uid.compareTo(tableInfo.getString("uid")) == 0)
                                        {
                                            currentTable.fillFrom(tableInfo);

                                            found = true;
                                            break;
                                        }

                                    if (!found)
                                    {
                                        Table table = Table.fromJson(tableInfo);

                                        if (table != null)
                                            area.items.add(table);
                                    }
                                }

                                // Tables are re-sorted by name with case-sensitive
                                // String.compareTo.
                                Collections.sort(area.items, new Comparator<Table>()
                                {
                                    @Override
                                    public int compare(Table o1, Table o2)
                                    {
                                        return o1.name.compareTo(o2.name);
                                    }
                                });

                                callback.onResult(null, true);
                            }
                            else
                                callback.onResult(error == null ? context.getString(R.string.connector_requestError) : error, null);
                        }
                        catch (JSONException e)
                        {
                            callback.onResult(e.getMessage(), null);
                        }
                    }
                });
            }
        }).start();
    }

    public void loadSessions(final Context context, final int offset, final ResultCallback<ArrayList<Tab>> sessionsCallback)
    {
        ensureInitialized(context);

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                HashMap<String, String> parameters = new HashMap<String, String>();

                parameters.put("cmd", "consumer_sessions");
                // Requires a logged-in consumer; offset pages through the list.
                parameters.put("uid", consumer.uid);
                parameters.put("password", consumer.password);
                parameters.put("offset", String.valueOf(offset));

                if (partnerId != null)
                    parameters.put("prid", partnerId);

                WebsiteConnector.getInstance().setUseCache(false);
                WebsiteConnector.getInstance().executeRequest(context, WebsiteConnector.HttpMethod.POST, "gateway.php", parameters, !isTestBuild && partnerId == null, new WebsiteConnector.JsonCallback()
                {
                    @Override
                    public void onJsonResult(String error, JSONObject response)
                    {
                        try
                        {
                            JSONObject result;

                            if (response != null && response.has("result") && !response.isNull("result"))
                                result = response.getJSONObject("result");
                            else
                                result = null;

                            if (error == null && result != null && result.has("session") && result.get("session") instanceof JSONArray)
                            {
                                ArrayList<Tab> sessions = new ArrayList<Tab>();
                                JSONArray sessionInfos = result.getJSONArray("session");

                                for (int pos = 0; pos < sessionInfos.length(); pos++)
                                {
                                    Tab session = Tab.fromJson(sessionInfos.getJSONObject(pos));

                                    if (session != null)
                                        sessions.add(session);
                                }

                                sessionsCallback.onResult(null, sessions);
                            }
                            else
                                sessionsCallback.onResult(error == null ? context.getString(R.string.connector_requestError) : error, null);
                        }
                        catch (JSONException e)
                        {
                            sessionsCallback.onResult(e.getMessage(), null);
                        }
                    }
                });
            }
        }).start();
    }

    public void loadSessionOrders(final Context context, final Tab session, final ResultCallback<ArrayList<Order>> ordersCallback)
    {
        ensureInitialized(context);

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                HashMap<String, String> parameters = new HashMap<String, String>();

                parameters.put("cmd", "consumer_session_orders");
                parameters.put("uid", consumer.uid);
                parameters.put("password", consumer.password);
                parameters.put("session_id", session.uid);

                if (partnerId != null)
                    parameters.put("prid", partnerId);

                WebsiteConnector.getInstance().setUseCache(false);
                WebsiteConnector.getInstance().executeRequest(context, WebsiteConnector.HttpMethod.POST, "gateway.php", parameters, !isTestBuild && partnerId == null, new WebsiteConnector.JsonCallback()
                {
                    @Override
                    public void onJsonResult(String error, JSONObject response)
                    {
                        try
                        {
                            JSONObject result;

                            if (response != null && response.has("result") && !response.isNull("result"))
                                result = response.getJSONObject("result");
                            else
                                result = null;

                            if (error == null && result != null && result.has("order") && result.get("order") instanceof JSONArray)
                            {
                                // inAppPayments is set on the passed session from result.session,
                                // false when that object is missing.
                                session.inAppPayments = result.has("session") && !result.isNull("session") && JsonHelper.getBoolean(result.getJSONObject("session"), "in_app_payments", false);

                                ArrayList<Order> sessionOrders = new ArrayList<Order>();
                                JSONArray orderInfos = result.getJSONArray("order");
                                float density = context.getResources().getDisplayMetrics().density;

                                for (int pos = 0; pos < orderInfos.length(); pos++)
                                {
                                    Order currentOrder = Order.fromJson(orderInfos.getJSONObject(pos));

                                    if (currentOrder != null)
                                    {
                                        for (OrderItem currentItem : currentOrder.items)
                                        {
                                            if (currentItem.item != null && currentItem.item.iconUrl != null)
                                            {
                                                // Item icons load only from the cache at 30 dp
                                                // scaled by density.
                                                String imageFile = WebsiteConnector.getInstance().fetchCacheFileName(context, currentItem.item.iconUrl, currentItem.item.lastModified);

                                                if (imageFile != null)
                                                    currentItem.item.bitmap = OrderManager.getInstance().loadFromFile(context, imageFile, (int) (30.0F * density));
                                            }
                                        }

                                        sessionOrders.add(currentOrder);
                                    }
                                }

                                ordersCallback.onResult(null, sessionOrders);
                            }
                            else
                                ordersCallback.onResult(error == null ? context.getString(R.string.connector_requestError) : error, null);
                        }
                        catch (JSONException e)
                        {
                            ordersCallback.onResult(e.getMessage(), null);
                        }
                    }
                });
            }
        }).start();
    }

    public void setItemCountListener(ItemCountListener listener)
    {
        itemCountListener = listener;

        // The current count of the open order is pushed at once so a new listener starts with the
        // right value.
        if (orders != null && orders.size() > 0)
        {
            int itemCount = 0;

            Order order = orders.get(orders.size() - 1);

            for (OrderItem currentItem : order.items)
                if (currentItem.item.deliveryOptionId == null && currentItem.item.paymentMethodId == null && currentItem.item.promoCodeId == null && !currentItem.item.isCoverCharge)
                    itemCount += currentItem.item.quantityUnitId != null && currentItem.item.increment != 1.0 ? 1 : currentItem.quantity;

            itemCountListener.onCount(itemCount);
        }
    }

    public void setNotificationListener(ResultCallback<Object> listener)
    {
        notificationListener = listener;

        // A notification handled while no listener was attached is replayed once to the new
        // listener.
        if (listener != null && pendingNotification)
        {
            pendingNotification = false;
            listener.onResult(null, null);
        }
    }

    /**
     * Switches the open-order context to a table's order list, or clears it. Requires an active
     * venue, and for a non-null table the venue's areas must be set.
     */
    public void setTable(Table table)
    {
        Venue shop = currentShop;

        shop.table = table;

        int itemCount = 0;

        if (table != null)
        {
            for (Area currentArea : shop.areas)
            {
                // Cover charge fields come from the area whose uid equals table.zoneId; without a
                // match the venue keeps its previous values.
                if (table.zoneId == null || currentArea.uid.compareTo(table.zoneId) != 0)
                    continue;

                currentShop.zoneCoverCharge = currentArea.coverCharge;
                currentShop.zoneCoverChargeHint = currentArea.coverChargeHint;
                currentShop.zoneCoverChargeIconUrl = currentArea.coverChargeIconUrl;
                currentShop.zoneCoverChargeLabel = currentArea.coverChargeLabel;
                currentShop.zoneCoverChargeLabelBl = currentArea.coverChargeLabelBl;
                break;
            }

            ArrayList<Order> tableOrders = table.orders;

            // The table's list must end with an unsubmitted order whose uid is null, so a new one
            // is appended when the list is empty or its last order was submitted.
            if (tableOrders.size() == 0 || tableOrders.get(tableOrders.size() - 1).uid != null)
                tableOrders.add(new Order());

            for (OrderItem currentItem : tableOrders.get(tableOrders.size() - 1).items)
                if (currentItem.item.deliveryOptionId == null && currentItem.item.paymentMethodId == null && currentItem.item.promoCodeId == null && !currentItem.item.isCoverCharge)
                    itemCount += currentItem.item.quantityUnitId != null && currentItem.item.increment != 1.0 ? 1 : currentItem.quantity;

            if (itemCountListener != null)
                itemCountListener.onCount(itemCount);

            // orders now refers to the table's own list, so later edits change table.orders
            // directly.
            orders = tableOrders;
            return;
        }

        // Clearing the table resets the zone cover charge and leaves no open order.
        shop.zoneCoverCharge = 0;
        shop.zoneCoverChargeHint = "";
        shop.zoneCoverChargeIconUrl = "";
        shop.zoneCoverChargeLabel = "";
        shop.zoneCoverChargeLabelBl = "";
        orders = null;

        if (itemCountListener != null)
            itemCountListener.onCount(0);
    }

    /**
     * Replaces quantity, course, notes and ingredients of a line in the open order and
     * recalculates its total with the same formula as addToOrder.
     */
    public void updateOrderLine(Context context, OrderItem orderItem, int quantity, int course, String notes, ArrayList<MenuOption> ingredients)
    {
        ensureInitialized(context);

        int previousCourse = orderItem.course;

        orderItem.quantity = quantity;
        orderItem.course = course;
        orderItem.notes = notes;
        // The line's ingredient list is cleared before copying, so passing that same list would
        // empty it; the callers in this class pass a copy.
        orderItem.ingredients.clear();
        orderItem.ingredients.addAll(ingredients);
        orderItem.totals = orderItem.item.price;

        for (MenuOption currentIngredient : orderItem.ingredients)
            orderItem.totals += !currentIngredient.baseIngredient && currentIngredient.selected ? currentIngredient.price : 0;

        orderItem.totals *= orderItem.quantity * (orderItem.item.pricePerUnit ? orderItem.item.increment : 1.0);

        Order order = orders.get(orders.size() - 1);

        // A course change restores course order in one pass: a line below the highest course seen
        // so far is moved before the first line with a higher course. For courses 1, 2, 1 the last
        // line moves to index 1, giving 1, 1, 2.
        if (previousCourse != course)
        {
            int highestCourse = 0;

            for (int pos = 0; pos < order.items.size(); pos++)
                if (order.items.get(pos).course < highestCourse)
                {
                    OrderItem movedItem = order.items.get(pos);
                    order.items.remove(movedItem);

                    for (int insertPos = 0 ; insertPos < pos ; insertPos++)
                        if (order.items.get(insertPos).course > movedItem.course)
                        {
                            order.items.add(insertPos, movedItem);
                            break;
                        }
                }
                else if (order.items.get(pos).course > highestCourse)
                    highestCourse = order.items.get(pos).course;
        }

        // Delivery and payment lines are reapplied because the totals changed.
        order.applyDeliveryOption(order.findDeliveryOption());
        order.applyPaymentMethod(order.getPaymentMethod());

        if (itemCountListener != null)
        {
            int itemCount = 0;

            Order lastOrder = orders.get(orders.size() - 1);

            for (OrderItem currentItem : lastOrder.items)
                if (currentItem.item.deliveryOptionId == null && currentItem.item.paymentMethodId == null && currentItem.item.promoCodeId == null && !currentItem.item.isCoverCharge)
                    itemCount += currentItem.item.quantityUnitId != null && currentItem.item.increment != 1.0 ? 1 : currentItem.quantity;

            itemCountListener.onCount(itemCount);
        }

        if (currentShop.areas == null)
        {
            SharedPreferences.Editor editor = context.getSharedPreferences("session", Context.MODE_PRIVATE).edit();

            editor.putString("current_order", orders.get(orders.size() - 1).toJson().toString());
            editor.apply();
        }
    }

    public void removeOrderLine(Context context, OrderItem orderItem)
    {
        ensureInitialized(context);

        Order order = orders.get(orders.size() - 1);

        // Removed by equals, so the line must come from the open order.
        order.items.remove(orderItem);

        int itemCount = 0;

        for (OrderItem currentItem : order.items)
            if (currentItem.item.deliveryOptionId == null && currentItem.item.paymentMethodId == null && currentItem.item.promoCodeId == null && !currentItem.item.isCoverCharge)
                itemCount += currentItem.item.quantityUnitId != null && currentItem.item.increment != 1.0 ? 1 : currentItem.quantity;

        // With no regular lines left, delivery and payment are cleared; if the order is then
        // completely empty and holds a saved address, a blank address replaces it.
        if (itemCount == 0)
        {
            order.applyDeliveryOption(null);
            order.applyPaymentMethod(null);

            if (order.items.size() == 0 && order.address != null && order.address.uid != null && !order.address.uid.isEmpty())
                order.address = new ConsumerAddress();
        }
        else
        {
            order.applyDeliveryOption(order.findDeliveryOption());
            order.applyPaymentMethod(order.getPaymentMethod());
        }

        if (itemCountListener != null)
            itemCountListener.onCount(itemCount);

        if (currentShop.areas == null)
        {
            SharedPreferences.Editor editor = context.getSharedPreferences("session", Context.MODE_PRIVATE).edit();

            editor.putString("current_order", orders.get(orders.size() - 1).toJson().toString());
            editor.apply();
        }
    }

    /**
     * Check if the current session has timed out.
     *
     * @param context         the context to use if needed
     * @param triggerCallback whether or not to end the session and inform the user if so
     *
     * @return true if the session has expired
     */
    public boolean checkSessionExpired(final Context context, boolean triggerCallback)
    {
        ensureInitialized(context);

        boolean result = false;

        // 0 means no expiry, so the result stays false.
        if (sessionTimeout > 0)
        {
            // Remaining time in ms; a positive value is passed to scheduleSessionTimeout.
            long timeRemaining = sessionTimeout - new Date().getTime();

            // Expired: true is returned; with triggerCallback and a live activity the session is
            // ended and an alert is shown whose button restarts HomeActivity in a new cleared
            // task. Without an activity nothing ends the session here.
            if (timeRemaining <= 0)
            {
                WeakReference<BaseActivity> sceneRef = Application.sceneRef;
                BaseActivity scene = sceneRef != null ? sceneRef.get() : null;

                result = true;

                if (scene != null && triggerCallback)
                {
                    endSession(context, (error, ended) -> scene.runOnUiThread(() -> scene.showAlertWithListener(scene.getString(R.string.error_sessionExpired), (dialog, which) ->
                    {
                        Intent intent = new Intent(scene, HomeActivity.class);

                        // NEW_TASK with CLEAR_TASK removes every activity of the old session from
                        // the back stack.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                        scene.startActivity(intent);
                    }).show()));
                }
            }
            else
                scheduleSessionTimeout(context, timeRemaining);
        }

        return result;
    }

    public void scheduleSessionTimeout(final Context context, long timeout)
    {
        ensureInitialized(context);

        WeakReference<BaseActivity> sceneRef = Application.sceneRef;
        Activity scene = sceneRef != null ? sceneRef.get() : null;

        // RetryRunnable is posted to the current activity's UI thread with the timeout; with no
        // live activity nothing is scheduled.
        if (scene != null)
            scene.runOnUiThread(new RetryRunnable(this, context, timeout));
    }

    /**
     * Checks the consumer in under its user login session and rebuilds venue, areas, tables and
     * menu from one response. Waits for sessionReady first and reports true or an error message
     * through the callback.
     */
    public void checkinUserLogin(final Context context, final ResultCallback<Boolean> callback)
    {
        ensureInitialized(context);

        new Thread(() ->
        {
            while (!sessionReady)
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    Log.e(OrderManager.class.getName(), "Unable to sleep: " + e.toString(), e);
                }

            HashMap<String, String> parameters = new HashMap<String, String>();

            parameters.put("cmd", "consumer_user_login_checkin");
            parameters.put("bid", context.getPackageName());
            parameters.put("consumer_id", consumer == null ? null : consumer.uid);
            parameters.put("consumer_password", consumer == null ? null : consumer.password);
            parameters.put("user_login_session_id", consumer == null || consumer.session == null ? null : consumer.session.uid);
            parameters.put("device_id", deviceId);
            parameters.put("device_os", "android");
            parameters.put("location_latitude", lastLocation != null ? String.valueOf(lastLocation.getLatitude()) : null);
            parameters.put("location_longitude", lastLocation != null ? String.valueOf(lastLocation.getLongitude()) : null);
            parameters.put("location_accuracy", lastLocation != null ? String.valueOf(lastLocation.getAccuracy()) : null);

            if (partnerId != null)
                parameters.put("prid", partnerId);

            WebsiteConnector.getInstance().setUseCache(false);
            WebsiteConnector.getInstance().executeRequest(context, WebsiteConnector.HttpMethod.POST, "gateway.php", parameters, !isTestBuild && partnerId == null, (error, response) ->
            {
                try
                {
                    JSONObject result;

                    if (error == null && response != null && response.has("result") && !response.isNull("result"))
                        result = response.getJSONObject("result");
                    else
                        result = null;

                    // user, zone, table, category and item must all be present and non-null;
                    // ingredient is required too, since getJSONArray below throws when it is
                    // missing, which ends in the request error.
                    if (result == null || !result.has("user") || result.isNull("user") || !result.has("zone") || result.isNull("zone") || !result.has("table") || result.isNull("table") || !result.has("category") || result.isNull("category") || !result.has("item") || result.isNull("item"))
                    {
                        callback.onResult(error == null ? context.getString(R.string.connector_requestError) : error, false);
                        return;
                    }

                    currentShop = Venue.fromJson(result.getJSONObject("user"));

                    if (currentShop == null)
                    {
                        callback.onResult(context.getString(R.string.connector_requestError), false);
                        return;
                    }

                    // Phrase rules follow the same matching and casing steps as in loadSession.
                    if (result.getJSONObject("user").has("phrases") && result.getJSONObject("user").get("phrases") instanceof JSONArray)
                    {
                        JSONArray phraseInfos = result.getJSONObject("user").getJSONArray("phrases");
                        HashMap<String, String> currentPhrases = new HashMap<String, String>();

                        for (Map.Entry<String, String> currentPhrase : phrases.entrySet())
                        {
                            String phraseKey = currentPhrase.getKey();
                            String phraseValue = currentPhrase.getValue();

                            for (int pos = 0; pos < phraseInfos.length(); pos++)
                            {
                                JSONObject phraseInfo = phraseInfos.get(pos) instanceof JSONObject ? phraseInfos.getJSONObject(pos) : null;

                                if (phraseInfo == null)
                                    continue;

                                String replacementKey = JsonHelper.getStringOrNull(phraseInfo, "key");

                                if (replacementKey == null || replacementKey.isEmpty())
                                    continue;

                                String phraseSearch = JsonHelper.getStringOrNull(phraseInfo, "search");

                                if (phraseSearch == null || phraseSearch.isEmpty())
                                    continue;

                                String phraseReplace = JsonHelper.getStringOrNull(phraseInfo, "replace");

                                if (phraseReplace == null || phraseReplace.isEmpty())
                                    continue;

                                if (replacementKey.compareTo("phrase.orderApp") == 0 && phraseKey.compareTo("order_title") != 0
                                        || replacementKey.compareTo("phrase.menuApp") == 0 && phraseKey.compareTo("menu_title") != 0 && phraseKey.compareTo("menu_segmented_menu") != 0
                                        || replacementKey.startsWith("phrase.notification") && !phraseKey.startsWith("notification_order"))
                                    continue;

                                phraseValue = phraseValue.replace(phraseSearch, phraseReplace);
                                phraseValue = phraseValue.replace(phraseSearch.substring(0, 1).toUpperCase() + phraseSearch.substring(1), phraseReplace.substring(0, 1).toUpperCase() + phraseReplace.substring(1));
                                phraseValue = phraseValue.replace(phraseSearch.toUpperCase(), phraseReplace.toUpperCase());
                            }

                            currentPhrases.put(phraseKey, phraseValue);
                        }

                        PhraseStore.setPhrases(Locale.getDefault(), currentPhrases);
                    }

                    WebsiteConnector.getInstance().setUuid(currentShop.uid);

                    if (currentShop.logoUrl != null && !currentShop.logoUrl.isEmpty())
                    {
                        String logoFile = WebsiteConnector.getInstance().fetchCacheFileName(context, currentShop.logoUrl, currentShop.lastModified);

                        if (logoFile != null)
                            currentShop.logo = loadFromFile(context, logoFile, 1024);
                    }

                    // Areas are rebuilt; once set, the order editors stop saving current_order.
                    currentShop.areas = new ArrayList<Area>();

                    // A missing or 0 table_update_interval becomes 20.
                    currentShop.tableUpdateInterval = result.has("table_update_interval") && !result.isNull("table_update_interval") ? result.getInt("table_update_interval") : 0;
                    currentShop.tableUpdateInterval = currentShop.tableUpdateInterval == 0 ? 20 : currentShop.tableUpdateInterval;

                    // zone and table are used only as arrays; other types count as empty.
                    JSONArray areaInfos = result.get("zone") instanceof JSONArray ? result.getJSONArray("zone") : new JSONArray();

                    for (int pos = 0; pos < areaInfos.length(); pos++)
                    {
                        Area area = Area.fromJson(areaInfos.getJSONObject(pos));

                        if (area != null)
                            currentShop.areas.add(area);
                    }

                    JSONArray areaTables = result.get("table") instanceof JSONArray ? result.getJSONArray("table") : new JSONArray();

                    for (int pos = 0; pos < areaTables.length(); pos++)
                    {
                        Table table = Table.fromJson(areaTables.getJSONObject(pos));

                        // A table joins every area whose uid equals its zoneId; a table whose zone
                        // is unknown is dropped.
                        if (table != null)
                            for (Area currentArea : currentShop.areas)
                                if (currentArea.uid != null && currentArea.uid.compareTo(table.zoneId) == 0)
                                    currentArea.items.add(table);
                    }

                    // Menu structures are rebuilt as in loadMenu, but without quantity unit
                    // resolution, flatItemIndexes or promotions.
                    categoriesById = new HashMap<String, MenuCategory>();
                    contactForms = new ArrayList<FormDefinition>();
                    deliveryOptions = new ArrayList<ServiceOption>();
                    documents = new ArrayList<NamedUrl>();
                    menuEntries = new ArrayList<CatalogItem>();
                    paymentMethods = new ArrayList<PaymentMethod2>();
                    orderForms = new ArrayList<OrderForm>();

                    JSONArray categories = result.getJSONArray("category");
                    JSONArray deliveryOptionInfos = result.has("delivery_option") && !result.isNull("delivery_option") && result.get("delivery_option") instanceof JSONArray ? result.getJSONArray("delivery_option") : new JSONArray();
                    JSONArray documentInfos = result.has("document") && !result.isNull("document") && result.get("document") instanceof JSONArray ? result.getJSONArray("document") : new JSONArray();
                    JSONArray paymentMethodInfos = result.has("payment_method") && !result.isNull("payment_method") && result.get("payment_method") instanceof JSONArray ? result.getJSONArray("payment_method") : new JSONArray();
                    JSONArray items = result.getJSONArray("item");
                    JSONArray ingredientInfos = result.getJSONArray("ingredient");

                    for (int pos = 0; pos < deliveryOptionInfos.length(); pos++)
                    {
                        ServiceOption currentDeliveryOption = ServiceOption.fromJson(deliveryOptionInfos.getJSONObject(pos));

                        if (currentDeliveryOption != null)
                            deliveryOptions.add(currentDeliveryOption);
                    }

                    if (result.has("contact_form") && !result.isNull("contact_form") && result.get("contact_form") instanceof JSONObject)
                    {
                        FormDefinition form = FormDefinition.fromJson(result.getJSONObject("contact_form"));

                        if (form != null)
                            contactForms.add(form);
                    }
                    else if (result.has("contact_form") && !result.isNull("contact_form") && result.get("contact_form") instanceof JSONArray)
                    {
                        JSONArray contactFormInfos = result.getJSONArray("contact_form");

                        for (int pos = 0; pos < contactFormInfos.length(); pos++)
                        {
                            FormDefinition form = FormDefinition.fromJson(contactFormInfos.getJSONObject(pos));

                            if (form != null)
                                contactForms.add(form);
                        }
                    }

                    selectedContactForm = contactForms.size() == 1 ? 0 : -1;

                    for (int pos = 0; pos < documentInfos.length(); pos++)
                    {
                        NamedUrl currentDocument = NamedUrl.fromJson(documentInfos.getJSONObject(pos));

                        if (currentDocument != null)
                            documents.add(currentDocument);
                    }

                    if (result.has("order_form") && !result.isNull("order_form") && result.get("order_form") instanceof JSONObject)
                    {
                        OrderForm orderForm = OrderForm.fromJson(result.getJSONObject("order_form"));

                        if (orderForm != null)
                            orderForms.add(orderForm);
                    }
                    else if (result.has("order_form") && !result.isNull("order_form") && result.get("order_form") instanceof JSONArray)
                    {
                        JSONArray orderFormInfos = result.getJSONArray("order_form");

                        for (int pos = 0; pos < orderFormInfos.length(); pos++)
                        {
                            OrderForm orderForm = OrderForm.fromJson(orderFormInfos.getJSONObject(pos));

                            if (orderForm != null)
                                orderForms.add(orderForm);
                        }
                    }

                    for (int pos = 0; pos < paymentMethodInfos.length(); pos++)
                    {
                        PaymentMethod2 currentPaymentMethod = PaymentMethod2.fromJson(paymentMethodInfos.getJSONObject(pos));

                        if (currentPaymentMethod != null)
                            paymentMethods.add(currentPaymentMethod);
                    }

                    float density = context.getResources().getDisplayMetrics().density;

                    for (int pos = 0; pos < categories.length(); pos++)
                    {
                        MenuCategory currentMenuCategory = MenuCategory.fromJson(categories.getJSONObject(pos));

                        if (currentMenuCategory != null)
                            categoriesById.put(currentMenuCategory.uid, currentMenuCategory);
                    }

                    for (int pos = 0; pos < items.length(); pos++)
                    {
                        MenuItem2 currentMenuItem = MenuItem2.fromJson(items.getJSONObject(pos));

                        if (currentMenuItem != null && currentMenuItem.categoryId != null && categoriesById.containsKey(currentMenuItem.categoryId))
                            categoriesById.get(currentMenuItem.categoryId).items.add(currentMenuItem);
                    }

                    ingredients = new ArrayList<MenuOption>();

                    for (int pos = 0; pos < ingredientInfos.length(); pos++)
                    {
                        MenuOption ingredient = MenuOption.fromJson(ingredientInfos.getJSONObject(pos));

                        if (ingredient != null && ingredient.categoryId != null && categoriesById.containsKey(ingredient.categoryId))
                            categoriesById.get(ingredient.categoryId).options.add(ingredient);
                        else if (ingredient != null)
                            ingredients.add(ingredient);
                    }

                    ArrayList<MenuCategory> sortedCategories = new ArrayList<MenuCategory>(categoriesById.values());

                    Collections.sort(sortedCategories);

                    for (Iterator<MenuCategory> iterator = sortedCategories.iterator(); iterator.hasNext(); )
                    {
                        MenuCategory currentMenuCategory = iterator.next();

                        if (currentMenuCategory.categoryId == null || currentMenuCategory.categoryId.isEmpty())
                            menuEntries.add(currentMenuCategory);
                        else if (!categoriesById.containsKey(currentMenuCategory.categoryId))
                            iterator.remove();
                        else
                            categoriesById.get(currentMenuCategory.categoryId).subcategories.add(currentMenuCategory);

                        Collections.sort(currentMenuCategory.items);
                    }

                    // flatItems is rebuilt depth-first from the top-level entries.
                    flatItems = new ArrayList<MenuItem2>();

                    for (CatalogItem currentEntry : menuEntries)
                        if (currentEntry instanceof MenuCategory)
                            flattenCategory((MenuCategory) currentEntry);
                        else
                            flatItems.add((MenuItem2) currentEntry);

                    callback.onResult(null, true);
                }
                catch (JSONException e)
                {
                    // Any parse failure is logged and reported as a request error with false.
                    Log.e(OrderManager.class.getName(), "Unable to parse response: " + e, e);

                    callback.onResult(context.getString(R.string.connector_requestError), false);
                }
            });
        }).start();
    }

    /**
     * Appends all items under a category to flatItems, depth-first. Subcategories and items are
     * merged into one list sorted by CatalogItem's natural order, so a subcategory's items appear
     * where that subcategory sorts among the items. flatItems must be non-null first.
     */
    public void flattenCategory(MenuCategory category)
    {
        ArrayList<CatalogItem> entries = new ArrayList<>();

        entries.addAll(category.subcategories);
        entries.addAll(category.items);

        Collections.sort(entries);

        for (CatalogItem currentEntry : entries)
            if (currentEntry instanceof MenuCategory)
                flattenCategory((MenuCategory) currentEntry);
            else
                flatItems.add((MenuItem2) currentEntry);
    }

    /**
     * Create a payment for an order.
     *
     * @param context         the context used for requests
     * @param order           the order the payment is intended for
     * @param tab             an optional session the order belongs to
     * @param paymentMethodId the payment method to use
     * @param callback        a callback function to take action after the request has been submitted
     */
    public void createPayment(final Context context, final Order order, final Tab tab, final String paymentMethodId, final ResultCallback<Pair<PaymentResult, PaymentMethod2>> callback)
    {
        ensureInitialized(context);

        new Thread(() ->
        {
            HashMap<String, String> parameters = new HashMap<String, String>();

            parameters.put("cmd", "order_payment_create");
            parameters.put("consumer_id", consumer == null ? null : consumer.uid);
            parameters.put("consumer_name", consumer == null ? userName : consumer.name);
            parameters.put("consumer_password", consumer == null ? null : consumer.password);
            parameters.put("device_id", deviceId);
            parameters.put("device_os", "android");
            parameters.put("uid", order.uid);
            parameters.put("payment_method_id", paymentMethodId);
            // A given tab supplies session, device session and venue IDs, each falling back to the
            // current session or venue when absent.
            parameters.put("sid", tab == null || tab.sid == null ? sessionId : tab.sid);
            parameters.put("did", tab == null || tab.did == null ? deviceSessionId : tab.did);
            parameters.put("uuid", tab == null || tab.barId == null ? currentShop == null ? null : currentShop.uid : tab.barId);
            parameters.put("location_latitude", lastLocation != null ? String.valueOf(lastLocation.getLatitude()) : null);
            parameters.put("location_longitude", lastLocation != null ? String.valueOf(lastLocation.getLongitude()) : null);
            parameters.put("location_accuracy", lastLocation != null ? String.valueOf(lastLocation.getAccuracy()) : null);

            if (partnerId != null)
                parameters.put("prid", partnerId);

            WebsiteConnector.getInstance().setUseCache(false);
            WebsiteConnector.getInstance().executeRequest(context, WebsiteConnector.HttpMethod.POST, "gateway.php", parameters, !isTestBuild && partnerId == null, (error, response) ->
            {
                try
                {
                    JSONObject result;
                    PaymentResult paymentResult;
                    PaymentMethod2 paymentMethod;

                    // A created payment yields a PaymentResult plus the payment_method when
                    // present.
                    if (response != null && response.has("result") && (result = response.getJSONObject("result")) != null
                            && result.has("order_payment") && !result.isNull("order_payment"))
                    {
                        paymentResult = PaymentResult.fromJson(result.getJSONObject("order_payment"));
                        paymentMethod = result.has("payment_method") && !result.isNull("payment_method") ? PaymentMethod2.fromJson(result.getJSONObject("payment_method")) : null;
                    }
                    else
                    {
                        JSONObject result3;

                        // Without a payment but with an order in the result, the order is
                        // refreshed through readJson and both results are null with no error; with
                        // neither, a generic error is set unless one exists.
                        if (response != null && response.has("result") && (result3 = response.getJSONObject("result")) != null && result3.has("order") && !result3.isNull("order"))
                            order.readJson(result3.getJSONObject("order"));
                        else if (error == null)
                            error = context.getString(R.string.connector_requestError);

                        paymentResult = null;
                        paymentMethod = null;
                    }

                    // Outside JSON errors the callback receives a pair, which may hold two nulls.
                    callback.onResult(error, new Pair<>(paymentResult, paymentMethod));
                }
                catch (JSONException e)
                {
                    callback.onResult(context.getString(R.string.connector_noJson), null);
                }
            });
        }).start();
    }

    public void cancelOrder(final Context context, final Order order, final Tab tab, final ResultCallback<Boolean> callback)
    {
        ensureInitialized(context);

        new Thread(() ->
        {
            HashMap<String, String> parameters = new HashMap<String, String>();

            parameters.put("cmd", "order_cancel");
            parameters.put("consumer_id", consumer == null ? null : consumer.uid);
            parameters.put("consumer_name", consumer == null ? userName : consumer.name);
            parameters.put("consumer_password", consumer == null ? null : consumer.password);
            parameters.put("device_id", deviceId);
            parameters.put("device_os", "android");
            parameters.put("uid", order.uid);
            parameters.put("sid", tab == null || tab.sid == null ? sessionId : tab.sid);
            parameters.put("did", tab == null || tab.did == null ? deviceSessionId : tab.did);
            parameters.put("user_login_session_id", consumer == null || consumer.session == null ? null : consumer.session.uid);
            parameters.put("uuid", tab == null || tab.barId == null ? currentShop == null ? null : currentShop.uid : tab.barId);
            parameters.put("location_latitude", lastLocation != null ? String.valueOf(lastLocation.getLatitude()) : null);
            parameters.put("location_longitude", lastLocation != null ? String.valueOf(lastLocation.getLongitude()) : null);
            parameters.put("location_accuracy", lastLocation != null ? String.valueOf(lastLocation.getAccuracy()) : null);

            if (partnerId != null)
                parameters.put("prid", partnerId);

            WebsiteConnector.getInstance().setUseCache(false);
            WebsiteConnector.getInstance().executeRequest(context, WebsiteConnector.HttpMethod.POST, "gateway.php", parameters, !isTestBuild && partnerId == null, (error, response) ->
            {
                try
                {
                    JSONObject result;
                    Boolean canceled;

                    // Success marks the order and each of its lines canceled and zeroes its total
                    // locally; a notification in the result is applied through handleNotification.
                    if (error == null && response != null && response.has("result") && (result = response.getJSONObject("result")) != null)
                    {
                        order.status = Order.OrderStatus.Canceled;
                        order.totals = 0;

                        for (OrderItem currentItem : order.items)
                            currentItem.status = Order.OrderStatus.Canceled;

                        if (result.has("notification") && !response.isNull("notification"))
                            handleNotification(result.getJSONObject("notification"));

                        canceled = true;
                    }
                    else
                    {
                        // A missing result without a transport error reports a generic request
                        // error and false.
                        if (error == null)
                        {
                            callback.onResult(context.getString(R.string.connector_requestError), false);
                            return;
                        }

                        canceled = false;
                    }

                    callback.onResult(error, canceled);
                }
                catch (JSONException e)
                {
                    // A JSON error reports null rather than false.
                    callback.onResult(context.getString(R.string.connector_noJson), null);
                }
            });
        }).start();
    }

    public void uploadImage(Context context, String fileName, ResultCallback<Float> progressCallback, ResultCallback<String> resultCallback)
    {
        ensureInitialized(context);

        // ImageUploadTask drives the upload on a new thread.
        new Thread(new ImageUploadTask(this, fileName, context, resultCallback, progressCallback)).start();
    }

    /**
     * Upload a part of an image file and continue with the next part once it has been received.
     *
     * @param context          the context to use for requests
     * @param fileName         the file to upload
     * @param offset           the position in the file from which to upload
     * @param size             the size of the file
     * @param progressCallback a callback informed of the upload progress
     * @param resultCallback   a callback invoked with the resulting image or an error message
     */
    public void uploadImageChunk(final Context context, final String fileName, final long offset, final long size, final ResultCallback<Float> progressCallback, final ResultCallback<String> resultCallback)
    {
        ensureInitialized(context);

        // Progress is the fraction already sent, so offset 2048 of 8192 gives 0.25.
        float progress = (float) offset / size;

        try
        {
            progressCallback.onResult(null, progress);

            // The file is reopened for each chunk and read from the offset.
            InputStream stream = new FileInputStream(fileName);

            if (offset > 0L)
                stream.skip(offset);

            // Each chunk is at most 1024 bytes; bytesRead is the real count and sets the next
            // offset.
            byte[] buffer = new byte[1024];
            final int bytesRead = stream.read(buffer);

            stream.close();

            // Base64.DEFAULT inserts line breaks into the encoded text.
            String data = new String(Base64.encode(buffer, 0, bytesRead, Base64.DEFAULT));
            HashMap<String, String> parameters = new HashMap<String, String>();

            parameters.put("cmd", "consumer_image_upload");
            parameters.put("uid", consumer.uid);
            parameters.put("password", consumer.password);
            parameters.put("data", data);
            parameters.put("filename", fileName);
            parameters.put("offset", String.valueOf(offset));
            parameters.put("size", String.valueOf(size));

            if (partnerId != null)
                parameters.put("prid", partnerId);

            WebsiteConnector.getInstance().requestJson(context, WebsiteConnector.HttpMethod.POST, "gateway.php", parameters, new WebsiteConnector.JsonCallback()
            {
                @Override
                public void onJsonResult(String error, JSONObject result)
                {
                    String message = error;

                    if (error == null)
                    {
                        // Until size is reached the method calls itself for the next chunk: a
                        // 2500-byte file goes up at offsets 0, 1024 and 2048, the last chunk
                        // holding 452 bytes.
                        long nextOffset = offset + bytesRead;

                        if (nextOffset < size)
                        {
                            uploadImageChunk(context, fileName, nextOffset, size, progressCallback, resultCallback);
                            return;
                        }

                        try
                        {
                            // The final response's result string is the new image URL; avatar is
                            // cleared so it is loaded again, and the consumer is persisted.
                            consumer.imageUrl = result.getString("result");
                            consumer.avatar = null;
                            consumer.lastModified = new Date();

                            SharedPreferences.Editor editor = context.getSharedPreferences("session", Context.MODE_PRIVATE).edit();

                            editor.putString("consumer_data", consumer.toJson().toString());
                            editor.apply();

                            resultCallback.onResult(null, consumer.imageUrl);
                            return;
                        }
                        catch (JSONException e)
                        {
                            // A final response without a result string reports the exception text.
                            message = e.toString();
                        }
                    }

                    resultCallback.onResult(message, null);
                }
            });
        }
        catch (IOException e)
        {
            // File errors are reported as the exception text.
            resultCallback.onResult(e.toString(), null);
        }
    }

    public void submitSeenNotifications(Context context, ArrayList<String> notificationIds, ResultCallback<Boolean> callback)
    {
        ensureInitialized(context);

        // Without a device session ID or with an empty list nothing is sent and the callback is
        // not invoked.
        if (deviceSessionId != null && notificationIds != null && notificationIds.size() > 0)
            new Thread(new SeenNotificationsTask(this, notificationIds, context, callback)).start();
    }

    public void submitContactForm(final Context context, final FormDefinition form, final ResultCallback<String> callback)
    {
        ensureInitialized(context);

        new Thread(() ->
        {
            JSONObject data = new JSONObject();

            try
            {
                // Text fields only carry static text and are not submitted
                for (FormField currentField : form.fields)
                    if (currentField.type != null && !currentField.type.startsWith("text"))
                        data.put(currentField.name, currentField.value);
            }
            catch (JSONException e)
            {
                Log.e(OrderManager.class.getName(), e.toString(), e);
                // A JSON failure sends the form without data instead of aborting.
                data = null;
            }

            HashMap<String, String> parameters = new HashMap<String, String>();

            parameters.put("cmd", "user_contact_form");
            parameters.put("consumer_id", consumer != null ? consumer.uid : null);
            parameters.put("consumer_password", consumer != null ? consumer.password : null);
            // uid names the form and uuid the active venue.
            parameters.put("uid", form.uid);
            parameters.put("uuid", currentShop != null ? currentShop.uid : null);
            parameters.put("data", data != null ? data.toString() : null);

            if (partnerId != null)
                parameters.put("prid", partnerId);

            WebsiteConnector.getInstance().setUseCache(false);
            WebsiteConnector.getInstance().executeRequest(context, WebsiteConnector.HttpMethod.POST, "gateway.php", parameters, !isTestBuild && partnerId == null, (error, result) ->
            {
                // A successful submission empties every field value for the next use.
                if (error == null)
                    for (FormField currentField : form.fields)
                        currentField.value = "";

                // The callback gets the result string, or null when it is missing.
                callback.onResult(error, JsonHelper.getStringOrNull(result, "result"));
            });
        }).start();
    }

    /**
     * Apply the information of a notification to the known orders.
     *
     * @param notification the notification information
     *
     * @return true if the notification has been handled
     */
    public boolean handleNotification(JSONObject notification)
    {
        // Decides relevance, applies order updates and informs the notification listener; returns
        // true when handled.
        boolean relevant = false;
        boolean handled = false;
        String type = null;

        try
        {
            type = JsonHelper.getStringOrNull(notification, "type");

            // A notification is relevant when it belongs to the current venue and session, or is
            // flagged take-away or delivery; otherwise only payment confirmed, cancel or refund
            // types are. With a venue set, a missing user_uid or session_id throws here and leaves
            // it irrelevant.
            if ((currentShop == null || currentShop.uid.compareTo(notification.getString("user_uid")) != 0 || sessionId == null
                    || sessionId.compareTo(notification.getString("session_id")) != 0) && !JsonHelper.getBoolean(notification, "is_take_away", false)
                    && !JsonHelper.getBoolean(notification, "is_delivery", false))
                relevant = type != null && (type.compareTo("order_payment_confirmed") == 0 || type.compareTo("order_payment_cancel") == 0
                        || type.compareTo("order_payment_refund") == 0);
            else
                relevant = true;
        }
        catch (JSONException e)
        {
            Log.e(OrderManager.class.getName(), "Unable to parse notification info: " + e, e);
        }

        if (relevant)
        {
            try
            {
                // order_paid with an array of order IDs marks each matching known order paid.
                if (orders != null && type.compareTo("order_paid") == 0 && notification.has("data")
                        && notification.get("data") instanceof JSONArray)
                {
                    JSONArray orderIds = notification.getJSONArray("data");

                    for (int pos = 0; pos < orderIds.length(); pos++)
                    {
                        String orderId = orderIds.getString(pos);

                        for (Order currentOrder : orders)
                            if (currentOrder.uid != null && orderId.compareTo(currentOrder.uid) == 0)
                            {
                                currentOrder.paid = true;
                                break;
                            }
                    }
                }
                else if ((type.compareTo("order_cashier") == 0 || type.compareTo("order_cashier_partly") == 0
                        || type.compareTo("order_done") == 0 || type.compareTo("order_done_partly") == 0
                        || type.compareTo("order_prepare") == 0 || type.compareTo("order_prepare_partly") == 0
                        || type.compareTo("order_reject") == 0 || type.compareTo("order_reject_partly") == 0
                        || type.compareTo("order_paid") == 0 || type.compareTo("order_paid_partly") == 0
                        || type.compareTo("order_new") == 0) && notification.has("data") && !notification.isNull("data"))
                {
                    // Status types accept one order object or an array; orders without uid,
                    // unknown here, or rejected by Order.fromJson are skipped.
                    JSONArray orderInfos;

                    if (notification.get("data") instanceof JSONArray)
                        orderInfos = notification.getJSONArray("data");
                    else
                    {
                        orderInfos = new JSONArray();
                        orderInfos.put(notification.getJSONObject("data"));
                    }

                    for (int pos = 0; pos < orderInfos.length(); pos++)
                    {
                        JSONObject orderInfo = orderInfos.getJSONObject(pos);
                        String orderId = orderInfo.has("uid") && !orderInfo.isNull("uid") ? orderInfo.getString("uid") : null;

                        if (orderId == null)
                            continue;

                        Order updatedOrder = Order.fromJson(orderInfo);

                        if (updatedOrder == null || orders == null)
                            continue;

                        Order knownOrder = null;

                        for (Order currentOrder : orders)
                            if (currentOrder != null && currentOrder.uid != null && orderId.compareTo(currentOrder.uid) == 0)
                            {
                                knownOrder = currentOrder;
                                break;
                            }

                        if (knownOrder == null)
                            continue;

                        // Paid flag and total are copied to the known order.
                        knownOrder.paid = updatedOrder.paid;
                        knownOrder.totals = updatedOrder.totals;

                        for (OrderItem currentItem : updatedOrder.items)
                            if (currentItem.item.index >= 0 && currentItem.item.index < knownOrder.items.size() && (currentItem.item.uid != null
                                    && currentItem.item.uid.compareTo(knownOrder.items.get(currentItem.item.index).item.uid) == 0
                                    || currentItem.item.ean != null && currentItem.item.ean.compareTo(knownOrder.items.get(currentItem.item.index).item.ean) == 0))
                            {
                                OrderItem knownItem = knownOrder.items.get(currentItem.item.index);

                                knownItem.notes = currentItem.notes;
                                knownItem.course = currentItem.course;
                                knownItem.quantity = currentItem.quantity;
                                knownItem.quantityPaid = currentItem.quantityPaid;
                                knownItem.stationId = currentItem.stationId;
                                knownItem.status = currentItem.status;
                            }
                    }
                }

                // Here the count sums raw quantities, without the quantity-unit rule used
                // elsewhere.
                int itemCount = 0;

                if (orders != null && orders.size() > 0)
                    for (OrderItem currentItem : orders.get(orders.size() - 1).items)
                        if (currentItem.item.deliveryOptionId == null && currentItem.item.paymentMethodId == null && currentItem.item.promoCodeId == null && !currentItem.item.isCoverCharge)
                            itemCount += currentItem.quantity;

                if (itemCountListener != null)
                    itemCountListener.onCount(itemCount);

                handled = true;
            }
            catch (JSONException e)
            {
                // A parse failure after relevance still counts as handled, so the listener is
                // told.
                handled = true;
                Log.e(OrderManager.class.getName(), "Unable to parse notification info: " + e, e);
            }
        }

        // The listener is told now, or pendingNotification holds it for setNotificationListener.
        if (handled)
        {
            ResultCallback<Object> listener = notificationListener;

            if (listener != null)
                listener.onResult(null, null);
            else
                pendingNotification = true;
        }

        return handled;
    }

    /**
     * Receives the location result, null when none is available.
     */
    public interface LocationCallback
    {
        void onLocation(Location location);
    }

    /**
     * Every asynchronous call here reports through this: error is null on success, and result may
     * be null either way.
     */
    public interface ResultCallback<T>
    {
        void onResult(String error, T result);
    }

    /**
     * Receives the number of regular lines in the open order.
     */
    public interface ItemCountListener
    {
        void onCount(int itemCount);
    }
}
