/*
 * Models an order as a list of item lines in which delivery costs, payment costs and a promo
 * discount are stored as synthetic lines, marked by a deliveryOptionId, paymentMethodId or
 * promoCodeId on their MenuItem2. Orders are read from and written to JSON, and the apply methods
 * recalculate totals whenever lines change. The apply methods chain: applyPromoCode calls
 * applyDeliveryOption, which calls applyPaymentMethod, so the payment cost is computed last on a
 * sum that already includes delivery and discount. Lines are kept in the order regular, promo,
 * delivery, payment.
 */
package net.melronex.ordernow.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.Date;

import net.melronex.ordernow.api.OrderManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.net.WebsiteConnector;
import app.lib.base.util.JsonHelper;

public class Order {

    public ConsumerAddress address;

    public Date date;

    public OrderForm orderForm;

    /**
     * Most scans dereference orderItem.item without a null check, so entries need a non-null item;
     * only the cover-charge lookups skip lines without one.
     */
    public ArrayList<OrderItem> items;
    /**
     * Set by readJson and recomputed by the apply methods, which add up the int line totals.
     */
    public long totals;
    public String uid;
    public boolean paid;

    /**
     * Kept after its promo line is removed; findPromoCode returns it only while some line carries
     * a promoCodeId.
     */
    private PromoCode promoCode;
    private PaymentMethod2 paymentMethod;

    public enum OrderStatus {
        New(0),
        Seen(1),
        Preparing(2),
        Done(3),
        Concluded(4),
        Rejected(10),
        Canceled(11),
        CanceledConfirmed(12),
        Unknown(-1);

        private int code;

        OrderStatus(int c) {
            code = c;
        }

        public int getCode() {
            return code;
        }

        /**
         * Linear search over all constants. A code with no match, for example 5, gives null rather
         * than Unknown, which only code -1 yields.
         */
        public static OrderStatus fromCode(int code) {
            for (OrderStatus status : OrderStatus.values())     // From above list
            {
                if (status.getCode() == code)
                    return status;
            }
            return null;
        }
    }

    public OrderStatus status;

    public Order() {
        items = new ArrayList<OrderItem>();
        status = OrderStatus.New;
    }

    public boolean closed = false;

    /**
     * Returns null when no items array is found at top level or under order_data. Otherwise it
     * returns a new Order filled by readJson, which logs and swallows its own parse errors, so a
     * partly read order can still come back.
     */
    public static Order fromJson(JSONObject json) {

        Order order = null;

        try {
            // Take the items from the nested order data if they are missing at the top level

            if (json.has("order_data") == true && json.isNull("order_data") == false && json.get("order_data") instanceof JSONObject) {

                JSONObject orderData = json.getJSONObject("order_data");

                // Modifies the input object. order_data.items is copied up only when there is no
                // top-level items key, so an existing top-level value wins even if it is not an
                // array.
                if (json.has("items") == false && orderData.has("items") == true && orderData.isNull("items") == false && orderData.get("items") instanceof JSONArray)
                    json.put("items", orderData.getJSONArray("items"));
            }

            if (json.has("items") == true && json.isNull("items") == false && json.get("items") instanceof JSONArray) {
                Order newOrder = new Order();
                newOrder.readJson(json);
                order = newOrder;
            }
        } catch (JSONException je) {
            Log.e(Order.class.getName(), "Unable to parse information: " + je.toString(), je);
        }

        return order;
    }

    public OrderItem findCoverChargeItem() {

        for (OrderItem orderItem : items) {
            MenuItem2 item = orderItem.item;
            if (item != null && item.isCoverCharge == true)
                return orderItem;
        }

        return null;
    }

    /**
     * Only the first line with a deliveryOptionId decides. Its id is matched by uid against
     * OrderManager's deliveryOptions, and if nothing matches the method returns null without
     * checking later lines.
     */
    public ServiceOption findDeliveryOption() {

        for (OrderItem orderItem : items) {

            if (orderItem.item.deliveryOptionId != null && OrderManager.getInstance().deliveryOptions != null) {

                // Look up the delivery option of the first delivery item

                for (ServiceOption option : OrderManager.getInstance().deliveryOptions) {
                    if (option.uid.compareTo(orderItem.item.deliveryOptionId) == 0)
                        return option;
                }

                return null;
            }
        }

        return null;
    }

    public PaymentMethod2 getPaymentMethod() {
        return paymentMethod;
    }

    /**
     * A code whose line was dropped by applyPromoCode is neither reported here nor sent by toJson.
     */
    public PromoCode findPromoCode() {

        for (OrderItem orderItem : items) {
            if (orderItem.item.promoCodeId != null)
                return promoCode;
        }

        return null;
    }

    /**
     * Starts from an empty items list and overwrites the scalar fields, but orderForm, promoCode
     * and paymentMethod keep their previous values when the JSON lacks them. A JSONException is
     * logged and stops reading at the failing key.
     */
    public void readJson(JSONObject json) {

        try {
            items = new ArrayList<OrderItem>();

            // The address may be a nested object or a string holding JSON text, which is parsed
            // here; invalid text throws and ends the read.
            address = json.has("address") == true && json.isNull("address") == false
                    ? ConsumerAddress.fromJson(json.get("address") instanceof JSONObject ? json.getJSONObject("address")
                    : new JSONObject(JsonHelper.getString(json, "address"))) : null;
            date = JsonHelper.getDate(json, "date");
            JsonHelper.getDate(json, "date_confirmed");
            paid = JsonHelper.getBoolean(json, "paid", false);
            // Status codes not in OrderStatus become null.
            status = OrderStatus.fromCode((int) JsonHelper.getLong(json, "status"));
            totals = json.has("totals") == true && json.isNull("totals") == false ? json.getLong("totals") : 0L;
            uid = json.has("uid") == true && json.isNull("uid") == false ? JsonHelper.getString(json, "uid") : null;

            // Read items

            if (json.has("items") == true && json.isNull("items") == false && json.get("items") instanceof JSONArray) {

                JSONArray array = json.getJSONArray("items");

                for (int i = 0; i < array.length(); i++) {
                    // Lines missing quantity or item, or failing to parse, come back null and are
                    // dropped.
                    OrderItem orderItem = OrderItem.fromJson(array.getJSONObject(i));
                    if (orderItem != null)
                        items.add(orderItem);
                }
            }

            // Read order form

            if (json.has("order_form") == true && json.isNull("order_form") == false) {

                // An object goes through OrderForm.fromJson and is ignored if that returns null.
                // An array is taken as a bare field list and wrapped in a new form whose name and
                // uid stay unset.
                if (json.get("order_form") instanceof JSONObject) {

                    OrderForm form = OrderForm.fromJson(json.getJSONObject("order_form"));

                    if (form != null)
                        orderForm = form;

                } else if (json.get("order_form") instanceof JSONArray) {

                    orderForm = new OrderForm();
                    orderForm.fields = new ArrayList<FormField>();

                    JSONArray array = json.getJSONArray("order_form");

                    for (int i = 0; i < array.length(); i++) {
                        FormField field = FormField.fromJson(array.getJSONObject(i));
                        if (field != null)
                            orderForm.fields.add(field);
                    }
                }
            }

            // promo_code and payment_method must be objects when present; any other value throws,
            // and a bad promo_code also stops payment_method from being read.
            if (json.has("promo_code") == true && json.isNull("promo_code") == false)
                promoCode = PromoCode.fromJson(json.getJSONObject("promo_code"));

            if (json.has("payment_method") == true && json.isNull("payment_method") == false)
                paymentMethod = PaymentMethod2.fromJson(json.getJSONObject("payment_method"));

        } catch (JSONException je) {
            Log.e(Order.class.getName(), "Unable to parse information: " + je.toString(), je);
        }
    }

    /**
     * Passing null just removes the current cover-charge item. Delivery and payment items are
     * rebuilt afterwards because their costs depend on the sum of regular items.
     */
    public void addItem(OrderItem orderItem) {

        // Remove the previous cover-charge item

        for (int i = items.size() - 1; i >= 0; i--) {
            if (items.get(i).item != null && items.get(i).item.isCoverCharge == true) {
                items.remove(i);
                break;
            }
        }

        // Insert the new item before the delivery and payment items

        for (int i = 0; i < items.size(); i++) {
            // Inserts at the first delivery or payment line and then nulls orderItem, so the loop
            // inserts only once and the append below is skipped. For [A, Delivery, Payment],
            // adding B gives [A, B, Delivery, Payment].
            if (orderItem != null && (items.get(i).item.deliveryOptionId != null && items.get(i).item.deliveryOptionId.isEmpty() == false
                    || items.get(i).item.paymentMethodId != null && items.get(i).item.paymentMethodId.isEmpty() == false)) {
                items.add(i, orderItem);
                orderItem = null;
            }
        }

        if (orderItem != null)
            items.add(orderItem);

        // If the delivery line's option is no longer listed, findDeliveryOption returns null and
        // applyDeliveryOption drops the delivery line.
        applyDeliveryOption(findDeliveryOption());
        applyPaymentMethod(getPaymentMethod());
    }

    public void applyDeliveryOption(ServiceOption option) {

        OrderItem previous = null;
        int index = -1;
        int sum = 0;

        // Find the current delivery item and sum up the regular items

        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).item.deliveryOptionId != null) {
                previous = items.get(i);
                index = i;
            } else if (items.get(i).item.paymentMethodId == null) {
                sum += items.get(i).totals;
            }
        }

        if (index != -1)
            items.remove(index);

        if (option != null) {

            // Delivery is free from the threshold on

            int costs = option.price;
            // A freeLimit of 0 or below means delivery is never free.
            int freeThreshold = option.freeLimit;

            if (freeThreshold > 0 && sum >= freeThreshold)
                costs = 0;

            OrderItem orderItem = new OrderItem();
            MenuItem2 item = new MenuItem2();
            orderItem.item = item;
            item.iconUrl = option.iconUrl;
            item.name = option.name;
            item.nameBl = option.nameBl;
            item.deliveryOptionId = option.uid;
            item.price = costs;
            orderItem.quantity = 1;
            // The replaced line's paid quantity and status carry over, so rebuilding the line does
            // not reset them.
            orderItem.quantityPaid = previous != null ? previous.quantityPaid : 0;
            orderItem.status = previous == null ? OrderStatus.New : previous.status;
            orderItem.totals = costs;

            // Insert before the last payment item, if any

            boolean inserted = false;

            // Searched only when a payment method is stored, so that the payment line stays last.
            if (paymentMethod != null) {
                for (int i = items.size() - 1; i >= 0; i--) {
                    if (items.get(i).item.paymentMethodId != null) {
                        items.add(i, orderItem);
                        inserted = true;
                        break;
                    }
                }
            }

            if (inserted == false)
                items.add(orderItem);

            sum += costs;
            totals = sum;
        } else if (index != -1) {
            totals = sum;
        }

        // Read before calling applyPaymentMethod, which replaces the payment item and overwrites
        // totals.
        PaymentMethod2 paymentMethod = this.paymentMethod;

        if (paymentMethod != null)
            applyPaymentMethod(paymentMethod);
    }

    /**
     * Stores the method, even null, removes every payment line and sums all remaining lines,
     * including delivery and promo. A cost line is added only when costsAbs or costsRel is
     * positive, costing costsAbs plus costsRel times the sum, truncated toward zero. Example: sum
     * 2000, costsAbs 50 and costsRel 0.015 give 80 and totals 2080.
     */
    public void applyPaymentMethod(PaymentMethod2 paymentMethod) {

        this.paymentMethod = paymentMethod;

        OrderItem previous = null;
        int sum = 0;

        // Remove the payment items and sum up the others

        for (int i = items.size() - 1; i >= 0; i--) {
            if (items.get(i).item.paymentMethodId != null) {
                previous = items.get(i);
                items.remove(i);
            } else {
                sum += items.get(i).totals;
            }
        }

        if (paymentMethod != null && (paymentMethod.costsAbs > 0 || paymentMethod.costsRel > 0.0)) {

            int costs = paymentMethod.costsAbs + (int) (paymentMethod.costsRel * sum);

            OrderItem orderItem = new OrderItem();
            MenuItem2 item = new MenuItem2();
            orderItem.item = item;
            item.iconUrl = paymentMethod.iconUrl;
            // A non-empty costs label replaces the method name, checked separately for name and
            // nameBl.
            item.name = paymentMethod.costsLabel != null && paymentMethod.costsLabel.isEmpty() == false ? paymentMethod.costsLabel : paymentMethod.name;
            item.nameBl = paymentMethod.costsLabelBl != null && paymentMethod.costsLabelBl.isEmpty() == false ? paymentMethod.costsLabelBl : paymentMethod.nameBl;
            item.paymentMethodId = paymentMethod.uid;
            item.price = costs;
            orderItem.quantity = 1;
            orderItem.quantityPaid = previous != null ? previous.quantityPaid : 0;
            orderItem.status = previous != null ? previous.status : OrderStatus.New;
            orderItem.totals = costs;

            items.add(orderItem);
            sum += costs;
        }

        totals = sum;
    }

    /**
     * Replaces the promo line and then recomputes delivery and payment. The sum here covers only
     * regular lines. The new line goes where the old one was, or else before the first delivery or
     * payment line.
     */
    public void applyPromoCode(PromoCode promoCode) {

        OrderItem previous = null;
        int sum = 0;
        int index = -1;
        int insertIndex = -1;

        // Find the current promo item, the insert position and sum up the regular items

        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).item.promoCodeId != null) {
                previous = items.get(i);
                index = i;
                insertIndex = index;
            } else if (items.get(i).item.deliveryOptionId == null && items.get(i).item.paymentMethodId == null) {
                sum += items.get(i).totals;
            } else if (insertIndex == -1 && items.get(i).item.deliveryOptionId != null || insertIndex == -1 && items.get(i).item.paymentMethodId != null) {
                insertIndex = i;
            }
        }

        if (index != -1)
            items.remove(index);

        if (promoCode != null) {

            int minTotals = promoCode.minTotals;

            // Below a nonzero minimum the code is not applied. The recursive call with null
            // rescans the list, which no longer has the old line, and recalculates; the stored
            // promoCode field is not cleared.
            if (minTotals != 0 && minTotals > sum) {
                applyPromoCode(null);
            } else {

                int discountAbs = promoCode.discountAbs;
                // A positive discountAbs wins; otherwise the discount is floor(discountRel times
                // sum). Example: sum 2500 with discountRel 0.1 gives -250, and with discountAbs
                // 300 gives -300.
                int discount = -(discountAbs <= 0 ? (int) Math.floor(promoCode.discountRel * sum) : discountAbs);

                OrderItem orderItem = new OrderItem();
                MenuItem2 item = new MenuItem2();
                orderItem.item = item;
                item.iconUrl = promoCode.iconUrl;
                item.name = promoCode.name;
                item.nameBl = promoCode.nameBl;
                item.promoCodeId = promoCode.uid;
                item.price = discount;
                orderItem.quantity = 1;
                orderItem.quantityPaid = previous != null ? previous.quantityPaid : 0;
                orderItem.status = previous != null ? previous.status : OrderStatus.New;
                orderItem.totals = discount;

                // Removing the old line may have shortened the list, so an index equal to the new
                // size falls back to appending.
                if (insertIndex != -1 && insertIndex < items.size())
                    items.add(insertIndex, orderItem);
                else
                    items.add(orderItem);

                this.promoCode = promoCode;
            }
        }

        // Recalculate the dependent costs

        ServiceOption option = findDeliveryOption();

        // applyDeliveryOption already ends with applyPaymentMethod, so the payment step runs here
        // only when there is no delivery option; with neither, totals is not recalculated.
        if (option != null) {
            applyDeliveryOption(option);
        } else {
            PaymentMethod2 paymentMethod = this.paymentMethod;

            if (paymentMethod != null)
                applyPaymentMethod(paymentMethod);
        }
    }

    /**
     * delivery_option is derived from the lines rather than stored. A null value passed to put
     * leaves the key out, and a JSONException makes the method return null.
     */
    public JSONObject toJson() {

        JSONObject json = new JSONObject();

        try {
            // Create JSON array object

            JSONArray array = new JSONArray();

            for (OrderItem orderItem : items) {
                array.put(orderItem.toJson());
            }

            json.put("address", address != null ? address.toJson() : null);
            json.put("date", date != null ? WebsiteConnector.DATE_FORMAT.format(date) : null);
            json.put("delivery_option", findDeliveryOption() != null ? findDeliveryOption().toJson() : null);
            json.put("items", array);
            json.put("order_form", orderForm != null ? orderForm.toJson() : null);
            json.put("payment_method", paymentMethod != null ? paymentMethod.toJson() : null);
            PromoCode sentPromoCode = findPromoCode();
            json.put("promo_code", sentPromoCode != null ? sentPromoCode.toJson() : null);
            json.put("totals", totals);
        } catch (JSONException je) {
            Log.e(Order.class.getName(), "Unable to encode information: " + je.toString(), je);
            json = null;
        }

        return json;
    }
}
