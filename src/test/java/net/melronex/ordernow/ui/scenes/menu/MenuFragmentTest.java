/*
 * Robolectric tests that drive the guest and staff flows of HomeActivity and the screens it opens,
 * with a Host standing in front of the app and its gateway. Most tests enter through a gateway
 * link with host.enter, act on views, call host.settle, then assert on the visible texts and on
 * what the gateway kept: reviews, contactMessages, orders, sessions and its request log. The
 * static helpers position, row and at find a menu row by its adapter view type and lay it out
 * before it is read, since texts() sees only rows that are on screen. Some tests change
 * host.gateway data before entering, so the app loads the changed data.
 */
package net.melronex.ordernow.ui.scenes.menu;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;


import host.Host;

import net.melronex.appcore.ui.view.CustomRecyclerView;

import net.melronex.ordernow.api.OrderManager;
import net.melronex.ordernow.model.MenuItem2;
import net.melronex.ordernow.model.MenuOption;
import net.melronex.ordernow.model.OrderItem;
import net.melronex.ordernow.ui.scenes.HomeActivity;
import net.melronex.ordernow.ui.utils.ValutationView;
import net.melronex.ordernow_taurus.R;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Venue info, reviews and the contact form, as a guest who opened the venue's tableless link. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class MenuFragmentTest {
    /**
     * Made new before every test and stopped after it; its gateway holds the data the app loads
     * and records what the app sends, which the tests then read back.
     */
    private Host host;
    /**
     * The activity from the latest entry; list(), logIn, frames and mapCamera read views through
     * it, so a test must enter (or launch) before calling them.
     */
    private HomeActivity home;

    /**
     * Runs before each test body, so a test can edit host.gateway data (as
     * middleSegmentListsReviewsWhenVenueHasNoContactForm does) before its first entry.
     */
    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    /** A returning guest opens the venue's tableless link. */
    private void enter() {
        // Tests that press the menu's segment buttons start here, because those buttons are looked
        // up on the returned activity.
        home = host.enter(host.gateway.base + "/?AURORA-GO");
    }

    /** At table 1, the title bar's search looks for the words; the list of what it found. */
    private RecyclerView search(String words) {
        // Replaces home with the table 1 entry, so any later helper works on this activity.
        home = host.enter(host.gateway.base + "/?AUR-T1");
        // The title bar button is clicked and the host settled before title_search is typed into;
        // a second settle follows the text change before the list is read.
        home.findViewById(R.id.title_imageButton).performClick();
        host.settle();
        ((EditText) home.findViewById(R.id.title_search)).setText(words);
        host.settle();
        // The returned list is the live view: searchMarksTermsFoundInPriceUnitAndEan types new
        // words into title_search later and reads this same list again.
        return home.findViewById(R.id.search_list);
    }

    /**
     * Stops the host after every test, passing or failing.
     */
    @After
    public void tearDown() {
        host.stop();
    }

    private List<String> texts() {
        // Reads the top activity's window rather than home's, so while QuantityActivity or
        // ReviewsActivity is open it lists that screen's texts.
        return Host.texts(host.top().getWindow().getDecorView());
    }

    /** Brings the row at a position into view in the menu's list. */
    static View at(RecyclerView list, int position) {
        // Scrolling alone only requests a layout; the looper is idled and the list measured and
        // laid out at its current size so the holder for this position exists.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        // findViewHolderForAdapterPosition returns null for a position that was not laid out, so a
        // row that still is not placed ends in a NullPointerException here instead of a wrong
        // view.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Brings the first row of the view type into view in the menu's list. */
    static View row(RecyclerView list, int type) {
        // Example: with view types [101, 108, 109, 109], row(list, 109) brings position 2 into
        // view, the first of the two.
        return at(list, position(list, type));
    }

    /**
     * Scans from position 0 and returns the first match; the adapter is asked again on every step,
     * so it reflects the list's current contents.
     */
    static int position(RecyclerView list, int type) {
        for (int p = 0; p < list.getAdapter().getItemCount(); p++)
            if (list.getAdapter().getItemViewType(p) == type)
                return p;
        // A missing type fails the test with the type in its message, rather than returning -1.
        throw new AssertionError("no row of type " + type);
    }

    /** Logs in on the account tab's login form that is on screen. */
    private void logIn(String user, String password) {
        ((EditText) home.findViewById(R.id.account_login_phone)).setText(user);
        ((EditText) home.findViewById(R.id.account_login_password)).setText(password);
        // Needs the login form to be on home's window: the tests call it right after the step that
        // shows that form.
        home.findViewById(R.id.account_login_login).performClick();
        host.settle();
    }

    /** Taps the list row that shows this text. */
    private void tapText(String text) {
        View row = host.find(text);
        // On failure the message carries every visible text, to show what the screen held instead.
        assertTrue(text + " in " + texts(), row != null);
        host.tap(row);
    }

    /** The screen draws its frames for a while (Robolectric's window draws none, so view animations stand still). */
    private void frames(int millis) {
        // The decor must already be laid out: its width and height size the off-screen bitmap that
        // every frame is drawn on.
        View decor = home.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        // One pass per 16 ms step: frames(2000) gives 125 passes, at t = 0, 16, …, 1984.
        for (int t = 0; t < millis; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            // View animations read their time from the attach info's drawing time, so it is set to
            // the current uptime before each draw to move them forward.
            ReflectionHelpers.setField(ReflectionHelpers.getField(decor, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
            // Drawing the whole decor is what steps the running view animations; with the NATIVE
            // graphics mode the canvas really renders.
            decor.draw(canvas);
        }
    }

    private RecyclerView list() {
        // The menu fragment's list; its contents depend on the segment that was last pressed.
        return home.findViewById(R.id.menu_list);
    }

    private static AlertDialog dialog() {
        // Returns the latest dialog created, even one already dismissed, so each check reads it
        // right after the action that shows a new one.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void infoSegmentShowsVenueHoursAndOpensDocuments() throws Exception {
        enter();
        home.findViewById(R.id.menu_segmented_info).performClick();
        host.settle();
        // Called only for its scroll, so the description row is laid out before texts() reads the
        // window.
        row(list(), 108);
        assertTrue(texts().contains("Fresh pasta and wood-fired pizza every day."));
        View hours = row(list(), 109);
        // Monday is closed: the first hours row is Monday's and empty, Tuesday's hours stand by Tuesday.
        assertEquals("Monday", ((TextView) hours.findViewById(R.id.menu_info_hours_label)).getText().toString());
        assertEquals("", ((TextView) hours.findViewById(R.id.menu_info_hours)).getText().toString());
        // The row right after the first hours row holds the next day.
        View tuesday = at(list(), position(list(), 109) + 1);
        assertEquals("Tuesday", ((TextView) tuesday.findViewById(R.id.menu_info_hours_label)).getText().toString());
        assertEquals("12:00-15:00, 19:00-23:00", ((TextView) tuesday.findViewById(R.id.menu_info_hours)).getText().toString());
        row(list(), 116).findViewById(R.id.button).performClick();
        // The document button starts an ACTION_VIEW intent that is recorded instead of being run;
        // the next started activity is that intent.
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(host.gateway.base + "/pdfviewer/", opened.getDataString());
        assertEquals("Via Roma 12, 20121 Milano", ((TextView) row(list(), 107).findViewById(R.id.menu_info_address)).getText().toString());
        // The map above the address is ready and its camera moved to the venue.
        host.settle();
        assertEquals(Arrays.asList(new LatLng(45.4642, 9.19)), mapCamera());
    }

    @Test
    public void reviewsAreReadAndWrittenAfterLogin() throws Exception {
        enter();
        home.findViewById(R.id.menu_segmented_info).performClick();
        host.settle();
        // The summary row opens the list of all reviews.
        host.tap(row(list(), 112));
        assertTrue(host.top() instanceof ReviewsActivity);
        List<String> shown = texts();
        assertTrue(shown.toString(), shown.contains("Great pizza") && shown.contains("Delivery on time"));
        // Back returns to home's info segment, so row(list(), 114) below reads home's list again.
        host.top().onBackPressed();
        host.settle();
        // Writing one asks a guest to log in first, then opens the composer.
        host.tap(row(list(), 114));
        logIn("giulia@example.com", "giulia-pass");
        ReviewComposerActivity composer = (ReviewComposerActivity) host.top();
        // Without stars the form is refused.
        ((EditText) composer.findViewById(R.id.review_user_title)).setText("Back again");
        ((EditText) composer.findViewById(R.id.review_user_text)).setText("The diavola is the best.");
        // The submit is refused with a dialog while the stars are still unset; nothing is asserted
        // on the gateway at this point.
        composer.findViewById(R.id.review_submit).performClick();
        assertEquals(composer.getString(R.string.menu_reviewNew_fillForm), shadowOf(dialog()).getMessage().toString());
        dialog().dismiss();
        // Four stars: a tap at the end of the fourth star.
        ValutationView stars = composer.findViewById(R.id.review_valutation_view);
        long now = SystemClock.uptimeMillis();
        // With imageWidth 500 the tap lands at 100 × 3.5 = 350, inside the fourth of five star
        // widths, and the view reports 4.
        float x = stars.imageWidth / 5f * 3.5f;
        // Both events go to the stars' holder: down and up at the same x, 50 ms apart.
        stars.holder.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 5, 0));
        stars.holder.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 5, 0));
        assertEquals(4f, stars.getValutation(), 0f);
        composer.findViewById(R.id.review_submit).performClick();
        host.settle();
        assertTrue(host.top() instanceof HomeActivity);
        // The new review is the last entry in the gateway's array; the four stars were sent as a
        // rating of 40.
        JSONObject saved = host.gateway.reviews.getJSONObject(host.gateway.reviews.length() - 1);
        assertEquals("c-100", saved.getString("consumer_id"));
        assertEquals(40, saved.getInt("rating"));
        assertEquals("Back again", saved.getString("title"));
        // After the submit the current shop's rating count reads 7.
        assertEquals(7, OrderManager.getInstance().currentShop.ratingCount);
    }

    /** The contact form's input row that shows this label. */
    private EditText field(String label) {
        RecyclerView list = list();
        for (int p = 0; p < list.getAdapter().getItemCount(); p++)
            if (list.getAdapter().getItemViewType(p) == 119 && label.contentEquals(((TextView) at(list, p).findViewById(R.id.text)).getText()))
                return at(list, p).findViewById(R.id.edittext);
        // A label that is not on the form fails the test instead of returning null.
        throw new AssertionError("no field " + label);
    }

    @Test
    public void contactFormRefusesEmptyMandatoryFieldThenSends() throws Exception {
        enter();
        home.findViewById(R.id.menu_segmented_reviews).performClick();
        host.settle();
        // With a contact form, the middle segment is labelled with the text checked here rather
        // than the reviews string.
        assertEquals("Write to us", ((TextView) home.findViewById(R.id.menu_segmented_reviews)).getText().toString());
        // The intro row shows its text; an input row its label over the hint.
        assertTrue(texts().toString(), String.join("|", texts()).contains("We usually answer within a day.|Name|<Your name>|E-mail|<you@example.com>"));
        field("Name").setText("Giulia");
        field("E-mail").setText("giulia@example.com");
        // Topic is picked from its options; the message is left empty.
        field("Topic").performClick();
        host.settle();
        // The Topic dialog is closed with its positive button, and the field then shows
        // "Reservation".
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        row(list(), 120).findViewById(R.id.button).performClick();
        host.settle();
        assertEquals(home.getString(R.string.dialog_fillMandatoryContactFormFields), shadowOf(dialog()).getMessage().toString());
        // The refused form sent nothing to the gateway.
        assertEquals(0, host.gateway.contactMessages.length());
        dialog().dismiss();
        // The form, drawn again, keeps the picked option.
        assertEquals("Reservation", field("Topic").getText().toString());
        field("Message").setText("A table for four on Friday?");
        row(list(), 120).findViewById(R.id.button).performClick();
        host.settle();
        // Sending succeeds only after Message is filled, and the thank-you text comes from the
        // gateway data.
        assertEquals("Thank you, we will get back to you soon.", shadowOf(dialog()).getMessage().toString());
        JSONObject sent = host.gateway.contactMessages.getJSONObject(0);
        assertEquals("cf-contact", sent.getString("form_id"));
        assertEquals("giulia@example.com", sent.getJSONObject("data").getString("E-mail"));
        // Topic is sent as "0", the index of the picked option, while the field shows its label
        // "Reservation".
        assertEquals("0", sent.getJSONObject("data").getString("Topic"));
        assertEquals("A table for four on Friday?", sent.getJSONObject("data").getString("Message"));
    }

    @Test
    public void middleSegmentListsReviewsWhenVenueHasNoContactForm() throws Exception {
        // An empty contact_forms array is put in before entering, so the venue loads with no form.
        host.gateway.data.put("contact_forms", new JSONArray());
        enter();
        home.findViewById(R.id.menu_segmented_reviews).performClick();
        host.settle();
        assertEquals(home.getString(R.string.menu_segmented_reviews), ((TextView) home.findViewById(R.id.menu_segmented_reviews)).getText().toString());
        // The middle segment shows the summary row with the average rating when there is no form.
        assertEquals("4.3", ((TextView) row(list(), 102).findViewById(R.id.menu_review_rating)).getText().toString());
        View newest = row(list(), 106);
        assertEquals("Delivery on time", ((TextView) newest.findViewById(R.id.menu_review_title)).getText().toString());
        // The gateway log records the reviews request as answered.
        assertTrue(host.gateway.log.contains("user_reviews: ok"));
    }

    @Test
    public void browsesCategoriesAndShowsIntroOnlyOnce() throws Exception {
        home = host.enter(host.gateway.base + "/?AUR-T1");
        // The first entry with a table stores true under "intro-2024" in the "intro" preferences.
        assertTrue(home.getSharedPreferences("intro", 0).getBoolean("intro-2024", false));
        tapText("Drinks");
        // A price shows as two texts, the whole part "€ 2." then the cents "50", so four texts
        // cover one item and the next row.
        assertEquals(Arrays.asList("Still water 0.5 l", "€ 2.", "50", "Wine"), texts().subList(0, 4));
        // A subcategory opens under its own row, and closes again.
        tapText("Wine");
        // Tapping the subcategory row puts its items right under it, from index 3 of the texts.
        assertEquals(Arrays.asList("Wine", "House red wine", "€ 16.", "00 / l"), texts().subList(3, 7));
        tapText("Wine");
        assertFalse(texts().contains("House red wine"));
        home.onBackPressed();
        host.settle();
        // A second entry, at another table, shows the menu and no intro.
        home.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(host.gateway.base + "/?AUR-T7")));
        host.settle();
        // Only one activity is on the host's stack after the second entry.
        assertEquals(1, host.stack.size());
        assertTrue(texts().containsAll(Arrays.asList("Trattoria Aurora", "Starters", "Pizza", "Drinks")));
        // The first session gets a closed time, and the last session stored carries the new
        // table's id.
        assertFalse(host.gateway.sessions.getJSONObject(0).isNull("closed_time"));
        assertEquals("AUR-T7", host.gateway.sessions.getJSONObject(host.gateway.sessions.length() - 1).getString("tid"));
    }

    @Test
    public void toolbarShowsEachScreensTitle() throws Exception {
        home = host.enter(host.gateway.base + "/?AUR-T1");
        TextView title = home.findViewById(R.id.toolbar).findViewById(R.id.title);
        // The toolbar starts with the menu title, takes the category's name once one is opened,
        // and the account title on the account tab.
        assertEquals(home.getString(R.string.menu_title), title.getText().toString());
        tapText("Pizza");
        assertEquals("Pizza", title.getText().toString());
        home.findViewById(R.id.navigation_account).performClick();
        host.settle();
        assertEquals(home.getString(R.string.account_title), title.getText().toString());
    }

    @Test
    public void titleSearchListsItemsMatchingEveryWordHighlighted() throws Exception {
        RecyclerView results = search("pizza basil");
        // Both words must match: "pizza basil" finds only one item.
        assertEquals(1, results.getAdapter().getItemCount());
        // The name and an excerpt of the description, each with its match marked.
        Spanned title = (Spanned) ((TextView) at(results, 0).findViewById(R.id.category_title)).getText();
        Spanned excerpt = (Spanned) ((TextView) at(results, 0).findViewById(R.id.category_info)).getText();
        assertEquals("Pizza Margherita", title.toString());
        assertEquals("Tomato, mozzarella, basil", excerpt.toString());
        // The first mark in the name covers "Pizza", and the first mark in the excerpt covers
        // "basil", in the colour checked below.
        ForegroundColorSpan mark = title.getSpans(0, title.length(), ForegroundColorSpan.class)[0];
        assertEquals("Pizza", title.subSequence(title.getSpanStart(mark), title.getSpanEnd(mark)).toString());
        mark = excerpt.getSpans(0, excerpt.length(), ForegroundColorSpan.class)[0];
        assertEquals("basil", excerpt.subSequence(excerpt.getSpanStart(mark), excerpt.getSpanEnd(mark)).toString());
        assertEquals(0xFF00AA00, mark.getForegroundColor());
    }

    @Test
    public void pickedItemWithPricedOptionsFliesToOrderAndTotalsHold() throws Exception {
        // Frames come at a screen's pace, not as fast as the paused clock allows (the icons that fly to the order tab).
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        home = host.enter(host.gateway.base + "/?AUR-T7");
        tapText("Pizza");
        tapText("Pizza Margherita");
        QuantityActivity quantity = (QuantityActivity) host.top();
        // The venue orders in courses: the pizza comes as the second.
        assertTrue(quantity.findViewById(R.id.menu_quantity_course_holder).isShown());
        // The course starts at 1; one click raises it to 2.
        quantity.findViewById(R.id.menu_quantity_course_increase).performClick();
        assertEquals("2", ((TextView) quantity.findViewById(R.id.menu_quantity_course)).getText().toString());
        // One click on the quantity's increase makes 2 pieces, so 2 icons fly and the tab shows 2.
        quantity.findViewById(R.id.menu_quantity_increase).performClick();
        quantity.findViewById(R.id.menu_quantity_ingredientsButton).performClick();
        host.settle();
        assertTrue(host.top() instanceof MenuIngredientsActivity);
        tapText("Extra cheese");
        tapText("Ham");
        // Cancel in the ingredients title bar returns to the quantity screen, which then shows the
        // options with their surcharges and a total of 23.00 €.
        host.top().findViewById(R.id.title_searchCancel).performClick();
        host.settle();
        assertTrue(texts().toString(), texts().containsAll(Arrays.asList("2", "Extra cheese", "+ € 1.", "50", "Ham", "+ € 2.", "00", "23.00 €")));
        ((EditText) quantity.findViewById(R.id.menu_quantity_notes)).setText("Well done");
        host.find(quantity.getString(R.string.label_confirm)).performClick();
        host.settle();

        // One icon per piece flies to the order tab and is gone once it lands; the tab counts the pieces.
        ViewGroup container = home.findViewById(R.id.container);
        // The container holds one icon per piece right after confirming.
        assertEquals(2, container.getChildCount());
        // 2000 ms of drawn frames are enough for both icons to land and be removed.
        frames(2000);
        assertEquals(0, container.getChildCount());
        assertEquals(Arrays.asList("Carta", "Order", "2", "Account"), Host.texts(home.bottomNav));
        // The new line is the first item of the last order in OrderManager.
        OrderItem line = OrderManager.getInstance().orders.get(OrderManager.getInstance().orders.size() - 1).items.get(0);
        List<String> options = new ArrayList<>();
        for (MenuOption option : line.ingredients)
            if (option.selected && !option.baseIngredient)
                options.add(option.name);
        assertEquals(Arrays.asList("Extra cheese", "Ham"), options);
        assertEquals("Well done", line.notes);
        // (8.00 + 1.50 + 2.00) x 2, on the line and as the order's total; the gateway, counting again, agrees.
        assertEquals(2300, line.totals);
        home.bottomNav.setSelectedItemId(R.id.navigation_order);
        host.settle();
        // The order tab shows the line and the total, each price split as whole part and cents.
        assertTrue(texts().toString(), String.join("|", texts()).contains("2x|Pizza Margherita + Extra cheese + Ham|€ 23.|00|Total|€ 23.|00"));
        tapText("Select a payment method");
        tapText("Pay at the venue");
        tapText("Send order");
        // The first order the gateway received carries the same 2300, the notes, and course 2.
        JSONObject sent = host.gateway.orders.getJSONObject(0);
        assertEquals(2300, sent.getInt("totals"));
        assertEquals(2300, sent.getJSONArray("items").getJSONObject(0).getInt("totals"));
        assertEquals("Well done", sent.getJSONArray("items").getJSONObject(0).getString("notes"));
        assertEquals(2, sent.getJSONArray("items").getJSONObject(0).getInt("course"));
    }

    @Test
    public void ingredientsListLosesItsSubmitRowAtOnce() throws Exception {
        home = host.enter(host.gateway.base + "/?AUR-T7");
        tapText("Pizza");
        tapText("Pizza Margherita");
        host.top().findViewById(R.id.menu_quantity_ingredientsButton).performClick();
        host.settle();
        // The ingredients list is read from the top activity, the ingredients screen, not from
        // home.
        CustomRecyclerView list = host.top().findViewById(R.id.menu_ingredients_list);
        // The confirm row shows in the list's texts as the label inside square brackets.
        String submit = "[" + home.getString(R.string.label_confirm) + "]";
        assertTrue(Host.texts(list).toString(), Host.texts(list).contains(submit));
        // The footer taken from the laid-out list: its row goes.
        list.setFooterView(null);
        host.settle();
        assertFalse(Host.texts(list).toString(), Host.texts(list).contains(submit));
    }

    @Test
    public void ratingLiftedPastTheLastStarIsFive() throws Exception {
        enter();
        home.findViewById(R.id.menu_segmented_info).performClick();
        host.settle();
        host.tap(row(list(), 114));
        logIn("giulia@example.com", "giulia-pass");
        ReviewComposerActivity composer = (ReviewComposerActivity) host.top();
        // Down on the third star, lifted past the right edge of the stars.
        ValutationView stars = composer.findViewById(R.id.review_valutation_view);
        long now = SystemClock.uptimeMillis();
        // Down at imageWidth / 2, which the comment above calls the third star; up at imageWidth ×
        // 1.5, past the right edge, which yields 5 rather than a value above it.
        stars.holder.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, stars.imageWidth / 2f, 5, 0));
        stars.holder.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, stars.imageWidth * 1.5f, 5, 0));
        assertEquals(5f, stars.getValutation(), 0f);
    }

    @Test
    public void infoSegmentMapMarksVenueWithoutLogo() throws Exception {
        enter();
        // The shop's logo is cleared after entering and before the info segment is drawn.
        OrderManager.getInstance().currentShop.logo = null;
        home.findViewById(R.id.menu_segmented_info).performClick();
        host.settle();
        // Lays out the address row, which holds the map, before settling and asking for the
        // camera.
        row(list(), 107);
        host.settle();
        assertEquals(Arrays.asList(new LatLng(45.4642, 9.19)), mapCamera());
    }

    @Test
    public void contactFormSendsWithOptionalEmailCleared() throws Exception {
        // The third field of the first contact form is made optional before the app loads it.
        host.gateway.data.getJSONArray("contact_forms").getJSONObject(0).getJSONArray("fields").getJSONObject(2).put("mandatory", false);
        enter();
        home.findViewById(R.id.menu_segmented_reviews).performClick();
        host.settle();
        field("Name").setText("Giulia");
        // The optional e-mail is typed, then cleared again.
        field("E-mail").setText("giulia@");
        // Typed and then set back to empty, so the form sees an empty optional field.
        field("E-mail").setText("");
        field("Message").setText("A table for four on Friday?");
        row(list(), 120).findViewById(R.id.button).performClick();
        host.settle();
        assertEquals("Thank you, we will get back to you soon.", shadowOf(dialog()).getMessage().toString());
        // Exactly one message reached the gateway.
        assertEquals(1, host.gateway.contactMessages.length());
    }

    /** Where the info segment's map has its camera, once it is ready. */
    private List<LatLng> mapCamera() {
        // The map is a child fragment of the fragment in R.id.content, found by its holder's id.
        SupportMapFragment map = (SupportMapFragment) home.getSupportFragmentManager().findFragmentById(R.id.content)
                .getChildFragmentManager().findFragmentById(R.id.menu_info_mapHolder);
        List<LatLng> camera = new ArrayList<>();
        // The list is filled only by the callback; the tests settle the host before calling this
        // and expect one target.
        map.getMapAsync(googleMap -> camera.add(googleMap.getCameraPosition().target));
        return camera;
    }

    /** The one mark in a highlighted text. */
    private static String marked(TextView view) {
        Spanned text = (Spanned) view.getText();
        ForegroundColorSpan[] marks = text.getSpans(0, text.length(), ForegroundColorSpan.class);
        // Exactly one mark must be present, or the test fails here.
        assertEquals(1, marks.length);
        return text.subSequence(text.getSpanStart(marks[0]), text.getSpanEnd(marks[0])).toString();
    }

    @Test
    public void searchMarksTermsFoundInPriceUnitAndEan() throws Exception {
        // The fourth item's description is replaced so that "sodium" comes late in the text.
        host.gateway.items.getJSONObject(3).put("description", "Bottled at the spring high in the Alps, light and low in sodium");
        // The second word is found only in the unit after the cents.
        RecyclerView results = search("wine /");
        assertEquals(1, results.getAdapter().getItemCount());
        assertEquals("/", marked(at(results, 0).findViewById(R.id.category_cents)));
        // The first word is deep in the description, the second in the EAN, whose text takes the excerpt's place.
        ((EditText) home.findViewById(R.id.title_search)).setText("sodium 8001");
        host.settle();
        // When a word is found in the EAN, the info line shows "EAN: " and the code instead of the
        // description excerpt.
        assertEquals("EAN: 8001234567890", ((TextView) at(results, 0).findViewById(R.id.category_info)).getText().toString());
        assertEquals("8001", marked(at(results, 0).findViewById(R.id.category_info)));
    }

    @Test
    public void itemRowsScrolledIntoViewShowPrices() throws Exception {
        home = host.enter(host.gateway.base + "/?AUR-T1");
        tapText("Drinks");
        RecyclerView list = list();
        View wine = host.find("Wine"), water = host.find("Still water 0.5 l");
        // The found text views sit inside row layouts; walking up the parents ends at the list's
        // direct child for each row.
        while (wine.getParent() != list)
            wine = (View) wine.getParent();
        while (water.getParent() != list)
            water = (View) water.getParent();
        // The subcategory's row is reused for the item, as when the list scrolls.
        RecyclerView.ViewHolder holder = list.getChildViewHolder(wine);
        // Binds the wine row's holder to the water item's position, as happens when a scrolled row
        // is reused.
        list.getAdapter().bindViewHolder(holder, list.getChildAdapterPosition(water));
        assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.category_priceHolder).getVisibility());
        // The reused holder must show the price holder again with the whole part "€ 2.".
        assertEquals("€ 2.", ((TextView) holder.itemView.findViewById(R.id.category_price)).getText().toString());
    }

    /** How many times the app asked the gateway for this command. */
    private int requests(String command) {
        int count = 0;
        // Iterates a copy of the log, so lines appended while counting are not seen.
        for (String line : new ArrayList<>(host.gateway.log))
            if (line.startsWith(command + ":"))
                count++;
        return count;
    }

    @Test
    public void reviewPageThatFailsIsNotAskedForOverAndOver() throws Exception {
        enter();
        home.findViewById(R.id.menu_segmented_info).performClick();
        host.settle();
        // From now on the gateway fails on the reviews: one of them is unreadable.
        host.gateway.reviews.put(new JSONObject().put("uid", "x"));
        host.tap(row(list(), 112));
        assertTrue(host.top() instanceof ReviewsActivity);
        // Left alone, the list waits for a scroll before it asks again.
        int asked = requests("user_reviews");
        host.settle();
        assertEquals(asked, requests("user_reviews"));
    }

    @Test
    public void quantityScreenIsMadeAgainAfterRotation() throws Exception {
        home = host.enter(host.gateway.base + "/?AUR-T7");
        tapText("Pizza");
        tapText("Pizza Margherita");
        QuantityActivity quantity = (QuantityActivity) host.top();
        Bundle saved = new Bundle();
        // The state is saved through the instrumentation, as the platform does before a rotation.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(quantity, saved);
        // A new activity is built with the same intent and the saved bundle, then idled so it
        // draws its item.
        QuantityActivity again = Robolectric.buildActivity(QuantityActivity.class, quantity.getIntent()).setup(saved).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Host.texts(again.getWindow().getDecorView()).contains("Pizza Margherita"));
        // Confirmed there, the pizza goes back to the order.
        again.onSubmitClick(again.getWindow().getDecorView());
        assertEquals("Pizza Margherita", ((MenuItem2) shadowOf(again).getResultIntent().getSerializableExtra("item")).name);
    }

    @Test
    public void staffTablePollPausesWhileMenuTabIsLeft() throws Exception {
        // The tutorial flag is set first, so the launcher start skips the tutorial.
        RuntimeEnvironment.getApplication().getSharedPreferences("tutorial", 0).edit().putBoolean("tutorial_shown", true).commit();
        // The staff flow starts from a launcher intent rather than a gateway link.
        home = host.launch(HomeActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        home.bottomNav.setSelectedItemId(R.id.navigation_account);
        host.settle();
        home.findViewById(R.id.account_intro_submit).performClick();
        host.settle();
        // Logs in as staff on the account tab, then starts the operation mode and picks the venue.
        logIn("marco@example.com", "staff-pass");
        home.findViewById(R.id.account_loggedIn_operationModeStart_button).performClick();
        host.settle();
        tapText("Trattoria Aurora");
        // Away from the menu tab, the tables are not asked for.
        home.bottomNav.setSelectedItemId(R.id.navigation_account);
        host.settle();
        int polls = requests("consumer_user_login_session_table_update");
        // 61 seconds pass away from the menu tab with no new table requests.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        host.settle();
        assertEquals(polls, requests("consumer_user_login_session_table_update"));
        // Back on it, they are again.
        home.bottomNav.setSelectedItemId(R.id.navigation_menu);
        host.settle();
        // Back on the menu tab, 21 seconds are enough for at least one more table request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        host.settle();
        assertTrue(requests("consumer_user_login_session_table_update") > polls);
    }
}
