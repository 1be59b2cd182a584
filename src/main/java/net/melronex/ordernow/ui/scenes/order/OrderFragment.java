/*
 * Shows the shop order screen as one RecyclerView with two tabs. Segment 1 is the open cart, which
 * is always the last entry of OrderManager.orders. Segment 0 lists the earlier submitted rounds,
 * newest first. OrderAdapter.rebuildItems first brings the cart's address, delivery option,
 * payment method, promo code and form into line with the shop. It then fills two pairs of type and
 * item lists, and getItemCount, getItemViewType and onBindViewHolder read whichever pair
 * selectedSegment picks. Row taps reach onItemClick, which opens the pickers or runs the submit,
 * payment and leave flows. Every change to the model must be followed by rebuildItems and then
 * notifyDataSetChanged.
 */
package net.melronex.ordernow.ui.scenes.order;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker;
import com.github.florent37.singledateandtimepicker.widget.WheelPicker;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import app.net.PaymentHandler;
import app.net.WebsiteConnector;

import common.ui.view.ViewUtils;

import net.melronex.appcore.ui.view.CustomRecyclerView;
import net.melronex.appcore.ui.view.CustomRecyclerView.SimpleViewHolder;
import net.melronex.ordernow.api.OrderManager;
import net.melronex.ordernow.model.ConsumerAddress;
import net.melronex.ordernow.model.FormField;
import net.melronex.ordernow.model.MenuItem2;
import net.melronex.ordernow.model.MenuOption;
import net.melronex.ordernow.model.Order;
import net.melronex.ordernow.model.OrderForm;
import net.melronex.ordernow.model.OrderItem;
import net.melronex.ordernow.model.PaymentMethod2;
import net.melronex.ordernow.model.PaymentResult;
import net.melronex.ordernow.model.ServiceOption;
import net.melronex.ordernow.ui.scenes.BaseFragment;
import net.melronex.ordernow.ui.scenes.HomeActivity;
import net.melronex.ordernow.ui.scenes.account.AccountAddressesFragment;
import net.melronex.ordernow.ui.scenes.account.AccountLoginFragment;
import net.melronex.ordernow.ui.scenes.menu.QuantityActivity;
import net.melronex.ordernow.ui.utils.LoadingView;
import net.melronex.ordernow.ui.utils.StringPicker;
import net.melronex.ordernow_taurus.R;

import org.json.JSONObject;

/**
 * Screen controller for the cart and its earlier rounds. It receives row taps through
 * OnItemClickListener. It also acts as the OrderManager notification callback between onResume and
 * onPause, and onResult rebuilds the rows whenever a notification arrives.
 */
public class OrderFragment extends BaseFragment implements CustomRecyclerView.OnItemClickListener, OrderManager.ResultCallback<Object> {
    /**
     * 1 selects the current cart and 0 the earlier rounds. The value chooses which list pair the
     * adapter reads, and onItemClick ignores every tap unless it is 1.
     */
    private int selectedSegment = 1;
    private OrderAdapter adapter;
    private CustomRecyclerView orderList;
    /**
     * Index 0 is the previous-rounds button and index 1 the current-cart button, set in
     * onCreateView. Other code tests whether button 0 is visible to tell a table order from a
     * delivery or takeaway order, because onCreateView hides it for the latter.
     */
    private Button[] segmentButtons;
    /**
     * Toolbar button handed in through handleButton. It toggles editMode, and selectSegment shows
     * it only for a non-empty cart.
     */
    private Button modifyButton;
    /**
     * Payment methods allowed for the cart's service mode, rebuilt by refreshPaymentMethods. It
     * stays null until the first rebuild.
     */
    private ArrayList<PaymentMethod2> availablePayments;
    /**
     * Delivery options matching the cart's address, set by updateDeliveryOptions. Null means there
     * is no saved address, or the shop has no options. An empty list means an address is set but
     * no option fits it, and rebuildItems treats that case as a reset.
     */
    private ArrayList<ServiceOption> deliveryOptions;
    private TextView tableText;
    private LoadingView loadingView;
    /**
     * When true, cart item rows show their edit and delete buttons. The modify button flips it and
     * then only redraws the rows, without rebuilding them.
     */
    private boolean editMode;

    /**
     * Handler of the most recent in-app payment. onActivityResult forwards every activity result
     * to it, so the payment flow can receive the results of screens it opened itself.
     */
    private PaymentHandler pendingRequest;

    /**
     * Handles the back key without popping this screen, because it always returns false. A table
     * chosen inside a shop with areas is dropped and both tab stacks are reset. Otherwise the user
     * is just sent to the menu tab.
     */
    @Override
    public boolean allowsBack() {
        // Clearing the menu stack before selecting the menu tab makes that tab open at its root.
        // The order stack is cleared after the tab switch.
        if(OrderManager.getInstance().currentShop.areas != null && OrderManager.getInstance().currentShop.table != null) {
            OrderManager.getInstance().setTable(null);
            activity.clearStack(R.id.navigation_menu);
            activity.bottomNav.setSelectedItemId(R.id.navigation_menu);
            activity.clearStack(R.id.navigation_order);
        } else
            activity.bottomNav.setSelectedItemId(R.id.navigation_menu);
        return false;
    }

    /**
     * Ends the visit. With areas and a chosen table it only forgets the table locally and resets
     * navigation. With confirm true it first asks, and the positive button calls back in with
     * false. With false it runs the server checkout.
     */
    public void leaveOrder(boolean confirm) {
        if(OrderManager.getInstance().currentShop.areas != null && OrderManager.getInstance().currentShop.table != null) {
            OrderManager.getInstance().setTable(null);
            activity.clearStack(R.id.navigation_menu);
            activity.bottomNav.setSelectedItemId(R.id.navigation_menu);
            activity.clearStack(R.id.navigation_order);
        } else {
            if(confirm) {
                // The message and the positive label depend on tableId: "leave table" when it is
                // set, "leave premise" when it is null. The positive action shows the checkout
                // loading message and then recurses with confirm false.
                AlertDialog dialog = activity.showConfirmDialog(activity.getString(OrderManager.getInstance().currentShop.tableId != null ? R.string.dialog_leaveTable : R.string.dialog_leavePremise), OrderManager.getInstance().currentShop.tableId != null ? R.string.label_leave : R.string.order_leavePremise, (dialogInterface, which) -> {
                    loadingView.showWithMessage(R.string.menu_checkoutLoading);
                    leaveOrder(false);
                }, R.string.label_cancel, null);
                // Both dialog buttons are tinted with the shop's theme colour, as in every other
                // confirm dialog on this screen.
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(OrderManager.getInstance().currentShop.themeColor);
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(OrderManager.getInstance().currentShop.themeColor);
            } else {
                loadingView.show();
                // The checkout result is moved to the UI thread before any view is touched. Result
                // is a Boolean, and only a non-null true counts as success.
                OrderManager.getInstance().checkout(activity, (error, result) -> activity.runOnUiThread(() -> {
                    loadingView.hide();

                    if (error == null && result != null && result) {
                        // On success the shop styling is undone: the content views are reset and
                        // the navigation tint goes back to the app's primary colour. Both tab
                        // stacks are cleared before the user is sent to the menu tab.
                        ViewUtils.resetView(activity.getWindow().getDecorView().findViewById(android.R.id.content));
                        activity.applyNavigationTint(null, ContextCompat.getColor(activity, R.color.colorPrimary));

                        activity.clearStack(R.id.navigation_order);
                        activity.clearStack(R.id.navigation_menu);

                        activity.bottomNav.setSelectedItemId(R.id.navigation_menu);
                    } else if (error == null)
                        activity.showAlertRes(R.string.connector_requestError);
                    else
                        activity.showAlert(error);
                }));
            }
        }
    }

    /**
     * Starts the in-app payment that the server prepared. PaymentHandler gets the result data and
     * an empty JSON object, and the handler is kept in pendingRequest so onActivityResult can
     * reach it. On failure or on a null result the user is told the order went through without
     * payment. On success a confirmation is shown. Both paths end on the earlier-rounds tab when
     * it exists, or else leave the order.
     */
    private void processPayment(Order currentOrder, PaymentResult paymentResult) {
        loadingView.show();
        pendingRequest = PaymentHandler.create(paymentResult.data, activity, new JSONObject(), (paymentError, result) -> activity.runOnUiThread(() -> {
            loadingView.hide();

            if(paymentError != null || result == null) {
                // Segment 1 means this payment started right after a submit from the cart. Segment
                // 0 means it started from the pay button of an earlier round, where only the rows
                // need refreshing.
                if(selectedSegment == 1) {
                    // The table wording is chosen unless tableId is null or empty and no table
                    // object is set.
                    activity.showAlertResWithListener((OrderManager.getInstance().currentShop.tableId == null || OrderManager.getInstance().currentShop.tableId.isEmpty()) && OrderManager.getInstance().currentShop.table == null?R.string.order_submitted_noPayment:R.string.order_submitted_noPayment_table, (dialog, which) -> {
                        // Button 0 is visible only for table orders. Those orders move to the
                        // earlier-rounds tab, where the new round now appears. Delivery and
                        // takeaway orders end with checkout instead.
                        if(segmentButtons[0].getVisibility() == View.VISIBLE) {
                            // selectSegment already rebuilds and redraws. The two adapter calls
                            // after it cover the case where segment 0 was already selected.
                            if(selectedSegment != 0)
                                selectSegment(0);
                            adapter.rebuildItems();
                            adapter.notifyDataSetChanged();
                        } else
                            leaveOrder(false);
                    });
                } else {
                    adapter.rebuildItems();
                    adapter.notifyDataSetChanged();
                }
            } else
                activity.showAlertWithListener(segmentButtons[0].getVisibility() == View.VISIBLE ? activity.getString(R.string.order_payment_confirm) : activity.getString(R.string.order_payment_confirmOrder), (dialog, which) -> {
                    // After a cart submit, table orders switch to the rounds tab. Other orders
                    // leave, and the early return skips the rebuild because leaveOrder(false)
                    // takes over the screen.
                    if(selectedSegment == 1) {
                        if (segmentButtons[0].getVisibility() == View.VISIBLE) {
                            if (selectedSegment != 0)
                                selectSegment(0);
                        } else {
                            leaveOrder(false);
                            return;
                        }
                    }
                    adapter.rebuildItems();
                    adapter.notifyDataSetChanged();
                });
        }));
    }

    /**
     * Kept as a field because the button and keyboard handlers run later and need the dialog's
     * window and its positive button. It is assigned from showViewDialog before any of them can
     * run.
     */
    private AlertDialog promoDialog;
    /**
     * Opens the promo code input dialog. It is used by the PROMO_CODE_VIEW row and by the modify
     * button on an applied promo line in the cart.
     */
    private View.OnClickListener promoCodeListener = v -> {
        LinearLayout layout = (LinearLayout)LayoutInflater.from(activity).inflate(R.layout.view_alert_input, null);
        TextView text = layout.findViewById(R.id.text);
        text.setText(R.string.order_promo_code_dialog);
        text.setMaxLines(Integer.MAX_VALUE);
        EditText edit = layout.findViewById(R.id.editText);
        edit.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        edit.setInputType(InputType.TYPE_CLASS_TEXT);
        edit.setSingleLine(true);

        promoDialog = activity.showViewDialog(layout, R.string.label_submit, (dialog, which) -> {
            activity.hideKeyboardFromWindow(promoDialog.getWindow());
            edit.clearFocus();

            // The last entry of orders is the cart being edited.
            Order order = OrderManager.getInstance().orders.get(OrderManager.getInstance().orders.size() - 1);
            // An empty entry removes the current promo code locally. No server call is made, and
            // the cart is saved and redrawn at once.
            if(edit.getText().length() == 0) {
                order.applyPromoCode(null);
                OrderManager.getInstance().saveCurrentOrder(activity);
                adapter.rebuildItems();
                adapter.notifyDataSetChanged();
            } else {
                // The entered code is checked through OrderManager and applied to the cart. The
                // code counts as invalid when the order still finds no promo code after applying
                // it, and the user is told so. The rows are rebuilt either way, because the promo
                // line and the totals may change.
                OrderManager.getInstance().loadPromoCode(activity, edit.getText().toString(), (error, promoCode) -> activity.runOnUiThread(() -> {
                    if (error != null) {
                        loadingView.hide();
                        activity.showAlert(error);
                    } else {
                        order.applyPromoCode(promoCode);
                        OrderManager.getInstance().saveCurrentOrder(activity);
                        if (order.findPromoCode() == null)
                            activity.showAlertRes(R.string.order_promo_code_invalid);
                        adapter.rebuildItems();
                        adapter.notifyDataSetChanged();
                    }
                }));
            }
        }, R.string.label_cancel, (dialog, which) -> {
            activity.hideKeyboardFromWindow(promoDialog.getWindow());
            edit.clearFocus();
        });

        // The keyboard's Go action clicks the dialog's positive button, so pressing Enter submits
        // exactly as the button does.
        edit.setImeOptions(EditorInfo.IME_ACTION_GO);
        edit.setOnEditorActionListener((v2, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_GO) {
                promoDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                return true;
            }
            return false;
        });
    };

    /**
     * Dispatches taps by row type, and only on the cart tab. SUBMIT_VIEW runs the checks and the
     * submit flow. ADDRESS_VIEW and PAYMENT_VIEW open picker screens. DATE_VIEW opens a date-time
     * wheel, FORM_INPUT_VIEW expands the tapped input, and LEAVE and PROMO delegate to their own
     * handlers.
     */
    @Override
    public void onItemClick(View itemView, int position) {
        if (selectedSegment == 1) {
            switch (adapter.getItemViewType(position)) {
                case OrderAdapter.LEAVE_VIEW: leaveOrder(true); break;
                case OrderAdapter.PROMO_CODE_VIEW: promoCodeListener.onClick(itemView); break;
                case OrderAdapter.SUBMIT_VIEW: {
                    // The submit flow runs on the cart, the last order.
                    Order cart = OrderManager.getInstance().orders.get(OrderManager.getInstance().orders.size()-1);
                    // Shops that skip the delivery date hide the date row for delivery. The date
                    // is then set to now, so the missing-date check below passes.
                    if(cart.address != null && OrderManager.getInstance().currentShop.deliverySkipDate)
                        cart.date = new Date();

                    // Counts the orders whose status is still before Rejected, the cart included.
                    // The cover charge prompt appears only when this count is 1. For example,
                    // orders [rejected round, cart] count 1, and [open round, cart] count 2.
                    int ordersCount = 0;
                    for(Order order : OrderManager.getInstance().orders)
                        if(order.status.ordinal() < Order.OrderStatus.Rejected.ordinal())
                            ordersCount++;

                    // isInvalid is set in rebuildItems for items that do not fit the chosen
                    // service type. Any such item blocks submission.
                    boolean hasInvalidItem = false;
                    for(OrderItem item : cart.items)
                        if(item.item.isInvalid) {
                            hasInvalidItem = true;
                            break;
                        }

                    // Holds the string resource id of the form message to show, or 0 when the form
                    // has no problem.
                    int formError = 0;
                    if (cart.orderForm != null)
                        for (FormField field : cart.orderForm.fields) {
                            // Rows whose type starts with "text" only display text, so they are
                            // never mandatory. continue keeps scanning so every empty mandatory
                            // field gets flagged. field.hasError turns the field title red when
                            // bound.
                            if (field.mandatory && (field.value == null || field.value.isEmpty()) && field.type != null && !field.type.startsWith("text")) {
                                formError = R.string.dialog_fillMandatoryContactFormFields;
                                field.hasError = true;
                                continue;
                            }

                            // An invalid email overrides any earlier mandatory-field message, and
                            // the break ends the scan. Mandatory fields after the email row are
                            // not flagged until the next attempt.
                            if (field.type != null && field.type.compareTo("email") == 0 && field.value != null && !Patterns.EMAIL_ADDRESS.matcher(field.value).matches()) {
                                formError = R.string.dialog_emailNotValid;
                                field.hasError = true;
                                break;
                            }
                        }

                    // Read once here. The submit callback below later decides from it whether an
                    // in-app payment follows.
                    PaymentMethod2 paymentMethod = cart.getPaymentMethod();

                    // The checks run in this order, and only the first one that fails shows its
                    // message: invalid items, a missing date, no payment method chosen, no
                    // delivery address chosen, form errors, then the cover charge prompt. The
                    // submit runs only when every check passes.
                    if (hasInvalidItem) {
                        activity.showAlertRes(R.string.order_error_invalidItems);
                    } else if (OrderManager.getInstance().currentShop.tableId == null && OrderManager.getInstance().currentShop.table == null && cart.date == null) {
                        activity.showAlertRes(R.string.order_selectDate);
                    } else if (availablePayments != null && availablePayments.size() > 0 && (paymentMethod == null || paymentMethod.uid == null || paymentMethod.uid.isEmpty())) {
                        activity.showAlertRes(R.string.order_selectPaymentMethod);
                    } else if ((OrderManager.getInstance().currentShop.tableId == null && OrderManager.getInstance().currentShop.table == null) && (cart.address != null && (cart.address.uid == null || cart.address.uid.isEmpty()))) {
                        activity.showAlertRes(R.string.order_selectAddress);
                    } else if (formError != 0) {
                        // Redrawing lets the form rows pick up the hasError flags set above, which
                        // turn their titles red.
                        activity.showAlertRes(formError);
                        adapter.notifyDataSetChanged();
                    } else if (OrderManager.getInstance().currentShop.zoneCoverCharge > 0 && cart.findCoverChargeItem() == null && ordersCount == 1) {
                        LinearLayout layout = (LinearLayout)LayoutInflater.from(activity).inflate(R.layout.view_alert_input, null);
                        TextView text = layout.findViewById(R.id.text);
                        text.setText(OrderManager.getInstance().currentShop.zoneCoverChargeHint);
                        text.setMaxLines(Integer.MAX_VALUE);
                        EditText edit = layout.findViewById(R.id.editText);
                        edit.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                        edit.setInputType(InputType.TYPE_CLASS_NUMBER);
                        activity.showViewDialog(layout, R.string.label_submit, (dialog, which) -> {
                            OrderItem item = new OrderItem();
                            item.item = new MenuItem2();
                            item.item.iconUrl = OrderManager.getInstance().currentShop.zoneCoverChargeIconUrl;
                            item.item.isCoverCharge = true;
                            item.item.name = OrderManager.getInstance().currentShop.zoneCoverChargeLabel;
                            item.item.nameBl = OrderManager.getInstance().currentShop.zoneCoverChargeLabelBl;
                            item.item.price = OrderManager.getInstance().currentShop.zoneCoverCharge;
                            // Empty or non-numeric input gives quantity 0. totals is quantity ×
                            // price in hundredths, so 3 covers at a price of 250 give totals 750,
                            // shown as 7.50.
                            try {
                                item.quantity = Integer.parseInt(edit.getText().toString());
                            } catch (NumberFormatException nfe) {
                                item.quantity = 0;
                            }
                            item.totals = item.quantity * item.item.price;

                            cart.addItem(item);
                            adapter.rebuildItems();
                            adapter.notifyDataSetChanged();

                            // Adding the cover charge resubmits through the SUBMIT row. The
                            // cover-charge prompt is skipped on this second pass only if
                            // findCoverChargeItem now returns the line just added.
                            onItemClick(itemView, adapter.itemTypes.indexOf(OrderAdapter.SUBMIT_VIEW));
                        }, R.string.label_cancel, (dialog, which) -> {
                            // Cancelling the cover prompt submits nothing. The cart goes through
                            // addItem(null), and the rows are rebuilt and redrawn.
                            cart.addItem(null);
                            adapter.rebuildItems();
                            adapter.notifyDataSetChanged();
                        });
                    } else {
                        // The submit itself lives in locationCallback. A table identified only by
                        // tableId, with no table object, first asks for a fresh location.
                        // Otherwise the callback is invoked at once with null.
                        loadingView.showWithMessage(R.string.order_submitting);
                        OrderManager.LocationCallback locationCallback = location -> OrderManager.getInstance().submitOrder(activity, cart, (submitError, result) -> activity.runOnUiThread(() -> {
                            loadingView.hide();

                            // On success with an in-app method, a payment is created and handed to
                            // processPayment. Without one, table orders switch to the rounds tab
                            // and other orders show the submitted message, whose button leaves the
                            // order.
                            if (submitError == null && result != null && result) {
                                if (paymentMethod != null && paymentMethod.uid != null && !paymentMethod.uid.isEmpty() && paymentMethod.inAppPayment) {
                                    loadingView.showWithMessage(R.string.order_payment_preparing);
                                    // createPayment answers with a pair: first is the
                                    // PaymentResult, and second is a payment method the server
                                    // offers.
                                    OrderManager.getInstance().createPayment(getContext(), cart, null, null, (error, data) -> activity.runOnUiThread(() -> {
                                        loadingView.hide();
                                        if (error == null && data != null && data.first != null)
                                            processPayment(cart, data.first);
                                        else if (error != null && data != null && data.first != null && TextUtils.isEmpty(data.first.uid) && !TextUtils.isEmpty(data.first.paymentMethodId) && data.second != null)
                                            activity.showConfirmDialog(error, R.string.label_submit, (confirmDialog, which) -> {
                                                cart.applyPaymentMethod(data.second);

                                                adapter.rebuildItems();
                                                adapter.notifyDataSetChanged();

                                                loadingView.showWithMessage(R.string.order_payment_preparing);
                                                OrderManager.getInstance().createPayment(getContext(), cart, null, data.first.paymentMethodId, (paymentError, paymentData) -> activity.runOnUiThread(() -> {
                                                    loadingView.hide();
                                                    if (paymentError == null && paymentData != null && paymentData.first != null)
                                                        processPayment(cart, paymentData.first);
                                                    else
                                                        activity.showAlert(paymentError);
                                                }));
                                            }, R.string.label_cancel, null);
                                        else
                                            activity.showAlert(error);
                                    }));
                                } else
                                    if(segmentButtons[0].getVisibility() == View.VISIBLE) {
                                        // Clicking the previous-rounds button goes through its
                                        // listener and so runs selectSegment(0), which shows the
                                        // round just submitted.
                                        segmentButtons[0].callOnClick();
                                    } else {
                                        // Test builds and partner builds use the generic submitted
                                        // text. Other builds use the custom text.
                                        activity.showAlertWithListener((OrderManager.isTestBuild || OrderManager.partnerId != null) ? activity.getString(R.string.order_submitted) : activity.getString(R.string.order_submitted_custom), (dialog, which) -> leaveOrder(false));
                                    }
                            } else if(submitError != null && submitError.compareTo(activity.getString(R.string.order_loginRequired)) == 0) {
                                cart.addItem(null);
                                adapter.rebuildItems();
                                adapter.notifyDataSetChanged();
                                // The session listener is installed before the login screen opens.
                                // After a successful login it rebuilds the rows if prices changed,
                                // pops the login screen, and replays this same tap, so the submit
                                // resumes on its own.
                                OrderManager.getInstance().sessionListener = (error, result2) -> {
                                    if (error == null && result2) {
                                        if(OrderManager.getInstance().priceChanged) {
                                            adapter.rebuildItems();
                                            adapter.notifyDataSetChanged();
                                        }

                                        activity.goBack();
                                        activity.overridePendingTransition(R.anim.none, R.anim.slide_out);
                                        onItemClick(itemView, position);
                                    } else
                                        activity.showAlert(error);
                                };
                                activity.showConfirmDialog(submitError, R.string.label_ok, (dialog, which) -> {
                                    activity.pushFragment(new AccountLoginFragment());
                                    activity.overridePendingTransition(R.anim.slide_in, R.anim.none);
                                }, R.string.label_cancel, null);
                            } else {
                                // On any other failure the cart goes through addItem(null), the
                                // rows are rebuilt, and the server's error is shown.
                                cart.addItem(null);
                                adapter.rebuildItems();
                                adapter.notifyDataSetChanged();

                                activity.showAlert(submitError);
                            }
                        }));
                        if(OrderManager.getInstance().currentShop.tableId != null && OrderManager.getInstance().currentShop.table == null)
                            OrderManager.getInstance().requestLocationFresh(activity, locationCallback, true);
                        else
                            locationCallback.onLocation(null);
                    }
                } break;
                // Opens the saved addresses screen with a listener that validates the chosen
                // address. A rejected address keeps the screen open and shows why. An accepted one
                // is stored, the first matching option is applied, the cart is saved, and the
                // screen is popped.
                case OrderAdapter.ADDRESS_VIEW: {
                    Order order = (Order)adapter.items.get(position);
                    AccountAddressesFragment.AddressSelectListener addressSelectListener = (fragment, selectedAddress) -> {
                        // Delivery options are recomputed for the new address first, so the
                        // empty-options check below judges that address and not the previous one.
                        updateDeliveryOptions(selectedAddress);

                        String error = null;
                        if (selectedAddress != null) {
                            // A positive deliveryMaxDistance enables a straight-line distance
                            // check in metres between the shop and the address. Values under 1000
                            // print as whole metres, others as kilometres with one decimal. For
                            // example, 1500 m against a limit of 1000 gives "1.5 km" and "1.0 km"
                            // in the message.
                            if (OrderManager.getInstance().currentShop.deliveryMaxDistance > 0) {
                                Location shopLocation = new Location("");
                                shopLocation.setLatitude(OrderManager.getInstance().currentShop.latitude);
                                shopLocation.setLongitude(OrderManager.getInstance().currentShop.longitude);

                                Location addressLocation = new Location("");
                                addressLocation.setLatitude(selectedAddress.latitude);
                                addressLocation.setLongitude(selectedAddress.longitude);

                                double distance = shopLocation.distanceTo(addressLocation);
                                if (OrderManager.getInstance().currentShop.deliveryMaxDistance < distance)
                                    error = fragment.getString(OrderManager.isTestBuild || OrderManager.partnerId != null ? R.string.order_error_distanceLimit : R.string.order_error_distanceLimit_custom, String.format(Locale.getDefault(), distance < 1000 ? "%.0fm" : "%.1f km", distance < 1000 ? distance : distance / 1000), OrderManager.getInstance().currentShop.title, String.format(Locale.getDefault(), OrderManager.getInstance().currentShop.deliveryMaxDistance < 1000 ? "%.0fm" : "%.1f km", OrderManager.getInstance().currentShop.deliveryMaxDistance < 1000 ? OrderManager.getInstance().currentShop.deliveryMaxDistance : OrderManager.getInstance().currentShop.deliveryMaxDistance / 1000));
                            }
                            // An address within range can still fail when no delivery option
                            // accepts its country, cart total or zip code.
                            if (error == null && deliveryOptions != null && deliveryOptions.isEmpty())
                                error = fragment.getString(OrderManager.isTestBuild || OrderManager.partnerId != null ? R.string.order_error_deliveryOption : R.string.order_error_deliveryOption_custom, OrderManager.getInstance().currentShop.title);
                        }

                        // An accepted address is stored, the first option for it is applied or the
                        // option is cleared when there is none, and the cart is saved before the
                        // addresses screen is popped.
                        if(error == null) {
                            order.address = selectedAddress;
                            order.applyDeliveryOption(deliveryOptions == null || deliveryOptions.isEmpty() ? null : deliveryOptions.get(0));
                            OrderManager.getInstance().saveCurrentOrder(activity);
                            adapter.notifyDataSetChanged();

                            activity.goBack();
                            activity.overridePendingTransition(R.anim.none, R.anim.slide_out);
                        } else
                            activity.showAlert(error);
                    };

                    // Without a logged-in consumer the login screen opens first. On success its
                    // session listener swaps it for the addresses screen, reusing the same
                    // selection listener.
                    if (OrderManager.getInstance().consumer == null) {
                        OrderManager.getInstance().sessionListener = (error, result) -> {
                            if (error == null && result) {
                                if(OrderManager.getInstance().priceChanged) {
                                    adapter.rebuildItems();
                                    adapter.notifyDataSetChanged();
                                }

                                activity.goBack();
                                activity.pushFragment(new AccountAddressesFragment(addressSelectListener));
                                activity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                            }
                        };
                        activity.pushFragment(new AccountLoginFragment());
                    } else
                        activity.pushFragment(new AccountAddressesFragment(addressSelectListener));

                    // The slide-in transition applies to whichever screen was pushed above, login
                    // or addresses.
                    activity.overridePendingTransition(R.anim.slide_in, R.anim.none);
                    break;
                }
                // Opens the payment list built by refreshPaymentMethods. The chosen method is
                // applied and the rows are rebuilt, since the payment line and totals can change.
                // The cart is saved before the list is popped.
                case OrderAdapter.PAYMENT_VIEW: {
                    Order order = (Order)adapter.items.get(position);
                    PaymentFragment.OnPaymentSelectedListener paymentSelectedListener = (fragment, paymentMethod) -> {
                        order.applyPaymentMethod(paymentMethod);

                        adapter.rebuildItems();
                        adapter.notifyDataSetChanged();

                        OrderManager.getInstance().saveCurrentOrder(activity);
                        activity.goBack();
                        activity.overridePendingTransition(R.anim.none, R.anim.slide_out);
                    };

                    activity.pushFragment(new PaymentFragment(availablePayments, paymentSelectedListener));
                    activity.overridePendingTransition(R.anim.slide_in, R.anim.none);
                    break;
                }
                case OrderAdapter.DATE_VIEW:
                {
                    // 20 density-independent pixels converted to pixels. It is used for item
                    // spacing and for vertical padding.
                    int spacing = (int)(activity.getResources().getDisplayMetrics().density * 20);

                    Order order = (Order)adapter.items.get(position);

                    SingleDateAndTimePicker singleDateAndTimePicker = new SingleDateAndTimePicker(activity);
                    // The picker's inner wheels and their paint are private fields, reached
                    // through reflection by name. Each wheel is centred and given the app font. A
                    // missing field, a denied access or a null wheel is logged, and that wheel
                    // keeps its defaults.
                    final String[] pickerNames = new String[]{"yearsPicker", "monthPicker", "daysOfMonthPicker", "daysPicker", "minutesPicker", "hoursPicker"};
                    for(final String pickerName : pickerNames) {
                        try {
                            Field field = SingleDateAndTimePicker.class.getDeclaredField(pickerName);
                            field.setAccessible(true);
                            WheelPicker picker = (WheelPicker) field.get(singleDateAndTimePicker);
                            if (picker != null)
                                picker.setItemAlign(View.TEXT_ALIGNMENT_CENTER);

                            field = WheelPicker.class.getDeclaredField("paint");
                            field.setAccessible(true);
                            Paint paint = (Paint) field.get(picker);
                            paint.setTypeface(ResourcesCompat.getFont(activity, R.font.custom_regular));
                        } catch (NoSuchFieldException | IllegalAccessException | NullPointerException e) {
                            Log.e(OrderFragment.class.getName(), e.getLocalizedMessage(), e);
                        }
                    }

                    // The earliest selectable time is now plus the shop's minimum lead time, using
                    // takeaway time when there is no address and delivery time otherwise. It is
                    // rounded up to the next whole minute, then up to a multiple of timePrecision.
                    // For example, 12:07:20 plus 30 minutes gives 12:37:20, then 12:38:00, and
                    // with precision 15 it becomes 12:45:00.
                    Calendar cal = Calendar.getInstance();
                    cal.add(Calendar.MINUTE, order.address == null ? OrderManager.getInstance().currentShop.takeAwayMinTime : OrderManager.getInstance().currentShop.deliveryMinTime);
                    // Adds 60 minus the current seconds, so a time already on a whole minute still
                    // moves on by one full minute.
                    cal.add(Calendar.SECOND, 60 - cal.get(Calendar.SECOND));

                    // timePrecision is used as a divisor here, so it must be positive.
                    if(cal.get(Calendar.MINUTE) % OrderManager.getInstance().currentShop.timePrecision != 0)
                        cal.add(Calendar.MINUTE, OrderManager.getInstance().currentShop.timePrecision - cal.get(Calendar.MINUTE) % OrderManager.getInstance().currentShop.timePrecision);
                    singleDateAndTimePicker.setItemSpacing(spacing);
                    singleDateAndTimePicker.setVisibleItemCount(5);
                    singleDateAndTimePicker.setSelectorColor(OrderManager.getInstance().currentShop.themeColor);
                    // The minimum and default dates are the same, so the wheel opens on the
                    // earliest valid time and cannot go earlier.
                    singleDateAndTimePicker.setMinDate(cal.getTime());
                    singleDateAndTimePicker.setDefaultDate(cal.getTime());
                    singleDateAndTimePicker.setStepSizeMinutes(OrderManager.getInstance().currentShop.timePrecision);
                    singleDateAndTimePicker.setDisplayDays(true);
                    singleDateAndTimePicker.setPadding(0, spacing, 0, spacing);
                    singleDateAndTimePicker.setSelectedTextColor(Color.WHITE);
                    // The wheel text takes the table label's text size, so it matches the rest of
                    // the screen.
                    singleDateAndTimePicker.setTextSize((int)tableText.getTextSize());
                    singleDateAndTimePicker.setTextColor(ContextCompat.getColor(activity, R.color.labelColor));

                    // Submitting stores the picked date on the cart, saves it and redraws the
                    // rows. Cancelling changes nothing.
                    AlertDialog dialog = activity.showViewDialog(singleDateAndTimePicker, R.string.label_submit, (dialog1, which) -> {
                        order.date = singleDateAndTimePicker.getDate();
                        OrderManager.getInstance().saveCurrentOrder(activity);
                        adapter.notifyDataSetChanged();
                    }, R.string.label_cancel, null);
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(OrderManager.getInstance().currentShop.themeColor);
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(OrderManager.getInstance().currentShop.themeColor);
                    break;
                }
                case OrderAdapter.FORM_INPUT_VIEW:
                {
                    // Expands a collapsed input row. While a field is empty and unfocused, its
                    // editor is hidden and the title is drawn at editor size. Tapping shows the
                    // editor and restores the title's original size, stored in its tag by
                    // onCreateViewHolder. Focus is requested only when the editor was hidden, so
                    // tapping an open field does not move the cursor.
                    EditText edittext = itemView.findViewById(R.id.edittext);
                    boolean forceFocus = edittext.getVisibility() != View.VISIBLE;
                    edittext.setVisibility(View.VISIBLE);
                    edittext.requestLayout();

                    TextView editTitle = itemView.findViewById(R.id.text);
                    editTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) editTitle.getTag());

                    if(forceFocus)
                        edittext.requestFocus();
                }
            }
        }
    }

    /**
     * OrderManager notification callback, registered in onResume and removed in onPause. The
     * rebuild is posted to the UI thread because the callback's thread is not controlled here.
     */
    @Override
    public void onResult(String error, Object result) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.rebuildItems();
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Rebuilds availablePayments from OrderManager.paymentMethods and fixes the cart's payment
     * selection. rebuildItems calls it, so the payment rows always reflect the current service
     * mode.
     */
    public void refreshPaymentMethods() {
        Order order = OrderManager.getInstance().orders.get(OrderManager.getInstance().orders.size()-1);
        PaymentMethod2 selectedPayment = order.getPaymentMethod();
        // A new list on every call, so methods allowed for a previous mode do not linger.
        availablePayments = new ArrayList<>();

        boolean paymentSelected = false;
        // A method is kept when two tests both pass. First: the order has no table (tableId null
        // or empty and table null), or the method allows position service. Second: the order has a
        // table, or it is takeaway (address null) and the method allows takeaway, or it is
        // delivery and the method allows delivery. For example, a delivery cart keeps a method
        // with optionDelivery set and drops one that only allows takeaway.
        if(OrderManager.getInstance().paymentMethods != null)
            for (PaymentMethod2 paymentMethod : OrderManager.getInstance().paymentMethods)
                if(((OrderManager.getInstance().currentShop.tableId == null || OrderManager.getInstance().currentShop.tableId.isEmpty()) && OrderManager.getInstance().currentShop.table == null || paymentMethod.optionPosition) && ((OrderManager.getInstance().currentShop.tableId != null && !OrderManager.getInstance().currentShop.tableId.isEmpty()) || OrderManager.getInstance().currentShop.table != null || OrderManager.getInstance().orders.get(OrderManager.getInstance().orders.size() - 1).address == null && paymentMethod.optionTakeAway || OrderManager.getInstance().orders.get(OrderManager.getInstance().orders.size() - 1).address != null && paymentMethod.optionDelivery)) {
                    availablePayments.add(paymentMethod);
                    // paymentSelected records whether the cart's current method, matched by uid,
                    // is among the kept methods.
                    if(selectedPayment != null && selectedPayment.uid != null && paymentMethod.uid.compareTo(selectedPayment.uid) == 0)
                        paymentSelected = true;
                }

        // When methods exist and nothing is chosen, or the chosen method with a uid is no longer
        // allowed, a blank PaymentMethod2 is applied. It makes the submit check ask for a choice.
        // A valid or already blank choice is kept. With no methods at all the payment is cleared,
        // which hides the payment rows.
        if(availablePayments.size() > 0 && (selectedPayment == null || selectedPayment.uid != null && !selectedPayment.uid.isEmpty() && !paymentSelected))
            order.applyPaymentMethod(new PaymentMethod2());
        else if (availablePayments.size() > 0)
            order.applyPaymentMethod(selectedPayment);
        else
            order.applyPaymentMethod(null);
    }

    /**
     * Sets deliveryOptions for an address. Only a saved address, one with a non-empty uid, gets
     * options, and only when OrderManager has some. Each option must pass the country, cart-total
     * and zip-range filters. A null, blank or unsaved address gives null.
     */
    public void updateDeliveryOptions(ConsumerAddress address) {
        ArrayList<ServiceOption> options = null;
        if (address != null && address.uid != null && !address.uid.isEmpty()) {
            if (OrderManager.getInstance().deliveryOptions != null && !OrderManager.getInstance().deliveryOptions.isEmpty())
                options = new ArrayList<>();
            // The field gets the new list before the filter loop fills it, so the loop adds
            // directly to deliveryOptions.
            deliveryOptions = options;

            if (options != null)
                for (ServiceOption option : OrderManager.getInstance().deliveryOptions) {
                    // An option tied to a country is skipped unless the address has the same
                    // country. Options without a country accept any address.
                    if (option.country != null && !option.country.isEmpty() && (address.country == null || option.country.compareTo(address.country) != 0))
                        continue;

                    // cart total without delivery and payment lines
                    int total = 0;
                    for (OrderItem orderItem : OrderManager.getInstance().orders.get(OrderManager.getInstance().orders.size() - 1).items) {
                        if (orderItem.item.deliveryOptionId != null && !orderItem.item.deliveryOptionId.isEmpty())
                            continue;
                        if (orderItem.item.paymentMethodId != null && !orderItem.item.paymentMethodId.isEmpty())
                            continue;
                        total += orderItem.totals;
                    }

                    // totalsMin is inclusive. A totalsMax of 0 means no upper limit. For example,
                    // min 1000 and max 0 accept any cart total of 10.00 or more. Promo and cover
                    // lines still count in the total.
                    if (total < option.totalsMin || option.totalsMax != 0 && total > option.totalsMax)
                        continue;

                    // Each capFilters pair is an inclusive zip range compared as strings. The
                    // bounds are lowercased, the zip code is not. For example, the range
                    // ("20100","20199") accepts "20121". An option with no ranges accepts any zip
                    // code.
                    if (option.capFilters != null && option.capFilters.size() > 0) {
                        boolean inRange = false;
                        for (Pair<String, String> range : option.capFilters) {
                            String from = range.first.toLowerCase();
                            String to = range.second.toLowerCase();
                            if (from.compareTo(address.zipCode) <= 0 && address.zipCode.compareTo(to) <= 0) {
                                inRange = true;
                                break;
                            }
                        }
                        if (!inRange)
                            continue;
                    }
                    deliveryOptions.add(option);
                }
            return;
        }
        // Reached for a null address or one without a uid. Null options mean no delivery line and
        // no delivery choice.
        deliveryOptions = null;
    }

    /**
     * Takes over the toolbar's right button as the edit toggle. It returns true only when the
     * button is visible, which requires the cart tab and a non-empty cart.
     */
    @Override
    public boolean handleButton(Context context, Button rightButton) {
        boolean visible = false;

        modifyButton = rightButton;
        if(modifyButton != null) {
            modifyButton.setTextColor(OrderManager.getInstance().currentShop.themeColor);
            // Toggling only redraws the rows. Binding reads editMode to show or hide the edit and
            // delete buttons on cart lines.
            modifyButton.setOnClickListener(v -> {
                editMode = !editMode;
                modifyButton.setText(editMode ? R.string.label_done : R.string.label_modify);
                adapter.notifyDataSetChanged();
            });

            if(selectedSegment == 1 && !OrderManager.getInstance().orders.get(OrderManager.getInstance().orders.size() - 1).items.isEmpty()) {
                modifyButton.setText(editMode ? R.string.label_done : R.string.label_modify);
                modifyButton.setVisibility(View.VISIBLE);
            } else
                modifyButton.setVisibility(View.GONE);
            visible = modifyButton.getVisibility() == View.VISIBLE;
        }
        return visible;
    }

    /**
     * Switches tabs. An index past the end falls back to 0. The buttons are restyled only when the
     * segment changes or its button is not yet selected: the selected one gets the regular font
     * and a 3 dp theme-colour stroke, the others the light font. The modify button is then
     * updated, and the rows are rebuilt for the new list.
     */
    public void selectSegment(int segment) {
        // segmentButtons is still null when onCreateView found no shop, and then nothing happens.
        // That also keeps the call at the end of onCreateView harmless.
        if (segmentButtons != null) {
            if (segment >= segmentButtons.length)
                segment = 0;

            if(selectedSegment != segment || !segmentButtons[segment].isSelected()) {
                selectedSegment = segment;

                for (int i = 0; i < segmentButtons.length; i++) {
                    if (i == selectedSegment) {
                        segmentButtons[i].setSelected(true);
                        Typeface tf = ResourcesCompat.getFont(activity, R.font.custom_regular);
                        segmentButtons[i].setTypeface(tf);
                        // The background must be a StateListDrawable. Because the button was just
                        // marked selected, getCurrent returns its selected-state drawable, and the
                        // stroke goes on that drawable's first layer when it is a gradient.
                        StateListDrawable stateDrawable = (StateListDrawable) segmentButtons[i].getBackground();
                        if (stateDrawable.getCurrent() instanceof LayerDrawable) {
                            LayerDrawable layerDrawable = (LayerDrawable) stateDrawable.getCurrent();
                            if (layerDrawable.getDrawable(0) instanceof GradientDrawable) {
                                GradientDrawable gradientDrawable = (GradientDrawable) layerDrawable.getDrawable(0);
                                gradientDrawable.setStroke((int)(activity.getResources().getDisplayMetrics().density * 3), OrderManager.getInstance().currentShop.themeColor);
                            }
                        }
                    } else {
                        segmentButtons[i].setSelected(false);
                        Typeface tf = ResourcesCompat.getFont(activity, R.font.custom_light);
                        segmentButtons[i].setTypeface(tf);
                    }
                }
            }

            if(modifyButton != null) {
                if(selectedSegment == 1 && !OrderManager.getInstance().orders.get(OrderManager.getInstance().orders.size() - 1).items.isEmpty()) {
                    modifyButton.setText(editMode ? R.string.label_done : R.string.label_modify);
                    modifyButton.setTextColor(OrderManager.getInstance().currentShop.themeColor);
                    modifyButton.setVisibility(View.VISIBLE);
                } else
                    modifyButton.setVisibility(View.GONE);
            }

            adapter.rebuildItems();
            adapter.notifyDataSetChanged();
        }
    }

    public int getSelectedSegment() {
        return selectedSegment;
    }

    /**
     * Request code 143 comes from the edit button on a cart line, which opens QuantityActivity. A
     * quantity above 0 updates the line, and 0 asks before removing it. Every result, this one
     * included, is then passed to the pending payment handler.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 143 && resultCode == Activity.RESULT_OK) {
            // Missing extras default to course 1, index 0 and quantity 0, so a result without a
            // quantity leads to the removal prompt.
            int course = data.getIntExtra("course", 1);
            int itemIndex = data.getIntExtra("index", 0);
            int quantity = data.getIntExtra("quantity", 0);
            String notes = data.getStringExtra("notes");
            @SuppressWarnings("unchecked")
            ArrayList<MenuOption> ingredients = (ArrayList<MenuOption>)data.getSerializableExtra("ingredients");

            // index was sent as the row position minus one. The round header is the only row
            // before the items, and the items follow cart.items in order, so this picks the edited
            // line.
            OrderItem item = OrderManager.getInstance().orders.get(OrderManager.getInstance().orders.size() - 1).items.get(itemIndex);
            if(quantity > 0) {
                OrderManager.getInstance().updateOrderLine(activity, item, quantity, course, notes, ingredients);
                adapter.rebuildItems();
                adapter.notifyDataSetChanged();
            } else {
                AlertDialog dialog = activity.showConfirmDialog(activity.getString(R.string.dialog_removeItem), R.string.label_remove, (dialog1, which) -> {
                    OrderManager.getInstance().removeOrderLine(activity, item);
                    adapter.rebuildItems();
                    adapter.notifyDataSetChanged();
                }, R.string.label_cancel, null);
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(OrderManager.getInstance().currentShop.themeColor);
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(OrderManager.getInstance().currentShop.themeColor);
            }
        }
        if (pendingRequest != null)
            pendingRequest.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds the screen. Without a current shop the order tab's stack is cleared and the bare
     * layout is returned. No adapter or buttons are set up, and the final selectSegment then does
     * nothing. With a shop, the list, adapter, tab buttons and the table or order-type label are
     * set up.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        title = activity.getString(R.string.order_title);
        activity.setTitle(title);

        View root = inflater.inflate(R.layout.fragment_order_home, container, false);

        if(OrderManager.getInstance().currentShop == null)
            activity.clearStack(R.id.navigation_order);
        else {
            (loadingView = root.findViewById(R.id.order_loading)).setColor(OrderManager.getInstance().currentShop.themeColor);
            orderList = root.findViewById(R.id.order_list);
            adapter = new OrderAdapter();
            adapter.rebuildItems();
            orderList.setAdapter(adapter);

            LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            orderList.setLayoutManager(layoutManager);
            orderList.setOnItemClickListener(this);

            segmentButtons = new Button[2];
            segmentButtons[0] = root.findViewById(R.id.order_segmented_previous);
            segmentButtons[1] = root.findViewById(R.id.order_segmented_current);
            // Both tab buttons share one listener. It scans from the end for the button whose id
            // matches the clicked view. Math.max turns a miss (-1) into segment 0.
            for(Button button : segmentButtons)
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int index = segmentButtons.length - 1;
                        while(index >= 0 && v.getId() != segmentButtons[index].getId())
                            index--;
                        selectSegment(Math.max(0, index));
                    }
                });

            tableText = root.findViewById(R.id.order_table);
            // Table orders show the table's name, or tableName when there is no table object.
            // Delivery and takeaway orders show their order type, and their earlier-rounds tab is
            // hidden.
            if(OrderManager.getInstance().currentShop.tableId != null || OrderManager.getInstance().currentShop.table != null) {
                ((TextView)root.findViewById(R.id.order_tableLabel)).setText(R.string.order_table);
                tableText.setText(OrderManager.getInstance().currentShop.table != null ? OrderManager.getInstance().currentShop.table.name : OrderManager.getInstance().currentShop.tableName);
            } else {
                ((TextView) root.findViewById(R.id.order_tableLabel)).setText(String.format(Locale.getDefault(), "%s:", activity.getString(R.string.order_type)));
                tableText.setText(OrderManager.getInstance().orders.get(OrderManager.getInstance().orders.size()-1).address == null?R.string.order_type_takeAway:R.string.order_type_delivery);
                segmentButtons[0].setVisibility(View.GONE);
            }
        }

        // Applies the initial segment. It also runs the first rebuild and redraw with the table
        // state now set.
        selectSegment(selectedSegment);
        return root;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Notifications are taken only while this screen is in front. onResume registers the
        // listener again.
        OrderManager.getInstance().setNotificationListener(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        OrderManager.getInstance().setNotificationListener(this);

        // A price change flagged while the screen was away rebuilds the rows once, and then the
        // flag is cleared.
        if(OrderManager.getInstance().priceChanged) {
            adapter.rebuildItems();
            adapter.notifyDataSetChanged();
            OrderManager.getInstance().priceChanged = false;
        }
    }

    /**
     * Adapter over two list pairs: itemTypes with items for the cart, and secondaryItemTypes with
     * secondaryItems for earlier rounds. In each pair, index i of the types list and index i of
     * the items list describe the same row. rebuildItems refills all four lists, and every model
     * change must be followed by it and then notifyDataSetChanged.
     */
    public class OrderAdapter extends CustomRecyclerView.HeaderFooterAdapter<SimpleViewHolder> {
        /**
         * View type ids. ITEM_VIEW is 0, the value getItemViewType treats as "ask the active
         * list". The others are distinct, and several share a layout in onCreateViewHolder.
         */
        public static final int ITEM_VIEW = 0;
        public static final int FORM_TEXT_VIEW = 117;
        public static final int FORM_TEXT_SMALL_VIEW = 118;
        public static final int FORM_INPUT_VIEW = 119;
        public static final int FORM_PER_PAGE = 123;
        public static final int PROMO_CODE_HEADER_VIEW = 130;
        public static final int PROMO_CODE_VIEW = 131;
        public static final int ITEM_PAID_VIEW = 11;
        public static final int TOTAL_VIEW = 8;
        public static final int TOTAL_PAID_VIEW = 9;
        public static final int TOTAL_DUE_VIEW = 10;
        public static final int SUBMIT_VIEW = 7;
        public static final int FOOTER_VIEW = 20;
        public static final int LEAVE_VIEW = 6;
        public static final int HEADER_ROUND_VIEW = 5;
        public static final int DELIVERY_PER_PAGE = 13;
        public static final int ADDRESS_VIEW = 15;
        public static final int DATE_VIEW = 14;
        public static final int PAYMENT_PER_PAGE = 21;
        public static final int PAYMENT_VIEW = 22;
        public static final int CART_ERROR_VIEW = 23;
        public static final int CANCEL_VIEW = 16;
        public static final int CANCEL_PAY_VIEW = 17;
        public static final int PAY_VIEW = 18;
        public static final int ITEM_CANCELED_VIEW = 12;

        /**
         * Formats in the default locale. The cart's date row uses dateTimeFormat, and date form
         * fields use one or the other depending on whether the field includes a time.
         */
        private DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
        private DateFormat dateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);

        private LayoutInflater inflater = LayoutInflater.from(activity);
        /**
         * Row lists for the cart tab, one type and one payload per row. The payload is a String
         * header, an OrderItem, an Integer total, the Order, a FormField, or null.
         */
        private ArrayList<Integer> itemTypes = new ArrayList<>();
        private ArrayList<Object> items = new ArrayList<>();
        /**
         * Row lists for the earlier-rounds tab, same layout as above. Some header strings carry a
         * trailing "+" or "-" that binding turns into a paid-items toggle.
         */
        private ArrayList<Integer> secondaryItemTypes = new ArrayList<>();
        private ArrayList<Object> secondaryItems = new ArrayList<>();

        /**
         * Refills all four row lists from OrderManager. First it brings the cart in line: it drops
         * a saved address after logout, recomputes delivery options and payments, re-applies the
         * delivery option and promo code, and picks the order form. Then it adds the cart rows and
         * the earlier rounds, newest first, and ends both lists with a footer row.
         */
        public void rebuildItems() {
            itemTypes.clear();
            items.clear();
            secondaryItemTypes.clear();
            secondaryItems.clear();

            // With no shop both tabs stay empty. Even the footer rows are not added.
            if (OrderManager.getInstance().currentShop == null)
                return;

            Order order = OrderManager.getInstance().orders.get(OrderManager.getInstance().orders.size()-1);
            // A saved address belongs to the logged-in consumer. After logout it is replaced by a
            // blank address, which keeps the delivery mode but requires a new choice.
            if(order.address != null && order.address.uid != null && !order.address.uid.isEmpty() && OrderManager.getInstance().consumer == null)
                order.address = new ConsumerAddress();

            updateDeliveryOptions(order.address);
            refreshPaymentMethods();

            ServiceOption option = order.findDeliveryOption();
            boolean gotOption = false;
            // An address with no matching option switches to a blank address and drops the
            // delivery line.
            if(deliveryOptions != null && deliveryOptions.isEmpty()) {
                order.address = new ConsumerAddress();
                order.applyDeliveryOption(null);
            } else if(option != null) {
                if(deliveryOptions != null)
                    for(ServiceOption itemOption : deliveryOptions)
                        if(option.uid != null && option.uid.compareTo(itemOption.uid) == 0) {
                            order.applyDeliveryOption(itemOption);
                            gotOption = true;
                        }

                if(!gotOption && deliveryOptions != null)
                    order.applyDeliveryOption(deliveryOptions.get(0));
                else if(!gotOption)
                    order.applyDeliveryOption(null);
            }
            // The promo code the cart already holds is applied again, so the promo line follows
            // the current cart.
            order.applyPromoCode(order.findPromoCode());

            //set forms
            if (OrderManager.getInstance().orderForms.size() > 0) {
                if (OrderManager.getInstance().currentShop.table == null && OrderManager.getInstance().currentShop.tableId == null) {
                    if (order.address != null) {
                        if (order.orderForm == null || !order.orderForm.delivery) {
                            OrderForm selectedOrderForm = null;
                            for (OrderForm orderForm : OrderManager.getInstance().orderForms)
                                if (orderForm.delivery) {
                                    selectedOrderForm = orderForm;
                                    break;
                                }
                            order.orderForm = selectedOrderForm != null ? OrderForm.fromJson(selectedOrderForm.toJson()) : null;
                        }
                    } else {
                        if (order.orderForm == null || !order.orderForm.takeaway) {
                            OrderForm selectedOrderForm = null;
                            for (OrderForm orderForm : OrderManager.getInstance().orderForms)
                                if (orderForm.takeaway) {
                                    selectedOrderForm = orderForm;
                                    break;
                                }
                            order.orderForm = selectedOrderForm != null ? OrderForm.fromJson(selectedOrderForm.toJson()) : null;
                        }
                    }
                } else {
                    if (order.orderForm == null || !order.orderForm.av4Position) {
                        OrderForm selectedOrderForm = null;
                        for (OrderForm orderForm : OrderManager.getInstance().orderForms)
                            if (orderForm.av4Position) {
                                selectedOrderForm = orderForm;
                                break;
                            }
                        order.orderForm = selectedOrderForm != null ? OrderForm.fromJson(selectedOrderForm.toJson()) : null;
                    }
                }
            }

            // -1 when the items use more than one course, -2 otherwise
            int commonCourse = -2;
            // Finds whether the regular lines use more than one course. Delivery, payment, promo
            // and cover lines are skipped. For example, courses [1, 1, 2] end at -1. Courses [2,
            // 2] end at 2, and the next step turns that into -2.
            for(OrderItem orderItem : order.items)
                if(orderItem.course != commonCourse && orderItem.item.deliveryOptionId == null && orderItem.item.paymentMethodId == null && orderItem.item.promoCodeId == null && !orderItem.item.isCoverCharge) {
                    if(commonCourse == -2)
                        commonCourse = orderItem.course;
                    else {
                        commonCourse = -1;
                        break;
                    }
                }
            // Any single course collapses to -2, so course headings appear only when there are at
            // least two courses.
            commonCourse = commonCourse == -1?-1:-2;

            // itemsInvalid becomes true when any line does not fit the current mode, and it adds
            // the cart error row.
            boolean itemsInvalid = false;
            itemTypes.add(HEADER_ROUND_VIEW); //order header
            // The round header number is the count of orders, so the cart is always the newest
            // round.
            items.add(activity.getString(R.string.order_round, OrderManager.getInstance().orders.size()));

            Integer total = 0;
            for(OrderItem orderItem : order.items) {
                // With several courses, each regular line whose course differs from the previous
                // one starts a heading. For example, [1, 1, 2] flags the first and third lines. In
                // all other cases startsCourse is reset to false.
                if (commonCourse != -2 && (commonCourse != orderItem.course && orderItem.item.deliveryOptionId == null && orderItem.item.paymentMethodId == null && orderItem.item.promoCodeId == null && !orderItem.item.isCoverCharge)) {
                    commonCourse = orderItem.course;
                    orderItem.startsCourse = true;
                } else
                    orderItem.startsCourse = false;

                itemTypes.add(ITEM_VIEW);
                items.add(orderItem);

                // Only delivery and takeaway orders can have invalid lines. A regular line is
                // invalid when it is not offered for delivery while an address is set, or not
                // offered for takeaway without one. Special lines are never invalid, and submit
                // refuses while any line is invalid.
                boolean itemInvalid = (OrderManager.getInstance().currentShop.tableId == null && OrderManager.getInstance().currentShop.table == null && (order.address != null && !orderItem.item.av4Delivery || order.address == null && !orderItem.item.av4Takeaway) && orderItem.item.deliveryOptionId == null && orderItem.item.paymentMethodId == null && orderItem.item.promoCodeId == null && !orderItem.item.isCoverCharge);
                if (itemInvalid) {
                    orderItem.item.isInvalid = true;
                    itemsInvalid = true;
                } else
                    orderItem.item.isInvalid = false;

                // The total adds every line, delivery, payment, promo and cover lines included, in
                // hundredths.
                total += orderItem.totals;
            }

            // Only the header is present, so the cart is empty. A null ITEM_VIEW row then shows
            // the "no items" text.
            if (itemTypes.size() == 1) {
                itemTypes.add(ITEM_VIEW);
                items.add(null);

                // The leave row appears for table orders, test and partner builds, or when
                // optionCodes is set. The same condition is used for a filled cart below.
                if(OrderManager.getInstance().currentShop.tableId != null || OrderManager.getInstance().currentShop.table != null || OrderManager.isTestBuild || OrderManager.partnerId != null || OrderManager.getInstance().optionCodes) {
                    itemTypes.add(LEAVE_VIEW);
                    items.add(null);
                }
            } else {
                itemTypes.add(TOTAL_VIEW);
                items.add(total);

                if(itemsInvalid) {
                    itemTypes.add(CART_ERROR_VIEW);
                    items.add(activity.getString(order.address != null ? R.string.order_error_invalidItems_delivery : R.string.order_error_invalidItems_takeaway));
                }

                // The promo entry rows appear only for shops that use promo codes while none is
                // applied. An applied code shows as its own line, which has a modify button.
                if(OrderManager.getInstance().currentShop.usesPromoCodes && order.findPromoCode() == null) { //no promo code
                    itemTypes.add(PROMO_CODE_HEADER_VIEW);
                    items.add(null);

                    itemTypes.add(PROMO_CODE_VIEW);
                    items.add(null);
                }

                if(OrderManager.getInstance().currentShop.tableId == null && OrderManager.getInstance().currentShop.table == null) { //delivery/takeaway
                    itemTypes.add(DELIVERY_PER_PAGE);
                    items.add(order);

                    // The date row is hidden only for delivery in shops that skip the date. Submit
                    // then sets the date to now.
                    if(order.address == null || !OrderManager.getInstance().currentShop.deliverySkipDate) {
                        itemTypes.add(DATE_VIEW);
                        items.add(order);
                    }

                    if(order.address != null) {
                        itemTypes.add(ADDRESS_VIEW);
                        items.add(order);
                    }
                }

                // refreshPaymentMethods leaves a method, possibly blank, on the cart only when
                // methods are available. Payment rows therefore appear only when there is
                // something to choose.
                if(order.getPaymentMethod() != null) {
                    itemTypes.add(PAYMENT_PER_PAGE);
                    items.add(order);

                    itemTypes.add(PAYMENT_VIEW);
                    items.add(order);
                }

                if(order.orderForm != null) {
                    itemTypes.add(FORM_PER_PAGE);
                    items.add(order);

                    for(FormField field : order.orderForm.fields) {
                        // A type of exactly "text" or "text_small" is display-only text. Every
                        // other type becomes an input row.
                        itemTypes.add(field.type.compareTo("text") == 0 ? FORM_TEXT_VIEW : field.type.compareTo("text_small") == 0 ? FORM_TEXT_SMALL_VIEW : FORM_INPUT_VIEW);
                        items.add(field);
                    }
                }

                // SUBMIT_VIEW is added once per filled cart. The cover charge flow looks it up by
                // type to resubmit.
                itemTypes.add(SUBMIT_VIEW);
                items.add(null);

                if(OrderManager.getInstance().currentShop.tableId != null || OrderManager.getInstance().currentShop.table != null || OrderManager.isTestBuild || OrderManager.partnerId != null || OrderManager.getInstance().optionCodes) {
                    itemTypes.add(LEAVE_VIEW);
                    items.add(null);
                }
            }

            // Earlier rounds are added newest first. Index d is labelled round d+1, so the most
            // recent earlier round comes directly after the cart's number.
            for(int d = OrderManager.getInstance().orders.size()-2; d >= 0; d--) {
                // The header's position is remembered so its text can be replaced once the round's
                // payment state is known.
                int headerIndex = secondaryItemTypes.size();
                String header = activity.getString(R.string.order_round, d + 1);
                secondaryItemTypes.add(HEADER_ROUND_VIEW);
                secondaryItems.add(header);

                Order itemOrder = OrderManager.getInstance().orders.get(d);
                commonCourse = -2;

                for(OrderItem orderItem : itemOrder.items)
                    if(orderItem.course != commonCourse && orderItem.item.deliveryOptionId == null && orderItem.item.paymentMethodId == null && orderItem.item.promoCodeId == null && !orderItem.item.isCoverCharge) {
                        if(commonCourse == -2)
                            commonCourse = orderItem.course;
                        else {
                            commonCourse = -1;
                            break;
                        }
                    }

                // The earlier-round course scan gives the same -1 or -2 result as the cart scan.
                commonCourse = commonCourse == -1?-1:-2;

                Integer due = 0, paid = 0;
                // nothingPaid starts as the inverse of itemOrder.paid and stays true only while no
                // item has any paid quantity. The pay buttons below depend on it.
                boolean nothingPaid = !itemOrder.paid, allSettled = true;
                for(OrderItem orderItem : itemOrder.items) {
                    nothingPaid = nothingPaid && (orderItem.quantityPaid == 0);
                    // allSettled stays true only while every item is fully paid or at or past
                    // Rejected. Example: items [unpaid, rejected] give false, and it stays false.
                    allSettled = allSettled && (orderItem.quantityPaid == orderItem.quantity || orderItem.status.getCode() >= Order.OrderStatus.Rejected.getCode());
                }

                // A round whose lines are all settled is marked paid on the model itself. The
                // state persists for later rebuilds.
                if(allSettled && !itemOrder.paid) {
                    itemOrder.paid = true;
                }

                boolean noneInProgress = true;
                for(OrderItem orderItem : itemOrder.items)
                {
                    // A round's line is listed while the round is open, or while it is not fully
                    // paid and neither is the round. Closing a round therefore hides its fully
                    // paid lines.
                    if(!itemOrder.closed || (orderItem.quantityPaid != orderItem.quantity && !itemOrder.paid)) {
                        if (commonCourse != -2 && commonCourse != orderItem.course && orderItem.item.deliveryOptionId == null && orderItem.item.paymentMethodId == null && orderItem.item.promoCodeId == null && !orderItem.item.isCoverCharge) {
                            commonCourse = orderItem.course;
                            orderItem.startsCourse = true;
                        }

                        // Rejected and canceled lines are struck through and count in neither sum.
                        // Unpaid lines of an unpaid round count as due. The rest count as paid,
                        // shown as plain lines when the whole round is paid and as paid lines
                        // otherwise.
                        if (orderItem.status == Order.OrderStatus.Rejected || orderItem.status == Order.OrderStatus.Canceled || orderItem.status == Order.OrderStatus.CanceledConfirmed)
                            secondaryItemTypes.add(ITEM_CANCELED_VIEW);
                        else if (!itemOrder.paid && orderItem.quantityPaid != orderItem.quantity) {
                            due += orderItem.totals;
                            secondaryItemTypes.add(ITEM_VIEW);
                        } else {
                            paid += orderItem.totals;
                            secondaryItemTypes.add(itemOrder.paid ? ITEM_VIEW : ITEM_PAID_VIEW);
                        }
                        secondaryItems.add(orderItem);
                    }
                    // A line is in progress when its status code is strictly between Seen and
                    // Rejected. Any such line removes the cancel option for the round.
                    if(orderItem.status != null && orderItem.status.getCode() > Order.OrderStatus.Seen.getCode() && orderItem.status.getCode() < Order.OrderStatus.Rejected.getCode())
                        noneInProgress = false;
                }

                // A partly paid, unsettled round gets a header marker. "+" means the round is
                // closed and paid lines are hidden. "-" means it is open. Only the text changes,
                // and the header type stays the same.
                if(!nothingPaid && !allSettled && !itemOrder.paid) {
                    secondaryItems.add(headerIndex, header + (itemOrder.closed?"+":"-"));
                    secondaryItems.remove(headerIndex+1);
                }

                // A paid round shows its paid sum. Any other round shows what is still due.
                secondaryItemTypes.add(itemOrder.paid?TOTAL_VIEW:TOTAL_DUE_VIEW);
                secondaryItems.add(itemOrder.paid?paid:due);

                // An open, partly paid round also shows the amount already paid, under the due
                // total.
                if(!itemOrder.closed && !nothingPaid && !allSettled && !itemOrder.paid) {
                    secondaryItemTypes.add(TOTAL_PAID_VIEW);
                    secondaryItems.add(paid);
                }

                // Paying from this screen needs at least one in-app method among the currently
                // available ones.
                boolean paymentEnabled = false;
                if(availablePayments != null)
                    for(PaymentMethod2 paymentMethod : availablePayments)
                        if(paymentMethod.inAppPayment) {
                            paymentEnabled = true;
                            break;
                        }

                // Rounds with nothing in progress and a status before Rejected can be canceled,
                // and paid as well when nothing is paid yet and in-app payment exists. Other
                // rounds get a pay button only when unpaid and payable, and otherwise no button
                // row.
                if(noneInProgress && itemOrder.status.getCode() < Order.OrderStatus.Rejected.getCode() && nothingPaid && paymentEnabled) {
                    secondaryItemTypes.add(CANCEL_PAY_VIEW);
                    secondaryItems.add(itemOrder);
                } else if(noneInProgress && itemOrder.status.getCode() < Order.OrderStatus.Rejected.getCode()) {
                    secondaryItemTypes.add(CANCEL_VIEW);
                    secondaryItems.add(itemOrder);
                } else if(nothingPaid && paymentEnabled) {
                    secondaryItemTypes.add(PAY_VIEW);
                    secondaryItems.add(itemOrder);
                }
            }

            // With only the cart, the rounds tab shows a single header saying there are no earlier
            // rounds.
            if (OrderManager.getInstance().orders.size() == 1) {
                secondaryItemTypes.add(HEADER_ROUND_VIEW);
                secondaryItems.add(activity.getString(R.string.order_round_noRounds_title));
            }

            // Both lists end with a footer row that binding shows as an invisible submit button.
            secondaryItems.add(null);
            secondaryItemTypes.add(FOOTER_VIEW);
            items.add(null);
            itemTypes.add(FOOTER_VIEW);
        }

        /**
         * Creates holders by type. Line rows and canceled line rows share one layout and differ
         * only in the strike-through set here. Because holders are recycled per type, that flag
         * never needs changing at bind time. Types not listed keep the base adapter's holder.
         */
        @Override
        public SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            SimpleViewHolder result = super.onCreateViewHolder(parent, viewType);
            switch (viewType) {
                case ITEM_VIEW: {
                    result = new SimpleViewHolder(inflater.inflate(R.layout.view_order_item, parent, false));

                    int itemIds[] = new int[]{
                            R.id.order_item_cents,
                            R.id.order_item_price,
                            R.id.order_item_title,
                            R.id.order_item_quantity,
                    };

                    for (int id : itemIds) {
                        TextView textView = result.itemView.findViewById(id);
                        // The strike-through bit is cleared explicitly, so a line row never looks
                        // canceled.
                        textView.setPaintFlags(textView.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
                    }
                    break;
                }
                case FORM_TEXT_SMALL_VIEW:
                    result = new SimpleViewHolder(inflater.inflate(R.layout.view_order_form_text_small, parent, false));
                    break;
                case FORM_TEXT_VIEW:
                    result = new SimpleViewHolder(inflater.inflate(R.layout.view_order_form_text, parent, false));
                    break;
                case FORM_INPUT_VIEW:
                {
                    result = new SimpleViewHolder(inflater.inflate(R.layout.view_order_form_edittext, parent, false));
                    TextView title = result.itemView.findViewById(R.id.text);
                    // The title's original text size is kept in its tag. Binding and the tap
                    // handler restore it after the collapsed state enlarges the title.
                    title.setTag(title.getTextSize());
                    break;
                }
                case FORM_PER_PAGE:
                case PAYMENT_PER_PAGE:
                    result = new SimpleViewHolder(inflater.inflate(R.layout.view_order_payment_header, parent, false));
                    break;
                case PROMO_CODE_HEADER_VIEW:
                    result = new SimpleViewHolder(inflater.inflate(R.layout.view_order_promo_code_header, parent, false));
                    break;
                case PROMO_CODE_VIEW:
                    result = new SimpleViewHolder(inflater.inflate(R.layout.view_order_promo_code, parent, false));
                    break;
                case CART_ERROR_VIEW:
                    result = new SimpleViewHolder(inflater.inflate(R.layout.view_order_item_error, parent, false));
                    break;
                case PAYMENT_VIEW:
                    result = new SimpleViewHolder(inflater.inflate(R.layout.view_order_payment, parent, false));
                    break;
                case DELIVERY_PER_PAGE:
                    result = new SimpleViewHolder(inflater.inflate(R.layout.view_order_remote_header, parent, false));
                    break;
                case DATE_VIEW:
                case ADDRESS_VIEW:
                    result = new SimpleViewHolder(inflater.inflate(R.layout.view_order_remote, parent, false));
                    break;
                case ITEM_CANCELED_VIEW:
                    result = new SimpleViewHolder(inflater.inflate(R.layout.view_order_item, parent, false));

                    int itemIdsCanceled[] = new int[]{
                            R.id.order_item_cents,
                            R.id.order_item_price,
                            R.id.order_item_title,
                            R.id.order_item_quantity,
                    };

                    for (int id : itemIdsCanceled) {
                        TextView textView = result.itemView.findViewById(id);
                        textView.setPaintFlags(textView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    }
                    break;
                case ITEM_PAID_VIEW:
                    result = new SimpleViewHolder(inflater.inflate(R.layout.view_order_item_paid, parent, false));
                    break;
                case TOTAL_DUE_VIEW:
                case TOTAL_VIEW:
                    result = new SimpleViewHolder(inflater.inflate(R.layout.view_order_totals, parent, false));
                    break;
                case CANCEL_VIEW:
                case PAY_VIEW:
                case CANCEL_PAY_VIEW:
                    result = new SimpleViewHolder(inflater.inflate(R.layout.view_order_cancel, parent, false));
                    break;
                case TOTAL_PAID_VIEW:
                    result = new SimpleViewHolder(inflater.inflate(R.layout.view_order_totals_paid, parent, false));
                    break;
                case HEADER_ROUND_VIEW:
                    result = new SimpleViewHolder(inflater.inflate(R.layout.view_order_header, parent, false));
                    break;
                case LEAVE_VIEW:
                    result = new SimpleViewHolder(inflater.inflate(R.layout.view_order_leave, parent, false));
                    break;
                case SUBMIT_VIEW:
                // The footer reuses the submit layout. Binding hides its button, which leaves
                // bottom space below the last row.
                case FOOTER_VIEW:
                    result = new SimpleViewHolder(inflater.inflate(R.layout.view_order_submit, parent, false));
                    break;
            }
            return result;
        }

        /**
         * Binds a row from items on the cart tab or secondaryItems on the rounds tab. Each type
         * reads its payload with a fixed cast, so the types and payloads that rebuildItems adds
         * must stay paired.
         */
        @Override
        public void onBindViewHolder(SimpleViewHolder holder, int position) {
            int positionViewType = getItemViewType(position);
            switch (positionViewType) {
                case CART_ERROR_VIEW:
                    ((TextView)holder.itemView.findViewById(R.id.order_item_error)).setText(String.format(Locale.getDefault(), "(*) %s", items.get(position)));
                    break;
                case FOOTER_VIEW:
                    // INVISIBLE rather than GONE keeps the button's space, so the last real row
                    // can scroll clear of the bottom.
                    holder.itemView.findViewById(R.id.order_item_submit).setVisibility(View.INVISIBLE);
                    break;
                case LEAVE_VIEW:
                {
                    // A logged-in consumer with a session sees "change table". Otherwise a tableId
                    // gives "leave", and a plain premise visit gives "leave premise".
                    int leaveText = OrderManager.getInstance().currentShop != null && OrderManager.getInstance().consumer != null && OrderManager.getInstance().consumer.session != null
                            ? R.string.order_table_change
                            : OrderManager.getInstance().currentShop != null && OrderManager.getInstance().currentShop.tableId != null ? R.string.label_leave : R.string.order_leavePremise;
                    ((TextView)holder.itemView.findViewById(R.id.order_item_submit)).setText(leaveText);
                    break;
                }
                case DATE_VIEW:
                {
                    Order order = (Order)items.get(position);
                    ((TextView)holder.itemView.findViewById(R.id.title)).setText(R.string.order_date);
                    ((TextView)holder.itemView.findViewById(R.id.subtitle)).setText(order.date == null ? activity.getString(R.string.order_date_select) : dateTimeFormat.format(order.date));

                    holder.itemView.findViewById(R.id.street).setVisibility(View.GONE);
                    holder.itemView.findViewById(R.id.address).setVisibility(View.GONE);
                    holder.itemView.findViewById(R.id.notes).setVisibility(View.GONE);
                    break;
                }
                case PAYMENT_VIEW:
                {
                    Order order = (Order)items.get(position);
                    PaymentMethod2 paymentMethod = order.getPaymentMethod();
                    ((TextView)holder.itemView.findViewById(R.id.subtitle)).setText(paymentMethod != null && paymentMethod.uid != null && !paymentMethod.uid.isEmpty() ? paymentMethod.name : activity.getString(R.string.order_payment_select));

                    if (paymentMethod == null || paymentMethod.value == null || paymentMethod.value.isEmpty())
                        holder.itemView.findViewById(R.id.hint).setVisibility(View.GONE);
                    else {
                        holder.itemView.findViewById(R.id.hint).setVisibility(View.VISIBLE);
                        ((TextView) holder.itemView.findViewById(R.id.hint)).setText(String.format(Locale.getDefault(), "%s%s", paymentMethod.popupAbbr != null ? paymentMethod.popupAbbr : "", paymentMethod.value));
                    }
                    break;
                }
                case ADDRESS_VIEW:
                {
                    Order order = (Order)items.get(position);
                    // Only a saved address, one with a non-empty uid, is shown. A blank delivery
                    // address shows the "select address" text and hides the detail lines.
                    ConsumerAddress address = order.address != null && order.address.uid != null && !order.address.uid.isEmpty() ? order.address : null;

                    ((TextView)holder.itemView.findViewById(R.id.title)).setText(String.format(Locale.getDefault(), "%s:", activity.getString(R.string.order_address)));
                    ((TextView)holder.itemView.findViewById(R.id.subtitle)).setText(address == null ? activity.getString(R.string.order_address_select) : address.name != null && !address.name.isEmpty() ? address.name : "");
                    if(address == null) {
                        holder.itemView.findViewById(R.id.street).setVisibility(View.GONE);
                        holder.itemView.findViewById(R.id.address).setVisibility(View.GONE);
                        holder.itemView.findViewById(R.id.notes).setVisibility(View.GONE);
                    } else {
                        holder.itemView.findViewById(R.id.street).setVisibility(View.VISIBLE);
                        holder.itemView.findViewById(R.id.address).setVisibility(View.VISIBLE);
                        ((TextView)holder.itemView.findViewById(R.id.street)).setText(address.address);
                        ((TextView)holder.itemView.findViewById(R.id.address)).setText(activity.getString(address.province == null || address.province.isEmpty() ? R.string.profile_address_noStreetNoProvince : R.string.profile_address_noStreet, address.city, address.zipCode, address.province, address.getCountryName()));
                        if(address.notes == null || address.notes.isEmpty())
                            holder.itemView.findViewById(R.id.notes).setVisibility(View.GONE);
                        else {
                            holder.itemView.findViewById(R.id.notes).setVisibility(View.VISIBLE);
                            ((TextView) holder.itemView.findViewById(R.id.notes)).setText(address.notes);
                        }
                    }
                    break;
                }
                case HEADER_ROUND_VIEW:
                    // Cart headers never show the paid toggle. On the rounds tab, a header ending
                    // in "+" or "-" gets a toggle and loses the marker before display.
                    if(selectedSegment == 1) {
                        ((TextView)holder.itemView.findViewById(R.id.order_item_title)).setText((String)items.get(position));
                        holder.itemView.findViewById(R.id.order_item_hidePaid).setVisibility(View.GONE);
                    } else {
                        // a trailing "+" or "-" marks a round whose paid items can be shown or hidden
                        String headerText = (String)secondaryItems.get(position);
                        if(headerText.endsWith("+") || headerText.endsWith("-")) {
                            Button toggle = holder.itemView.findViewById(R.id.order_item_hidePaid);
                            toggle.setTextColor(OrderManager.getInstance().currentShop.themeColor);
                            toggle.setVisibility(View.VISIBLE);
                            View.OnClickListener listener;
                            if (headerText.endsWith("+")) {
                                headerText = headerText.substring(0, headerText.length() - 1);
                                // Reads the round number after the first space in the header and
                                // subtracts one to get the orders index. For example, a header "X
                                // 3+" gives index 2. The round label must therefore put the number
                                // right after its first space.
                                int index = Integer.parseInt(headerText.substring(headerText.indexOf(" ") + 1)) - 1;
                                toggle.setText(R.string.order_paidShow);
                                listener = new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // "+" marks a closed round, and the button reopens it so
                                        // its paid lines show again. "-" closes it to hide them.
                                        // Both rebuild the rows.
                                        OrderManager.getInstance().orders.get(index).closed = false;
                                        rebuildItems();
                                        notifyDataSetChanged();
                                    }
                                };
                            } else {
                                headerText = headerText.substring(0, headerText.length() - 1);
                                int index = Integer.parseInt(headerText.substring(headerText.indexOf(" ") + 1)) - 1;
                                toggle.setText(R.string.order_paidHide);
                                listener = new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        OrderManager.getInstance().orders.get(index).closed = true;
                                        rebuildItems();
                                        notifyDataSetChanged();
                                    }
                                };
                            }
                            toggle.setOnClickListener(listener);
                        } else
                            holder.itemView.findViewById(R.id.order_item_hidePaid).setVisibility(View.GONE);
                        ((TextView)holder.itemView.findViewById(R.id.order_item_title)).setText(headerText);
                    }
                    break;
                case TOTAL_PAID_VIEW:
                case TOTAL_DUE_VIEW:
                case TOTAL_VIEW:
                {
                    // Amounts are in hundredths. The whole part and the cents go to separate
                    // views. For example, 1250 shows "12" plus the separator and "50", and -305
                    // shows "- ", "3" and "05", because integer division and remainder both keep
                    // the sign before abs.
                    if(selectedSegment == 1) {
                        ((TextView)holder.itemView.findViewById(R.id.order_item_title)).setText(R.string.order_totals);

                        int itemPrice = (int)items.get(position);
                        ((TextView)holder.itemView.findViewById(R.id.order_item_price)).setText(String.format(Locale.getDefault(), "%s%s %d%s", itemPrice < 0?"- ":"", OrderManager.getInstance().currentShop.currency, Math.abs(itemPrice / 100), DecimalFormatSymbols.getInstance().getDecimalSeparator()));
                        ((TextView)holder.itemView.findViewById(R.id.order_item_cents)).setText(String.format(Locale.getDefault(),"%02d", Math.abs(itemPrice % 100)));
                    } else
                    {
                        ((TextView)holder.itemView.findViewById(R.id.order_item_title)).setText(positionViewType == TOTAL_PAID_VIEW ? R.string.order_totalsPaid : positionViewType == TOTAL_DUE_VIEW ? R.string.order_totalsDue : R.string.order_paid);

                        int itemPrice = (int)secondaryItems.get(position);
                        ((TextView)holder.itemView.findViewById(R.id.order_item_price)).setText(String.format(Locale.getDefault(), "%s%s %d%s", itemPrice < 0?"- ":"", OrderManager.getInstance().currentShop.currency, Math.abs(itemPrice / 100), DecimalFormatSymbols.getInstance().getDecimalSeparator()));
                        ((TextView)holder.itemView.findViewById(R.id.order_item_cents)).setText(String.format(Locale.getDefault(),"%02d", Math.abs(itemPrice % 100)));
                    }
                    break;
                }
                case ITEM_PAID_VIEW:
                case ITEM_CANCELED_VIEW:
                case ITEM_VIEW: {
                    // Only regular cart line rows are made clickable. The special lines below set
                    // their own click handlers or clear them.
                    if(selectedSegment == 1 && positionViewType == ITEM_VIEW)
                        holder.itemView.findViewById(R.id.order_item_holder).setClickable(true);
                    OrderItem orderItem = selectedSegment == 1?(OrderItem)items.get(position):(OrderItem)secondaryItems.get(position);

                    // A null line is the empty-cart placeholder. It shows the "no items" text, and
                    // its icon, price and any edit buttons are hidden.
                    if (orderItem == null) {
                        ((TextView) holder.itemView.findViewById(R.id.order_item_quantity)).setText(null);
                        ((TextView) holder.itemView.findViewById(R.id.order_item_title)).setText(R.string.order_round_noItems);
                        holder.itemView.findViewById(R.id.order_item_icon).setVisibility(View.GONE);
                        holder.itemView.findViewById(R.id.order_item_price).setVisibility(View.GONE);
                        holder.itemView.findViewById(R.id.order_item_cents).setVisibility(View.GONE);
                        if(holder.itemView.findViewById(R.id.order_item_edit) != null) {
                            holder.itemView.findViewById(R.id.order_item_edit).setVisibility(View.GONE);
                            holder.itemView.findViewById(R.id.order_item_delete).setVisibility(View.GONE);
                        }
                    }
                    else {
                        // Lines that do not fit the current mode are drawn red, matching their
                        // "(*)" title marker.
                        int itemColor = orderItem.item.isInvalid ? 0xFFFF2222 : ContextCompat.getColor(activity, R.color.labelColor);

                        ((TextView) holder.itemView.findViewById(R.id.order_item_quantity)).setTextColor(itemColor);
                        ((TextView) holder.itemView.findViewById(R.id.order_item_title)).setTextColor(itemColor);
                        ((TextView) holder.itemView.findViewById(R.id.order_item_price)).setTextColor(itemColor);
                        ((TextView) holder.itemView.findViewById(R.id.order_item_cents)).setTextColor(itemColor);

                        // Without a quantity unit the line is a counted item or a special line.
                        // Delivery, payment and promo lines show a label in the course slot
                        // instead of a quantity.
                        if(orderItem.item.quantityUnit == null)
                            if(orderItem.item.deliveryOptionId != null) {
                                holder.itemView.findViewById(R.id.order_item_courseHolder).setVisibility(View.VISIBLE);
                                ((TextView) holder.itemView.findViewById(R.id.order_item_quantity)).setText("");
                                ((TextView) holder.itemView.findViewById(R.id.order_item_course)).setText(R.string.order_delivery);
                                // A delivery option can be changed only when more than one fits
                                // the address. The picker applies the choice, pops, saves and
                                // redraws the rows.
                                if (deliveryOptions != null && deliveryOptions.size() > 1) {
                                    ((Button) holder.itemView.findViewById(R.id.order_item_courseModify)).setTextColor(OrderManager.getInstance().currentShop.themeColor);
                                    holder.itemView.findViewById(R.id.order_item_courseModify).setVisibility(View.VISIBLE);

                                    View.OnClickListener onClickListener = v -> activity.pushFragment(new DeliveryOptionsFragment(deliveryOptions, (order, option) -> {
                                        Order cart = OrderManager.getInstance().orders.get(OrderManager.getInstance().orders.size()-1);
                                        cart.applyDeliveryOption(option);
                                        activity.goBack();
                                        OrderManager.getInstance().saveCurrentOrder(activity);
                                        notifyDataSetChanged();
                                    }));

                                    holder.itemView.findViewById(R.id.order_item_courseModify).setOnClickListener(onClickListener);
                                    holder.itemView.findViewById(R.id.order_item_holder).setOnClickListener(onClickListener);
                                } else {
                                    holder.itemView.findViewById(R.id.order_item_courseModify).setVisibility(View.GONE);
                                    holder.itemView.findViewById(R.id.order_item_holder).setOnClickListener(null);
                                }
                            } else if (orderItem.item.paymentMethodId != null) {
                                holder.itemView.findViewById(R.id.order_item_courseHolder).setVisibility(View.VISIBLE);
                                ((TextView) holder.itemView.findViewById(R.id.order_item_quantity)).setText("");
                                ((TextView) holder.itemView.findViewById(R.id.order_item_course)).setText(R.string.order_payment);

                                // The payment can be changed from its line only on the cart tab
                                // and when methods are available. The choice also rebuilds the
                                // rows, since the totals change.
                                if (availablePayments != null && availablePayments.size() > 0 && selectedSegment == 1) {
                                    ((Button) holder.itemView.findViewById(R.id.order_item_courseModify)).setTextColor(OrderManager.getInstance().currentShop.themeColor);
                                    holder.itemView.findViewById(R.id.order_item_courseModify).setVisibility(View.VISIBLE);

                                    View.OnClickListener onClickListener = v -> activity.pushFragment(new PaymentFragment(availablePayments, (fragment, paymentMethod) -> {
                                        Order cart = OrderManager.getInstance().orders.get(OrderManager.getInstance().orders.size()-1);
                                        cart.applyPaymentMethod(paymentMethod);
                                        activity.goBack();
                                        OrderManager.getInstance().saveCurrentOrder(activity);
                                        rebuildItems();
                                        notifyDataSetChanged();
                                    }));

                                    holder.itemView.findViewById(R.id.order_item_courseModify).setOnClickListener(onClickListener);
                                    holder.itemView.findViewById(R.id.order_item_holder).setOnClickListener(onClickListener);
                                } else {
                                    holder.itemView.findViewById(R.id.order_item_courseModify).setVisibility(View.GONE);
                                    holder.itemView.findViewById(R.id.order_item_holder).setOnClickListener(null);
                                }
                            } else if (orderItem.item.promoCodeId != null) {
                                holder.itemView.findViewById(R.id.order_item_courseHolder).setVisibility(View.VISIBLE);
                                ((TextView) holder.itemView.findViewById(R.id.order_item_quantity)).setText("");
                                ((TextView) holder.itemView.findViewById(R.id.order_item_course)).setText(R.string.order_promo_code);
                                ((Button) holder.itemView.findViewById(R.id.order_item_courseModify)).setTextColor(OrderManager.getInstance().currentShop.themeColor);
                                holder.itemView.findViewById(R.id.order_item_courseModify).setVisibility(View.VISIBLE);
                                // Tapping an applied promo line opens the same dialog as the promo
                                // entry row.
                                holder.itemView.findViewById(R.id.order_item_courseModify).setOnClickListener(promoCodeListener);
                                holder.itemView.findViewById(R.id.order_item_holder).setOnClickListener(promoCodeListener);
                            } else if(orderItem.item.isCoverCharge) {
                                holder.itemView.findViewById(R.id.order_item_courseHolder).setVisibility(View.VISIBLE);
                                holder.itemView.findViewById(R.id.order_item_courseModify).setVisibility(View.GONE);
                                ((TextView) holder.itemView.findViewById(R.id.order_item_course)).setText(orderItem.item.name);
                                holder.itemView.findViewById(R.id.order_item_holder).setOnClickListener(null);

                                ((TextView) holder.itemView.findViewById(R.id.order_item_quantity)).setText(String.format(Locale.getDefault(), "%dx", orderItem.quantity));
                            } else {
                                holder.itemView.findViewById(R.id.order_item_holder).setOnClickListener(null);
                                ((TextView) holder.itemView.findViewById(R.id.order_item_quantity)).setText(String.format(Locale.getDefault(), "%dx", orderItem.quantity));
                            }
                        else
                        {
                            holder.itemView.findViewById(R.id.order_item_holder).setOnClickListener(null);
                            // Weighed items show quantity × increment with the unit abbreviation,
                            // with one decimal when the increment is below 1. For example, 3 × 0.5
                            // shows "1.5" and 3 × 2 shows "6", each followed by the abbreviation.
                            if(orderItem.item.increment < 1)
                                ((TextView)holder.itemView.findViewById(R.id.order_item_quantity)).setText(String.format(Locale.getDefault(), "%.1f%s", orderItem.quantity * orderItem.item.increment, orderItem.item.quantityUnit.abbreviation));
                            else
                                ((TextView)holder.itemView.findViewById(R.id.order_item_quantity)).setText(String.format(Locale.getDefault(), "%d%s", (int)(orderItem.quantity * orderItem.item.increment), orderItem.item.quantityUnit.abbreviation));
                        }

                        String title = orderItem.item.name;
                        String ingredientNames = "";

                        // Only changed ingredients are listed: a base ingredient that was removed,
                        // or an extra that was added. Each gets a red "-" or a green "+" in HTML,
                        // which Html.fromHtml renders below.
                        for(MenuOption option : orderItem.ingredients)
                            if(option.baseIngredient && !option.selected || !option.baseIngredient && option.selected)
                                ingredientNames += "<font color=\"" + (option.selected?"#22AA00":"#FF2222") + "\"><b> "+(option.selected?"+":"-")+" </b></font>" + option.name;

                        if(ingredientNames.length() > 0)
                            title = title + ingredientNames;

                        if(orderItem.item.isInvalid)
                            title += " (*)";

                        ((TextView) holder.itemView.findViewById(R.id.order_item_title)).setText(Html.fromHtml(title));
                        ((TextView) holder.itemView.findViewById(R.id.order_item_price)).setText(String.format(Locale.getDefault(), "%s%s %d%s", orderItem.totals < 0?"- ":"", OrderManager.getInstance().currentShop.currency, Math.abs(orderItem.totals / 100), DecimalFormatSymbols.getInstance().getDecimalSeparator()));
                        ((TextView) holder.itemView.findViewById(R.id.order_item_cents)).setText(String.format(Locale.getDefault(), "%02d", Math.abs(orderItem.totals % 100)));
                        holder.itemView.findViewById(R.id.order_item_icon).setVisibility(View.VISIBLE);
                        holder.itemView.findViewById(R.id.order_item_price).setVisibility(View.VISIBLE);
                        holder.itemView.findViewById(R.id.order_item_cents).setVisibility(View.VISIBLE);

                        // Edit and delete controls exist only in layouts that have them, and they
                        // appear only for regular cart lines while editMode is on.
                        if(positionViewType == ITEM_VIEW || positionViewType == ITEM_CANCELED_VIEW) {
                            int editId = R.id.order_item_edit, trashId = R.id.order_item_delete;
                            if(selectedSegment == 1 && orderItem.item.deliveryOptionId == null && orderItem.item.paymentMethodId == null && orderItem.item.promoCodeId == null && !orderItem.item.isCoverCharge) {
                                if (holder.itemView.findViewById(editId) != null) {
                                    holder.itemView.findViewById(editId).setVisibility(editMode ? View.VISIBLE : View.GONE);
                                    holder.itemView.findViewById(trashId).setVisibility(editMode ? View.VISIBLE : View.GONE);
                                    holder.itemView.findViewById(editId).setOnClickListener(v -> {
                                        Intent intent = new Intent(activity, QuantityActivity.class);
                                        // The line's index in cart.items is one less than its row
                                        // position, because the round header is the only row
                                        // before the lines. onActivityResult uses it under request
                                        // code 143.
                                        intent.putExtra("index", position - 1);
                                        intent.putExtra("item", orderItem.item);
                                        intent.putExtra("notes", orderItem.notes);
                                        intent.putExtra("quantity", orderItem.quantity);
                                        intent.putExtra("course", orderItem.course);
                                        intent.putExtra("ingredients", orderItem.ingredients);
                                        activity.startActivityForResult(intent, 143);
                                        activity.overridePendingTransition(R.anim.slide_in, R.anim.none);
                                    });
                                    holder.itemView.findViewById(trashId).setOnClickListener(v -> {
                                        AlertDialog dialog = activity.showConfirmDialog(activity.getString(R.string.dialog_removeItem), R.string.label_remove, (dialog1, which) -> {
                                            // Removing a line rebuilds the rows, because the
                                            // totals, the course headings and the modify button's
                                            // visibility can all change.
                                            OrderManager.getInstance().removeOrderLine(activity, orderItem);
                                            adapter.rebuildItems();
                                            adapter.notifyDataSetChanged();
                                        }, R.string.label_cancel, null);
                                        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(OrderManager.getInstance().currentShop.themeColor);
                                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(OrderManager.getInstance().currentShop.themeColor);
                                    });
                                }
                            } else {
                                if(holder.itemView.findViewById(editId) != null) {
                                    holder.itemView.findViewById(editId).setVisibility(View.GONE);
                                    holder.itemView.findViewById(trashId).setVisibility(View.GONE);
                                }
                            }
                        }
                        // The icon is tagged with its URL. A later download result is used only if
                        // the recycled row still shows the same URL.
                        holder.itemView.findViewById(R.id.order_item_icon).setTag(orderItem.item.iconUrl);
                        if (orderItem.item.bitmap != null && !orderItem.item.bitmap.isRecycled())
                            ((ImageView) holder.itemView.findViewById(R.id.order_item_icon)).setImageBitmap(Bitmap.createBitmap(orderItem.item.bitmap));
                        else if (orderItem.item.iconUrl == null || orderItem.item.iconUrl.isEmpty())
                            ((ImageView) holder.itemView.findViewById(R.id.order_item_icon)).setImageBitmap(null);
                        else {
                            ((ImageView) holder.itemView.findViewById(R.id.order_item_icon)).setImageBitmap(null);
                            WebsiteConnector.getInstance().fetchFile(activity, orderItem.item.iconUrl, orderItem.item.lastModified, new WebsiteConnector.DownloadCallback() {
                                @Override
                                public void onStart() {

                                }

                                @Override
                                public void onResult(String error, String localFile) {
                                    ImageView imageView = holder.itemView.findViewById(R.id.order_item_icon);
                                    if (imageView != null && imageView.getTag() != null && ((String) imageView.getTag()).compareTo(orderItem.item.iconUrl) == 0 && localFile != null) {
                                        // The downloaded file is decoded at 70 dp and kept on the
                                        // item, so later binds skip the download.
                                        Bitmap imageBitmap = OrderManager.getInstance().loadFromFile(activity, localFile, (int)(activity.getResources().getDisplayMetrics().density * 70));
                                        orderItem.item.bitmap = imageBitmap;
                                        imageView.setImageBitmap(Bitmap.createBitmap(imageBitmap));
                                    }
                                }
                            });
                        }
                    }

                    // The course slot is hidden for the placeholder and for regular lines that do
                    // not start a course. Special lines keep the slot set up above. A line that
                    // starts a course shows the course number, without a modify button.
                    if(orderItem == null || !orderItem.startsCourse || orderItem.item.deliveryOptionId != null || orderItem.item.paymentMethodId != null || orderItem.item.promoCodeId != null || orderItem.item.isCoverCharge) {
                        if(orderItem == null || !(orderItem.item.deliveryOptionId != null || orderItem.item.paymentMethodId != null || orderItem.item.promoCodeId != null || orderItem.item.isCoverCharge))
                            holder.itemView.findViewById(R.id.order_item_courseHolder).setVisibility(View.GONE);
                    } else {
                        holder.itemView.findViewById(R.id.order_item_courseModify).setVisibility(View.GONE);
                        holder.itemView.findViewById(R.id.order_item_courseHolder).setVisibility(View.VISIBLE);
                        ((TextView) holder.itemView.findViewById(R.id.order_item_course)).setText(activity.getString(R.string.order_course, orderItem.course));
                    }
                    break;
                }
                // Binds a form input row. An empty, unfocused field hides its editor and lets the
                // enlarged title act as the placeholder. Date and select fields open pickers
                // instead of the keyboard. Any typing updates field.value and saves the cart at
                // once.
                case FORM_INPUT_VIEW:
                {
                    FormField field = (FormField)items.get(position);

                    float density = getResources().getDisplayMetrics().density;
                    TextView title = holder.itemView.findViewById(R.id.text);
                    title.setFocusableInTouchMode(true);
                    title.setFocusable(true);
                    title.setTextColor(field.hasError ? 0xFFFF2222 : ContextCompat.getColor(activity, R.color.secondaryLabelColor));
                    title.setText(field.name);
                    EditText edit = holder.itemView.findViewById(R.id.edittext);
                    edit.setOnFocusChangeListener((v, hasFocus) -> {
                        float textSize;
                        if (edit.getText().toString().isEmpty() && !hasFocus) {
                            edit.setVisibility(View.GONE);
                            textSize = edit.getTextSize();
                        } else {
                            edit.setVisibility(View.VISIBLE);
                            textSize = (float) title.getTag();
                        }
                        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                    });
                    // Focusing the title shows the editor and passes focus to it.
                    title.setOnFocusChangeListener((v, hasFocus) -> {
                        if (v == title && hasFocus) {
                            if (edit.getVisibility() != View.VISIBLE)
                                edit.setVisibility(View.VISIBLE);
                            edit.requestFocus();
                        }
                    });

                    // The watcher kept in the tag belongs to the row's previous field. It is
                    // removed before anything else, so text set for the new field does not write
                    // into the old one.
                    if (edit.getTag() != null) {
                        edit.removeTextChangedListener((TextWatcher) edit.getTag());
                        edit.setTag(null);
                    }

                    if (field.type != null && field.type.compareTo("string_multiline") == 0) {
                        edit.setImeOptions(EditorInfo.IME_ACTION_NONE);
                        edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
                        edit.setMaxLines(Integer.MAX_VALUE);
                        edit.setOnEditorActionListener(null);
                        edit.setText(field.value);
                    } else {
                        // The keyboard shows Next when the following row is a typed input, not a
                        // text, date or select field. Otherwise it shows Done.
                        FormField nextField = position < items.size() - 1 && items.get(position + 1) instanceof FormField ? (FormField) items.get(position + 1) : null;

                        edit.setMaxLines(1);
                        edit.setImeOptions(nextField != null && nextField.type != null && !nextField.type.startsWith("text") && !nextField.type.startsWith("date") && !nextField.type.startsWith("select") ? EditorInfo.IME_ACTION_NEXT : EditorInfo.IME_ACTION_DONE);
                        if (field.type != null && field.type.startsWith("date")) {
                            boolean includeTime = field.type.startsWith("date_time");
                            try {
                                // Stored values use WebsiteConnector.DATE_FORMAT, and the editor
                                // shows them in the local format. A value that cannot be parsed is
                                // cleared, and the cleared value is saved.
                                Date date = field.value == null || field.value.isEmpty() ? null : WebsiteConnector.DATE_FORMAT.parse(field.value);
                                edit.setText(date == null ? null : (includeTime ? dateTimeFormat : dateFormat).format(date));
                            } catch (ParseException pe) {
                                Log.e(OrderFragment.class.getName(), pe.toString(), pe);

                                edit.setText("");
                                field.value = "";
                                OrderManager.getInstance().saveCurrentOrder(activity);
                            }

                            // Focusing a date field drops focus, hides the keyboard and opens a
                            // wheel. Dropping focus lets the next tap focus the field again and
                            // reopen the wheel.
                            title.setOnFocusChangeListener(null);
                            edit.setOnFocusChangeListener((v, hasFocus) -> {
                                if (v == edit && hasFocus) {
                                    edit.clearFocus();

                                    activity.hideKeyboard();
                                    int spacing = (int) (20 * density);

                                    SingleDateAndTimePicker singleDateAndTimePicker = new SingleDateAndTimePicker(activity);
                                    final String[] pickerNames = new String[]{"yearsPicker", "monthPicker", "daysOfMonthPicker", "daysPicker", "minutesPicker", "hoursPicker"};
                                    for(final String pickerName : pickerNames) {
                                        try {
                                            Field reflectedField = SingleDateAndTimePicker.class.getDeclaredField(pickerName);
                                            reflectedField.setAccessible(true);
                                            WheelPicker picker = (WheelPicker) reflectedField.get(singleDateAndTimePicker);
                                            if (picker != null)
                                                picker.setItemAlign(View.TEXT_ALIGNMENT_CENTER);

                                            reflectedField = WheelPicker.class.getDeclaredField("paint");
                                            reflectedField.setAccessible(true);
                                            Paint paint = (Paint) reflectedField.get(picker);
                                            paint.setTypeface(ResourcesCompat.getFont(activity, R.font.custom_regular));
                                        } catch (NoSuchFieldException | IllegalAccessException | NullPointerException e) {
                                            Log.e(OrderFragment.class.getName(), e.getLocalizedMessage(), e);
                                        }
                                    }

                                    // Types that start with "date_time" but are not exactly
                                    // "date_time" cannot pick a moment before now. Other date
                                    // types have no minimum.
                                    if (field.type.compareTo("date_time") != 0 && field.type.startsWith("date_time")) {
                                        singleDateAndTimePicker.setMinDate(new Date());
                                        singleDateAndTimePicker.setDefaultDate(new Date());
                                    }

                                    singleDateAndTimePicker.setVisibleItemCount(5);
                                    singleDateAndTimePicker.setItemSpacing(spacing);
                                    singleDateAndTimePicker.setSelectorColor(OrderManager.getInstance().currentShop.themeColor);
                                    singleDateAndTimePicker.setStepSizeMinutes(OrderManager.getInstance().currentShop.timePrecision);
                                    // With a time the wheel shows day, hour and minute. Without
                                    // one it shows day of month, month and year.
                                    singleDateAndTimePicker.setDisplayDays(includeTime);
                                    singleDateAndTimePicker.setDisplayDaysOfMonth(!includeTime);
                                    singleDateAndTimePicker.setDisplayYears(!includeTime);
                                    singleDateAndTimePicker.setDisplayMonths(!includeTime);
                                    singleDateAndTimePicker.setDisplayHours(includeTime);
                                    singleDateAndTimePicker.setDisplayMinutes(includeTime);

                                    singleDateAndTimePicker.setPadding(0, spacing, 0, spacing);
                                    singleDateAndTimePicker.setSelectedTextColor(Color.WHITE);
                                    singleDateAndTimePicker.setTextSize((int)edit.getTextSize());
                                    singleDateAndTimePicker.setTextColor(ContextCompat.getColor(activity, R.color.labelColor));

                                    AlertDialog dialog = activity.showViewDialog(singleDateAndTimePicker, R.string.label_submit, (dialog1, which) -> {
                                        field.value = WebsiteConnector.DATE_FORMAT.format(singleDateAndTimePicker.getDate());
                                        // The error flag survives only while the value is empty. A
                                        // formatted date clears it, and redrawing the row turns
                                        // the title back from red.
                                        field.hasError = field.hasError && field.value.isEmpty();
                                        notifyItemChanged(position);

                                        OrderManager.getInstance().saveCurrentOrder(activity);
                                    }, R.string.label_cancel, (dialog1, which) -> notifyItemChanged(position));
                                    // The dialog is not cancelable, so it can only be closed with
                                    // submit or cancel.
                                    dialog.setCancelable(false);
                                    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(OrderManager.getInstance().currentShop.themeColor);
                                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(OrderManager.getInstance().currentShop.themeColor);
                                }
                            });
                        } else if (field.type != null && field.type.compareTo("select") == 0) {
                            String text = "";
                            // Options are newline-separated, and the value holds the chosen index
                            // as text. For example, options "A\nB\nC" with value "1" show "B". An
                            // out-of-range index shows nothing.
                            String[] options = field.options != null ? field.options.split("\n") : new String[0];
                            if (field.value != null && !field.value.isEmpty() && Integer.parseInt(field.value) >= 0 && Integer.parseInt(field.value) < options.length)
                                text = options[Integer.parseInt(field.value)];
                            edit.setText(text);

                            title.setOnFocusChangeListener(null);
                            edit.setOnFocusChangeListener((v, hasFocus) -> {
                                if (v == edit && hasFocus) {
                                    edit.clearFocus();

                                    activity.hideKeyboard();
                                    int spacing = (int) (20 * density);

                                    ArrayList<String> stringValues = new ArrayList<>();
                                    Collections.addAll(stringValues, options);

                                    StringPicker stringPicker = new StringPicker(activity);
                                    stringPicker.setData(stringValues);
                                    stringPicker.setVisibleItemCount(5);
                                    stringPicker.setItemSpace(spacing);
                                    stringPicker.setCurtain(true);
                                    // The curtain keeps the theme colour's RGB and replaces its
                                    // alpha with 0x34, a light tint behind the selected item.
                                    stringPicker.setCurtainColor((OrderManager.getInstance().currentShop.themeColor & 0x00FFFFFF) | 0x34000000);
                                    stringPicker.setPadding(0, spacing, 0, spacing);
                                    stringPicker.setSelectedItemTextColor(Color.WHITE);
                                    stringPicker.setItemTextSize((int)edit.getTextSize());
                                    stringPicker.setItemTextColor(ContextCompat.getColor(activity, R.color.labelColor));
                                    try {
                                        Field reflectedField = WheelPicker.class.getDeclaredField("paint");
                                        reflectedField.setAccessible(true);
                                        Paint paint = (Paint) reflectedField.get(stringPicker);
                                        paint.setTypeface(ResourcesCompat.getFont(activity, R.font.custom_regular));
                                    } catch (NoSuchFieldException | IllegalAccessException | NullPointerException e) {
                                        Log.e(OrderFragment.class.getName(), e.getLocalizedMessage(), e);
                                    }
                                    stringPicker.setVisibleItemCount(5);

                                    AlertDialog dialog = activity.showViewDialog(stringPicker, R.string.label_submit, (dialog1, which) -> {
                                        // The picked index, not its text, is stored as the value.
                                        field.value = String.valueOf(stringPicker.getSelectedIndex());
                                        field.hasError = field.hasError && field.value.isEmpty();
                                        notifyItemChanged(position);

                                        OrderManager.getInstance().saveCurrentOrder(activity);
                                    }, R.string.label_cancel, (dialog1, which) -> notifyItemChanged(position));
                                    dialog.setCancelable(false);
                                    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(OrderManager.getInstance().currentShop.themeColor);
                                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(OrderManager.getInstance().currentShop.themeColor);
                                }
                            });
                        } else {
                            // Plain text is the default input type. Phone, email and numeric types
                            // switch to the matching keyboard, numeric allowing decimals.
                            int inputType = InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE | InputType.TYPE_CLASS_TEXT;
                            if (field.type != null && field.type.compareTo("phone") == 0)
                                inputType = InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE | InputType.TYPE_CLASS_PHONE;
                            if (field.type != null && field.type.compareTo("email") == 0)
                                inputType = InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                            if (field.type != null && field.type.compareTo("numeric") == 0)
                                inputType = InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE | InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
                            edit.setInputType(inputType);
                            edit.setText(field.value);
                        }
                    }

                    // The same collapse rule as the focus listener, applied on bind. It only sees
                    // the current focus state.
                    float textSize;
                    if (edit.getText().toString().isEmpty() && !edit.hasFocus()) {
                        edit.setVisibility(View.GONE);
                        textSize = edit.getTextSize();
                    } else {
                        edit.setVisibility(View.VISIBLE);
                        textSize = (float) title.getTag();
                    }
                    title.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

                    TextWatcher inputWatcher = new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            // The first edit clears the red error title at once, without waiting
                            // for a rebind.
                            if (field.hasError) {
                                field.hasError = false;
                                title.setTextColor(ContextCompat.getColor(activity, R.color.secondaryLabelColor));
                            }
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            // Values are trimmed except for multi-line fields, and the cart is
                            // saved after every change, so no save step is needed on leaving the
                            // screen.
                            field.hasError = field.hasError && s.length() == 0;
                            field.value = field.type.compareTo("string_multiline") != 0 ? s.toString().trim() : s.toString();
                            OrderManager.getInstance().saveCurrentOrder(activity);
                        }
                    };
                    edit.setSingleLine(false);
                    edit.addTextChangedListener(inputWatcher);
                    // The tag keeps this watcher so the next bind of this holder can remove it.
                    edit.setTag(inputWatcher);
                    break;
                }
                case FORM_TEXT_VIEW:
                case FORM_TEXT_SMALL_VIEW:
                {
                    // Text rows display their options string as their content.
                    FormField field = (FormField)items.get(position);
                    ((TextView)holder.itemView.findViewById(R.id.text)).setText(field.options);

                    break;
                }
                case FORM_PER_PAGE:
                    ((TextView)holder.itemView.findViewById(R.id.order_item_title)).setText(R.string.order_form);
                    break;
                case PROMO_CODE_VIEW:
                    break;
                case DELIVERY_PER_PAGE:
                {
                    Order order = (Order)items.get(position);
                    ((TextView)holder.itemView.findViewById(R.id.order_item_title)).setText(String.format(Locale.getDefault(), "%s:", activity.getString(R.string.order_type)));
                    ((TextView)holder.itemView.findViewById(R.id.order_item_subtitle)).setText(order.address == null?R.string.order_type_takeAway:R.string.order_type_delivery);

                    // Switching between delivery and takeaway is offered only when the shop uses
                    // courses and offers delivery. Otherwise the modify button is hidden.
                    if(OrderManager.getInstance().currentShop.usesCourses && OrderManager.getInstance().currentShop.optionDelivery) {
                        ((Button) holder.itemView.findViewById(R.id.order_item_modify)).setTextColor(OrderManager.getInstance().currentShop.themeColor);
                        holder.itemView.findViewById(R.id.order_item_modify).setOnClickListener(v -> {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(R.string.app_name).setMessage(R.string.order_type_dialog);
                            // The positive button keeps the current mode and has no action. The
                            // negative button switches to the other mode.
                            if (order.address != null)
                                builder.setPositiveButton(R.string.order_type_delivery, null)
                                        .setNegativeButton(R.string.order_type_takeAway, (dialog, which) -> {
                                            // Switching to takeaway drops the address. The options
                                            // become null, the delivery line is removed, and the
                                            // header label is updated before saving and
                                            // rebuilding.
                                            order.address = null;
                                            tableText.setText(R.string.order_type_takeAway);
                                            updateDeliveryOptions(order.address);
                                            order.applyDeliveryOption(deliveryOptions == null || deliveryOptions.isEmpty() ? null : deliveryOptions.get(0));

                                            OrderManager.getInstance().saveCurrentOrder(activity);

                                            rebuildItems();
                                            notifyDataSetChanged();
                                        });
                            else
                                builder.setPositiveButton(R.string.order_type_takeAway, null)
                                        .setNegativeButton(R.string.order_type_delivery, (dialog, which) -> {
                                            // Switching to delivery sets a blank address, which
                                            // counts as "address not chosen". The rebuild
                                            // recomputes the options for it, and the address row
                                            // then asks for a choice.
                                            order.address = new ConsumerAddress();
                                            tableText.setText(R.string.order_type_delivery);
                                            order.applyDeliveryOption(deliveryOptions == null || deliveryOptions.isEmpty() ? null : deliveryOptions.get(0));

                                            OrderManager.getInstance().saveCurrentOrder(activity);

                                            rebuildItems();
                                            notifyDataSetChanged();
                                        });

                            AlertDialog dialog = builder.show();

                            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(OrderManager.getInstance().currentShop.themeColor);
                            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(OrderManager.getInstance().currentShop.themeColor);
                        });
                    } else
                        holder.itemView.findViewById(R.id.order_item_modify).setVisibility(View.GONE);
                    break;
                }
                case CANCEL_VIEW:
                case CANCEL_PAY_VIEW:
                case PAY_VIEW:
                    // Cancel, pay and combined rows exist only on the rounds tab, so the round
                    // comes from secondaryItems.
                    Order currentOrder = (Order)secondaryItems.get(position);

                    if(positionViewType == CANCEL_VIEW || positionViewType == CANCEL_PAY_VIEW) {
                        holder.itemView.findViewById(R.id.order_item_cancel).setVisibility(View.VISIBLE);
                        holder.itemView.findViewById(R.id.order_item_cancel).setOnClickListener(view -> {
                            activity.showConfirmDialog(activity.getString(R.string.order_cancelConfirm), R.string.order_cancel, (dialog, which) -> {
                                loadingView.showWithMessage(R.string.order_canceling);
                                // The round is canceled on the server after confirmation. Only a
                                // non-null true result rebuilds the rows, and anything else shows
                                // the error.
                                OrderManager.getInstance().cancelOrder(getContext(), currentOrder, null, (error, result) -> activity.runOnUiThread(() -> {
                                    loadingView.hide();
                                    if(error == null && result != null && result) {
                                        rebuildItems();
                                        notifyDataSetChanged();
                                    }
                                    else
                                        activity.showAlert(error);
                                }));
                            }, R.string.label_cancel, null);
                        });
                    } else
                        holder.itemView.findViewById(R.id.order_item_cancel).setVisibility(View.GONE);
                    if(positionViewType == PAY_VIEW || positionViewType == CANCEL_PAY_VIEW)
                    {
                        holder.itemView.findViewById(R.id.order_item_pay).setVisibility(View.VISIBLE);
                        holder.itemView.findViewById(R.id.order_item_pay).setOnClickListener(view -> {
                            loadingView.showWithMessage(R.string.order_payment_preparing);
                            // Pays an earlier round through the same flow as payment after submit,
                            // including the offer of a substitute method.
                            OrderManager.getInstance().createPayment(getContext(), currentOrder, null, null, (error, data) -> activity.runOnUiThread(() -> {
                                loadingView.hide();
                                if(error == null && data != null && data.first != null)
                                    processPayment(currentOrder, data.first);
                                else if(error != null && data != null && data.first != null && TextUtils.isEmpty(data.first.uid) && !TextUtils.isEmpty(data.first.paymentMethodId) && data.second != null)
                                    activity.showConfirmDialog(error, R.string.label_submit, (dialog, which) -> {
                                        currentOrder.applyPaymentMethod(data.second);

                                        rebuildItems();
                                        notifyDataSetChanged();

                                        loadingView.showWithMessage(R.string.order_payment_preparing);
                                        OrderManager.getInstance().createPayment(getContext(), currentOrder, null, data.first.paymentMethodId, (paymentError, paymentData) -> activity.runOnUiThread(() -> {
                                            loadingView.hide();
                                            if(paymentError == null && paymentData != null && paymentData.first != null)
                                                processPayment(currentOrder, paymentData.first);
                                            else
                                                activity.showAlert(paymentError);
                                        }));
                                    }, R.string.label_cancel, null);
                                else
                                    activity.showAlert(error);
                            }));
                        });
                    } else
                        holder.itemView.findViewById(R.id.order_item_pay).setVisibility(View.GONE);
                    break;
            }
        }

        @Override
        public int getItemCount() {
            // Rows from the base adapter plus the active tab's list, so switching segment changes
            // the count without rebuilding.
            return super.getItemCount() + (selectedSegment == 1 ? itemTypes : secondaryItemTypes).size();
        }

        @Override
        public int getItemViewType(int pos) {
            // A base type of 0 means the position is not one of the base adapter's own rows, and
            // the type then comes from the active tab's list.
            int type = super.getItemViewType(pos);
            if (type == 0) {
                type = (selectedSegment == 1 ? itemTypes : secondaryItemTypes).get(pos);
            }
            return type;
        }
    }
}
