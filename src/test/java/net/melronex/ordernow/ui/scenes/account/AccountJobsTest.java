/*
 * End-to-end Robolectric tests of the account tab, driven through HomeActivity by clicks and
 * typing. A Host runs the app against a gateway whose consumers, orders, verification codes and
 * call log the tests read and change directly. setUp launches HomeActivity and opens the account
 * tab, so every test starts on the account intro; tearDown stops the host. The private helpers
 * stand in for the user: click and type act on the top activity's views and then call host.settle,
 * alert reads the latest dialog while it shows, and answer presses one of its buttons. The
 * consumer held by OrderManager.getInstance() is checked as the app's logged-in state.
 */
package net.melronex.ordernow.ui.scenes.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import host.Host;

import net.melronex.appcore.ui.view.LoadingImageView;
import net.melronex.ordernow.api.OrderManager;
import net.melronex.ordernow.ui.scenes.HomeActivity;
import net.melronex.ordernow_taurus.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account tab's jobs, run from HomeActivity as a user would, against the gateway replacement. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class AccountJobsTest {
    /**
     * Holds the launched activities and the gateway; it is built fresh for each test.
     */
    private Host host;
    /**
     * The HomeActivity under test. recreate and host.enter replace it, and the tests reassign it
     * then.
     */
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        // A new Host for each test, so gateway data changed by one test does not reach the next.
        host = new Host();
        // Play services' SMS retriever can't be reached here: starting it fails, and the user types the code.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.auth.api.phone.service.SmsRetrieverApiService.START");
        // A device reports the app's signing certificate; the SMS code request sends its hash.
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(pkg).signatures =
                new android.content.pm.Signature[]{new android.content.pm.Signature("30820122300d06092a864886f70d0101")};
        // commit() writes synchronously, so the flag is stored before HomeActivity is launched.
        RuntimeEnvironment.getApplication().getSharedPreferences("tutorial", 0).edit().putBoolean("tutorial_shown", true).commit();
        // Launched with the launcher intent, the same way the home screen starts the app.
        home = host.launch(HomeActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // Every test begins on the account tab.
        click(R.id.navigation_account);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    // ---- the user's hands and eyes

    private void click(int id) {
        // Looks only in the top activity's window, so views of an activity underneath are not
        // found.
        View view = host.top().findViewById(id);
        // On a missing id, the failure names the id's entry and dumps every text of the current
        // screen.
        assertNotNull("no view " + home.getResources().getResourceEntryName(id) + " on " + screen(), view);
        view.performClick();
        host.settle();
    }

    private void type(int id, String text) {
        ((EditText) host.top().findViewById(id)).setText(text);
        host.settle();
    }

    private Fragment fragment() {
        // The fragment in the content container is the account screen that the tests assert on.
        return home.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private String screen() {
        // All texts of the top activity's decor view, one per line. They serve both for assertions
        // and as failure messages.
        return String.join("\n", Host.texts(host.top().getWindow().getDecorView()));
    }

    /** The text of the alert on screen, or null. */
    private String alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A dismissed dialog stays the latest one, so isShowing is checked as well.
        return dialog == null || !dialog.isShowing() ? null : String.join("\n", Host.texts(dialog.getWindow().getDecorView()));
    }

    private void answer(int which) {
        // Presses a button of the latest dialog, whether or not it still shows. which is a
        // DialogInterface BUTTON_ constant.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        host.settle();
    }

    /** The first row of the visible list that shows the text. */
    private View row(int listId, String text) {
        RecyclerView list = host.top().findViewById(listId);
        // Only the list's attached children are searched, so a row that is not laid out is never
        // found. contains compares whole entries of Host.texts, not parts of them.
        for (int i = 0; i < list.getChildCount(); i++)
            if (Host.texts(list.getChildAt(i)).contains(text))
                return list.getChildAt(i);
        // The failure lists every text the list shows.
        throw new AssertionError("no row " + text + " in " + Host.texts(list));
    }

    private View row(String text) {
        return row(R.id.list, text);
    }

    /** A finger taps the first row of a list that shows the text. */
    private void tap(int listId, String text) {
        host.tap(row(listId, text));
    }

    private void logIn(String user, String password) {
        // Starts from the intro; the login button is pressed only after both fields are filled.
        click(R.id.account_intro_submit);
        type(R.id.account_login_phone, user);
        type(R.id.account_login_password, password);
        click(R.id.account_login_login);
    }

    /** From the account intro, the register form's prefix field opens the picker. */
    private void openPrefixPicker() {
        click(R.id.account_intro_submit);
        click(R.id.account_login_register);
        // The picker is opened by giving the prefix field focus, not by clicking it.
        host.top().findViewById(R.id.account_login_phone_prefix).requestFocus();
        host.settle();
    }

    private JSONObject consumer(String uid) throws Exception {
        // Linear search by uid, giving null when nothing matches. The returned object is the
        // gateway's own entry, so later changes the gateway makes to it show through.
        for (int i = 0; i < host.gateway.consumers.length(); i++)
            if (host.gateway.consumers.getJSONObject(i).getString("uid").equals(uid))
                return host.gateway.consumers.getJSONObject(i);
        return null;
    }

    /** The code the gateway sent by SMS to the consumer, typed in as the user reads it. */
    private void typeSmsCode(String uid) throws Exception {
        // The map is keyed by consumer uid and has an entry only once the app has asked for a
        // code.
        JSONObject pending = host.gateway.verificationCodes.get(uid);
        assertNotNull("no code was requested for " + uid, pending);
        // The user only types the code. The tests then expect the screen to move on without any
        // submit click.
        type(R.id.code, pending.getString("code"));
    }

    // ---- one test per job

    @Test
    public void logInShowsTheConsumerAndRefusesAWrongPassword() {
        click(R.id.account_intro_submit);
        // Submitting both fields empty is refused with the fill-phone-and-password dialog.
        click(R.id.account_login_login);
        assertTrue(alert(), alert().contains(home.getString(R.string.dialog_fillPhoneAndPassword)));
        answer(DialogInterface.BUTTON_POSITIVE);

        type(R.id.account_login_phone, "giulia@example.com");
        type(R.id.account_login_password, "nope");
        click(R.id.account_login_login);
        // A wrong password gives an alert and leaves no consumer in OrderManager.
        assertTrue(alert(), alert().contains("Wrong user name or password."));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertNull(OrderManager.getInstance().consumer);

        // Only the password is retyped; the phone field keeps its earlier value.
        type(R.id.account_login_password, "giulia-pass");
        click(R.id.account_login_login);
        assertTrue(fragment() instanceof AccountLoggedInFragment);
        assertTrue(screen(), screen().contains("Giulia Rossi"));
        assertEquals("c-100", OrderManager.getInstance().consumer.uid);
        // The gateway's log records each call as its name followed by its outcome.
        assertTrue(host.gateway.log.toString(), host.gateway.log.contains("consumer_login: ok"));
    }

    @Test
    public void anUnverifiedConsumerIsLedToVerifyThePhone() throws Exception {
        // Consumer c-300's phone is unverified at the gateway, so login stops at the
        // verify-required alert with no consumer set.
        logIn("luca@example.com", "luca-pass");
        assertTrue(alert(), alert().contains(home.getString(R.string.account_verify_required)));
        assertNull(OrderManager.getInstance().consumer);
        answer(DialogInterface.BUTTON_POSITIVE);
        // The positive answer leads to the code screen.
        assertTrue(fragment() instanceof VerifyPhoneFragment);

        typeSmsCode("c-300");
        assertTrue(fragment() instanceof PhoneVerificationFragment);
        // The gateway's record now shows the phone verified, and the app holds c-300 as its
        // consumer.
        assertTrue(consumer("c-300").getBoolean("phone_verified"));
        assertEquals("c-300", OrderManager.getInstance().consumer.uid);
        // Back from the confirmation: the account tab shows the consumer.
        home.onBackPressed();
        host.settle();
        // After the back press the account tab shows the logged-in consumer again.
        assertTrue(fragment() instanceof AccountLoggedInFragment);
        assertTrue(screen(), screen().contains("Luca Verdi"));
    }

    @Test
    public void registerWithAPrefixAndVerifyThePhone() throws Exception {
        // The prefix field opens the picker; the user searches a country and taps it.
        openPrefixPicker();
        assertTrue(fragment() instanceof PhonePrefixFragment);
        // The search narrows the list. tap then hits the first laid-out row with an entry exactly
        // equal to +41.
        type(R.id.title_search, "+41");
        tap(R.id.list, "+41");
        assertTrue(fragment() instanceof RegisterFragment);
        // The chosen prefix is back in the register form's prefix field.
        assertEquals("+41", ((EditText) home.findViewById(R.id.account_login_phone_prefix)).getText().toString());

        type(R.id.account_login_name, "Anna Neri");
        // The number is typed with a space and a dash. The record is then found as +41791234567,
        // so the prefix and digits are stored with no separators.
        type(R.id.account_login_phone, "79 123-4567");
        type(R.id.account_login_password, "anna-pass");
        type(R.id.account_login_password2, "anna-pass");
        click(R.id.account_register_submit);
        // Without the privacy tick, the submit is refused with the accept-terms alert.
        assertTrue(alert(), alert().contains(home.getString(R.string.error_acceptTerms)));
        answer(DialogInterface.BUTTON_POSITIVE);
        click(R.id.privacy_tick);
        click(R.id.account_register_submit);

        assertTrue(fragment() instanceof VerifyPhoneFragment);
        // The new consumer's uid is unknown to the test, so the record is found by its stored
        // phone number.
        JSONObject anna = null;
        for (int i = 0; i < host.gateway.consumers.length(); i++)
            if (host.gateway.consumers.getJSONObject(i).getString("phone").equals("+41791234567"))
                anna = host.gateway.consumers.getJSONObject(i);
        assertNotNull(anna);
        // The account exists at the gateway but is still unverified.
        assertFalse(anna.getBoolean("phone_verified"));

        // A wrong code is refused; the one from the SMS is taken.
        type(R.id.code, "00000".equals(host.gateway.verificationCodes.get(anna.getString("uid")).getString("code")) ? "11111" : "00000");
        // Typing the wrong code is enough to get the refusal alert.
        assertTrue(alert(), alert().contains("Wrong verification code."));
        answer(DialogInterface.BUTTON_POSITIVE);
        typeSmsCode(anna.getString("uid"));
        assertTrue(fragment() instanceof PhoneVerificationFragment);
        // anna is the gateway's own record object, so it shows the verification without a fresh
        // lookup.
        assertTrue(anna.getBoolean("phone_verified"));
        // The app now holds the newly registered consumer.
        assertEquals("Anna Neri", OrderManager.getInstance().consumer.name);
    }

    @Test
    public void resetAForgottenPassword() throws Exception {
        click(R.id.account_intro_submit);
        click(R.id.account_login_resetPassword);
        // Submitting with an empty phone field gives the fill-phone alert.
        click(R.id.account_resetPassword_submit);
        assertTrue(alert(), alert().contains(home.getString(R.string.dialog_fillPhone)));
        answer(DialogInterface.BUTTON_POSITIVE);

        type(R.id.account_login_phone, "giulia@example.com");
        click(R.id.account_resetPassword_submit);
        assertTrue(fragment() instanceof ResetPasswordConfirmFragment);
        // The test only checks that the stored password is no longer the old one; it does not know
        // the new value.
        assertFalse("giulia-pass".equals(consumer("c-100").getString("password")));
    }

    @Test
    public void changeThePassword() throws Exception {
        logIn("giulia@example.com", "giulia-pass");
        click(R.id.account_loggedIn_changePassword);
        type(R.id.account_login_oldPassword, "giulia-pass");
        type(R.id.account_login_newPassword, "new-pass");
        // The two new passwords differ, which gives the not-equal alert.
        type(R.id.account_login_newPassword2, "other-pass");
        click(R.id.account_changePassword_submit);
        assertTrue(alert(), alert().contains(home.getString(R.string.dialog_passwordsNotEqual)));
        answer(DialogInterface.BUTTON_POSITIVE);

        type(R.id.account_login_newPassword2, "new-pass");
        click(R.id.account_changePassword_submit);
        assertTrue(fragment() instanceof ChangePasswordConfirmFragment);
        // Both the gateway record and the app's consumer hold the new password.
        assertEquals("new-pass", consumer("c-100").getString("password"));
        assertEquals("new-pass", OrderManager.getInstance().consumer.password);
    }

    @Test
    public void changeThePhoneAndVerifyIt() throws Exception {
        logIn("giulia@example.com", "giulia-pass");
        click(R.id.account_loggedIn_changeNumber);
        // Here the prefix is typed straight into its field, unlike the register flow that uses the
        // picker.
        type(R.id.account_login_phone_prefix, "+39");
        type(R.id.account_login_phone, "333 765-4321");
        click(R.id.account_register_submit);
        assertTrue(fragment() instanceof VerifyPhoneFragment);
        // The gateway stores the new number at submit time and marks it unverified before any code
        // is typed.
        assertEquals("+393337654321", consumer("c-100").getString("phone"));
        assertFalse(consumer("c-100").getBoolean("phone_verified"));

        typeSmsCode("c-100");
        assertTrue(fragment() instanceof PhoneVerificationFragment);
        assertTrue(consumer("c-100").getBoolean("phone_verified"));
        // After the code, the app's consumer carries the new number.
        assertEquals("+393337654321", OrderManager.getInstance().consumer.phone);
    }

    @Test
    public void changeTheNameAndThePhoto() throws Exception {
        logIn("giulia@example.com", "giulia-pass");
        click(R.id.account_loggedIn_changeName);
        type(R.id.profile_name_field, "Giulia Bianchi");
        click(R.id.profile_name_submit);
        assertTrue(screen(), screen().contains("Giulia Bianchi"));
        // The new name is shown on screen and stored at the gateway.
        assertEquals("Giulia Bianchi", consumer("c-100").getString("name"));

        pickPhoto(Color.rgb(200, 40, 40));
        JSONObject giulia = consumer("c-100");
        assertTrue(giulia.toString(), giulia.has("image_url"));
        // The one photo must produce at least two log lines that begin with consumer_image_upload.
        assertTrue(host.gateway.log.toString(), host.gateway.log.stream().filter(l -> l.startsWith("consumer_image_upload")).count() > 1);
        String url = OrderManager.getInstance().consumer.imageUrl;
        // The app's imageUrl only has to end with the path the gateway stored.
        assertTrue(url, url.endsWith(giulia.getString("image_url")));
        // The avatar shows the photo as the gateway serves it, and a second photo at once.
        assertEquals(Color.rgb(200, 40, 40), avatarColor());
        pickPhoto(Color.rgb(40, 40, 200));
        assertEquals(Color.rgb(40, 40, 200), avatarColor());
    }

    /** The user picks a photo of one colour from the gallery for the profile, and the upload ends. */
    private void pickPhoto(int color) throws Exception {
        // A photo in the gallery, as another app holds it.
        File photo = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "gallery.png");
        // A 300 by 200 bitmap of one colour, so the centre pixel checked later equals that colour
        // whatever scaling the app applies.
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(color);
        try (OutputStream out = new FileOutputStream(photo)) {
            // PNG is lossless and ignores the quality value, so the file keeps the exact colour.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Successful uploads are counted before the pick, so the wait below can tell when a new
        // one arrives.
        long uploads = host.gateway.log.stream().filter("consumer_image: ok"::equals).count();
        click(R.id.account_loggedIn_imageButton);
        // The chooser: take a photo or pick one; the user picks from the gallery.
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        // The second item of the chooser is the gallery.
        shadowOf(chooser).clickOnItem(1);
        host.settle();
        // The gallery answers with the photo's address, as its result comes back to the app.
        shadowOf(home).callOnActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The picker scales the photo in the background before the upload starts.
        for (int i = 0; i < 10 && host.gateway.log.stream().filter("consumer_image: ok"::equals).count() == uploads; i++)
            host.settle();
        // The loop gives up after ten rounds even if no new upload was logged, so a failed upload
        // shows up in the caller's assertions and the test does not hang.
        host.settle();
    }

    private int avatarColor() {
        // Requires the avatar's drawable to be a BitmapDrawable; any other drawable throws
        // ClassCastException.
        Bitmap shown = ((android.graphics.drawable.BitmapDrawable) ((net.melronex.appcore.ui.view.LoadingImageView) home.findViewById(R.id.account_loggedIn_image)).getDrawable()).getBitmap();
        // The centre pixel with alpha forced to full, so that only its colour is compared with the
        // opaque Color.rgb value.
        return shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2) | 0xff000000;
    }

    @Test
    public void addEditAndDeleteAnAddress() throws Exception {
        logIn("giulia@example.com", "giulia-pass");
        click(R.id.account_loggedIn_viewAddresses);
        // The consumer starts with one stored address.
        assertTrue(screen(), screen().contains("Via Torino 5"));
        click(R.id.title_button);
        addAddress("Office", "Corso Como 10", "20154", "Milano");
        assertTrue(alert(), host.top() instanceof HomeActivity);
        assertTrue(screen(), screen().contains("Office"));
        // Index 1: the new address comes after the one already stored.
        JSONObject office = consumer("c-100").getJSONArray("addresses").getJSONObject(1);
        assertEquals("Corso Como 10", office.getString("address"));
        // The map's place for the city (stubs/host/places.tsv).
        assertEquals(45.4642, office.getDouble("latitude"), 1e-4);

        // The second row's pencil edits that address, in the list and at the gateway.
        row("Office").findViewById(R.id.edit).performClick();
        // The click on the edit control opens the form for that row, prefilled with its address.
        host.settle();
        type(R.id.address_notes, "Ring twice");
        click(R.id.address_submit);
        assertTrue(alert(), host.top() instanceof HomeActivity);
        // The first and last index of Office are equal, so the edit left a single Office on screen
        // and did not add a second.
        assertEquals(screen(), screen().indexOf("Office"), screen().lastIndexOf("Office"));
        assertTrue(screen(), screen().contains("Ring twice"));
        // The gateway still holds two addresses after the edit.
        assertEquals(2, consumer("c-100").getJSONArray("addresses").length());

        row("Home").findViewById(R.id.delete).performClick();
        host.settle();
        // The delete is confirmed in a dialog before it takes effect.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(screen(), screen().contains("Via Torino 5"));
        assertEquals(1, consumer("c-100").getJSONArray("addresses").length());
        // The address left at index 0 is the edited one, with its notes.
        assertEquals("Ring twice", consumer("c-100").getJSONArray("addresses").getJSONObject(0).getString("notes"));

        // A city that the map doesn't know is refused, and nothing is sent.
        addAddress("Studio", "Via Zamboni 33", "40126", "Bologna");
        // The geocode-failed alert shows, the form stays open, and the gateway still holds one
        // address.
        assertTrue(alert(), alert().contains(home.getString(R.string.profile_myAddresses_geocodeFailed)));
        assertTrue(host.top() instanceof AccountAddressActivity);
        assertEquals(1, consumer("c-100").getJSONArray("addresses").length());
    }

    /** From the addresses list, the row after the addresses opens a new one; the form is filled in Italy and saved. */
    private void addAddress(String name, String street, String zipCode, String city) {
        // The add-address row is found by its label text.
        tap(R.id.list, home.getString(R.string.profile_myAddresses_addAddress));
        assertTrue(host.top() instanceof AccountAddressActivity);
        type(R.id.address_name, name);
        type(R.id.address_address, street);
        type(R.id.address_zipCode, zipCode);
        type(R.id.address_city, city);
        // Every address is filled with the same province.
        type(R.id.address_province, "MI");
        // Focusing the country field opens CountriesActivity on top of the form.
        host.top().findViewById(R.id.address_country).requestFocus();
        host.settle();
        assertTrue(host.top() instanceof CountriesActivity);
        type(R.id.title_search, "Italy");
        // The countries screen uses its own list id, not R.id.list.
        tap(R.id.menu_countries_list, "Italy");
        assertTrue(host.top() instanceof AccountAddressActivity);
        click(R.id.address_submit);
    }

    /** Giulia orders these rounds at table 7 on another visit, and leaves; the orders as the venue keeps them. */
    private JSONObject[] orderedOnAnotherVisit(org.json.JSONArray... rounds) throws Exception {
        // The visit goes straight to the gateway through host.post, not through the app. The
        // check-in at table AUR-T7 returns the sid and did that each submit and the checkout
        // carry.
        JSONObject checkin = host.post("order_checkin", "tid", "AUR-T7", "consumer_id", "c-100", "consumer_password", "giulia-pass");
        JSONObject[] orders = new JSONObject[rounds.length];
        for (int r = 0; r < rounds.length; r++) {
            // Each round becomes one submitted order. The uid in the reply selects the gateway's
            // stored order, so callers can change that order in place.
            String uid = host.post("order_submit", "uuid", "v-aurora", "sid", checkin.getString("sid"), "did", checkin.getString("did"),
                    "consumer_id", "c-100", "consumer_password", "giulia-pass", "data", new JSONObject().put("items", rounds[r]).toString())
                    .getJSONObject("order").getString("uid");
            for (int i = 0; i < host.gateway.orders.length(); i++)
                if (host.gateway.orders.getJSONObject(i).getString("uid").equals(uid))
                    orders[r] = host.gateway.orders.getJSONObject(i);
        }
        // The checkout ends the visit, so each call leaves one finished session behind.
        host.post("order_checkout", "uuid", "v-aurora", "sid", checkin.getString("sid"), "did", checkin.getString("did"));
        return orders;
    }

    /** A round's lines: these quantities of the venue's first items, in order. */
    private org.json.JSONArray lines(int... quantities) throws Exception {
        // Line i uses the gateway's item i, so asking for more quantities than there are items
        // throws JSONException.
        org.json.JSONArray lines = new org.json.JSONArray();
        for (int i = 0; i < quantities.length; i++)
            lines.put(new JSONObject().put("quantity", quantities[i]).put("item", host.gateway.items.getJSONObject(i)));
        return lines;
    }

    @Test
    public void myOrdersListsTheSessionAndCancelsAnOrder() throws Exception {
        // One order of two of the first item, placed before the user logs in.
        String orderId = orderedOnAnotherVisit(lines(2))[0].getString("uid");
        JSONObject item = host.gateway.items.getJSONObject(0);

        logIn("giulia@example.com", "giulia-pass");
        click(R.id.account_loggedIn_viewHistory);
        assertTrue(fragment() instanceof MyOrdersFragment);
        assertTrue(screen(), screen().contains(host.gateway.venue.getString("title")));
        // Tapping the session row, labelled with the venue title, opens its orders.
        tap(R.id.list, host.gateway.venue.getString("title"));
        assertTrue(fragment() instanceof OrderListFragment);
        assertTrue(screen(), screen().contains(item.getString("name")));
        System.out.println(screen());
        // The first cancel control on screen belongs to the one order of the session.
        click(R.id.order_item_cancel);
        answer(DialogInterface.BUTTON_POSITIVE);
        JSONObject order = null;
        for (int i = 0; i < host.gateway.orders.length(); i++)
            if (host.gateway.orders.getJSONObject(i).getString("uid").equals(orderId))
                order = host.gateway.orders.getJSONObject(i);
        // After the confirmed cancel, the gateway's order must carry status 11.
        assertEquals(11, order.getInt("status"));
        System.out.println(screen());
    }

    @Test
    public void myOrdersPagesEachSessionOnce() throws Exception {
        // Thirteen separate visits give thirteen sessions, more than one page holds.
        for (int i = 0; i < 13; i++)
            orderedOnAnotherVisit(lines(2));
        logIn("giulia@example.com", "giulia-pass");
        click(R.id.account_loggedIn_viewHistory);
        // A page holds ten sessions; the rows near the end load the next page, once.
        RecyclerView list = host.top().findViewById(R.id.list);
        // Three scrolls to the last row. Reaching the end again must not load a page that is
        // already loaded.
        for (int i = 0; i < 3; i++) {
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            host.settle();
        }
        // Exactly thirteen rows: no session is missing and none appears twice.
        assertEquals(13, list.getAdapter().getItemCount());
    }

    @Test
    public void logOutReturnsToTheIntro() {
        logIn("giulia@example.com", "giulia-pass");
        click(R.id.account_loggedIn_logout);
        // The logout is confirmed in a dialog.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(fragment() instanceof AccountIntroFragment);
        assertNull(OrderManager.getInstance().consumer);
        // Logging out clears the app's consumer and reaches the gateway.
        assertTrue(host.gateway.log.toString(), host.gateway.log.contains("consumer_logout: ok"));
    }

    @Test
    public void theAvatarShowsItsPhotoWithOtherCornersAndRatio() throws Exception {
        logIn("giulia@example.com", "giulia-pass");
        pickPhoto(Color.rgb(200, 40, 40));
        LoadingImageView avatar = home.findViewById(R.id.account_loggedIn_image);
        // Other corners for the laid-out avatar: the photo is still drawn.
        avatar.setCornerRadius(20);
        View image = avatar.getImageView();
        // The laid-out inner image is drawn into a bitmap of its own size, and its centre must
        // still show the photo's colour.
        Bitmap drawn = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
        image.draw(new Canvas(drawn));
        assertEquals(Color.rgb(200, 40, 40), drawn.getPixel(drawn.getWidth() / 2, drawn.getHeight() / 2));
        // Square, in a place 300 px wide and at most 100 px high: it keeps within the 100 px.
        avatar.setRatio(1);
        // With ratio 1, an exact width of 300 and a height of at most 100, the width gives way to
        // 100 rather than the height growing to 300.
        avatar.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(100, MeasureSpec.AT_MOST));
        assertEquals(100, avatar.getMeasuredWidth());
        assertEquals(100, avatar.getMeasuredHeight());
        // A layout's adjustViewBounds="false" holds.
        LoadingImageView fromLayout = new LoadingImageView(home, Robolectric.buildAttributeSet().addAttribute(android.R.attr.adjustViewBounds, "false").build());
        assertFalse(fromLayout.getImageView().getAdjustViewBounds());
    }

    @Test
    public void aLookupWhileTypingAnAddressIsSilent() throws Exception {
        logIn("giulia@example.com", "giulia-pass");
        click(R.id.account_loggedIn_viewAddresses);
        click(R.id.title_button);
        tap(R.id.list, home.getString(R.string.profile_myAddresses_addAddress));
        // The address and city are typed, but the form is never submitted.
        type(R.id.address_address, "Via Zamboni 33");
        type(R.id.address_city, "Bologna");
        // A second after the last keystroke the map looks the street up; a miss shows nothing.
        host.settle();
        // There is no alert at all, and the form stays on top.
        assertNull(alert(), alert());
        assertTrue(host.top() instanceof AccountAddressActivity);
    }

    @Test
    public void leavingTheLoginBeforeItsAnswerKeepsTheAppRunning() {
        click(R.id.account_intro_submit);
        type(R.id.account_login_phone, "luca@example.com");
        type(R.id.account_login_password, "luca-pass");
        // Back to the intro while the login is on its way: the gateway answers only after the screen has gone.
        synchronized (host.gateway) {
            host.top().findViewById(R.id.account_login_login).performClick();
            home.onBackPressed();
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
        host.settle();
        // The intro stays on screen, and the late answer for the unverified consumer still brings
        // up the verify-required alert.
        assertTrue(fragment() instanceof AccountIntroFragment);
        assertTrue(alert(), alert().contains(home.getString(R.string.account_verify_required)));
    }

    @Test
    public void aPickedPrefixStaysAfterSwitchingApps() {
        openPrefixPicker();
        type(R.id.title_search, "+41");
        tap(R.id.list, "+41");
        assertTrue(fragment() instanceof RegisterFragment);
        // The user switches to another app and back.
        ActivityController<?> controller = ReflectionHelpers.getField(shadowOf(home), "controller");
        controller.pause().stop();
        controller.restart().start().resume();
        host.settle();
        // The prefix picked before the switch is still in its field.
        assertEquals("+41", ((EditText) home.findViewById(R.id.account_login_phone_prefix)).getText().toString());
    }

    @Test
    public void leavingTheCodeScreenEndsItsCountdown() throws Exception {
        logIn("luca@example.com", "luca-pass");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(fragment() instanceof VerifyPhoneFragment);
        // Back from the code screen before the code runs out.
        home.onBackPressed();
        host.settle();
        assertFalse(fragment() instanceof VerifyPhoneFragment);
        // The code's validity (300 s) runs out after the user left the screen.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(310));
        host.settle();
        // No alert after the expiry: leaving the screen ended its countdown.
        assertNull(alert(), alert());
    }

    /** The system rebuilds the app's screen (a rotation) while it shows the account screen. */
    private void recreate() {
        // controller.recreate builds a new activity instance. home and the top entry of host.stack
        // are replaced with it, so the helpers act on the rebuilt screen.
        ActivityController<?> controller = ReflectionHelpers.getField(shadowOf(home), "controller");
        controller.recreate();
        home = (HomeActivity) controller.get();
        host.stack.set(host.stack.size() - 1, home);
        host.settle();
        // The account tab is selected again after the rebuild.
        click(R.id.navigation_account);
    }

    @Test
    public void thePhoneScreensSurviveARotation() throws Exception {
        // The prefix picker from the register form.
        openPrefixPicker();
        assertTrue(fragment() instanceof PhonePrefixFragment);
        // Rebuilding while the prefix picker shows must not stop the app.
        recreate();
        // The code screen of an unverified consumer.
        logIn("luca@example.com", "luca-pass");
        answer(DialogInterface.BUTTON_POSITIVE);
        // Then the same is checked on the code screen of the unverified consumer.
        assertTrue(fragment() instanceof VerifyPhoneFragment);
        recreate();
        // The code that the rebuilt screen asked for runs out after that screen was replaced.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(310));
        host.settle();
        // The change of phone number.
        logIn("giulia@example.com", "giulia-pass");
        click(R.id.account_loggedIn_changeNumber);
        assertTrue(fragment() instanceof ChangePhoneFragment);
        recreate();
        // After the rebuild, the account tab still shows the logged-in consumer's name.
        assertTrue(screen(), screen().contains("Giulia Rossi"));
    }

    @Test
    public void aRotationWhileTheCodeIsCheckedKeepsTheAppRunning() throws Exception {
        logIn("luca@example.com", "luca-pass");
        answer(DialogInterface.BUTTON_POSITIVE);
        // The fifth character sends the code; the screen is rebuilt before the answer.
        ((EditText) host.top().findViewById(R.id.code)).setText(host.gateway.verificationCodes.get("c-300").getString("code"));
        // The rebuild happens right after the full code is typed, with no settle between them.
        recreate();
        // The check still completes, and c-300 ends up logged in.
        assertEquals("c-300", OrderManager.getInstance().consumer.uid);
    }

    @Test
    @Config(qualifiers = "w360dp-h1600dp-xhdpi")
    public void myOrdersShowWhatIsDueOfEachRound() throws Exception {
        // Two rounds, each with one of each of the first two items.
        JSONObject[] rounds = orderedOnAnotherVisit(lines(1, 1), lines(1, 1));
        // First round: the first line is paid at the counter, the second is still due.
        JSONObject paidLine = rounds[0].getJSONArray("items").getJSONObject(0);
        // The gateway's stored order is changed in place, so the app reads the paid quantity when
        // it loads the history.
        paidLine.put("quantity_paid", paidLine.getInt("quantity"));
        // Second round: nothing paid, and the venue rejected its second line.
        rounds[1].getJSONArray("items").getJSONObject(1).put("status", 10);
        // The venue words its rounds its own way.
        host.gateway.data.getJSONArray("phrases").put(new JSONObject().put("key", "phrase.round").put("search", "Round").put("replace", "Giro n."));
        // Entering the venue's link puts a new activity on top. home is switched to it and the
        // account tab is reopened.
        host.enter(host.gateway.base + "/?AUR-T1");
        home = (HomeActivity) host.top();
        click(R.id.navigation_account);

        logIn("giulia@example.com", "giulia-pass");
        click(R.id.account_loggedIn_viewHistory);
        // The session row reads "2 " and the orders label, one count for each of its two orders.
        tap(R.id.list, "2 " + home.getString(R.string.profile_myOrders_orders));
        assertTrue(fragment() instanceof OrderListFragment);
        java.util.List<String> shown = Host.texts(host.top().findViewById(R.id.list));
        // The venue's phrase turns the round's heading into Giro n. 1.
        assertTrue(shown.toString(), shown.contains("Giro n. 1"));
        // The control for paid lines shows either of its two labels.
        assertTrue(shown.toString(), shown.contains("[" + home.getString(R.string.order_paidHide) + "]") || shown.contains("[" + home.getString(R.string.order_paidShow) + "]"));
        // Both rounds still have an amount due.
        assertEquals(shown.toString(), 2, java.util.Collections.frequency(shown, home.getString(R.string.order_totalsDue)));
    }
}
