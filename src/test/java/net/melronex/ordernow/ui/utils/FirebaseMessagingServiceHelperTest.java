/*
 * Hands FirebaseMessagingServiceHelper push messages built from the notifications the gateway
 * records when an order's status is changed on its side. The tests then check the shown system
 * notification, where tapping it leads, and how the order model and an open order screen react.
 * setUp checks in at table 7, submits one bruschetta to be paid at the venue through OrderManager,
 * and keeps the uid of the stored order, which each test passes to setOrderStatus. push() calls
 * onMessageReceived directly on a service that Robolectric sets up.
 */
package net.melronex.ordernow.ui.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;


import app.net.WebsiteConnector;
import host.Host;

import net.melronex.ordernow.api.OrderManager;
import net.melronex.ordernow.model.MenuItem2;
import net.melronex.ordernow.model.Order;
import net.melronex.ordernow.model.PaymentMethod2;
import net.melronex.ordernow.ui.scenes.HomeActivity;
import net.melronex.ordernow.ui.scenes.notification.NotificationActivity;
import net.melronex.ordernow_taurus.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Pushes about a guest's order at table 7, handed in as Firebase delivers them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class FirebaseMessagingServiceHelperTest {
    private Host host;
    private HomeActivity home;
    /**
     * The uid of the order that the gateway stored in setUp. Each test moves this order's status.
     */
    private String orderId;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        home = host.enter(host.gateway.base + "/?AUR-T7");
        // The guest has ordered a bruschetta.
        OrderManager manager = OrderManager.getInstance();
        for (MenuItem2 item : manager.flatItems)
            if (item.name.equals("Bruschetta")) {
                // Quantity 1 with empty notes and no extra choices. The loop stops after the first
                // Bruschetta.
                manager.addToOrder(home, item, 1, 0, "", new ArrayList<>());
                break;
            }
        Order order = manager.orders.get(manager.orders.size() - 1);
        // Paid at the venue, as picked on the order screen.
        for (PaymentMethod2 method : manager.paymentMethods)
            if (method.uid.equals("pm-counter"))
                order.applyPaymentMethod(method);
        // The callback ignores the result. Success is read instead from the gateway's orders array
        // after settling.
        manager.submitOrder(home, order, (error, ok) -> { });
        host.settle();
        orderId = host.gateway.orders.getJSONObject(0).getString("uid");
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private static void push(JSONObject notification, boolean withData) throws Exception {
        // Works on a copy, so removing "data" leaves the gateway's stored notification whole.
        JSONObject message = new JSONObject(notification.toString());
        // The first test sends the message without data and then expects a notification_info
        // request in the gateway log.
        if (!withData)
            message.remove("data");
        FirebaseMessagingServiceHelper service = Robolectric.setupService(FirebaseMessagingServiceHelper.class);
        // The whole notification JSON and its title travel as two data entries, "message" and
        // "title".
        service.onMessageReceived(new RemoteMessage.Builder("venue@fcm.googleapis.com")
                .addData("message", message.toString()).addData("title", notification.getString("title")).build());
    }

    @Test
    public void pushShowsNotificationThatOpensItsScreen() throws Exception {
        // Status 2 also sets date_confirmed, since the order had none. The call returns the
        // gateway's own stored record.
        JSONObject preparing = host.gateway.setOrderStatus(orderId, 2, "order_prepare", "Your order is being prepared");
        push(preparing, false);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Your order is being prepared", shadowOf(shown.get(0)).getContentText().toString());
        // The user taps it: the running home screen (single task) gets the content intent.
        Intent tapped = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(HomeActivity.class.getName(), tapped.getComponent().getClassName());
        // The content intent is only inspected, never sent, so it is delivered by hand through
        // onNewIntent.
        home.onNewIntent(tapped);
        host.settle();
        assertTrue(host.top() instanceof NotificationActivity);
        List<String> texts = Host.texts(host.top().getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Bruschetta"));
        // Its title tells when the venue confirmed the order.
        java.util.Date confirmed = WebsiteConnector.DATE_FORMAT.parse(preparing.getString("date_confirmed"));
        // The expected title formats the confirm time as a medium date with a short time, in the
        // default locale.
        assertTrue(texts.toString(), texts.contains(home.getString(R.string.notification_order_prepare,
                java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.MEDIUM, java.text.DateFormat.SHORT).format(confirmed))));
        // The app fetched the full notification and reported it seen.
        assertTrue(host.gateway.log.contains("notification_info: ok"));
        // preparing is the gateway's stored record, so its seen flag shows that the app's
        // notification_seen request reached it.
        assertTrue(preparing.getBoolean("seen"));
        assertEquals(Order.OrderStatus.Preparing, OrderManager.getInstance().orders.get(0).items.get(0).status);
    }

    @Test
    public void pushWhileOrderScreenIsOpenUpdatesIt() throws Exception {
        home.bottomNav.setSelectedItemId(R.id.navigation_order);
        host.settle();
        // The rounds sent so far; the new one can still be canceled.
        home.findViewById(R.id.order_segmented_previous).performClick();
        host.settle();
        // The screen's texts before the push, compared afterwards to show that the list was
        // redrawn.
        String before = Host.texts(home.getWindow().getDecorView()).toString();
        push(host.gateway.setOrderStatus(orderId, 3, "order_done", "Your order is ready"), true);
        host.settle();
        assertEquals(Order.OrderStatus.Done, OrderManager.getInstance().orders.get(0).items.get(0).status);
        assertTrue(host.top() == home);
        // The push opens no activity: home stays on top, and only its texts change.
        assertTrue(before, !before.equals(Host.texts(home.getWindow().getDecorView()).toString()));
    }

    @Test
    public void pushAboutAnotherSessionIsShownButNotApplied() throws Exception {
        // The record is copied before session_id is changed, so the gateway's own record keeps the
        // real session.
        JSONObject other = new JSONObject(host.gateway.setOrderStatus(orderId, 3, "order_done", "Your order is ready").toString())
                .put("session_id", "S-elsewhere");
        push(other, true);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        // The status stays as it was, because the push names another session.
        assertNotEquals(Order.OrderStatus.Done, OrderManager.getInstance().orders.get(0).items.get(0).status);
    }
}
