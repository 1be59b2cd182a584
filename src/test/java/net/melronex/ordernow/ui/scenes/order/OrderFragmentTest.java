/*
 * Drives the order tab end to end through its screens: each test enters HomeActivity with a
 * check-in link or a launcher intent, steps past the tutorial and the venue intro, fills the cart
 * through the menu screens or OrderManager, and then works on order-list rows found by their
 * adapter view type. Assertions read two things: the visible texts joined with "|", and the
 * records that host.gateway stored. A test therefore checks both what the user sees and what
 * reached the server. Every click that changes a screen is followed by host.settle() before
 * anything is read, and setUp gives each test a new Host.
 */
package net.melronex.ordernow.ui.scenes.order;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import host.Host;
import net.melronex.ordernow.api.OrderManager;
import net.melronex.ordernow.model.MenuItem2;
import net.melronex.ordernow.model.Order;
import net.melronex.ordernow.ui.scenes.HomeActivity;
import net.melronex.ordernow.ui.scenes.notification.NotificationActivity;
import net.melronex.ordernow.ui.scenes.tutorial.TutorialActivity;
import net.melronex.ordernow_taurus.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The order tab's jobs, run from HomeActivity through the screens against the gateway replacement. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class OrderFragmentTest {
    /**
     * Created before each test and stopped after it. The tests use it to launch activities, find
     * and tap views, settle and read the gateway's records.
     */
    private Host host;
    /**
     * Set by checkIn or by the test itself. orderRow, hasRow and openOrderTab read the order list
     * through this activity rather than through host.top().
     */
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        // Frames come at a screen's pace, not as fast as the paused clock allows.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        host = new Host();
    }

    @After
    public void tearDown() {
        // Runs after every test, failing or not, as JUnit does for @After. setUp then builds a new
        // Host for the next test.
        host.stop();
    }

    private static Intent link(String code) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1/?" + code)).addCategory(Intent.CATEGORY_BROWSABLE);
    }

    /** Reads through the tutorial and the venue's intro as a new user does. */
    private void readIntros() {
        // The loop goes on while a TutorialActivity is on top, so a tutorial of any number of
        // pages is passed. Each click is settled before host.top() is checked again.
        while (host.top() instanceof TutorialActivity) {
            ((TutorialActivity) host.top()).onNavigationClick(null);
            host.settle();
        }
        // Only one NotificationActivity is closed, and when none is on top nothing is clicked.
        if (host.top() instanceof NotificationActivity) {
            ((NotificationActivity) host.top()).onCloseClick(null);
            host.settle();
        }
    }

    /**
     * Each test that starts from a code goes through here, so the order tab is reached with the
     * intros already dismissed.
     */
    private void checkIn(String code) {
        home = host.launch(HomeActivity.class, link(code));
        readIntros();
    }

    private String screen() {
        // Joining with "|" lets assertions match runs of neighbouring views. For example, a price
        // drawn as "€ 16." and "00" reads "€ 16.|00".
        return String.join("|", Host.texts(host.top().getWindow().getDecorView()));
    }

    private static AlertDialog dialog() {
        // Gives the latest dialog Robolectric recorded, whether or not it is still showing. The
        // tests call this right after the action that opens one.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String dialogText() {
        return String.join("|", Host.texts(dialog().getWindow().getDecorView()));
    }

    private void dialogButton(int which) {
        // which is an AlertDialog.BUTTON_* constant. The settle after the click lets the button's
        // follow-up work finish before the next read.
        dialog().getButton(which).performClick();
        host.settle();
    }

    /** The first shown list in the view. */
    private static RecyclerView list(View view) {
        // isShown() skips lists that are not visible, so a hidden list earlier in the tree is not
        // returned.
        if (view instanceof RecyclerView && view.isShown())
            return (RecyclerView) view;
        // The search is depth-first over the children in order. The first match wins, and null
        // means there is no visible list at all.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = list(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    private void click(String text) {
        host.find(text).performClick();
        host.settle();
    }

    private View row(String text) {
        RecyclerView list = list(host.top().getWindow().getDecorView());
        // Only children that are currently laid out are searched, so a row scrolled off screen is
        // not found. A null list falls straight through to the error.
        for (int i = 0; list != null && i < list.getChildCount(); i++)
            if (Host.texts(list.getChildAt(i)).contains(text))
                return list.getChildAt(i);
        // The message carries the whole screen text, so a failure shows what was there instead.
        throw new AssertionError("No row " + text + " in " + screen());
    }

    private void tapRow(String text) {
        host.tap(row(text));
    }

    /** Taps the order list's row of the given kind, scrolled into view. */
    private View orderRow(int type) {
        // Reads home's window, so it finds the order tab's list even while another activity is on
        // top.
        RecyclerView list = list(home.getWindow().getDecorView());
        // Walks adapter positions, not child views, so rows beyond the screen are reached. The
        // first position whose view type equals type is used.
        for (int position = 0; position < list.getAdapter().getItemCount(); position++)
            if (list.getAdapter().getItemViewType(position) == type) {
                // Scrolling only asks for a layout. Idling the main looper for 50 ms lets the
                // RecyclerView lay out and bind the holder before it is looked up.
                list.scrollToPosition(position);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                return list.findViewHolderForAdapterPosition(position).itemView;
            }
        throw new AssertionError("No row of type " + type + " in " + screen());
    }

    private void addFromMenu(String category, String item, int quantity) {
        // The category row is tapped on the menu, then the item row on the screen it opens. Both
        // are looked up in the current top activity's visible list.
        tapRow(category);
        tapRow(item);
        // The loop adds quantity - 1 clicks, so 1 clicks nothing and 3 clicks twice. The tests' 2x
        // and 3x lines show that the item screen starts at one.
        for (int i = 1; i < quantity; i++)
            host.top().findViewById(R.id.menu_quantity_increase).performClick();
        // The label is read from resources, so the text lookup matches the button as the app
        // labels it.
        click(host.top().getString(R.string.label_confirm));
    }

    private void openOrderTab() {
        // Selects the tab the way the bottom navigation does. The settle lets the fragment switch
        // finish.
        home.bottomNav.setSelectedItemId(R.id.navigation_order);
        host.settle();
    }

    private boolean hasRow(int type) {
        // Unlike orderRow, it never scrolls and never throws; it only tells whether the adapter
        // holds any row of that type.
        RecyclerView list = list(home.getWindow().getDecorView());
        for (int position = 0; position < list.getAdapter().getItemCount(); position++)
            if (list.getAdapter().getItemViewType(position) == type)
                return true;
        return false;
    }

    private JSONObject lastOrder() throws Exception {
        // The gateway's orders array grows as orders are stored, so its last element is the newest
        // submission. With no order stored, this lookup throws.
        return host.gateway.orders.getJSONObject(host.gateway.orders.length() - 1);
    }

    @Test
    public void orderTabEditsAndRemovesLines() throws Exception {
        // Started from the launcher with no code, so there is no venue yet and the order tab shows
        // OrderIntroFragment.
        home = host.launch(HomeActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        readIntros();
        openOrderTab();
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.content) instanceof OrderIntroFragment);

        // A code that arrives later through onNewIntent checks in on the running home screen. Its
        // intros are then passed as on a fresh start.
        home.onNewIntent(link("AUR-T7"));
        host.settle();
        readIntros();
        addFromMenu("Pizza", "Pizza Margherita", 2);
        openOrderTab();
        // Two pizzas at € 8.00 give € 16.00 for the line and for the total.
        assertTrue(screen(), screen().contains("2x|Pizza Margherita|€ 16.|00|Total|€ 16.|00"));

        // Modify, then the line's edit button opens the item again; one more makes three.
        home.findViewById(R.id.title_button).performClick();
        orderRow(OrderFragment.OrderAdapter.ITEM_VIEW).findViewById(R.id.order_item_edit).performClick();
        host.settle();
        host.top().findViewById(R.id.menu_quantity_increase).performClick();
        click(host.top().getString(R.string.label_confirm));
        // 2 + 1 = 3 pizzas at € 8.00 give € 24.00. The [Remove] text shows that the list is still
        // in the modify mode.
        assertTrue(screen(), screen().contains("3x|Pizza Margherita|€ 24.|00|[Remove]|Total|€ 24.|00"));

        orderRow(OrderFragment.OrderAdapter.ITEM_VIEW).findViewById(R.id.order_item_delete).performClick();
        // The delete asks for confirmation, and the positive button removes the line.
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(screen(), screen().contains(home.getString(R.string.order_round_noItems)));
        assertFalse(screen(), screen().contains("Total"));
        // Nothing was ever submitted, so the gateway holds no order.
        assertEquals(0, host.gateway.orders.length());
    }

    @Test
    public void promoCodeShowsServersErrorThenDiscounts() throws Exception {
        checkIn("AUR-T7");
        addFromMenu("Pizza", "Pizza Margherita", 3);
        openOrderTab();

        // The promo row opens a dialog with a text field. The code typed there is sent when the
        // positive button is pressed.
        host.tap(orderRow(OrderFragment.OrderAdapter.PROMO_CODE_VIEW));
        ((TextView) dialog().findViewById(R.id.editText)).setText("NOPE");
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        // The dialog shows the server's own error text, and its positive button closes it.
        assertTrue(dialogText(), dialogText().contains("This promo code is not valid."));
        dialogButton(AlertDialog.BUTTON_POSITIVE);

        host.tap(orderRow(OrderFragment.OrderAdapter.PROMO_CODE_VIEW));
        ((TextView) dialog().findViewById(R.id.editText)).setText("WELCOME10");
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        // Three pizzas make € 24.00. 10% of that is € 2.40, shown as a negative line, so the total
        // is € 21.60.
        assertTrue(screen(), screen().contains("Welcome: 10% off|- € 2.|40|Total|€ 21.|60"));
        // The gateway logs each command as "cmd: ok" or "cmd: error ...", so this line proves that
        // the second request succeeded.
        assertTrue(host.gateway.log.contains("order_promo_code: ok"));
    }

    @Test
    public void submitAtTableWithCoverChargeThenCancel() throws Exception {
        // Rounds at AUR-T7 carry no cover charge in the other tests; at this table the round adds
        // one.
        checkIn("AUR-T1");
        addFromMenu("Pizza", "Pizza Margherita", 1);
        openOrderTab();
        // A payment method is chosen before submitting: the payment row opens a list, and "Pay at
        // the venue" is tapped there.
        host.tap(orderRow(OrderFragment.OrderAdapter.PAYMENT_VIEW));
        tapRow("Pay at the venue");

        // The first round at a table with a cover charge asks for the number of persons.
        host.tap(orderRow(OrderFragment.OrderAdapter.SUBMIT_VIEW));
        assertTrue(dialogText(), dialogText().contains("Bread and service"));
        ((TextView) dialog().findViewById(R.id.editText)).setText("2");
        dialogButton(AlertDialog.BUTTON_POSITIVE);

        JSONObject order = lastOrder();
        assertEquals(1, host.gateway.orders.length());
        // One € 8.00 pizza plus cover for 2 persons at € 2.00 each: 800 + 400 = 1200 cents.
        assertEquals(1200, order.getInt("totals"));
        // The pay-at-the-venue choice is stored with the uid pm-counter.
        assertEquals("pm-counter", order.getJSONObject("payment_method").getString("uid"));
        assertTrue(screen(), screen().contains("Round 1|1x|Pizza Margherita|€ 8.|00|Cover charge|2x|Cover charge|€ 4.|00|Due|€ 12.|00"));

        // The cancel button sits inside the round's CANCEL_PAY row, next to Pay.
        orderRow(OrderFragment.OrderAdapter.CANCEL_PAY_VIEW).findViewById(R.id.order_item_cancel).performClick();
        host.settle();
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        // 11 is the status that the gateway's order_cancel writes, together with totals set to 0.
        assertEquals(11, lastOrder().getInt("status"));
        // Once canceled, the round loses its cancel/pay row and shows a canceled item row instead.
        assertFalse(hasRow(OrderFragment.OrderAdapter.CANCEL_PAY_VIEW));
        assertTrue(hasRow(OrderFragment.OrderAdapter.ITEM_CANCELED_VIEW));
    }

    @Test
    public void priceChangeOnServerReloadsMenu() throws Exception {
        checkIn("AUR-T7");
        addFromMenu("Pizza", "Pizza Margherita", 3);
        openOrderTab();
        host.tap(orderRow(OrderFragment.OrderAdapter.PAYMENT_VIEW));
        tapRow("Pay at the venue");
        // The gateway's menu item is changed in place after the app loaded the menu, so the cart
        // still holds the old € 8.00 price.
        for (int i = 0; i < host.gateway.items.length(); i++)
            if (host.gateway.items.getJSONObject(i).getString("uid").equals("i-margherita"))
                host.gateway.items.getJSONObject(i).put("price", 900);

        // The server compares each line's price with its own menu and refuses the order with a
        // sync request.
        host.tap(orderRow(OrderFragment.OrderAdapter.SUBMIT_VIEW));
        assertTrue(dialogText(), dialogText().contains(home.getString(R.string.order_error_menuHasChanged)));
        // Nothing was stored for the refused submission.
        assertEquals(0, host.gateway.orders.length());
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        // The cart now holds the new price, and the order goes through.
        assertTrue(screen(), screen().contains("3x|Pizza Margherita|€ 27.|00|Total|€ 27.|00"));

        // Resubmitted at 3 × 900 = 2700 cents, which now matches the server.
        host.tap(orderRow(OrderFragment.OrderAdapter.SUBMIT_VIEW));
        assertEquals(1, host.gateway.orders.length());
        assertEquals(2700, lastOrder().getInt("totals"));
    }

    @Test
    public void takeAwayPaidInAppIsReportedUnpaid() throws Exception {
        // This code gives a cart with no table, so the order is take-away and needs a time before
        // it can be sent.
        checkIn("AURORA-GO");
        addFromMenu("Pizza", "Pizza Margherita", 2);
        openOrderTab();
        assertTrue(screen(), screen().contains(home.getString(R.string.order_type_takeAway)));

        // The time comes from the picker, which starts at the earliest time the venue allows.
        host.tap(orderRow(OrderFragment.OrderAdapter.DATE_VIEW));
        // The picker's starting value is accepted as it is. Afterwards the date row no longer asks
        // for a selection.
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        assertFalse(screen(), screen().contains(home.getString(R.string.order_date_select)));
        host.tap(orderRow(OrderFragment.OrderAdapter.PAYMENT_VIEW));
        tapRow("Card in the app");
        // Two pizzas make € 16.00. Card payment in the app adds a € 0.30 fee line, so the total is
        // € 16.30.
        assertTrue(screen(), screen().contains("Card fee|€ 0.|30|Total|€ 16.|30"));

        // The order form's phone is mandatory: an empty one stops the order.
        assertEquals("Phone", ((TextView) orderRow(OrderFragment.OrderAdapter.FORM_INPUT_VIEW).findViewById(R.id.text)).getText().toString());
        // The app itself refuses this submit: a dialog appears and the gateway stores nothing.
        host.tap(orderRow(OrderFragment.OrderAdapter.SUBMIT_VIEW));
        assertTrue(dialogText(), dialogText().contains(home.getString(R.string.dialog_fillMandatoryContactFormFields)));
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, host.gateway.orders.length());
        ((TextView) orderRow(OrderFragment.OrderAdapter.FORM_INPUT_VIEW).findViewById(R.id.edittext)).setText("+39 333 7654321");

        // The card processor's screen can't run here: the user leaves it, and it answers cancelled.
        Host.touch(orderRow(OrderFragment.OrderAdapter.SUBMIT_VIEW));
        // Host.touch is used here instead of host.tap, and the loop below waits for the card
        // screen to be started.
        Intent card = null;
        // Up to 300 rounds. Each round advances the paused main looper by 100 ms and sleeps 20 ms
        // of real time, so work on other threads can progress. The loop stops once an activity has
        // been started for a result.
        for (int i = 0; i < 300 && card == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            // getNextStartedActivityForResult only tests that a start for a result happened. The
            // intent itself is then taken from the started-activities list.
            card = shadowOf(home).getNextStartedActivityForResult() == null ? null : shadowOf(home).getNextStartedActivity();
        }
        assertEquals("com.stripe.android.view.PaymentMethodsActivity", card.getComponent().getClassName());
        // The app receives a cancelled result with no data, as when the user backs out of the card
        // screen.
        shadowOf(home).callOnActivityResult(6000, Activity.RESULT_CANCELED, null);
        host.settle();

        // The order was still submitted without payment, and the dialog says so with the
        // no-payment text.
        assertTrue(dialogText(), dialogText().contains(home.getString(R.string.order_submitted_noPayment)));
        JSONObject order = lastOrder();
        assertTrue(order.getBoolean("is_take_away"));
        assertTrue(order.has("date"));
        // The phone is the order form's first field and is sent as it was entered.
        assertEquals("+39 333 7654321", order.getJSONObject("order_form").getJSONArray("fields").getJSONObject(0).getString("value"));
        // 1600 for the pizzas plus 30 for the card fee.
        assertEquals(1630, order.getInt("totals"));
        assertFalse(order.getBoolean("paid"));
        JSONObject payment = host.gateway.payments.getJSONObject(host.gateway.payments.length() - 1);
        // The payment record stays open; only the gateway's markPaid turns a payment paid.
        assertEquals("open", payment.getString("status"));
        // The app queried the payment return URL, which gives this error for a payment that is not
        // paid. Its log line starts with "null" because that request carries no cmd parameter.
        assertTrue(host.gateway.log.toString(), host.gateway.log.contains("null: error The payment has not been completed."));
    }

    @Test
    public void deliveryAfterLoginWithAddressAndOption() throws Exception {
        // The venue groups its menu in courses and offers the switch from take-away to delivery.
        checkIn("AURORA-GO");
        addFromMenu("Pizza", "Pizza Margherita", 2);
        openOrderTab();
        // The modify button of the delivery row opens a dialog. Its negative button leads to the
        // address row checked below.
        orderRow(OrderFragment.OrderAdapter.DELIVERY_PER_PAGE).findViewById(R.id.order_item_modify).performClick();
        host.settle();
        dialogButton(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(screen(), screen().contains("Address:|Select an address"));

        // The address needs a consumer: the login comes first, then the consumer's addresses.
        host.tap(orderRow(OrderFragment.OrderAdapter.ADDRESS_VIEW));
        ((TextView) home.findViewById(R.id.account_login_phone)).setText("giulia@example.com");
        ((TextView) home.findViewById(R.id.account_login_password)).setText("giulia-pass");
        // The address row opens a login form inside home. The e-mail goes in the phone field,
        // which the gateway also accepts as a user name.
        home.findViewById(R.id.account_login_login).performClick();
        host.settle();
        // After login the consumer's saved addresses are listed. Picking "Home" sets the delivery
        // address.
        tapRow("Home");
        // € 16.00 + € 3.50 for City delivery gives € 19.50. The order is below that option's €
        // 30.00 free limit, so the option costs its price.
        assertTrue(screen(), screen().contains("Pizza Margherita|€ 16.|00|Delivery|[Change]|City delivery|€ 3.|50|Total|€ 19.|50"));

        // Two options fit the address: the list shows their costs and free limits.
        row("City delivery").findViewById(R.id.order_item_courseModify).performClick();
        host.settle();
        assertTrue(screen(), screen().contains("City delivery|Free delivery from € 30.00|€ 3.|50|Express courier|Free delivery from € 50.00|€ 6.|00"));
        tapRow("Express courier");
        // € 16.00 + € 6.00 = € 22.00.
        assertTrue(screen(), screen().contains("Delivery|[Change]|Express courier|€ 6.|00|Total|€ 22.|00"));
        host.tap(orderRow(OrderFragment.OrderAdapter.DATE_VIEW));
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        host.tap(orderRow(OrderFragment.OrderAdapter.PAYMENT_VIEW));
        tapRow("Pay at the venue");
        ((TextView) orderRow(OrderFragment.OrderAdapter.FORM_INPUT_VIEW).findViewById(R.id.edittext)).setText("+39 333 7654321");
        // Time, payment and phone are all set first, because a submit without the phone is
        // refused, as the take-away test shows.
        host.tap(orderRow(OrderFragment.OrderAdapter.SUBMIT_VIEW));
        assertTrue(dialogText(), dialogText().contains(home.getString(R.string.order_submitted)));

        JSONObject order = lastOrder();
        assertTrue(order.getBoolean("is_delivery"));
        assertEquals("c-100", order.getString("consumer_id"));
        assertEquals("a-100", order.getJSONObject("address").getString("uid"));
        assertEquals("d-express", order.getJSONObject("delivery_option").getString("uid"));
        // Index 1 is the delivery line after the pizza line. The 600 is the express price, because
        // 1600 is below that option's € 50.00 free limit.
        assertEquals(600, order.getJSONArray("items").getJSONObject(1).getInt("totals"));
        assertEquals(2200, order.getInt("totals"));
        assertTrue(order.has("date"));
    }

    @Test
    public void earlierRoundPaidInAppLaterIsReportedUnpaid() throws Exception {
        checkIn("AUR-T7");
        addFromMenu("Pizza", "Pizza Margherita", 1);
        openOrderTab();
        host.tap(orderRow(OrderFragment.OrderAdapter.PAYMENT_VIEW));
        tapRow("Pay at the venue");
        host.tap(orderRow(OrderFragment.OrderAdapter.SUBMIT_VIEW));
        // After submission the round shows as Round 1, with the amount due and the buttons to
        // cancel or pay.
        assertTrue(screen(), screen().contains("Round 1|1x|Pizza Margherita|€ 8.|00|Due|€ 8.|00|[Cancel order]|[Pay]"));

        // Paying the earlier round: the server offers its card method in place of the one at the venue.
        orderRow(OrderFragment.OrderAdapter.CANCEL_PAY_VIEW).findViewById(R.id.order_item_pay).performClick();
        host.settle();
        assertTrue(dialogText(), dialogText().contains("Pay with Card in the app instead?"));
        // The round was set to be paid at the venue, which is not an in-app method. The server's
        // offer arrives as a failed answer carrying the card method, and the positive button
        // accepts it.
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        // The card processor's screen can't run here: the user leaves it, and it answers cancelled.
        assertEquals("com.stripe.android.view.PaymentMethodsActivity", host.top().getClass().getName());
        // Pressing back leaves the card screen without paying.
        host.top().onBackPressed();
        host.settle();

        // The round now carries the card fee: € 8.00 + € 0.30 = € 8.30 due.
        assertTrue(screen(), screen().contains("Pizza Margherita|€ 8.|00|Payment|Card fee|€ 0.|30|Due|€ 8.|30|[Cancel order]|[Pay]"));
        JSONObject payment = host.gateway.payments.getJSONObject(host.gateway.payments.length() - 1);
        assertEquals("pm-card", payment.getString("payment_method_id"));
        // 830 cents: a method other than the order's own is charged as the other lines plus that
        // method's costs.
        assertEquals(830, payment.getInt("amount"));
        assertEquals("open", payment.getString("status"));
        assertFalse(lastOrder().getBoolean("paid"));
        assertTrue(host.gateway.log.toString(), host.gateway.log.contains("null: error The payment has not been completed."));
    }

    /** Issue #3's rule as the cart applies it: below the option's free limit its price is added, from the limit on it is free. */
    @Test
    public void deliveryCostsUntilTheFreeLimit() throws Exception {
        checkIn("AURORA-GO");
        // Works on OrderManager directly, with no screens, and treats the last order in its list
        // as the cart.
        OrderManager manager = OrderManager.getInstance();
        Order cart = manager.orders.get(manager.orders.size() - 1);
        // The first option is d-city, which the delivery test shows at € 3.50 with a € 30.00 free
        // limit.
        cart.applyDeliveryOption(manager.deliveryOptions.get(0));
        assertEquals("d-city", cart.findDeliveryOption().uid);

        manager.addToOrder(home, menuItem("i-bruschetta"), 2, 0, null, new ArrayList<>());
        // Two bruschetta make 1100, below the 3000 limit, so the 350 delivery cost is added.
        assertEquals(1100 + 350, cart.totals);
        manager.addToOrder(home, menuItem("i-diavola"), 2, 0, null, new ArrayList<>());
        // Two diavola add 1900, so the goods reach exactly 3000. At the limit delivery is free,
        // and the total is 3000.
        assertEquals(3000, cart.totals);
        manager.addToOrder(home, menuItem("i-water"), 1, 0, null, new ArrayList<>());
        // Water adds 250. The goods are still above the limit, so delivery stays free.
        assertEquals(3250, cart.totals);
        // Below the limit again, the delivery costs come back.
        manager.removeOrderLine(home, cart.items.get(1));
        // The expected 1350 is 1100 + 250, so the removed line is the 1900 diavola pair. Below
        // 3000 again, the 350 comes back.
        assertEquals(1350 + 350, cart.totals);
        // Removing a line keeps the chosen delivery option.
        assertEquals("d-city", cart.findDeliveryOption().uid);
    }

    private static MenuItem2 menuItem(String uid) {
        // Looks the uid up in OrderManager's flat list of the loaded menu. An unknown uid fails
        // the test.
        for (MenuItem2 item : OrderManager.getInstance().flatItems)
            if (uid.equals(item.uid))
                return item;
        throw new AssertionError("No item " + uid);
    }

    @Test
    public void promoCodeDroppedBelowItsMinimumIsNotSent() throws Exception {
        checkIn("AUR-T7");
        addFromMenu("Pizza", "Pizza Margherita", 2);
        openOrderTab();
        host.tap(orderRow(OrderFragment.OrderAdapter.PROMO_CODE_VIEW));
        ((TextView) dialog().findViewById(R.id.editText)).setText("WELCOME10");
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        // Two pizzas, € 16.00, reach the code's € 10.00 minimum.
        assertTrue(screen(), screen().contains("Welcome: 10% off"));

        // One pizza less: 8.00 is below the code's 10.00, and the discount goes.
        home.findViewById(R.id.title_button).performClick();
        orderRow(OrderFragment.OrderAdapter.ITEM_VIEW).findViewById(R.id.order_item_edit).performClick();
        host.settle();
        host.top().findViewById(R.id.menu_quantity_decrease).performClick();
        click(host.top().getString(R.string.label_confirm));
        // A second press of the title button ends the modify mode opened above, before the rows
        // are read.
        home.findViewById(R.id.title_button).performClick();
        host.settle();
        assertFalse(screen(), screen().contains("Welcome: 10% off"));
        host.tap(orderRow(OrderFragment.OrderAdapter.PAYMENT_VIEW));
        tapRow("Pay at the venue");
        host.tap(orderRow(OrderFragment.OrderAdapter.SUBMIT_VIEW));
        assertEquals(1, host.gateway.orders.length());
        // 800 cents: one pizza and no discount.
        assertEquals(800, lastOrder().getInt("totals"));
        // The dropped code is absent from the sent data, and the gateway only copies keys that are
        // present, so it stored no promo_code.
        assertFalse(lastOrder().toString(), lastOrder().has("promo_code"));
    }

    @Test
    public void earlierRoundWithUnpaidThenRejectedLineStaysDue() throws Exception {
        checkIn("AUR-T7");
        addFromMenu("Pizza", "Pizza Margherita", 1);
        // The second item is added through OrderManager, which skips the menu screens.
        OrderManager.getInstance().addToOrder(home, menuItem("i-diavola"), 1, 0, null, new ArrayList<>());
        openOrderTab();
        host.tap(orderRow(OrderFragment.OrderAdapter.PAYMENT_VIEW));
        tapRow("Pay at the venue");
        host.tap(orderRow(OrderFragment.OrderAdapter.SUBMIT_VIEW));

        // The venue rejects the round's last line; the first stays unpaid.
        Order round = OrderManager.getInstance().orders.get(0);
        // The status changes only in the app's model; the gateway's record is untouched.
        round.items.get(round.items.size() - 1).status = Order.OrderStatus.Rejected;
        // Switching to the menu tab and back rebuilds the order tab from the model.
        home.bottomNav.setSelectedItemId(R.id.navigation_menu);
        host.settle();
        openOrderTab();
        assertFalse(round.paid);
        // The round still shows an amount due, so the rejected line does not make the unpaid one
        // count as paid.
        assertTrue(screen(), hasRow(OrderFragment.OrderAdapter.TOTAL_DUE_VIEW));
    }

    @Test
    public void deliveryOptionsRecreatedWithoutArgumentsShowAnEmptyList() throws Exception {
        checkIn("AURORA-GO");
        openOrderTab();
        // The system recreates a fragment through its no-argument constructor.
        home.pushFragment(new DeliveryOptionsFragment());
        host.settle();
        DeliveryOptionsFragment shown = (DeliveryOptionsFragment) home.getSupportFragmentManager().findFragmentById(R.id.content);
        // Without arguments the fragment has no options, and its list comes up empty rather than
        // failing.
        assertEquals(0, ((RecyclerView) shown.getView().findViewById(R.id.list)).getAdapter().getItemCount());
    }
}
