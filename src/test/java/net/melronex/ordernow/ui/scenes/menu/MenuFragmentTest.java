package net.melronex.ordernow.ui.scenes.menu;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;


import host.Host;

import net.melronex.ordernow.api.OrderManager;
import net.melronex.ordernow.ui.scenes.HomeActivity;
import net.melronex.ordernow.ui.utils.ValutationView;
import net.melronex.ordernow_taurus.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Venue info, reviews and the contact form, as a guest who opened the venue's tableless link. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class MenuFragmentTest {
    private Host host;
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    /** A returning guest opens the venue's tableless link. */
    private void enter() {
        home = host.enter(host.gateway.base + "/?AURORA-GO");
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private List<String> texts() {
        return Host.texts(host.top().getWindow().getDecorView());
    }

    /** Brings the row at a position into view in the menu's list. */
    static View at(RecyclerView list, int position) {
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Brings the first row of the view type into view in the menu's list. */
    static View row(RecyclerView list, int type) {
        return at(list, position(list, type));
    }

    static int position(RecyclerView list, int type) {
        for (int p = 0; p < list.getAdapter().getItemCount(); p++)
            if (list.getAdapter().getItemViewType(p) == type)
                return p;
        throw new AssertionError("no row of type " + type);
    }

    /** A finger tap on a row of the list. */
    static void tap(RecyclerView list, View row) {
        long now = SystemClock.uptimeMillis();
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private RecyclerView list() {
        return home.findViewById(R.id.menu_list);
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void infoSegmentShowsVenueHoursAndOpensDocuments() throws Exception {
        enter();
        home.findViewById(R.id.menu_segmented_info).performClick();
        host.settle();
        row(list(), 108);
        assertTrue(texts().contains("Fresh pasta and wood-fired pizza every day."));
        View hours = row(list(), 109);
        // Monday is closed: the first hours row is Monday's and empty, Tuesday's hours stand by Tuesday.
        assertEquals("Monday", ((TextView) hours.findViewById(R.id.menu_info_hours_label)).getText().toString());
        assertEquals("", ((TextView) hours.findViewById(R.id.menu_info_hours)).getText().toString());
        View tuesday = at(list(), position(list(), 109) + 1);
        assertEquals("Tuesday", ((TextView) tuesday.findViewById(R.id.menu_info_hours_label)).getText().toString());
        assertEquals("12:00-15:00, 19:00-23:00", ((TextView) tuesday.findViewById(R.id.menu_info_hours)).getText().toString());
        row(list(), 116).findViewById(R.id.button).performClick();
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(host.gateway.base + "/pdfviewer/", opened.getDataString());
        assertEquals("Via Roma 12, 20121 Milano", ((TextView) row(list(), 107).findViewById(R.id.menu_info_address)).getText().toString());
    }

    @Test
    public void reviewsAreReadAndWrittenAfterLogin() throws Exception {
        enter();
        home.findViewById(R.id.menu_segmented_info).performClick();
        host.settle();
        // The summary row opens the list of all reviews.
        tap(list(), row(list(), 112));
        host.settle();
        assertTrue(host.top() instanceof ReviewsActivity);
        List<String> shown = texts();
        assertTrue(shown.toString(), shown.contains("Great pizza") && shown.contains("Delivery on time"));
        host.top().onBackPressed();
        host.settle();
        // Writing one asks a guest to log in first, then opens the composer.
        tap(list(), row(list(), 114));
        host.settle();
        ((EditText) home.findViewById(R.id.account_login_phone)).setText("giulia@example.com");
        ((EditText) home.findViewById(R.id.account_login_password)).setText("giulia-pass");
        home.findViewById(R.id.account_login_login).performClick();
        host.settle();
        ReviewComposerActivity composer = (ReviewComposerActivity) host.top();
        // Without stars the form is refused.
        ((EditText) composer.findViewById(R.id.review_user_title)).setText("Back again");
        ((EditText) composer.findViewById(R.id.review_user_text)).setText("The diavola is the best.");
        composer.findViewById(R.id.review_submit).performClick();
        assertEquals(composer.getString(R.string.menu_reviewNew_fillForm), shadowOf(dialog()).getMessage().toString());
        dialog().dismiss();
        // Four stars: a tap at the end of the fourth star.
        ValutationView stars = composer.findViewById(R.id.review_valutation_view);
        long now = SystemClock.uptimeMillis();
        float x = stars.imageWidth / 5f * 3.5f;
        stars.holder.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 5, 0));
        stars.holder.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 5, 0));
        assertEquals(4f, stars.getValutation(), 0f);
        composer.findViewById(R.id.review_submit).performClick();
        host.settle();
        assertTrue(host.top() instanceof HomeActivity);
        JSONObject saved = host.gateway.reviews.getJSONObject(host.gateway.reviews.length() - 1);
        assertEquals("c-100", saved.getString("consumer_id"));
        assertEquals(40, saved.getInt("rating"));
        assertEquals("Back again", saved.getString("title"));
        assertEquals(7, OrderManager.getInstance2().currentShop.ratingCount);
    }

    @Test
    public void contactFormRefusesEmptyMandatoryFieldThenSends() throws Exception {
        enter();
        home.findViewById(R.id.menu_segmented_reviews).performClick();
        host.settle();
        assertEquals("Write to us", ((TextView) home.findViewById(R.id.menu_segmented_reviews)).getText().toString());
        RecyclerView list = list();
        int input = 0;
        String[] values = {"Giulia", "", null, "A table for four on Friday?"};
        for (int p = 0; p < list.getAdapter().getItemCount(); p++)
            if (list.getAdapter().getItemViewType(p) == 119) {
                String value = values[input++];
                if (value != null)
                    ((EditText) at(list, p).findViewById(R.id.edittext)).setText(value);
            }
        assertEquals(4, input);
        row(list, 120).findViewById(R.id.button).performClick();
        host.settle();
        assertEquals(home.getString(R.string.dialog_fillMandatoryContactFormFields), shadowOf(dialog()).getMessage().toString());
        assertEquals(0, host.gateway.contactMessages.length());
        dialog().dismiss();
        for (int p = 0; p < list.getAdapter().getItemCount(); p++)
            if (list.getAdapter().getItemViewType(p) == 119) {
                EditText field = at(list, p).findViewById(R.id.edittext);
                if ("E-mail".contentEquals(field.getHint()))
                    field.setText("giulia@example.com");
            }
        row(list, 120).findViewById(R.id.button).performClick();
        host.settle();
        assertEquals("Thank you, we will get back to you soon.", shadowOf(dialog()).getMessage().toString());
        JSONObject sent = host.gateway.contactMessages.getJSONObject(0);
        assertEquals("cf-contact", sent.getString("form_id"));
        assertEquals("giulia@example.com", sent.getJSONObject("data").getString("email"));
        assertEquals("A table for four on Friday?", sent.getJSONObject("data").getString("message"));
    }

    @Test
    public void middleSegmentListsReviewsWhenVenueHasNoContactForm() throws Exception {
        host.gateway.data.put("contact_forms", new JSONArray());
        enter();
        home.findViewById(R.id.menu_segmented_reviews).performClick();
        host.settle();
        assertEquals(home.getString(R.string.menu_segmented_reviews), ((TextView) home.findViewById(R.id.menu_segmented_reviews)).getText().toString());
        assertEquals("4.3", ((TextView) row(list(), 102).findViewById(R.id.menu_review_rating)).getText().toString());
        View newest = row(list(), 106);
        assertEquals("Delivery on time", ((TextView) newest.findViewById(R.id.menu_review_title)).getText().toString());
        assertTrue(host.gateway.log.contains("user_reviews: ok"));
    }
}
