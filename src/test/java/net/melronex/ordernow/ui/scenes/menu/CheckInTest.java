/*
 * Robolectric tests follow a guest from the first-run tutorial through checking in at a venue, by
 * scanned QR code, table link or the remote button, to leaving, search, session expiry and
 * recovery after a restart. Each test builds a fresh Host whose fake gateway records sessions,
 * devices and a request log, and the tests assert on those records, the visible texts and the
 * OrderManager singleton. The helpers build table links from the gateway's base URL, feed a
 * made-up barcode straight into the scanner's detector processor, and find views by their text.
 * Two tests cover check-in answers that arrive after the app was closed or the tab was switched.
 */
package net.melronex.ordernow.ui.scenes.menu;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;

import android.app.AlertDialog;
import android.text.Spanned;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;

import host.Host;

import net.melronex.ordernow.api.OrderManager;
import net.melronex.ordernow.ui.scenes.HomeActivity;
import net.melronex.ordernow.ui.scenes.notification.NotificationActivity;
import net.melronex.ordernow.ui.scenes.tutorial.TutorialActivity;
import net.melronex.ordernow_taurus.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class CheckInTest {
    /**
     * Built anew per test and stopped in tearDown, so every test starts with empty gateway
     * records.
     */
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private static void tutorialShown() {
        // commit writes synchronously, so a HomeActivity launched right after already sees the
        // flag and skips the tutorial.
        RuntimeEnvironment.getApplication().getSharedPreferences("tutorial", Context.MODE_PRIVATE).edit().putBoolean("tutorial_shown", true).commit();
    }

    private String link(String code) {
        // For example, the code "AUR-T1" gives the gateway base followed by "/?AUR-T1".
        return host.gateway.base + "/?" + code;
    }

    /** The camera sees a QR code: the detector hands the barcode it found in the frame to its processor. */
    private void scan(String text) throws Exception {
        ScannerActivity scanner = (ScannerActivity) host.top();
        // Reads the scanner's private camera source and then its detector by field name, so
        // renaming either field breaks this helper.
        Object source = ReflectionHelpers.getField(scanner, "cameraSource");
        Detector<Barcode> detector = ReflectionHelpers.getField(source, "detector");
        Detector.Processor<Barcode> processor = null;
        // The processor is found by its field type rather than its name, taking whichever declared
        // field of Detector has type Detector.Processor.
        for (java.lang.reflect.Field field : Detector.class.getDeclaredFields()) {
            if (field.getType() == Detector.Processor.class) {
                field.setAccessible(true);
                processor = (Detector.Processor<Barcode>) field.get(detector);
            }
        }
        // Both raw and display values carry the link, whichever one the scanner reads.
        Barcode barcode = new Barcode();
        barcode.rawValue = text;
        barcode.displayValue = text;
        // A single barcode under key 0 makes one detection; the null is the frame metadata and
        // true marks the detector as operational.
        SparseArray<Barcode> found = new SparseArray<>();
        found.put(0, barcode);
        try {
            processor.receiveDetections(new Detector.Detections<>(found, null, true));
        } catch (NullPointerException e) {
            // The factory hands back no tracker once it has finished the screen; the camera's frame
            // loop (CameraSource.processFrames) logs that and goes on.
        }
        // Lets the check-in started by the scan run to completion before the caller asserts.
        host.settle();
    }

    private List<String> texts() {
        return Host.texts(host.top().getWindow().getDecorView());
    }

    private static JSONObject last(JSONArray array) throws Exception {
        // On an empty array the index is -1 and getJSONObject throws JSONException, failing the
        // test.
        return array.getJSONObject(array.length() - 1);
    }

    /** The shown text view with this text. */
    private View find(String text) {
        // host.find gives null when no shown view has the text, and the assertion message then
        // lists every text on screen.
        View found = host.find(text);
        assertNotNull(text + " in " + texts(), found);
        return found;
    }

    /** Taps the list row that shows this text. */
    private void tapRow(String text) {
        host.tap(find(text));
    }

    /** Starts at the menu tab and checks in at a table through its link, past the intro article. */
    private HomeActivity checkIn(String code) {
        return host.enter(link(code));
    }

    @Test
    public void firstRunShowsTutorialThenTabs() {
        // No tutorial flag has been written yet, so the first launch must open the tutorial.
        host.launch(HomeActivity.class, new Intent(Intent.ACTION_MAIN));
        assertTrue(host.top() instanceof TutorialActivity);
        // Pages forward until the tutorial closes; the cap of 10 pages ends the loop even if it
        // never does.
        for (int page = 0; host.top() instanceof TutorialActivity && page < 10; page++) {
            ((TutorialActivity) host.top()).onNavigationClick(null);
            host.settle();
        }
        assertTrue(texts().containsAll(Arrays.asList("[Scan code]", "[Order from home]", "Menu", "Order", "Account")));
        // The tabs screen is expected to have requested user_modes from the gateway.
        assertTrue(host.gateway.log.toString(), host.gateway.log.toString().contains("user_modes"));
        // A later start skips the tutorial.
        host.launch(HomeActivity.class, new Intent(Intent.ACTION_MAIN));
        assertTrue(host.top() instanceof HomeActivity);
        assertTrue(texts().contains("[Scan code]"));
    }

    @Test
    public void checkInFromScannedCode() throws Exception {
        tutorialShown();
        // The camera permission is granted up front so the scanner opens without a permission
        // prompt.
        host.granted.add(Manifest.permission.CAMERA);
        HomeActivity home = host.launch(HomeActivity.class, new Intent(Intent.ACTION_MAIN));
        home.findViewById(R.id.menu_scan_scan).performClick();
        host.settle();
        scan(link("AUR-T1"));
        // The venue's intro article opens once, over its menu.
        assertTrue(texts().contains("Welcome to Trattoria Aurora"));
        ((NotificationActivity) host.top()).onCloseClick(null);
        host.settle();
        List<String> shown = texts();
        // The venue's phrase turns the app's "Menu" into "Carta".
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Trattoria Aurora", "Kitchen & bar", "[Carta]", "Starters", "Pizza", "Drinks", "Carta")));
        // Compares the venue name's text colour with a fixed opaque ARGB value.
        assertEquals(0xFFB03A2E, ((TextView) find("Trattoria Aurora")).getCurrentTextColor());
        // The newest session carries the scanned code as its tid and stays open, with one device
        // session recorded.
        assertEquals("AUR-T1", last(host.gateway.sessions).getString("tid"));
        assertTrue(last(host.gateway.sessions).isNull("closed_time"));
        assertEquals(1, host.gateway.devices.length());
    }

    @Test
    public void staleSessionExpiresOnResume() throws Exception {
        HomeActivity home = checkIn("AUR-T2");
        // Hours later the user comes back to the app.
        ReflectionHelpers.setField(OrderManager.getInstance(), "sessionTimeout", System.currentTimeMillis() - 1000);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        host.settle();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Your session has expired.", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        assertNull(OrderManager.getInstance().currentShop);
        // Expiry also removes the stored session URL, so a restart has nothing to recover.
        assertFalse(home.getSharedPreferences("session", 0).contains("session_url"));
        // The server's session is not recovered: the next start scans again.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        assertTrue(texts().toString(), texts().contains("[Scan code]"));
        // Confirming the expiry returns to scanning without asking the gateway to recover the
        // session.
        assertFalse(host.gateway.log.toString().contains("order_recover_session"));
    }

    @Test
    public void wrongTableCodeShowsServerError() throws Exception {
        // The gateway rejects this code; no session is recorded and no shop is set.
        checkIn("AUR-T9");
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("This code does not belong to any table.", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        assertEquals(0, host.gateway.sessions.length());
        assertNull(OrderManager.getInstance().currentShop);
    }

    @Test
    public void tablelessCheckInFromRemoteButton() throws Exception {
        tutorialShown();
        HomeActivity home = host.launch(HomeActivity.class, new Intent(Intent.ACTION_MAIN));
        home.findViewById(R.id.menu_scan_remote).performClick();
        host.settle();
        // The intro article may or may not appear for a remote check-in, so it is closed only when
        // shown.
        if (host.top() instanceof NotificationActivity) {
            ((NotificationActivity) host.top()).onCloseClick(null);
            host.settle();
        }
        assertTrue(texts().toString(), texts().containsAll(Arrays.asList("Trattoria Aurora", "[Carta]")));
        // A remote check-in uses the venue's remote code as tid with an empty table_id, and the
        // current shop has no table.
        assertEquals("AURORA-GO", last(host.gateway.sessions).getString("tid"));
        assertEquals("", last(host.gateway.sessions).getString("table_id"));
        assertNull(OrderManager.getInstance().currentShop.tableId);
    }

    @Test
    public void restartRecoversStoredSession() throws Exception {
        checkIn("AUR-T7");
        // The restart must recover the stored session through order_recover_session rather than
        // check in again, keeping one session and one open device.
        host.restart();
        assertTrue(texts().toString(), texts().containsAll(Arrays.asList("Trattoria Aurora", "[Carta]", "Starters", "Pizza")));
        assertTrue(host.gateway.log.toString().contains("order_recover_session: ok"));
        // The same device session goes on: nothing new was checked in.
        assertEquals(1, host.gateway.sessions.length());
        assertEquals(1, host.gateway.devices.length());
        assertTrue(last(host.gateway.devices).isNull("closed_time"));
        assertEquals("t-7", OrderManager.getInstance().currentShop.tableId);
    }

    @Test
    public void leaveVenueFromOrderTab() throws Exception {
        HomeActivity home = checkIn("AUR-T7");
        home.findViewById(R.id.navigation_order).performClick();
        host.settle();
        // Leaving is a row on the order tab and asks for confirmation first.
        tapRow("Leave");
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Do you want to leave this table?", ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        // Back at the scan screen, with the app's own "Menu" again.
        assertTrue(texts().toString(), texts().containsAll(Arrays.asList("[Scan code]", "Menu")));
        assertFalse(texts().contains("Carta"));
        // Leaving clears the stored session URL and closes both the device session and the table
        // session on the gateway.
        assertFalse(home.getSharedPreferences("session", 0).contains("session_url"));
        assertFalse(last(host.gateway.devices).isNull("closed_time"));
        assertFalse(last(host.gateway.sessions).isNull("closed_time"));
    }

    @Test
    public void searchWithTwoLettersFindsNothingYet() throws Exception {
        HomeActivity home = checkIn("AUR-T7");
        // Opens the title bar's search field.
        home.findViewById(R.id.title_imageButton).performClick();
        host.settle();
        // The log size before typing; an equal size afterwards proves two letters sent no request.
        int requests = host.gateway.log.size();
        ((EditText) home.findViewById(R.id.title_search)).setText("Pi");
        host.settle();
        assertTrue(texts().toString(), texts().contains("Type to search the menu."));
        assertFalse(texts().contains("Pizza Margherita"));
        assertEquals(requests, host.gateway.log.size());
    }

    @Test
    public void storedSessionPastItsTimeoutIsNotRecovered() throws Exception {
        HomeActivity home = checkIn("AUR-T7");
        // Hours later the scan screen resumes the stored session, as it does when it last looked valid.
        home.getSharedPreferences("session", 0).edit().putLong("session_timeout", System.currentTimeMillis() - 1000).commit();
        AtomicReference<String> error = new AtomicReference<>();
        OrderManager.getInstance().loadSession(home, null, (message, venue) -> error.set(message));
        host.settle();
        assertEquals("Your session has expired.", error.get());
        assertFalse(host.gateway.log.toString().contains("order_recover_session"));
    }

    @Test
    public void linkWithoutRemoteOrderingChecksInOnce() throws Exception {
        // With delivery and take-away both off, the link must still lead straight to the menu with
        // a single check-in.
        host.gateway.owner.put("option_delivery", false).put("option_take_away", false);
        checkIn("AUR-T1");
        assertTrue(texts().toString(), texts().containsAll(Arrays.asList("Trattoria Aurora", "Starters", "Pizza")));
        assertEquals(1, host.gateway.sessions.length());
    }

    @Test
    public void checkInAnsweredAfterTheAppClosedLoadsNoMenu() throws Exception {
        tutorialShown();
        HomeActivity home = host.launch(HomeActivity.class, new Intent(Intent.ACTION_MAIN));
        home.findViewById(R.id.menu_scan_remote).performClick();
        // The app is closed before the venue has answered.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(home);
        host.settle();
        assertEquals(1, host.gateway.sessions.length());
        assertFalse(host.gateway.log.toString(), host.gateway.log.toString().contains("order_menu"));
    }

    @Test
    public void checkInAnsweredAfterATabSwitchOpensTheMenuOnTheMenuTab() throws Exception {
        tutorialShown();
        HomeActivity home = host.launch(HomeActivity.class, new Intent(Intent.ACTION_MAIN));
        home.findViewById(R.id.menu_scan_remote).performClick();
        // The guest looks at the account tab before the venue has answered.
        home.bottomNav.setSelectedItemId(R.id.navigation_account);
        host.settle();
        assertEquals(home.getString(R.string.account_title), home.bottomNav.getMenu().findItem(R.id.navigation_account).getTitle().toString());
        home.bottomNav.setSelectedItemId(R.id.navigation_menu);
        host.settle();
        // Back on the menu tab, the content must be the menu fragment the answer should have
        // opened.
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.content) instanceof MenuFragment);
    }
}
