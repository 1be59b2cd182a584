/*
 * Robolectric tests drive HomeActivity on a fixed 360x720dp xhdpi screen through the Host harness
 * and its fake gateway, covering staff operation mode and the terms page reached from
 * registration. setUp marks the tutorial as read, launches the app as from the launcher, opens the
 * account tab and submits its intro, so every test starts at the login form. startOperationMode
 * logs in, starts operation mode and picks the venue row. The tests then check the gateway's
 * recorded login sessions and request log, the OrderManager singleton and the fragment in
 * R.id.content, and tearDown stops the host after each test.
 */
package net.melronex.ordernow.ui.scenes.account;

import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;


import host.Host;

import net.melronex.ordernow.api.OrderManager;
import net.melronex.ordernow.ui.scenes.HomeActivity;
import net.melronex.ordernow.ui.scenes.TermsActivity;
import net.melronex.ordernow.ui.scenes.menu.MenuFragment;
import net.melronex.ordernow.ui.scenes.menu.MenuScanFragment;
import net.melronex.ordernow_taurus.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account tab: staff operation mode, and the terms from the register screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class AccountLoginsFragmentTest {
    /**
     * A new harness is built for each test in setUp and stopped in tearDown, so no gateway records
     * carry over between tests.
     */
    private Host host;
    /**
     * The HomeActivity on top after launch; aFailedCheckoutStartsNoOperationMode swaps it for the
     * one returned by host.enter.
     */
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // A returning user: the tutorial was read on an earlier visit.
        RuntimeEnvironment.getApplication().getSharedPreferences("tutorial", 0).edit().putBoolean("tutorial_shown", true).commit();
        // The cast on the next line holds only because the tutorial flag was written first;
        // without it the tutorial screen would be on top.
        host.launch(HomeActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        home = (HomeActivity) host.top();
        // Each UI step is followed by host.settle() so the tab's fragment exists before
        // findViewById runs; a missing view comes back null and performClick would throw.
        home.bottomNav.setSelectedItemId(R.id.navigation_account);
        host.settle();
        home.findViewById(R.id.account_intro_submit).performClick();
        host.settle();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private List<String> texts() {
        // Reads only the activity's own window, so text inside dialogs, which have their own
        // windows, is not included.
        return Host.texts(home.getWindow().getDecorView());
    }

    /** A finger tap on the first visible row of a list that shows the text. */
    private void tap(RecyclerView list, String text) {
        // Only laid-out children are scanned, so a row scrolled out of view is not found and the
        // AssertionError below lists what was visible.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (Host.texts(row).contains(text)) {
                host.tap(row);
                return;
            }
        }
        throw new AssertionError("no row " + text + " in " + Host.texts(list));
    }

    /** Marco logs in on the login form and starts operation mode at the venue he may operate (consumer_logins). */
    private void startOperationMode() {
        ((EditText) home.findViewById(R.id.account_login_phone)).setText("marco@example.com");
        ((EditText) home.findViewById(R.id.account_login_password)).setText("staff-pass");
        home.findViewById(R.id.account_login_login).performClick();
        host.settle();
        // The start button exists only once the login reply has been settled.
        home.findViewById(R.id.account_loggedIn_operationModeStart_button).performClick();
        host.settle();
        // Choosing the venue row is what checks the staff member in and switches to the table
        // grid.
        tap(home.findViewById(R.id.logins_list), "Trattoria Aurora");
    }

    @Test
    public void staffStartsOperationModeServesTablesAndEndsIt() throws Exception {
        startOperationMode();
        // The first recorded login session is the one this start created; a null end_time marks it
        // as still open.
        JSONObject session = host.gateway.loginSessions.getJSONObject(0);
        assertTrue(session.isNull("end_time"));
        assertEquals(session.getString("uid"), OrderManager.getInstance().consumer.session.uid);
        // Checked in as staff: one segment per area, the tables of the first as a grid.
        assertTrue(host.gateway.log.contains("consumer_user_login_checkin: ok"));
        List<String> shown = texts();
        assertTrue(shown.toString(), shown.contains("[Dining room]") && shown.contains("[Terrace]") && shown.contains("Table 2"));
        // The grid is refreshed after the interval the server gave.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        host.settle();
        assertTrue(host.gateway.log.contains("consumer_user_login_session_table_update: ok"));
        // Tapping a grid row picks that table: the menu header and the current shop's table uid
        // both follow the choice.
        tap(home.findViewById(R.id.menu_list), "Table 2");
        assertEquals("Table 2", ((TextView) home.findViewById(R.id.menu_header_table)).getText().toString());
        assertEquals("t-2", OrderManager.getInstance().currentShop.table.uid);
        // Ending the operation mode from the profile.
        home.bottomNav.setSelectedItemId(R.id.navigation_account);
        host.settle();
        home.findViewById(R.id.account_loggedIn_operationModeEnd_button).performClick();
        host.settle();
        // The JSONObject fetched before the end is read again, so this passes only if the gateway
        // writes end_time into that same object.
        assertFalse(session.isNull("end_time"));
        assertEquals(null, OrderManager.getInstance().consumer.session);
    }

    @Test
    public void registerPrivacyLinkShowsServerTerms() throws Exception {
        // The register form's privacy button opens TermsActivity on top of the stack.
        home.findViewById(R.id.account_login_register).performClick();
        host.settle();
        home.findViewById(R.id.privacy_button).performClick();
        host.settle();
        TermsActivity terms = (TermsActivity) host.top();
        // The toolbar holds one title and the close button.
        assertEquals(java.util.Arrays.asList("[" + terms.getString(R.string.label_close) + "]", terms.getString(R.string.menu_terms)),
                Host.texts(terms.findViewById(R.id.toolbar)));
        // The shadow WebView records the last URL it was told to load; no page is rendered.
        String url = shadowOf((WebView) terms.findViewById(R.id.webview)).getLastLoadedUrl();
        assertTrue(url, url.startsWith(host.gateway.base + "/pdfviewer/?file="));
        // The terms page is fetched through the gateway at that URL to check what it serves.
        try (InputStream page = new URL(url).openStream()) {
            String html = new String(page.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(html, html.contains("Terms of use") && html.contains("Orders placed through the app are binding"));
        }
    }

    @Test
    public void staffLogsOutOfOperationModeWithNoTableChosen() throws Exception {
        startOperationMode();
        // Back at the profile before choosing a table, the staff member logs out.
        home.bottomNav.setSelectedItemId(R.id.navigation_account);
        host.settle();
        home.findViewById(R.id.account_loggedIn_logout).performClick();
        host.settle();
        // The logout asks for confirmation first; the positive button confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        assertTrue(host.gateway.log.contains("consumer_logout: ok"));
        assertEquals(null, OrderManager.getInstance().consumer);
        // After logout without a chosen table, the account tab falls back to its intro.
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.content) instanceof AccountIntroFragment);
    }

    @Test
    public void aFailedCheckoutStartsNoOperationMode() throws Exception {
        // Marco sits at table 1 as a guest, then starts operation mode from his profile.
        home = host.enter(host.gateway.base + "/?AUR-T1");
        home.bottomNav.setSelectedItemId(R.id.navigation_account);
        host.settle();
        home.findViewById(R.id.account_intro_submit).performClick();
        host.settle();
        startOperationMode();
        // The venue's server has lost the table's session, so the checkout asked for first fails.
        while (host.gateway.devices.length() > 0)
            host.gateway.devices.remove(0);
        // The latest dialog is the checkout confirmation raised by starting operation mode while
        // seated as a guest.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        // The error is read from the dialog's own window, which texts() does not cover.
        assertTrue(Host.texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).contains("Unknown session."));
        // No login session may be recorded, and the guest's shop must stay set.
        assertEquals(0, host.gateway.loginSessions.length());
        assertTrue(OrderManager.getInstance().currentShop != null);
    }

    @Test
    public void termsKeepTheScreenSizeAfterRepeatedMemoryTrims() throws Exception {
        home.findViewById(R.id.account_login_register).performClick();
        host.settle();
        home.findViewById(R.id.privacy_button).performClick();
        host.settle();
        TermsActivity terms = (TermsActivity) host.top();
        // A trim arrives each time the app goes to the background.
        for (int i = 0; i < 30; i++)
            terms.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        String url = shadowOf((WebView) terms.findViewById(R.id.webview)).getLastLoadedUrl();
        assertTrue(url, url.endsWith("&size=720&margin=40"));
    }

    @Test
    public void staffLeavingTheMenuTabBeforeTheCheckInAnswerFindsTheMenuOnIt() throws Exception {
        // The staff member taps the account tab as soon as the menu tab shows the check-in.
        home.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager manager, Fragment fragment, View view, Bundle state) {
                if (fragment instanceof MenuScanFragment)
                    home.bottomNav.setSelectedItemId(R.id.navigation_account);
            }
        }, false);
        startOperationMode();
        // The answer arrived while the account tab was shown, so it must not have put the menu
        // there.
        assertFalse(home.getSupportFragmentManager().findFragmentById(R.id.content) instanceof MenuFragment);
        home.bottomNav.setSelectedItemId(R.id.navigation_menu);
        host.settle();
        // Returning to the menu tab must show the menu the answer prepared.
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.content) instanceof MenuFragment);
    }
}
