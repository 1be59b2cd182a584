/*
 * Shows one notification screen, fed either by an order notification passed as a JSON string in
 * the intent extra "data" or by an Article passed as "page_intro". For an order payload, onCreate
 * themes the header from the current venue when its uid matches the payload's user_uid, otherwise
 * from the payload's bar_* fields and a downloaded logo. It then picks a title string from the
 * type, reports the notification as seen and hands the payload to showNotification.
 * showNotification either adds item rows, fetches the full payload through
 * OrderManager.loadNotificationInfo and calls itself again, shows an error panel, or closes the
 * screen. notificationData keeps the last payload so the retry button can replay it.
 */
package net.melronex.ordernow.ui.scenes.notification;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import app.net.WebsiteConnector;
import app.lib.base.util.JsonHelper;

import net.melronex.ordernow.api.OrderManager;
import net.melronex.ordernow.model.Article;
import net.melronex.ordernow.model.Order;
import net.melronex.ordernow.model.OrderItem;
import net.melronex.ordernow.model.Venue;
import net.melronex.ordernow.ui.scenes.BaseActivity;
import net.melronex.ordernow.ui.utils.LoadingView;
import net.melronex.ordernow_taurus.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * onCreate fills the header once, but showNotification can run several times on the same instance,
 * through onRetryClick or when a fetched payload comes back.
 */
public class NotificationActivity extends BaseActivity {

    /**
     * The view argument is never read, so the code also calls this with null to close the screen
     * when there is nothing to show.
     */
    public void onCloseClick(View view) {
        finish();
    }

    /**
     * Venue name shown in the header, filled by the order-payload path of onCreate and read later
     * for the payment description row in showNotification.
     */
    private String barName;
    /**
     * Set once the reject reason has been appended to the title, so that a later showNotification
     * call for the same screen does not append it again.
     */
    private boolean rejectReasonShown;
    /**
     * Last payload passed to showNotification. onRetryClick replays it, so after a failed fetch
     * the retry button starts the fetch again.
     */
    public JSONObject notificationData = null;
    /**
     * Non-null only when the "page_intro" extra held an Article. This keeps the final check in
     * onCreate from closing the screen.
     */
    public Article pageIntro = null;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);

        // May be null when no venue is current. In that case the payload or the intro article
        // supplies the theme colour.
        Venue shop = OrderManager.getInstance().currentShop;

        JSONObject data = null;
        Intent intent = getIntent();
        ImageView logoView = findViewById(R.id.notification_logo);
        TextView placeView = findViewById(R.id.notification_place);
        LoadingView loadingView = findViewById(R.id.notification_loading);
        // Used by the layout listener to turn the 300dp logo cap into pixels.
        float screenDensity = getResources().getDisplayMetrics().density;
        ScrollView scrollView = findViewById(R.id.notification_scrollview);
        // Captured once and changed in place by the layout listener below, which then asks the
        // logo view to lay out again.
        ConstraintLayout.LayoutParams logoLayout = (ConstraintLayout.LayoutParams)logoView.getLayoutParams();
        // The listener stays registered and runs on every global layout pass of the scroll view,
        // so the logo width follows later size changes such as rotation.
        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The logo is limited to 30% of the height and 68% of the width, capped at 300dp.
                // Example: 2000 px high, 1080 px wide, density 3 gives min(600, 734, 900) = 600 px.
                int viewHeight = scrollView.getMeasuredHeight();
                int viewWidth = scrollView.getMeasuredWidth();
                int logoWidth = (int)Math.min(viewHeight * 0.30, viewWidth * 0.68);
                logoWidth = Math.min(logoWidth, (int)(300.0f * screenDensity));
                // Without this equality check, every requestLayout would start another layout pass
                // and call the listener again, without end.
                if (logoLayout.width != logoWidth) {
                    logoLayout.width = logoWidth;
                    logoView.requestLayout();
                }
            }
        });

        // Order-notification path. Any JSONException inside it ends in the catch block, which
        // leaves data null so that the check at the end closes the screen.
        if (intent != null && intent.hasExtra("data")) {
            try {
                // Malformed JSON makes this constructor throw, so no partly themed screen is left
                // open.
                data = new JSONObject(intent.getStringExtra("data"));

                int shopColor = 0;
                // The payload's own theme is used when there is no current venue, the venue has no
                // uid, or its uid differs from user_uid. Otherwise the venue's cached colour, logo
                // and title are used and nothing is downloaded.
                if (shop == null || shop.uid == null || shop.uid.compareTo(JsonHelper.getString(data, "user_uid")) != 0) {
                    // A missing bar_color_fg throws and drops the payload. A value of any length
                    // other than 7 falls back to OrderManager.colorBackground. Example: "#1A2B3C"
                    // decodes to 0x1A2B3C, ORing in the set high bits gives 0xFFFFFFFFFF1A2B3C,
                    // and the int cast keeps 0xFF1A2B3C.
                    String colorHex = data.getString("bar_color_fg");
                    // "#RRGGBB" becomes an opaque ARGB color
                    if (colorHex.length() == 7)
                        shopColor = (int)(0xFFFFFFFFFF000000L | Long.decode("0x" + colorHex.substring(1).toLowerCase()));
                    else
                        shopColor = OrderManager.colorBackground;

                    loadingView.setColor(shopColor);
                    placeView.setTextColor(shopColor);
                    placeView.setText(JsonHelper.getString(data, "bar_name"));
                    // Read back from the view, so barName matches exactly what the header shows.
                    barName = placeView.getText().toString();
                    ((Button)findViewById(R.id.notification_close)).setTextColor(shopColor);
                    ((Button)findViewById(R.id.notification_errorButton)).setTextColor(shopColor);

                    // Clears any earlier image until the download callback sets one.
                    logoView.setImageBitmap(null);

                    // shopColor is assigned in more than one place, so the anonymous callback
                    // needs this final copy of the chosen colour.
                    final int barColor = shopColor;
                    // The logo is fetched by URL together with bar_last_modified. The callback
                    // below fills the same logo view either way.
                    WebsiteConnector.getInstance().fetchFile(this, JsonHelper.getString(data, "bar_logo_url"), JsonHelper.getDate(data, "bar_last_modified"),
                    new WebsiteConnector.DownloadCallback() {
                        @Override
                        public void onStart() {}

                        @Override
                        public void onResult(String errorMessage, String filePath) {
                            // A successful download is decoded from the returned file. An error
                            // message or a missing path falls back to the no_image drawable.
                            if (errorMessage == null && filePath != null)
                                logoView.setImageBitmap(OrderManager.getInstance().loadFromFile(NotificationActivity.this, filePath, 1024));
                            else {
                                Drawable noImage = ContextCompat.getDrawable(NotificationActivity.this, R.drawable.no_image);
                                // MULTIPLY tints the placeholder with the bar colour, so it
                                // matches the header text.
                                noImage.setColorFilter(barColor, PorterDuff.Mode.MULTIPLY);
                                logoView.setImageDrawable(noImage);
                            }
                        }
                    });
                } else {
                    // The current venue matches the payload, so its in-memory logo bitmap is shown
                    // directly.
                    loadingView.setColor(shop.themeColor);
                    logoView.setImageBitmap(shop.logo);
                    placeView.setTextColor(shop.themeColor);
                    placeView.setText(shop.title);
                    barName = shop.title;
                    ((Button)findViewById(R.id.notification_close)).setTextColor(shop.themeColor);
                    ((Button)findViewById(R.id.notification_errorButton)).setTextColor(shop.themeColor);
                }

                // A missing "type" throws and closes the screen. A known type selects a title
                // resource, and an unknown one leaves title at 0.
                String type = data.getString("type");
                int title;
                switch (type) {
                    case "order_prepare":
                        title = R.string.notification_order_prepare;
                        break;
                    case "order_prepare_partly":
                        title = R.string.notification_order_prepare_partly;
                        break;
                    case "order_cashier":
                        title = R.string.notification_order_cashier;
                        break;
                    case "order_cashier_partly":
                        title = R.string.notification_order_cashier_partly;
                        break;
                    case "order_done":
                        // Take-away is tested before delivery, so a payload with both flags set
                        // gets the take-away title. A missing flag counts as false.
                        if (JsonHelper.getBoolean(data, "is_take_away", false)) {
                            title = R.string.notification_order_done_takeAway;
                        } else if (JsonHelper.getBoolean(data, "is_delivery", false)) {
                            title = R.string.notification_order_done_delivery;
                        } else {
                            title = R.string.notification_order_done;
                        }
                        break;
                    case "order_done_partly":
                        if (JsonHelper.getBoolean(data, "is_take_away", false)) {
                            title = R.string.notification_order_done_partly_takeAway;
                        } else if (JsonHelper.getBoolean(data, "is_delivery", false)) {
                            title = R.string.notification_order_done_partly_delivery;
                        } else {
                            title = R.string.notification_order_done_partly;
                        }
                        break;
                    case "order_reject":
                        title = R.string.notification_order_reject;
                        break;
                    case "order_reject_partly":
                        title = R.string.notification_order_reject_partly;
                        break;
                    case "order_paid":
                    case "order_paid_partly":
                        // Both paid types share one branch. Only the choice between the partly and
                        // full string sets depends on the type.
                        boolean isPartly = type.compareTo("order_paid_partly") == 0;
                        JSONArray orders = null;
                        // Here "data" is expected to be an array of orders. Any count other than 1
                        // selects the plural title. Example: 3 orders give
                        // notification_orders_paid, while 0 orders also give the plural. A missing
                        // or non-array "data" gives the singular.
                        if (data.has("data") && data.get("data") instanceof JSONArray)
                            orders = data.getJSONArray("data");
                        if (orders != null && orders.length() != 1)
                            title = isPartly ? R.string.notification_orders_paid_partly : R.string.notification_orders_paid;
                        else
                            title = isPartly ? R.string.notification_order_paid_partly : R.string.notification_order_paid;
                        break;
                    case "order_new":
                        title = R.string.notification_order_new;
                        break;
                    case "order_confirm":
                        title = R.string.notification_order_confirm;
                        break;
                    case "order_confirm_update":
                        title = R.string.notification_order_confirm_update;
                        break;
                    case "order_payment_cancel":
                        title = R.string.notification_order_payment_cancel;
                        break;
                    case "order_payment_confirmed":
                        title = R.string.notification_order_payment_confirmed;
                        break;
                    case "order_payment_refund":
                        title = R.string.notification_order_payment_refund;
                        break;
                    // An unknown type still reaches the seen report below before the screen
                    // closes.
                    default:
                        title = 0;
                        break;
                }

                // The notification uid is reported through submitSeenNotifications, and the result is ignored.
                if (data.has("uid") && !data.isNull("uid")) {
                    ArrayList<String> ids = new ArrayList<>();
                    ids.add(data.getString("uid"));
                    OrderManager.getInstance().submitSeenNotifications(this, ids, new OrderManager.ResultCallback<Boolean>() {
                        @Override
                        public void onResult(String errorMessage, Boolean data) {
                        }
                    });
                }

                // The date uses medium date and short time in the default locale. A missing
                // date_confirmed becomes an empty string.
                DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
                Date date = JsonHelper.getDate(data, "date_confirmed");
                String dateStr = date == null ? "" : dateFormat.format(date);

                // The title resource is formatted with dateStr as its only argument. Strings
                // without a placeholder ignore it.
                if (title != 0) {
                    ((TextView)findViewById(R.id.notification_title)).setText(getString(title, dateStr));
                    showNotification(data);
                } else {
                    // data stays non-null here, so the final check in onCreate does not call
                    // finish a second time.
                    onCloseClick(null);
                }
            } catch (JSONException err) {
                // A payload that fails to parse or lacks a required field is dropped, so the screen
                // closes below.
                Log.e(NotificationActivity.class.getName(), "Unable to parse notification: " + err, err);
                // Clearing data makes the check at the end of onCreate close the screen.
                data = null;
            }
        } else if (intent != null && intent.hasExtra("page_intro")) {
            // A null or missing article leaves pageIntro null, so the screen closes at the end of
            // onCreate.
            pageIntro = (Article) intent.getSerializableExtra("page_intro");
            if (pageIntro != null) {
                // The intro has nothing to load or retry, so the error panel is hidden. The
                // current venue's colour takes priority over the article's own theme colour.
                findViewById(R.id.notification_error).setVisibility(View.GONE);
                loadingView.setColor(shop == null ? pageIntro.themeColor : shop.themeColor);
                placeView.setTextColor(shop == null ? pageIntro.themeColor : shop.themeColor);
                placeView.setText(pageIntro.title);

                logoView.setImageBitmap(null);
                // Uses the same download-or-placeholder flow as the order path, keyed on the
                // article's image URL and lastModified.
                WebsiteConnector.getInstance().fetchFile(this, pageIntro.imageUrl, pageIntro.lastModified,
                new WebsiteConnector.DownloadCallback() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onResult(String errorMessage, String filePath) {
                        if (errorMessage == null && filePath != null)
                            logoView.setImageBitmap(OrderManager.getInstance().loadFromFile(NotificationActivity.this, filePath, 1024));
                        else {
                            Drawable noImage = ContextCompat.getDrawable(NotificationActivity.this, R.drawable.no_image);
                            noImage.setColorFilter(shop == null ? pageIntro.themeColor : shop.themeColor, PorterDuff.Mode.MULTIPLY);
                            logoView.setImageDrawable(noImage);
                        }
                    }
                });

                ((TextView)findViewById(R.id.notification_title)).setText(pageIntro.text);
            }
        }

        // Reached with both values null when the intent is missing, has neither extra, or its
        // payload failed to parse.
        if (data == null && pageIntro == null)
            onCloseClick(null);
    }

    /**
     * Replays the last payload. Depending on what it contains, this re-runs handleNotification,
     * starts the info fetch again, or re-parses the rows.
     */
    public void onRetryClick(View view) {
        showNotification(notificationData);
    }

    /**
     * The notification is handed to OrderManager.handleNotification only when it has a non-null
     * "data" field. A true result leads to the row-building branch. A false result, or a missing
     * "data", leads to one of three fallbacks: an error panel, a fetch by uid, or closing the
     * screen.
     */
    public void showNotification(JSONObject notification) {
        notificationData = notification;
        try {
            if (!notification.has("data") || notification.isNull("data") ||
                    !OrderManager.getInstance().handleNotification(notification)) {
                // "data" was present but handleNotification returned false, so a generic request
                // error is shown and the loading view is removed.
                if (notification.has("data") && !notification.isNull("data")) {
                    ((TextView) findViewById(R.id.notification_errorText)).setText(R.string.connector_requestError);
                    findViewById(R.id.notification_error).setVisibility(View.VISIBLE);
                    findViewById(R.id.notification_loading).setVisibility(View.GONE);
                } else if (notification.has("uid") && !notification.isNull("uid")) {
                    findViewById(R.id.notification_error).setVisibility(View.GONE);
                    LoadingView loadingView = findViewById(R.id.notification_loading);
                    loadingView.show();
                    OrderManager.getInstance().loadNotificationInfo(this, notification.getString("uid"), notification.getString("user_uid"), notification.getString("device_id"), (errorMessage, data) -> {
                        // The fetch callback may run off the main thread, so all view changes are
                        // posted to the UI thread. A fetched payload re-enters this method and
                        // replaces notificationData.
                        runOnUiThread(() -> {
                            loadingView.hide();
                            if (errorMessage == null && data != null) {
                                showNotification(data);
                            } else {
                                findViewById(R.id.notification_error).setVisibility(View.VISIBLE);
                                ((TextView) findViewById(R.id.notification_errorText)).setText(errorMessage);
                            }
                        });
                    });
                } else {
                    // With neither "data" nor uid there is nothing to show or fetch.
                    onCloseClick(null);
                }
            } else {
                findViewById(R.id.notification_error).setVisibility(View.GONE);
                findViewById(R.id.notification_loading).setVisibility(View.GONE);
                LinearLayout container = findViewById(R.id.notification_content);

                // Defaults to empty, so a payload without a type matches no branch below and adds
                // no rows.
                String type = "";
                if (notification.has("type") && !notification.isNull("type")) {
                    type = notification.getString("type");
                }

                // For these order states, "data" must be a single order object whose "items"
                // become one row each.
                if (type.compareTo("order_cashier") == 0 || type.compareTo("order_cashier_partly") == 0 ||
                        type.compareTo("order_confirm") == 0 || type.compareTo("order_confirm_partly") == 0 ||
                        type.compareTo("order_done") == 0 || type.compareTo("order_done_partly") == 0 ||
                        type.compareTo("order_prepare") == 0 || type.compareTo("order_prepare_partly") == 0 ||
                        type.compareTo("order_reject") == 0 || type.compareTo("order_reject_partly") == 0 ||
                        type.compareTo("order_new") == 0) {
                    JSONObject data = null;
                    // A non-object "data", such as the array used by the paid types, leaves data
                    // null, and no rows are added.
                    if (notification.has("data") && !notification.isNull("data") && notification.get("data") instanceof JSONObject) {
                        data = notification.getJSONObject("data");
                    }

                    // Only reject types append the reason. An empty or missing reject_reason
                    // leaves the title unchanged and the flag unset.
                    if (data != null && !rejectReasonShown && (type.compareTo("order_reject") == 0 || type.compareTo("order_reject_partly") == 0)) {
                        String reason = JsonHelper.getString(data, "reject_reason");
                        if (reason != null && !reason.isEmpty()) {
                            rejectReasonShown = true;
                            TextView titleTextView = findViewById(R.id.notification_title);
                            titleTextView.setText(titleTextView.getText().toString() + "\n\n" + reason);
                        }
                    }

                    if (data != null && data.has("items") && !data.isNull("items") && data.get("items") instanceof JSONArray) {
                        JSONArray items = data.getJSONArray("items");
                        LayoutInflater inflater = LayoutInflater.from(this);
                        for (int i = 0; i < items.length(); i++) {
                            JSONObject itemJson = items.getJSONObject(i);
                            // Items that OrderItem.fromJson cannot turn into an object are skipped
                            // without a row.
                            OrderItem item = OrderItem.fromJson(itemJson);
                            if (item != null) {
                                LinearLayout itemView = (LinearLayout) inflater.inflate(R.layout.view_notification_item, container, false);
                                // With a unit, the shown amount is quantity times increment.
                                // Example: increment 0.5, quantity 3 and unit "kg" give "1.5kg",
                                // while increment 250, quantity 2 and unit "g" give "500g".
                                // Without a unit the row reads "3x". The default locale may print
                                // the decimal as "1,5".
                                if (item.item.quantityUnit != null) {
                                    if (item.item.increment < 1)
                                        ((TextView) itemView.findViewById(R.id.notification_item_quantity)).setText(String.format(Locale.getDefault(), "%.1f%s", item.quantity * item.item.increment, item.item.quantityUnit.abbreviation));
                                    else
                                        ((TextView) itemView.findViewById(R.id.notification_item_quantity)).setText(String.format(Locale.getDefault(), "%d%s", (int)(item.quantity * item.item.increment), item.item.quantityUnit.abbreviation));
                                } else {
                                    ((TextView) itemView.findViewById(R.id.notification_item_quantity)).setText(String.format(Locale.getDefault(), "%dx", item.quantity));
                                }
                                ((TextView) itemView.findViewById(R.id.notification_item_name)).setText(item.item.name);
                                container.addView(itemView);
                            }
                        }
                    }
                } else if (type.compareTo("order_paid") == 0 || type.compareTo("order_paid_partly") == 0) {
                    // Paid types carry an array of orders in "data". A non-array value adds no
                    // rows.
                    JSONArray sessionOrders = null;
                    if (notification.has("data") && !notification.isNull("data") && notification.get("data") instanceof JSONArray) {
                        sessionOrders = notification.getJSONArray("data");
                    }
                    if (sessionOrders != null) {
                        LayoutInflater inflater = LayoutInflater.from(this);
                        for (int k = 0; k < sessionOrders.length(); k++) {
                            // Orders that fail to parse or have no items produce no rows.
                            Order order = Order.fromJson(sessionOrders.getJSONObject(k));
                            if (order != null && order.items.size() != 0) {
                                Order sessionOrder = null;
                                int j = 0;
                                // Looks up the order with the same uid in OrderManager's in-memory
                                // orders. After the loop, j is the index of the match, or the list
                                // size when nothing matches. j + 1 becomes the round number, so a
                                // match at index 1 shows round 2.
                                for (; OrderManager.getInstance().orders != null && j < OrderManager.getInstance().orders.size(); j++) {
                                    if (OrderManager.getInstance().orders.get(j).uid != null && OrderManager.getInstance().orders.get(j).uid.compareTo(order.uid) == 0) {
                                        sessionOrder = OrderManager.getInstance().orders.get(j);
                                        break;
                                    }
                                }
                                // By operator precedence this reads (known session order with
                                // items) OR (order has a date). An undated order therefore only
                                // gets here with a non-null sessionOrder, which makes the lookups
                                // below safe to dereference.
                                if (sessionOrder != null && sessionOrder.items.size() > 0 || order.date != null) {
                                    int itemCount = 0;
                                    // An undated item is skipped when its index is out of range,
                                    // when its uid differs from the session item's uid and it is
                                    // not the case that both uids are null with equal EANs, or
                                    // when the session item's status code is Rejected or higher.
                                    for (OrderItem item : order.items) {
                                        // without a date the item must match a not rejected item of the known session order
                                        if (order.date == null && (item.item.index < 0 || item.item.index >= sessionOrder.items.size()
                                                || (item.item.uid == null || item.item.uid.compareTo(sessionOrder.items.get(item.item.index).item.uid) != 0)
                                                && (item.item.uid != null || sessionOrder.items.get(item.item.index).item.uid != null
                                                || item.item.ean.compareTo(sessionOrder.items.get(item.item.index).item.ean) != 0)
                                                || sessionOrder.items.get(item.item.index).status.getCode() >= Order.OrderStatus.Rejected.getCode())) {
                                            continue;
                                        }
                                        // Dated orders show their own parsed items. Undated ones
                                        // show the matching item from the in-memory session order
                                        // instead.
                                        OrderItem shownItem = item;
                                        if (order.date == null)
                                            shownItem = sessionOrder.items.get(item.item.index);
                                        LinearLayout itemView = (LinearLayout) inflater.inflate(R.layout.view_notification_item, container, false);
                                        // Only the first row actually added for each order shows
                                        // the round header. Skipped items do not count toward
                                        // this.
                                        if (itemCount++ == 0) {
                                            itemView.findViewById(R.id.notification_item_round).setVisibility(View.VISIBLE);
                                            ((TextView)itemView.findViewById(R.id.notification_item_round)).setText(getString(R.string.order_round, j + 1));
                                        }
                                        if (shownItem.item.quantityUnit != null) {
                                            if (shownItem.item.increment < 1)
                                                ((TextView) itemView.findViewById(R.id.notification_item_quantity)).setText(String.format(Locale.getDefault(), "%.1f%s", shownItem.quantity * shownItem.item.increment, shownItem.item.quantityUnit.abbreviation));
                                            else
                                                ((TextView) itemView.findViewById(R.id.notification_item_quantity)).setText(String.format(Locale.getDefault(), "%d%s", (int)(shownItem.quantity * shownItem.item.increment), shownItem.item.quantityUnit.abbreviation));
                                        } else {
                                            ((TextView) itemView.findViewById(R.id.notification_item_quantity)).setText(String.format(Locale.getDefault(), "%dx", shownItem.quantity));
                                        }
                                        ((TextView) itemView.findViewById(R.id.notification_item_name)).setText(shownItem.item.name);
                                        container.addView(itemView);
                                    }
                                }
                            }
                        }
                    }
                } else if (type.compareTo("order_payment_cancel") == 0 || type.compareTo("order_payment_confirmed") == 0 ||
                        type.compareTo("order_payment_refund") == 0) {
                    // Payment types describe one payment object in "data", shown as a single row
                    // without a quantity.
                    JSONObject data = null;
                    if (notification.has("data") && !notification.isNull("data") && notification.get("data") instanceof JSONObject) {
                        data = notification.getJSONObject("data");
                    }
                    if (data != null) {
                        LayoutInflater inflater = LayoutInflater.from(this);
                        LinearLayout itemView = (LinearLayout)inflater.inflate(R.layout.view_notification_item, container, false);
                        itemView.findViewById(R.id.notification_item_round).setVisibility(View.VISIBLE);
                        ((TextView)itemView.findViewById(R.id.notification_item_round)).setText(getString(R.string.order_payment_description, barName, JsonHelper.getString(data, "session_order_id"), JsonHelper.getInt(data, "session_order_counter"), JsonHelper.getString(data, "uid")));
                        ((TextView)itemView.findViewById(R.id.notification_item_name)).setText(getString(R.string.order_payment_totals, JsonHelper.getString(data, "currency"), JsonHelper.getDouble(data, "amount")));
                        // The payment row has no quantity, so that column is hidden.
                        itemView.findViewById(R.id.notification_item_quantity).setVisibility(View.GONE);
                        container.addView(itemView);
                    }
                }
            }
        } catch (JSONException err) {
            // Any JSONException while reading the payload shows its message in the error panel,
            // and the retry button can replay notificationData.
            findViewById(R.id.notification_error).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.notification_errorText)).setText(err.getMessage());
        }
    }
}
