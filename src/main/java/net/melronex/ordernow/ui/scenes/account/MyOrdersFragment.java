/*
 * Shows a paged list of Tab records fetched through OrderManager.loadSessions, with one row for
 * each record. onCreateView sets up the list, starts the first request at offset 0 and appends the
 * result to the orders list. OrdersAdapter reads that same list to build each row, and it asks for
 * the next page when a bind comes near the end. The loading and allLoaded fields are shared by the
 * fragment and the adapter so that only one page request runs at a time. Each callback is posted
 * to the UI thread before it touches the list or any view.
 */
package net.melronex.ordernow.ui.scenes.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import java.text.DateFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

import net.melronex.appcore.ui.view.CustomRecyclerView;
import net.melronex.ordernow.api.OrderManager;
import net.melronex.ordernow.model.Tab;
import net.melronex.ordernow.ui.scenes.BaseFragment;
import net.melronex.ordernow.ui.utils.LoadingView;
import net.melronex.ordernow_taurus.R;

import app.lib.base.util.JsonHelper;

public class MyOrdersFragment extends BaseFragment {
    /**
     * Backing list for the adapter and the click listener; it is only ever appended to, so an
     * adapter position is also the index into this list.
     */
    private ArrayList<Tab> orders;
    private View rootView;
    private DateFormat dateFormat;
    /**
     * True while a page request is outstanding; the paging check in onBindViewHolder skips new
     * requests while it is set.
     */
    private boolean loading = false;
    /**
     * Set once a page comes back with zero items; after that no more pages are requested.
     */
    private boolean allLoaded = false;

    @Override public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        title = activity.getString (R.string.profile_myOrdersButton);
        activity.setTitle (title);
        rootView = inflater.inflate (R.layout.fragment_account_my_orders, container, false);
        CustomRecyclerView list = rootView.findViewById (R.id.list);
        list.setAdapter (new OrdersAdapter ());
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager (activity);
        linearLayoutManager.setOrientation (LinearLayoutManager.VERTICAL);
        list.setLayoutManager (linearLayoutManager);
        // The clicked position is used directly as the index into orders.
        list.setOnItemClickListener ((view, i) -> activity.pushFragment (new OrderListFragment (orders.get (i))));

        LoadingView loadingView = rootView.findViewById (R.id.orders_loading);
        // One formatter is reused for every row: medium date, short time, in the default locale.
        dateFormat = DateFormat.getDateTimeInstance (DateFormat.MEDIUM, DateFormat.SHORT);

        loadingView.showWithMessage (R.string.profile_myOrders_loading);
        // Set before the request starts, so that a bind during the first load cannot also start a
        // request at offset 0.
        loading = true;
        orders = new ArrayList<> ();
        OrderManager.getInstance ().loadSessions (activity, 0, (error, result) -> activity.runOnUiThread (() -> {
            loadingView.hide ();
            loading = false;
            // A null result is treated as a failure even when error is null, so showAlert may be
            // handed a null.
            if (error != null || result == null) {
                activity.showAlert (error);
            } else {
                // An empty page marks the end. For example, a first page of 0 items stops paging,
                // and getItemCount then shows the empty view.
                allLoaded = (result.size () == 0);
                orders.addAll (result);
            }
            // Runs on failure as well, so the list redraws and getItemCount re-evaluates the
            // empty-state view.
            list.getAdapter ().notifyDataSetChanged ();
        }));
        return rootView;
    }

    public class OrdersAdapter extends CustomRecyclerView.HeaderFooterAdapter<CustomRecyclerView.SimpleViewHolder> {
        private LayoutInflater inflater;

        public OrdersAdapter () {
            inflater = LayoutInflater.from (activity);
        }

        @Override public CustomRecyclerView.SimpleViewHolder onCreateViewHolder (ViewGroup parent, int type) {
            return new CustomRecyclerView.SimpleViewHolder (inflater.inflate (R.layout.view_account_session, parent, false));
        }

        @Override public void onBindViewHolder (CustomRecyclerView.SimpleViewHolder holder, int position) {
            synchronized (this) {
                // load the next page when nearing the end of the list
                if (!loading && !allLoaded && position >= getItemCount () - 8) {
                    loading = true;
                    OrderManager.getInstance ().loadSessions (activity, getItemCount (), (error, result) -> activity.runOnUiThread (() -> {
                        synchronized (this) {
                            loading = false;
                            // On failure only loading is reset and allLoaded stays false, so the
                            // next bind near the end tries the same offset again.
                            if (error == null && result != null) {
                                allLoaded = (result.size () == 0);
                                orders.addAll (result);
                                notifyDataSetChanged ();
                            }
                        }
                    }));
                }
            }

            Tab order = orders.get (position);
            View itemView = holder.itemView;
            TextView view = itemView.findViewById (R.id.account_session_bar);
            // Falls back to the unknown-bar string when barName is null or empty.
            view.setText (order.barName != null && !order.barName.isEmpty () ? order.barName : getString (R.string.order_unknownBar));

            view = itemView.findViewById (R.id.account_session_date);
            view.setText (dateFormat.format (order.createdTime));

            view = itemView.findViewById (R.id.account_session_orders);
            // The count is followed by the singular phrase "order_oc" only when ordersNo is 1, and
            // by "orders_oc" otherwise. An empty phrase falls back to the matching string
            // resource. For example, 3 orders gives "3 " plus the plural word.
            view.setText (String.format (Locale.getDefault (), "%d %s", order.ordersNo, order.ordersNo == 1 ? (JsonHelper.getString (order.phrases, "order_oc").isEmpty () ? getString (R.string.profile_myOrders_order) : JsonHelper.getString (order.phrases, "order_oc")) : (JsonHelper.getString (order.phrases, "orders_oc").isEmpty () ? getString (R.string.profile_myOrders_orders) : JsonHelper.getString (order.phrases, "orders_oc"))));

            view = itemView.findViewById (R.id.account_session_price);
            // totals is handled in hundredths. This view gets the sign, the currency, the whole
            // units and the locale's decimal separator. Java division truncates toward zero, so
            // -1250 gives Math.abs(-12) = 12, and the text is "- " + currency + " 12" followed by
            // the separator.
            view.setText (String.format (Locale.getDefault (), "%s%s %d%s", (order.totals < 0 ? "- " : ""), order.currency, Math.abs (order.totals / 100), DecimalFormatSymbols.getInstance ().getDecimalSeparator ()));

            view = itemView.findViewById (R.id.account_session_price_cents);
            // The cents go in their own view. Math.abs(-1250 % 100) is 50, and %02d pads a value
            // such as 5 to "05".
            view.setText (String.format (Locale.getDefault (), "%02d", Math.abs (order.totals % 100)));

            itemView.findViewById (R.id.account_session_status).setVisibility (View.VISIBLE);
            itemView.findViewById (R.id.account_session_status_dot).setVisibility (View.VISIBLE);
            switch (order.status) {
                case Unknown:
                case New:
                    itemView.findViewById (R.id.account_session_status_dot).setBackgroundResource (R.drawable.status_dot_new);
                    view = itemView.findViewById (R.id.account_session_status);
                    // Unknown and New share a branch. An order with a table shows pending.
                    // Otherwise it shows confirmed if dateConfirmed is set, and to-confirm if it
                    // is not.
                    view.setText ((order.tableId != null && !order.tableId.isEmpty () ? R.string.order_status_pending : (order.dateConfirmed != null ? R.string.order_status_confirmed : R.string.order_status_toConfirm)));
                    break;
                case Seen:
                    itemView.findViewById (R.id.account_session_status_dot).setBackgroundResource (R.drawable.status_dot_seen);
                    view = itemView.findViewById (R.id.account_session_status);
                    view.setText (R.string.order_status_seen);
                    break;
                case Preparing:
                    itemView.findViewById (R.id.account_session_status_dot).setBackgroundResource (R.drawable.status_dot_preparing);
                    view = itemView.findViewById (R.id.account_session_status);
                    view.setText (R.string.order_status_preparing);
                    break;
                case Done:
                    itemView.findViewById (R.id.account_session_status_dot).setBackgroundResource (R.drawable.status_dot_done
                    );
                    view = itemView.findViewById (R.id.account_session_status);
                    // A table order, or an order with no address, shows done. Only an order with
                    // an address and no table shows on-its-way.
                    view.setText (((order.tableId != null && !order.tableId.isEmpty ()) || order.address == null) ? R.string.order_status_done : R.string.order_status_onItsWay);
                    break;
                case Concluded:
                    // Both the dot and the text depend on paid, choosing between concluded and
                    // to-pay.
                    itemView.findViewById (R.id.account_session_status_dot).setBackgroundResource (order.paid ? R.drawable.status_dot_concluded : R.drawable.status_dot_to_pay);
                    view = itemView.findViewById (R.id.account_session_status);
                    view.setText (order.paid ? R.string.order_status_concluded : R.string.order_status_toPay);
                    break;
                case Rejected:
                    itemView.findViewById (R.id.account_session_status_dot).setBackgroundResource (R.drawable.status_dot_rejected);
                    view = itemView.findViewById (R.id.account_session_status);
                    view.setText (R.string.order_status_rejected);
                    break;
                case Canceled:
                case CanceledConfirmed:
                    itemView.findViewById (R.id.account_session_status_dot).setBackgroundResource (R.drawable.status_dot_canceled);
                    view = itemView.findViewById (R.id.account_session_status);
                    view.setText (R.string.order_status_canceled);
                    break;
            }

            // A non-empty tableId means a table order: the label and value show the table, and the
            // date and address blocks are hidden.
            if (order.tableId != null && !order.tableId.isEmpty ()) {
                view = itemView.findViewById (R.id.account_session_table_label);
                view.setText (JsonHelper.getString (order.phrases, "position").isEmpty () ? getString (R.string.order_table) : JsonHelper.getString (order.phrases, "position"));

                view = itemView.findViewById (R.id.account_session_table);
                view.setText (order.tableName);

                // Both holders are hidden explicitly because the row view may be reused from a
                // delivery or take-away row that had them visible.
                itemView.findViewById (R.id.account_session_confirm_date_holder).setVisibility (View.GONE);
                itemView.findViewById (R.id.account_session_confirm_address_holder).setVisibility (View.GONE);
            } else {
                itemView.findViewById (R.id.account_session_confirm_date_holder).setVisibility (View.VISIBLE);

                view = itemView.findViewById (R.id.account_session_table_label);
                // Without a table, the label row shows the order type, and the value is take-away
                // or delivery depending on whether address is null.
                view.setText (String.format (Locale.getDefault (), "%s:", getString (R.string.order_type)));

                view = itemView.findViewById (R.id.account_session_table);
                view.setText ((order.address == null) ? (JsonHelper.getString (order.phrases, "takeAway").isEmpty () ? getString (R.string.order_type_takeAway) : JsonHelper.getString (order.phrases, "takeAway")) : (JsonHelper.getString (order.phrases, "delivery").isEmpty () ? getString (R.string.order_type_delivery) : JsonHelper.getString (order.phrases, "delivery")));

                view = itemView.findViewById (R.id.account_session_confirm_date);
                // The confirmation time is shown if there is one, and the order date otherwise.
                view.setText (dateFormat.format (order.dateConfirmed != null ? order.dateConfirmed : order.date));

                if (order.address != null) {
                    itemView.findViewById (R.id.account_session_confirm_address_holder).setVisibility (View.VISIBLE);
                    view = itemView.findViewById (R.id.account_session_confirm_address_label);
                    view.setText (JsonHelper.getString (order.phrases, "destination").isEmpty () ? getString (R.string.order_destination) : JsonHelper.getString (order.phrases, "destination"));

                    view = itemView.findViewById (R.id.account_session_confirm_address_name);
                    // A null address name becomes an empty string, so a reused row does not keep
                    // the previous text.
                    view.setText (order.address.name != null ? order.address.name : "");
                    view = itemView.findViewById (R.id.account_session_confirm_address);
                    view.setText (order.address.getFullAddress (getContext ()));
                } else
                    itemView.findViewById (R.id.account_session_confirm_address_holder).setVisibility (View.GONE);
            }
        }

        @Override public int getItemCount () {
            // Each call also toggles the empty-state view, so showing or hiding it depends on how
            // often RecyclerView asks for the count.
            int count = orders.size ();
            rootView.findViewById (R.id.orders_empty).setVisibility (count == 0 ? View.VISIBLE : View.GONE);
            return count;
        }

    }
}
