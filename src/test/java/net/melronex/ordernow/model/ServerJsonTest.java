/*
 * Robolectric tests checking how OrderManager and the model classes read the JSON that a local
 * Host's gateway answers with, and that the app's own JSON for items and orders reads back
 * unchanged. setUp builds a new Host and takes the OrderManager instance, and tearDown stops the
 * host. Requests answer asynchronously, so call and await drive the paused main looper until a
 * CountDownLatch is released. One test instead starts a plain HttpServer to produce failing
 * answers.
 */
package net.melronex.ordernow.model;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;

import net.melronex.ordernow.api.OrderManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import app.net.WebsiteConnector;
import com.sun.net.httpserver.HttpServer;
import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Reading what the venue's server sends (the gateway replacement's answers) into the app's models, and back. */
@RunWith(RobolectricTestRunner.class)
public class ServerJsonTest {
    /**
     * Answers the gateway requests; tests read its recorded sessions and orders, and change a
     * stored order directly.
     */
    private Host host;
    private Application app;
    private OrderManager manager;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        app = RuntimeEnvironment.getApplication();
        manager = OrderManager.getInstance();
        // The push token fetch, which the launch screen starts, lets sessions begin once it has ended.
        manager.sessionReady = true;
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Runs one of OrderManager's requests as a screen does and hands back its result; fails on an error. */
    private <T> T call(Consumer<OrderManager.ResultCallback<T>> request) {
        // The callback stores the error and the result and then releases the latch. Asserting on
        // the error makes a failed request fail the test here, not later through a null result.
        AtomicReference<String> error = new AtomicReference<>();
        AtomicReference<T> result = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        request.accept((e, r) -> {
            error.set(e);
            result.set(r);
            done.countDown();
        });
        await(done);
        assertNull(error.get());
        return result.get();
    }

    /** Runs the main looper (no screen is open here) until the request has answered. */
    private static void await(CountDownLatch done) {
        // Allows up to 20 seconds. Each turn advances the main looper by 50 ms so posted callbacks
        // run, then waits briefly on the latch for work on other threads.
        long end = System.currentTimeMillis() + 20000;
        while (done.getCount() > 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                done.await(50, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // When the deadline passes, the test fails with "no answer". The final idle runs anything
        // the callback posted before this returns.
        assertEquals("no answer", 0, done.getCount());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Searches the items loaded by loadMenu; an unknown uid fails the test with that uid as the
     * message.
     */
    private MenuItem2 item(String uid) {
        for (MenuItem2 item : manager.flatItems)
            if (uid.equals(item.uid))
                return item;
        throw new AssertionError(uid);
    }

    @Test
    public void tableCheckinAndMenuAreReadAsTheServerSendsThem() throws Exception {
        // The code after "?" in the link picks the table, and it must show up as the tid of the
        // single session the gateway records.
        Venue shop = call(cb -> manager.loadSession(app, Uri.parse(host.gateway.base + "/?AUR-T1"), cb));
        assertEquals("Trattoria Aurora", shop.title);
        // A full ARGB int with opaque alpha.
        assertEquals(0xFFB03A2E, shop.themeColor);
        assertEquals("t-1", shop.tableId);
        assertEquals("Table 1", shop.tableName);
        // Money is in cents, as with 1600 for the wine below.
        assertEquals(200, shop.zoneCoverCharge);
        // Monday has no hours and keeps its place, empty.
        assertEquals(Arrays.asList("", "12:00-15:00, 19:00-23:00", "12:00-15:00, 19:00-23:00", "12:00-15:00, 19:00-23:00",
                "12:00-15:00, 19:00-23:30", "12:00-23:30", "12:00-22:00"), Arrays.asList(shop.openingHours));
        // Ten minutes in milliseconds.
        assertEquals(10 * 60 * 1000, shop.locationUpdateInterval);
        assertEquals(15, shop.timePrecision);
        // Server times are UTC.
        assertEquals(WebsiteConnector.DATE_FORMAT.parse("2024-05-01 10:00:00"), shop.lastModified);
        // A fixed epoch value, so the check does not depend on the test machine's time zone.
        assertEquals(1714557600000L, shop.lastModified.getTime());
        assertEquals(1, host.gateway.sessions.length());
        assertEquals("AUR-T1", host.gateway.sessions.getJSONObject(0).getString("tid"));

        this.<ArrayList<CatalogItem>>call(cb -> manager.loadMenu(app, shop, cb));
        MenuItem2 wine = item("i-house-wine"), pizza = item("i-margherita"), bruschetta = item("i-bruschetta");
        assertEquals(1600, wine.price);
        // A per-unit item sold in steps of 0.25 of its unit; the unit id must also resolve to a
        // unit object.
        assertTrue(wine.pricePerUnit);
        assertEquals(0.25, wine.increment, 0);
        assertEquals("u-litre", wine.quantityUnitId);
        assertNotNull(wine.quantityUnit);
        assertEquals(Arrays.asList("o-tomato", "o-mozzarella"), pizza.ingredients);
        assertFalse(bruschetta.pricePerUnit);
        // Empty ids from the server stand for none.
        assertNull(bruschetta.cashDeskButtonId);
        assertNull(bruschetta.quantityUnitId);
        assertEquals("Spicy", item("i-diavola").info);
        assertEquals("8001234567890", item("i-water").ean);

        // What the app writes of an item (the saved order, the order it submits) reads back the same.
        for (MenuItem2 item : manager.flatItems) {
            // Every loaded item goes through toJson and fromJson and is compared field by field;
            // for quantityUnit only its presence is compared.
            MenuItem2 back = MenuItem2.fromJson(item.toJson());
            assertEquals(item.uid, back.uid);
            assertEquals(item.name, back.name);
            assertEquals(item.nameBl, back.nameBl);
            assertEquals(item.price, back.price);
            assertEquals(item.originalPrice, back.originalPrice);
            assertEquals(item.pricePerUnit, back.pricePerUnit);
            assertEquals(item.increment, back.increment, 0);
            assertEquals(item.categoryId, back.categoryId);
            assertEquals(item.quantityUnitId, back.quantityUnitId);
            assertEquals(item.ingredients, back.ingredients);
            assertEquals(item.description, back.description);
            assertEquals(item.lastModified, back.lastModified);
            assertEquals(item.quantityUnit == null, back.quantityUnit == null);
        }
    }

    @Test
    public void venueRulesForMissingNullAndOddValues() throws Exception {
        // The venue as the server sends it for the tableless code.
        AtomicReference<JSONObject> answer = new AtomicReference<>();
        // A raw checkin through WebsiteConnector, bypassing OrderManager, so the venue JSON is
        // seen exactly as sent.
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("cmd", "order_checkin");
        parameters.put("tid", "AURORA-GO");
        parameters.put("bid", app.getPackageName());
        CountDownLatch done = new CountDownLatch(1);
        WebsiteConnector.getInstance().requestJson(app, WebsiteConnector.HttpMethod.POST, "gateway.php", parameters, (error, result) -> {
            answer.set(result);
            done.countDown();
        });
        await(done);
        // The venue sits under result.user in the answer.
        JSONObject sent = answer.get().getJSONObject("result").getJSONObject("user");

        // Each case parses a new copy made with toString, so no case changes the JSON for the
        // next.
        Venue venue = Venue.fromJson(new JSONObject(sent.toString()));
        assertNull(venue.tableId);
        assertEquals("", venue.tableName);
        assertEquals("€", venue.currency);
        assertEquals("Via Roma 12, 20121 Milano", venue.address);

        // A required key that is missing or null, or a date in another form, gives no venue.
        for (String key : new String[] {"color_fg", "uid", "last_modified"}) {
            // Each required key is tried removed and again set to JSON null.
            JSONObject json = new JSONObject(sent.toString());
            json.remove(key);
            assertNull(key, Venue.fromJson(json));
            assertNull(key, Venue.fromJson(json.put(key, JSONObject.NULL)));
        }
        // A date that does not match DATE_FORMAT gives null instead of an exception.
        assertNull(Venue.fromJson(new JSONObject(sent.toString()).put("last_modified", "01/05/2024")));

        // Optional keys that are null, empty or of another type fall back to their defaults.
        JSONObject json = new JSONObject(sent.toString()).put("currency", JSONObject.NULL).put("subtitle", JSONObject.NULL)
                .put("address", JSONObject.NULL).put("time_prec", 0).put("table_id", "").put("color_fg", "#FFF")
                .put("location_update_interval", JSONObject.NULL).put("uses_courses", 1).put("can_write_review", JSONObject.NULL)
                .put("delivery_min_time", "45").put("option_delivery", "1").put("rating", JSONObject.NULL);
        json.remove("session_timeout");
        venue = Venue.fromJson(json);
        assertEquals("€", venue.currency);
        assertEquals("", venue.subtitle);
        assertEquals("", venue.address);
        // A precision of 0 is read as 1.
        assertEquals(1, venue.timePrecision);
        // An empty table id is read as no table.
        assertNull(venue.tableId);
        // The short hex form is not accepted, so OrderManager.colorBackground is used.
        assertEquals(OrderManager.colorBackground, venue.themeColor);
        assertEquals(0, venue.locationUpdateInterval);
        // The number 1 and the text "1" both read as true.
        assertTrue(venue.usesCourses);
        // A null can_write_review keeps its default of true.
        assertTrue(venue.canWriteReview);
        // A number sent as text is parsed.
        assertEquals(45, venue.deliveryMinTime);
        assertTrue(venue.optionDelivery);
        assertEquals(0, venue.rating, 0);
        assertEquals(0, venue.sessionTimeout);
    }

    @Test
    public void submittedOrdersComeBackWithTheKitchensStatus() throws Exception {
        Uri table = Uri.parse(host.gateway.base + "/?AUR-T7");
        Venue shop = call(cb -> manager.loadSession(app, table, cb));
        this.<ArrayList<CatalogItem>>call(cb -> manager.loadMenu(app, shop, cb));
        manager.addToOrder(app, item("i-margherita"), 2, 0, "well done", new ArrayList<>());
        manager.addToOrder(app, item("i-house-wine"), 2, 0, null, new ArrayList<>());

        // The order being put together is kept in the preferences and read back as it was.
        manager.saveCurrentOrder(app);
        // The order being put together is the last one in manager.orders.
        Order current = manager.orders.get(manager.orders.size() - 1);
        // It is read back from the "session" preferences under "current_order".
        Order saved = Order.fromJson(new JSONObject(app.getSharedPreferences("session", 0).getString("current_order", null)));
        assertEquals(current.items.size(), saved.items.size());
        assertEquals(current.totals, saved.totals);
        for (int i = 0; i < current.items.size(); i++) {
            assertEquals(current.items.get(i).item.uid, saved.items.get(i).item.uid);
            assertEquals(current.items.get(i).quantity, saved.items.get(i).quantity);
            assertEquals(current.items.get(i).totals, saved.items.get(i).totals);
            assertEquals(current.items.get(i).notes, saved.items.get(i).notes);
            assertEquals(current.items.get(i).status, saved.items.get(i).status);
        }

        // The guest chooses to pay at the venue.
        for (PaymentMethod2 method : manager.paymentMethods)
            if (method.uid.equals("pm-counter"))
                current.applyPaymentMethod(method);
        assertTrue(call(cb -> manager.submitOrder(app, current, cb)));
        assertEquals(1, host.gateway.orders.length());
        // This is the gateway's live order, so changes made to it show in the next checkin.
        JSONObject stored = host.gateway.orders.getJSONObject(0);

        // The kitchen moves the order on; checking in at the table again brings back its orders.
        stored.put("status", 2);
        // The first item gets status 3 and the second loses its status, for the per-item checks
        // below.
        stored.getJSONArray("items").getJSONObject(0).put("status", 3);
        stored.getJSONArray("items").getJSONObject(1).remove("status");
        // A new checkin at the same table reloads its orders, with the submitted one at index 0.
        this.<Venue>call(cb -> manager.loadSession(app, table, cb));
        Order order = manager.orders.get(0);
        assertEquals(stored.getString("uid"), order.uid);
        // Order code 2 reads as Preparing, item code 3 as Done, and a missing item status as
        // Unknown.
        assertEquals(Order.OrderStatus.Preparing, order.status);
        assertEquals(stored.getLong("totals"), order.totals);
        assertEquals(2, order.items.size());
        assertEquals("Pizza Margherita", order.items.get(0).item.name);
        assertEquals("well done", order.items.get(0).notes);
        assertEquals(Order.OrderStatus.Done, order.items.get(0).status);
        assertEquals(Order.OrderStatus.Unknown, order.items.get(1).status);
        assertEquals(2, order.items.get(1).quantity);

        // Every status code the server uses, and the items nested under order_data.
        int[] codes = {0, 1, 2, 3, 4, 10, 11, 12};
        // Paired by index with codes, from 0 as New to 12 as CanceledConfirmed.
        Order.OrderStatus[] statuses = {Order.OrderStatus.New, Order.OrderStatus.Seen, Order.OrderStatus.Preparing, Order.OrderStatus.Done,
                Order.OrderStatus.Concluded, Order.OrderStatus.Rejected, Order.OrderStatus.Canceled, Order.OrderStatus.CanceledConfirmed};
        for (int i = 0; i < codes.length; i++) {
            JSONObject json = new JSONObject(stored.toString()).put("status", codes[i]);
            // Moves the items array under order_data.items, the other place fromJson reads items
            // from.
            json.put("order_data", new JSONObject().put("items", json.remove("items")));
            Order read = Order.fromJson(json);
            assertEquals(statuses[i], read.status);
            assertEquals(2, read.items.size());
        }
        // A null items array gives no order.
        assertNull(Order.fromJson(new JSONObject(stored.toString()).put("items", JSONObject.NULL)));
    }

    @Test
    public void answersThatFailReachTheCallerAsErrors() throws Exception {
        // Another server: success without a result, a not-found without a body, and a file that stops coming.
        CountDownLatch release = new CountDownLatch(1);
        // Port 0 lets the system choose a free port, which is read back for base.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/no-result", exchange -> {
            byte[] body = "{\"success\":true}".getBytes(StandardCharsets.UTF_8);
            // Answers success without any result object.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/gone", exchange -> {
            // A length of -1 sends the headers with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.createContext("/stalls.png", exchange -> {
            // Promises 1000 bytes but sends 10, then holds the connection until release is counted
            // down or 30 seconds pass, so the client's read times out.
            exchange.sendResponseHeaders(200, 1000);
            exchange.getResponseBody().write(new byte[10]);
            exchange.getResponseBody().flush();
            try {
                release.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
            exchange.close();
        });
        // A cached pool, so the stalled exchange does not hold up the other handlers.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The static read timeout is cut to one second so the stall fails quickly, and restored in
        // finally so later tests keep the normal value.
        int readTimeout = WebsiteConnector.readTimeout;
        WebsiteConnector.readTimeout = 1000;
        try {
            for (String path : new String[] {"/no-result", "/gone"}) {
                AtomicReference<String> error = new AtomicReference<>();
                CountDownLatch done = new CountDownLatch(1);
                WebsiteConnector.getInstance().requestJson(app, WebsiteConnector.HttpMethod.POST, base + path, new HashMap<>(), (e, result) -> {
                    error.set(e);
                    done.countDown();
                });
                await(done);
                // Both answers must reach the callback as an error.
                assertNotNull(path, error.get());
            }
            // The stalled file ends in an error, twice: the part that came is not kept as the file.
            for (int i = 0; i < 2; i++) {
                AtomicReference<String> error = new AtomicReference<>(), file = new AtomicReference<>();
                CountDownLatch done = new CountDownLatch(1);
                WebsiteConnector.getInstance().fetchFile(app, base + "/stalls.png", null, new WebsiteConnector.DownloadCallback() {
                    @Override
                    public void onResult(String e, String result) {
                        error.set(e);
                        file.set(result);
                        done.countDown();
                    }

                    @Override
                    public void onStart() {
                    }
                });
                await(done);
                // The file result must be null, so the 10 bytes that did arrive are not handed
                // back as the file.
                assertNotNull(error.get());
                assertNull(file.get());
            }
        } finally {
            WebsiteConnector.readTimeout = readTimeout;
            // Frees the stalled handler before the server stops so its thread can end.
            release.countDown();
            server.stop(0);
        }
    }

    @Test
    public void myOrdersTabsKeepTheirCentsAndRefuseMalformedFields() throws Exception {
        // Giulia orders a pizza and a water at table 7 with the 10% code: 10.50 less 1.05 is 9.45.
        JSONObject checkin = host.post("order_checkin", "tid", "AUR-T7", "consumer_id", "c-100", "consumer_password", "giulia-pass");
        // Order lines are built from the gateway's own item data for the two uids, one of each.
        JSONArray lines = new JSONArray();
        for (int i = 0; i < host.gateway.items.length(); i++)
            if (host.gateway.items.getJSONObject(i).getString("uid").matches("i-margherita|i-water"))
                lines.put(new JSONObject().put("quantity", 1).put("item", host.gateway.items.getJSONObject(i)));
        // A promo line is an item with only a promo code id and a negative price in cents.
        lines.put(new JSONObject().put("quantity", 1).put("item", new JSONObject().put("promo_code_id", "pc-welcome").put("price", -105)));
        host.post("order_submit", "uuid", "v-aurora", "sid", checkin.getString("sid"), "did", checkin.getString("did"),
                "consumer_id", "c-100", "consumer_password", "giulia-pass", "data", new JSONObject().put("items", lines).toString());
        // The consumer's sessions list; the first holds this order.
        JSONObject sent = host.post("consumer_sessions", "uid", "c-100", "password", "giulia-pass").getJSONArray("session").getJSONObject(0);
        // Checks that the tab total is kept in cents, 945, with nothing lost to rounding.
        assertEquals(945, Tab.fromJson(new JSONObject(sent.toString())).totals);

        // A date in another form, or a count that is not a number, gives no tab.
        assertNull(Tab.fromJson(new JSONObject(sent.toString()).put("created_time", "01/05/2024")));
        assertNull(Tab.fromJson(new JSONObject(sent.toString()).put("orders_no", "two")));
    }
}
