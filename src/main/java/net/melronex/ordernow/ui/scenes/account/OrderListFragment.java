/*
 * Shows one tab's orders as a scrolling list. A header carries the bar's name, logo, table or
 * order type and creation time, and each order follows with a round title, item rows, totals,
 * read-only form fields and cancel or pay buttons. onCreateView builds the header, starts the logo
 * download and loads the tab's orders through OrderManager into the shared orders list, and each
 * callback moves to the UI thread. OrderAdapter.rebuildItems then flattens the orders into two
 * parallel lists, view types and row data, which the adapter reads at position minus one. Cancel,
 * pay and show/hide-paid actions change state, then rebuild and notify the adapter, and a finished
 * payment reloads the orders the same way.
 */
package net.melronex.ordernow.ui.scenes.account;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.net.PaymentHandler;
import app.net.WebsiteConnector;

import java.text.DateFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import net.melronex.appcore.ui.view.CustomRecyclerView;
import net.melronex.appcore.ui.view.CustomRecyclerView.SimpleViewHolder;
import net.melronex.ordernow.api.OrderManager;
import net.melronex.ordernow.model.FormField;
import net.melronex.ordernow.model.MenuOption;
import net.melronex.ordernow.model.Order;
import net.melronex.ordernow.model.OrderItem;
import net.melronex.ordernow.model.PaymentResult;
import net.melronex.ordernow.model.Tab;
import net.melronex.ordernow.ui.scenes.BaseFragment;
import net.melronex.ordernow.ui.scenes.menu.MenuFragment;
import net.melronex.ordernow.ui.utils.LoadingView;
import net.melronex.ordernow_taurus.R;

import org.json.JSONObject;

import app.lib.base.util.JsonHelper;

public class OrderListFragment extends BaseFragment {
    /**
     * Row view types kept in OrderAdapter.itemTypes and returned by getItemViewType.
     * onCreateViewHolder maps each one to a layout, and VT_ORDER_ITEM and VT_ORDER_ITEM_CANCELED
     * share one layout that differs only in strike-through.
     */
    private static final int VT_ORDER_FORM_FIELD = 119;
    private static final int VT_ORDER_FORM = 123;
    private static final int VT_ORDER_ROUND_TITLE = 5;
    private static final int VT_ORDER_ITEM = 0;
    private static final int VT_ORDER_ITEM_CANCELED = 11;
    private static final int VT_ORDER_ITEM_PAID = 10;
    private static final int VT_ORDER_TOTALS_UNPAID = 20;
    private static final int VT_ORDER_TOTALS_PAID = 8;
    private static final int VT_ORDER_TOTALS_PAID_PART = 9;
    private static final int VT_ORDER_CANCELABLE = 12;
    private static final int VT_ORDER_CANCELABLE_EXTERNAL = 13;
    private static final int VT_ORDER_PAYABLE = 14;

    /**
     * Holds the header view set in onCreateView, and its adapter is always cast to OrderAdapter
     * when orders are reloaded.
     */
    private CustomRecyclerView recyclerView;
    /**
     * The tab being shown, read for the header, the localized phrases, the currency, the bar color
     * and the in-app payment flag. Cancelling an order writes a new status back into it.
     */
    private Tab session;
    /**
     * Assigned only in startOrderPayment, so activity results go to the handler of the most recent
     * payment.
     */
    private PaymentHandler paymentRequest;
    private LoadingView loadingView;
    /**
     * Shared with OrderAdapter, which reads it on every rebuild. Each load swaps in a fresh empty
     * list before the request, so the adapter shows no rounds until results arrive.
     */
    private ArrayList<Order> orders;
    private View rootView;
    /**
     * Built from the activity in onCreateView and used for the header and every row layout, not
     * the inflater passed to onCreateView.
     */
    private LayoutInflater inflater;

    /**
     * The tab is given at construction and kept for the fragment's lifetime.
     */
    public OrderListFragment(Tab session) {
        this.session = session;
    }

    /**
     * Runs the payment described by paymentResult.data through a PaymentHandler, with an empty
     * params object. When the handler reports back, the loader is hidden and a listener is
     * prepared that reloads this tab's orders and rebuilds the list. A null error shows a
     * confirmation message and a non-empty error shows that text, and in both cases the reload
     * runs when the alert's button is pressed.
     */
    private void startOrderPayment(Order order, PaymentResult paymentResult) {
        loadingView.show();
        final JSONObject params = new JSONObject();
        paymentRequest = PaymentHandler.create(paymentResult.data, activity, params, (error, response) -> {
            activity.runOnUiThread(() -> {
                loadingView.hide();
                final DialogInterface.OnClickListener listener = (dialog, which) -> {
                    loadingView.showWithMessage(R.string.profile_myOrders_loading);
                    // A new list replaces the old one, so orders from before the payment are
                    // dropped even if the reload fails, and the list then shows the no-rounds
                    // title.
                    orders = new ArrayList<>();
                    OrderManager.getInstance().loadSessionOrders(activity, session, (fetchErr, result) -> {
                        activity.runOnUiThread(() -> {
                            loadingView.hide();
                            if (fetchErr == null && result != null)
                                orders.addAll(result);
                            else
                                activity.showAlert(fetchErr);
                            final OrderAdapter adapter = (OrderAdapter) recyclerView.getAdapter();
                            adapter.rebuildItems();
                            adapter.notifyDataSetChanged();
                        });
                    });
                };
                if (error != null && error.isEmpty()) {
                    //an empty message needs no confirmation, reload right away
                    listener.onClick(null, 0);
                    return;
                }
                activity.showAlertWithListener(
                        error == null ?
                                getString(R.string.order_payment_confirm) :
                                error,
                        listener
                );
            });
        });
    }

    /**
     * Passes results from an activity the payment handler started back to that handler, so it can
     * finish the payment flow and fire its callback.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        paymentRequest.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title is stored in the base class field as well as set on the activity.
        title = activity.getString(R.string.profile_myOrdersButton);
        activity.setTitle(title);
        this.inflater = LayoutInflater.from(activity);
        rootView = inflater.inflate(R.layout.fragment_account_my_orders_session, container, false);
        recyclerView = rootView.findViewById(R.id.list);
        recyclerView.setAdapter(new OrderAdapter());
        final LinearLayoutManager layoutMgr = new LinearLayoutManager(activity);
        layoutMgr.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutMgr);

        loadingView = rootView.findViewById(R.id.orders_loading);

        // Pixels per dp, used to turn dp sizes into pixels. At density 2.0 the 25 dp top margin
        // becomes 50 px and the 70 dp logo becomes 140 px.
        final float density = getResources().getDisplayMetrics().density;

        // The header is inflated with the recycler as parent but not attached, then handed to the
        // recycler below as its header row.
        final View header = this.inflater.inflate(R.layout.view_account_session_header, recyclerView, false);
        ((LinearLayout.LayoutParams) header.findViewById(R.id.menu_header_holder).getLayoutParams()).topMargin = (int) (25 * density);
        ((LinearLayout.LayoutParams) header.findViewById(R.id.menu_header_holder).getLayoutParams()).bottomMargin = (int) (15 * density);
        ((TextView) header.findViewById(R.id.menu_header_title)).setTextColor(session.barColor);
        ((TextView) header.findViewById(R.id.menu_header_title)).setText(session.barName != null && !session.barName.isEmpty() ? session.barName : getString(R.string.order_unknownBar));

        // With a table, the label uses the tab's "position" phrase when non-empty, else the
        // default order-type string, followed by a colon. Without a table, the value reads
        // take-away when there is no address and delivery otherwise, again preferring the tab's
        // phrase over the built-in string.
        if (session.tableId != null && !session.tableId.isEmpty()) {
            ((TextView) header.findViewById(R.id.menu_header_tableLabel)).setText(String.format(Locale.getDefault(), "%s:", !JsonHelper.getString(session.phrases, "position").isEmpty() ? JsonHelper.getString(session.phrases, "position") : getString(R.string.order_type)));
            ((TextView) header.findViewById(R.id.menu_header_table)).setText(session.tableName);
        } else {
            ((TextView) header.findViewById(R.id.menu_header_tableLabel)).setText(String.format(Locale.getDefault(), "%s:", getString(R.string.order_type)));
            ((TextView) header.findViewById(R.id.menu_header_table)).setText(
                    session.address == null ?
                            (JsonHelper.getString(session.phrases, "takeAway").isEmpty() ? getString(R.string.order_type_takeAway) : JsonHelper.getString(session.phrases, "takeAway")) :
                            (JsonHelper.getString(session.phrases, "delivery").isEmpty() ? getString(R.string.order_type_delivery) : JsonHelper.getString(session.phrases, "delivery"))
            );
        }
        // Medium date with short time in the device's default locale.
        final DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        ((TextView) header.findViewById(R.id.menu_header_subtitle)).setText(dateFormat.format(session.createdTime));
        // The header is installed after its texts are filled, and the adapter is notified so the
        // header row appears before any orders load.
        recyclerView.setHeaderView(new CustomRecyclerView.SimpleViewHolder(header));
        recyclerView.getAdapter().notifyDataSetChanged();
        // The spinner stays visible and the logo hidden until the download callback swaps them.
        final ProgressBar logoLoading = header.findViewById(R.id.menu_header_logo_loading);
        logoLoading.setVisibility(View.VISIBLE);
        final ImageView logo = header.findViewById(R.id.menu_header_logo);
        logo.setVisibility(View.GONE);

        // Fetches the bar image, passing the tab's last-modified value with the URL. The result is
        // applied on the UI thread.
        WebsiteConnector.getInstance().fetchFile(activity, session.barImageUrl, session.barLastModified, new WebsiteConnector.DownloadCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onResult(String error, String fileName) {
                activity.runOnUiThread(() -> {
                    if (error == null && fileName != null) {
                        // Loads the downloaded file as a bitmap sized for 70 dp.
                        logo.setImageBitmap(OrderManager.getInstance().loadFromFile(activity, fileName, (int) (density * 70)));
                    } else {
                        // On any error or missing file the placeholder is tinted with the bar
                        // color by multiplying, so the fallback still matches the bar's color.
                        final Drawable drawable = ContextCompat.getDrawable(activity, R.drawable.no_image);
                        drawable.setColorFilter(session.barColor, PorterDuff.Mode.MULTIPLY);
                        logo.setImageDrawable(drawable);
                    }
                    logo.setVisibility(View.VISIBLE);
                    logoLoading.setVisibility(View.GONE);
                });
            }
        });

        // Initial load of the tab's orders. The callback hides the loader on the UI thread, adds
        // results on success or shows an alert on failure, and rebuilds either way, so a failed
        // load still ends with the no-rounds title.
        loadingView.showWithMessage(R.string.profile_myOrders_loading);
        orders = new ArrayList<>();
        OrderManager.getInstance().loadSessionOrders(activity, session, (error, result) -> {
            activity.runOnUiThread(() -> {
                loadingView.hide();
                if (error == null && result != null)
                    orders.addAll(result);
                else
                    activity.showAlert(error);
                final OrderAdapter adapter = (OrderAdapter) recyclerView.getAdapter();
                adapter.rebuildItems();
                adapter.notifyDataSetChanged();
            });
        });

        return rootView;
    }

    /**
     * Renders the flattened order rows below the header row. Its two lists must stay the same
     * length and order, because every row is looked up by the same index in both.
     */
    public class OrderAdapter extends CustomRecyclerView.HeaderFooterAdapter<SimpleViewHolder> {
        /**
         * Used by date-only form fields. dateTimeFormat below serves fields whose type starts with
         * "date_time".
         */
        private DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
        private DateFormat dateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        private final ArrayList<Integer> itemTypes = new ArrayList<>();
        /**
         * Row data by index: String round titles, OrderItem rows, Integer cent amounts for totals,
         * FormField rows, null for a form header, and Order for action rows.
         */
        private final ArrayList<Object> items = new ArrayList<>();

        /**
         * Clears both lists and rebuilds them from orders: one round title per order, then its
         * visible items, totals, optional form block and optional action row. An empty orders list
         * leaves one no-rounds title. It also writes startsCourse on items and may set order.paid,
         * so it changes the model as well as the rows.
         */
        public void rebuildItems() {
            itemTypes.clear();
            items.clear();
            // Rounds are numbered downward, so with three orders the first in the list is titled
            // round 3 and the last round 1.
            int round = orders.size();
            for (int i = 0; i < orders.size(); ++i, --round) {
                // Index of this order's title, kept so the title can be replaced once the payment
                // state is known.
                final int roundIndex = itemTypes.size();
                String title = getString(R.string.order_round, round);
                if (!JsonHelper.getString(session.phrases, "order").isEmpty()) {
                    // Swaps the built-in order word inside the formatted title for the tab's
                    // "order" phrase when one is set.
                    title = title.replace(getString(R.string.order_title), JsonHelper.getString(session.phrases, "order"));
                }
                //round title
                itemTypes.add(VT_ORDER_ROUND_TITLE);
                items.add(title);
                final Order order = orders.get(i);
                // -2 means no course seen yet and -1 means a second distinct course was found.
                // Delivery, payment, promo-code and cover-charge items are skipped so they never
                // count as a course.
                int course = -2;
                for (OrderItem orderItem : order.items) {
                    if (orderItem.course == course)
                        continue;
                    if (orderItem.item.deliveryOptionId != null || orderItem.item.paymentMethodId != null || orderItem.item.promoCodeId != null || orderItem.item.isCoverCharge)
                        continue;
                    if (course == -2)
                        course = orderItem.course;
                    else {
                        course = -1;
                        break;
                    }
                }
                //course labels are only shown when the round has more than one course
                if (course != -1) {
                    // -2 after this point turns course labels off, and -1 turns them on for the
                    // item loop below.
                    course = -2;
                }
                // nothingPaid stays true only when the order is unpaid and no item has any paid
                // quantity; once it turns false it stays false.
                boolean nothingPaid = !order.paid;
                // Stays true only while every item is fully paid or has a status of Rejected or
                // higher.
                boolean allItemsSettled = true;
                for (OrderItem orderItem : order.items) {
                    if (nothingPaid && orderItem.quantityPaid == 0) {
                        nothingPaid = true;
                    } else {
                        nothingPaid = false;
                    }
                    // Each item must be paid, or Rejected or higher, for allItemsSettled to stay
                    // true.
                    if (allItemsSettled && (orderItem.quantityPaid == orderItem.quantity || orderItem.status.getCode() >= Order.OrderStatus.Rejected.getCode())) {
                        allItemsSettled = true;
                    } else {
                        allItemsSettled = false;
                    }
                }
                // Written back to the model, so an order whose items are all settled counts as
                // paid in this and later rebuilds and in the action-row choice.
                if (allItemsSettled && !order.paid) {
                    order.paid = true;
                }

                // Amounts in cents. totals collects the paid, or fully paid, non-canceled items
                // and pending collects the unpaid ones, and canceled and rejected items add to
                // neither.
                int totals = 0;
                int pending = 0;
                boolean cancelable = true;
                for (OrderItem orderItem : order.items) {
                    // Open orders show every item. Closed orders show only items not fully paid,
                    // and only while the order itself is unpaid, so a closed, paid order shows no
                    // items and its totals stay 0.
                    if (!order.closed || (orderItem.quantityPaid != orderItem.quantity && !order.paid)) {
                        // With labels on, only the first item of each new course gets startsCourse =
                        // true, and that flag decides whether the course label is shown. Items
                        // with courses 1,1,2 are flagged true, false, true.
                        if (course != -2) {
                            if (course != orderItem.course) {
                                orderItem.startsCourse = true;
                                course = orderItem.course;
                            } else {
                                orderItem.startsCourse = false;
                            }
                        } else {
                            orderItem.startsCourse = false;
                        }
                        // Rejected and both canceled statuses get the struck-through row whatever
                        // their paid quantity.
                        if (orderItem.status == Order.OrderStatus.Rejected || orderItem.status == Order.OrderStatus.Canceled || orderItem.status == Order.OrderStatus.CanceledConfirmed) {
                            itemTypes.add(VT_ORDER_ITEM_CANCELED);
                        } else if (!order.paid && orderItem.quantityPaid != orderItem.quantity) {
                            pending += orderItem.totals;
                            itemTypes.add(VT_ORDER_ITEM);
                        } else {
                            totals += orderItem.totals;
                            // When the whole order is paid its items use the plain row, and the
                            // paid-row layout is kept for paid items inside an unpaid order.
                            itemTypes.add(order.paid ? VT_ORDER_ITEM : VT_ORDER_ITEM_PAID);
                        }
                        items.add(orderItem);
                    }
                    // Any item whose status code lies strictly between Seen and Rejected blocks
                    // cancelling. This check covers hidden items too.
                    if (orderItem.status != null && orderItem.status.getCode() > Order.OrderStatus.Seen.getCode() && orderItem.status.getCode() < Order.OrderStatus.Rejected.getCode()) {
                        cancelable = false;
                    }
                }
                // A partly paid order gets a marker on its title: "+" when closed and "-" when
                // open. onBindViewHolder strips the marker and uses it to pick the show-paid or
                // hide-paid button. The add at roundIndex followed by removing the next index
                // replaces the stored title in place.
                if (!nothingPaid && !allItemsSettled) {
                    title = title + (order.closed ? "+" : "-");
                    items.add(roundIndex, title);
                    items.remove(roundIndex + 1);
                }
                // The main totals row shows totals for a paid order and pending for an unpaid one.
                itemTypes.add(order.paid ? VT_ORDER_TOTALS_PAID : VT_ORDER_TOTALS_UNPAID);
                items.add(order.paid ? totals : pending);
                // The extra already-paid row appears only for an open, partly paid order.
                if (!order.closed && !nothingPaid && !allItemsSettled) {
                    itemTypes.add(VT_ORDER_TOTALS_PAID_PART);
                    items.add(totals);
                }
                if (order.orderForm != null) {
                    final int formIndex = itemTypes.size();
                    for (FormField field : order.orderForm.fields) {
                        // Only fields with a non-empty value are listed, and the free-text types
                        // "text" and "text_small" are left out.
                        if (field.value != null && !field.value.isEmpty() && field.type.compareTo("text") != 0 && field.type.compareTo("text_small") != 0) {
                            itemTypes.add(VT_ORDER_FORM_FIELD);
                            items.add(field);
                        }
                    }
                    //form header only when at least one field is shown
                    if (itemTypes.size() > formIndex) {
                        // Inserting at formIndex puts the header before the fields just added. Its
                        // data entry is null because the form-header row binds nothing.
                        itemTypes.add(formIndex, VT_ORDER_FORM);
                        items.add(formIndex, null);
                    }
                }
                // Picks at most one action row. Cancel plus pay needs a cancelable order below
                // Rejected with nothing paid and in-app payments on. Cancel alone needs only the
                // first two, and pay alone needs nothing paid and in-app payments. Otherwise no
                // row is added.
                if (cancelable && order.status.getCode() < Order.OrderStatus.Rejected.getCode() && nothingPaid && session.inAppPayments) {
                    itemTypes.add(VT_ORDER_CANCELABLE_EXTERNAL);
                    items.add(order);
                } else if (cancelable && order.status.getCode() < Order.OrderStatus.Rejected.getCode()) {
                    itemTypes.add(VT_ORDER_CANCELABLE);
                    items.add(order);
                } else if (nothingPaid && session.inAppPayments) {
                    itemTypes.add(VT_ORDER_PAYABLE);
                    items.add(order);
                }
            }
            if (orders.size() == 0) {
                //no round message
                itemTypes.add(VT_ORDER_ROUND_TITLE);
                items.add(getString(R.string.order_round_noRounds_title));
            }
        }

        @Override
        public int getItemCount() {
            // Rows from the base adapter, such as the header, plus one per built entry.
            return super.getItemCount() + itemTypes.size();
        }

        @Override
        public int getItemViewType(int position) {
            int itemViewType = super.getItemViewType(position);
            //0 marks a row of this adapter below the header
            if (itemViewType == 0) {
                // The header takes position 0, so the adapter's rows start at index position minus
                // one in itemTypes and items, and every bind below uses the same offset.
                itemViewType = itemTypes.get(position - 1);
            }
            return itemViewType;
        }

        @Override
        public void onBindViewHolder(@NonNull SimpleViewHolder holder, int position) {
            final int viewType = getItemViewType(position);
            if (viewType == VT_ORDER_ROUND_TITLE) {
                // Titles may end with the "+" or "-" marker added in rebuildItems, and the marker
                // is removed before display.
                String round = (String) items.get(position - 1);
                if (round.endsWith("+") || round.endsWith("-")) {
                    // Recycled title rows may have shown this button before, so both branches set
                    // its visibility explicitly.
                    final Button hidePaidButton = holder.itemView.findViewById(R.id.order_item_hidePaid);
                    hidePaidButton.setTextColor(session.barColor);
                    hidePaidButton.setVisibility(View.VISIBLE);
                    if (round.endsWith("+")) {
                        round = round.substring(0, round.length() - 1);
                        // Each order adds one round title, so the round titles before this one
                        // count the order's index, whatever the title's text.
                        final int orderIndex = Collections.frequency(itemTypes.subList(0, position - 1), VT_ORDER_ROUND_TITLE);
                        // The index is checked against orders before the click handler captures
                        // it.
                        if (orderIndex >= 0 && orderIndex < orders.size()) {
                            hidePaidButton.setText(R.string.order_paidShow);
                            hidePaidButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Reopening the order makes rebuildItems show its paid items
                                    // again, and the title then gets "-" with a hide button.
                                    orders.get(orderIndex).closed = false;
                                    rebuildItems();
                                    notifyDataSetChanged();
                                }
                            });
                        }
                    } else {
                        round = round.substring(0, round.length() - 1);
                        // Same index mapping as the "+" branch.
                        final int orderIndex = Collections.frequency(itemTypes.subList(0, position - 1), VT_ORDER_ROUND_TITLE);
                        if (orderIndex >= 0 && orderIndex < orders.size()) {
                            hidePaidButton.setText(R.string.order_paidHide);
                            hidePaidButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Closing the order hides its paid items on rebuild, and the
                                    // title then gets "+" with a show button.
                                    orders.get(orderIndex).closed = true;
                                    rebuildItems();
                                    notifyDataSetChanged();
                                }
                            });
                        }
                    }
                } else {
                    holder.itemView.findViewById(R.id.order_item_hidePaid).setVisibility(View.GONE);
                }
                ((TextView) holder.itemView.findViewById(R.id.order_item_title)).setText(round);
            } else if (viewType == VT_ORDER_ITEM || viewType == VT_ORDER_ITEM_PAID || viewType == VT_ORDER_ITEM_CANCELED) {
                // Some item layouts lack the edit, delete and course-change views, so each is
                // looked up and hidden only when present.
                if (holder.itemView.findViewById(R.id.order_item_edit) != null) {
                    holder.itemView.findViewById(R.id.order_item_edit).setVisibility(View.GONE);
                    holder.itemView.findViewById(R.id.order_item_delete).setVisibility(View.GONE);
                }
                if (holder.itemView.findViewById(R.id.order_item_courseModify) != null) {
                    holder.itemView.findViewById(R.id.order_item_courseModify).setVisibility(View.GONE);
                }
                final OrderItem orderItem = (OrderItem) items.get(position - 1);
                // A null entry binds a placeholder "no items" row with the price and icon hidden.
                if (orderItem == null) {
                    ((TextView) holder.itemView.findViewById(R.id.order_item_quantity)).setText(null);
                    ((TextView) holder.itemView.findViewById(R.id.order_item_title)).setText(R.string.order_round_noItems);
                    holder.itemView.findViewById(R.id.order_item_icon).setVisibility(View.GONE);
                    holder.itemView.findViewById(R.id.order_item_price).setVisibility(View.GONE);
                    holder.itemView.findViewById(R.id.order_item_cents).setVisibility(View.GONE);
                } else {
                    final TextView quantity = holder.itemView.findViewById(R.id.order_item_quantity);
                    String title = orderItem.item.name;
                    String options = "";
                    for (MenuOption option : orderItem.ingredients) {
                        // Lists only changes from the default recipe: a removed base ingredient as
                        // a red " - name" and an added extra as a green " + name", appended as
                        // HTML to the item name.
                        if (option.baseIngredient && !option.selected || !option.baseIngredient && option.selected) {
                            options += "<font color=\"" + (option.selected ? "#22AA00" : "#FF2222") + "\"><b> " + (option.selected ? "+" : "-") + " </b></font>" + option.name;
                        }
                    }
                    if (options.length() > 0) {
                        title = title + options;
                    }
                    if (orderItem.item.quantityUnit != null) {
                        //fractional quantities are possible, multiply by step and unit
                        if (orderItem.item.increment < 1.) {
                            quantity.setText(String.format(Locale.getDefault(), "%.1f%s", orderItem.quantity * orderItem.item.increment, orderItem.item.quantityUnit.abbreviation));
                        } else {
                            quantity.setText(String.format(Locale.getDefault(), "%d%s", (int) (orderItem.quantity * orderItem.item.increment), orderItem.item.quantityUnit.abbreviation));
                        }
                    } else if (orderItem.item.deliveryOptionId != null) {
                        // Delivery, payment, promo-code and cover-charge lines show their kind in
                        // the course area instead of a quantity, except cover charges, which keep
                        // an "Nx" count and show the item name there.
                        quantity.setText("");
                        holder.itemView.findViewById(R.id.order_item_courseHolder).setVisibility(View.VISIBLE);
                        ((TextView) holder.itemView.findViewById(R.id.order_item_course)).setText(getString(R.string.order_delivery));
                    } else if (orderItem.item.paymentMethodId != null) {
                        quantity.setText("");
                        holder.itemView.findViewById(R.id.order_item_courseHolder).setVisibility(View.VISIBLE);
                        ((TextView) holder.itemView.findViewById(R.id.order_item_course)).setText(getString(R.string.order_payment));
                    } else if (orderItem.item.promoCodeId != null) {
                        quantity.setText("");
                        holder.itemView.findViewById(R.id.order_item_courseHolder).setVisibility(View.VISIBLE);
                        ((TextView) holder.itemView.findViewById(R.id.order_item_course)).setText(getString(R.string.order_promo_code));
                    } else if (orderItem.item.isCoverCharge) {
                        quantity.setText(String.format(Locale.getDefault(), "%dx", orderItem.quantity));
                        holder.itemView.findViewById(R.id.order_item_courseHolder).setVisibility(View.VISIBLE);
                        ((TextView) holder.itemView.findViewById(R.id.order_item_course)).setText(orderItem.item.name);
                    } else {
                        //simple and compact quantity multiplier only
                        quantity.setText(String.format(Locale.getDefault(), "%dx", orderItem.quantity));
                    }
                    ((TextView) holder.itemView.findViewById(R.id.order_item_title)).setText(Html.fromHtml(title));
                    ((TextView) holder.itemView.findViewById(R.id.order_item_price)).setText(
                            String.format(Locale.getDefault(), "%s%s %d%s",
                                    orderItem.totals < 0 ? "- " : "",
                                    session.currency,
                                    Math.abs(orderItem.totals / 100),
                                    DecimalFormatSymbols.getInstance().getDecimalSeparator()
                            )
                    );
                    ((TextView) holder.itemView.findViewById(R.id.order_item_cents)).setText(
                            String.format(Locale.getDefault(), "%02d",
                                    Math.abs(orderItem.totals % 100)
                            )
                    );
                    holder.itemView.findViewById(R.id.order_item_icon).setVisibility(View.VISIBLE);
                    holder.itemView.findViewById(R.id.order_item_price).setVisibility(View.VISIBLE);
                    holder.itemView.findViewById(R.id.order_item_cents).setVisibility(View.VISIBLE);
                    // The tag records which icon URL this holder expects, so a download that
                    // finishes after the holder was rebound to another item is ignored.
                    holder.itemView.findViewById(R.id.order_item_icon).setTag(orderItem.item.iconUrl);
                    // A cached bitmap on the menu item is reused, and the view gets a copy made
                    // with createBitmap.
                    if (orderItem.item.bitmap != null && !orderItem.item.bitmap.isRecycled()) {
                        ((ImageView) holder.itemView.findViewById(R.id.order_item_icon)).setImageBitmap(Bitmap.createBitmap(orderItem.item.bitmap));
                    } else if (orderItem.item.iconUrl != null && !orderItem.item.iconUrl.isEmpty()) {
                        ((ImageView) holder.itemView.findViewById(R.id.order_item_icon)).setImageBitmap(null);
                        // The icon view is cleared before the download so a recycled row does not
                        // keep showing the previous item's icon.
                        WebsiteConnector.getInstance().fetchFile(activity, orderItem.item.iconUrl, orderItem.item.lastModified, new WebsiteConnector.DownloadCallback() {
                            @Override
                            public void onStart() {
                            }

                            @Override
                            public void onResult(String error, String fileName) {
                                final ImageView imageView = holder.itemView.findViewById(R.id.order_item_icon);
                                // Drops the result when the view is gone, untagged, or now tagged
                                // with a different URL.
                                if (imageView == null || imageView.getTag() == null || ((String) imageView.getTag()).compareTo(orderItem.item.iconUrl) != 0) {
                                    return;
                                }
                                if (fileName != null) {
                                    // The loaded bitmap is cached on the menu item, so later binds
                                    // take the cached branch above.
                                    orderItem.item.bitmap = OrderManager.getInstance().loadFromFile(activity, fileName, (int) (activity.getResources().getDisplayMetrics().density * 70));
                                    imageView.setImageBitmap(Bitmap.createBitmap(orderItem.item.bitmap));
                                }
                            }
                        });
                    } else {
                        ((ImageView) holder.itemView.findViewById(R.id.order_item_icon)).setImageBitmap(null);
                    }
                }
                // Special lines keep the course area set above, regular items show a course label
                // only on the first item of each course, and the rest hide it because the views
                // are recycled.
                if (orderItem.item.deliveryOptionId != null || orderItem.item.paymentMethodId != null || orderItem.item.promoCodeId != null || orderItem.item.isCoverCharge) {
                    //do not display "course" detail
                    //display delivery/payment method text instead
                } else if (orderItem == null || !orderItem.startsCourse) {
                    holder.itemView.findViewById(R.id.order_item_courseHolder).setVisibility(View.GONE);
                } else {
                    holder.itemView.findViewById(R.id.order_item_courseHolder).setVisibility(View.VISIBLE);
                    ((TextView) holder.itemView.findViewById(R.id.order_item_course)).setText(getString(R.string.order_course, orderItem.course));
                }
            } else if (viewType == VT_ORDER_TOTALS_PAID_PART || viewType == VT_ORDER_TOTALS_PAID || viewType == VT_ORDER_TOTALS_UNPAID) {
                ((TextView) holder.itemView.findViewById(R.id.order_item_title)).setText(viewType == VT_ORDER_TOTALS_PAID_PART ? R.string.order_totalsPaid : (viewType == VT_ORDER_TOTALS_UNPAID ? R.string.order_totalsDue : R.string.order_paid));
                // The amount is the cent total stored by rebuildItems and is split into units and
                // cents like item prices.
                int amount = (int) items.get(position - 1);
                ((TextView) holder.itemView.findViewById(R.id.order_item_price)).setText(
                        String.format(Locale.getDefault(), "%s%s %d%s",
                                amount < 0 ? "- " : "",
                                session.currency,
                                Math.abs(amount / 100),
                                DecimalFormatSymbols.getInstance().getDecimalSeparator()
                        )
                );
                ((TextView) holder.itemView.findViewById(R.id.order_item_cents)).setText(
                        String.format(Locale.getDefault(), "%02d",
                                Math.abs(amount % 100)
                        )
                );
                // Amounts still due are red and the others use the label color. All three views
                // are set every time because holders are recycled across types.
                int color = viewType == VT_ORDER_TOTALS_UNPAID ? Color.RED : ContextCompat.getColor(activity, R.color.labelColor);
                ((TextView) holder.itemView.findViewById(R.id.order_item_title)).setTextColor(color);
                ((TextView) holder.itemView.findViewById(R.id.order_item_price)).setTextColor(color);
                ((TextView) holder.itemView.findViewById(R.id.order_item_cents)).setTextColor(color);
            } else if (viewType == VT_ORDER_FORM) {
            } else if (viewType == VT_ORDER_FORM_FIELD) {
                final FormField field = (FormField) items.get(position - 1);
                ((TextView) holder.itemView.findViewById(R.id.text)).setText(field.name);
                final EditText editView = holder.itemView.findViewById(R.id.edittext);
                // Form values are shown read-only.
                editView.setEnabled(false);
                if (field.type != null && field.type.startsWith("date")) {
                    boolean withTime = field.type.startsWith("date_time");
                    try {
                        // Date values are parsed with WebsiteConnector.DATE_FORMAT and shown in
                        // the local medium date format, with short time when the type starts with
                        // "date_time".
                        Date date = field.value == null || field.value.isEmpty() ? null : WebsiteConnector.DATE_FORMAT.parse(field.value);
                        editView.setText(date == null ? null : (withTime ? dateTimeFormat : dateFormat).format(date));
                    } catch (ParseException ex) {
                        Log.e(MenuFragment.class.getName(), ex.toString(), ex);
                        editView.setText("");
                        // An unparsable date shows empty and also clears the field's value in the
                        // model.
                        field.value = "";
                    }
                } else if (field.type != null && field.type.compareTo("select") == 0 && !field.options.isEmpty()) {
                    // A select value is an index into the newline-separated options. With options
                    // "Small\nLarge", the value "1" shows "Large", and any index outside the
                    // options shows empty.
                    final String[] options = field.options.split("\n");
                    editView.setOnClickListener(null);
                    editView.setText(field.value != null && !field.value.isEmpty() && Integer.parseInt(field.value) >= 0 && Integer.parseInt(field.value) < options.length ? options[Integer.parseInt(field.value)] : "");
                } else {
                    editView.setText(field.value);
                }
            } else if (viewType == VT_ORDER_CANCELABLE || viewType == VT_ORDER_CANCELABLE_EXTERNAL || viewType == VT_ORDER_PAYABLE) {
                final Order order = (Order) items.get(position - 1);
                if (viewType == VT_ORDER_CANCELABLE || viewType == VT_ORDER_CANCELABLE_EXTERNAL) {
                    holder.itemView.findViewById(R.id.order_item_cancel).setVisibility(View.VISIBLE);
                    holder.itemView.findViewById(R.id.order_item_cancel).setOnClickListener((btn) -> {
                        // Cancelling asks for confirmation first. Only a result of exactly true
                        // counts as success, and anything else shows the error.
                        activity.showConfirmDialog(getString(R.string.order_cancelConfirm), R.string.order_cancel, (dialog, which) -> {
                            loadingView.showWithMessage(R.string.order_canceling);
                            OrderManager.getInstance().cancelOrder(getContext(), order, session, (error, result) -> {
                                activity.runOnUiThread(() -> {
                                    loadingView.hide();
                                    if (error == null && result != null && result == true) {
                                        //session status becomes the lowest status of its orders
                                        Order.OrderStatus status = Order.OrderStatus.Unknown;
                                        for (Order iOrder : orders) {
                                            if (status == Order.OrderStatus.Unknown) {
                                                status = iOrder.status;
                                            } else {
                                                status = Order.OrderStatus.fromCode(Math.min(status.getCode(), iOrder.status.getCode()));
                                            }
                                        }
                                        session.status = status;
                                        // Rebuilding checks cancelability and payment state again,
                                        // so the action row may change or disappear.
                                        rebuildItems();
                                        notifyDataSetChanged();
                                    } else {
                                        activity.showAlert(error);
                                    }
                                });
                            });
                        }, R.string.label_cancel, null);
                    });
                } else {
                    holder.itemView.findViewById(R.id.order_item_cancel).setVisibility(View.GONE);
                }

                // The pay button appears only on the pay-only and cancel-plus-pay rows.
                if (viewType != VT_ORDER_PAYABLE && viewType != VT_ORDER_CANCELABLE_EXTERNAL) {
                    holder.itemView.findViewById(R.id.order_item_pay).setVisibility(View.GONE);
                } else {
                    holder.itemView.findViewById(R.id.order_item_pay).setVisibility(View.VISIBLE);
                    holder.itemView.findViewById(R.id.order_item_pay).setOnClickListener((btn) -> {
                        loadingView.showWithMessage(R.string.order_payment_preparing);
                        // The first payment request sends no payment method.
                        String paymentMethodId = null;
                        OrderManager.getInstance().createPayment(getContext(), order, session, paymentMethodId, (error, response) -> {
                            activity.runOnUiThread(() -> {
                                loadingView.hide();
                                if (response != null && response.first != null && error == null) {
                                    //Order payment has begun!
                                    startOrderPayment(order, response.first);
                                    return;
                                }
                                // An error with a result that has no uid but does name a payment
                                // method, plus a second value, is treated as needing a method. The
                                // message is shown for confirmation, and on submit the method is
                                // applied to the order, the rows are rebuilt and the payment is
                                // requested again with that method.
                                if (response != null && response.first != null && error != null && (response.first.uid == null || response.first.uid.isEmpty()) && (response.first.paymentMethodId != null && !response.first.paymentMethodId.isEmpty()) && response.second != null) {
                                    activity.showConfirmDialog(error, R.string.label_submit, (dialog, which) -> {
                                        order.applyPaymentMethod(response.second);
                                        rebuildItems();
                                        notifyDataSetChanged();
                                        loadingView.showWithMessage(R.string.order_payment_preparing);
                                        OrderManager.getInstance().createPayment(getContext(), order, session, response.first.paymentMethodId, (error2, response2) -> {
                                            activity.runOnUiThread(() -> {
                                                loadingView.hide();
                                                if (error2 == null && response2 != null && response2.first != null) {
                                                    //Order payment has begun!
                                                    startOrderPayment(order, response2.first);
                                                    return;
                                                }
                                                activity.showAlert(error2);
                                            });
                                        });
                                    }, R.string.label_cancel, null);
                                    return;
                                }
                                // Any other outcome shows the error, including a success that came
                                // without a payment result.
                                activity.showAlert(error);
                            });
                        });
                    });
                }
            }
        }

        @NonNull
        @Override
        public SimpleViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // The base adapter's holder is kept for types not matched below, and each type matched
            // here replaces it with a freshly inflated row.
            SimpleViewHolder holder = super.onCreateViewHolder(parent, viewType);
            if (viewType == VT_ORDER_ITEM || viewType == VT_ORDER_ITEM_CANCELED) {
                holder = new SimpleViewHolder(inflater.inflate(R.layout.view_order_item, parent, false));
                // Only the strike-through bit of each text view's paint flags changes. It is
                // cleared for normal items and set for canceled or rejected ones, and the other
                // flags are left as they were.
                int[] textViewIds = new int[]{
                        R.id.order_item_cents,
                        R.id.order_item_price,
                        R.id.order_item_title,
                        R.id.order_item_quantity,
                };
                //canceled and rejected items are struck through
                for (int i = 0; i < textViewIds.length; ++i) {
                    ((TextView) holder.itemView.findViewById(textViewIds[i])).setPaintFlags(
                            viewType == VT_ORDER_ITEM ?
                                    (((TextView) holder.itemView.findViewById(textViewIds[i])).getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG)
                                    :
                                    (((TextView) holder.itemView.findViewById(textViewIds[i])).getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG)
                    );
                }
            } else if (viewType == VT_ORDER_ROUND_TITLE) {
                holder = new SimpleViewHolder(inflater.inflate(R.layout.view_order_header, parent, false));
            } else if (viewType == VT_ORDER_TOTALS_PAID || viewType == VT_ORDER_TOTALS_UNPAID) {
                holder = new SimpleViewHolder(inflater.inflate(R.layout.view_order_totals, parent, false));
            } else if (viewType == VT_ORDER_TOTALS_PAID_PART) {
                holder = new SimpleViewHolder(inflater.inflate(R.layout.view_order_totals_paid, parent, false));
            } else if (viewType == VT_ORDER_FORM_FIELD) {
                holder = new SimpleViewHolder(inflater.inflate(R.layout.view_order_form_edittext, parent, false));
            } else if (viewType == VT_ORDER_FORM) {
                holder = new SimpleViewHolder(inflater.inflate(R.layout.view_order_form, parent, false));
            } else if (viewType == VT_ORDER_CANCELABLE || viewType == VT_ORDER_CANCELABLE_EXTERNAL || viewType == VT_ORDER_PAYABLE) {
                // Cancel-only, cancel-plus-pay and pay-only rows share one layout, and
                // onBindViewHolder shows or hides its cancel and pay buttons by type.
                holder = new SimpleViewHolder(inflater.inflate(R.layout.view_order_cancel, parent, false));
            } else if (viewType == VT_ORDER_ITEM_PAID) {
                holder = new SimpleViewHolder(inflater.inflate(R.layout.view_order_item_paid, parent, false));
            }
            return holder;
        }
    }
}
