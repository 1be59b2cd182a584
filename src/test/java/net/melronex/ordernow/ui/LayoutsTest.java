/*
 * Robolectric tests for the app's layout resources and the measuring of one custom layout. The
 * first test inflates each layout that has an XML file under src/main/res/layout and collects
 * every failure instead of stopping at the first. It then checks that the home layout holds each
 * looked-up id as a view of the expected class. The second test measures a MaxWidthLinearLayout
 * whose parent allows less height than its own maxHeight.
 */
package net.melronex.ordernow.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import net.melronex.appcore.ui.view.MaxWidthLinearLayout;
import net.melronex.ordernow.ui.utils.CustomToolbar;
import net.melronex.ordernow_taurus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import eightbitlab.com.blurview.BlurView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {
    @Test
    public void everyLayoutInflatesAndTheHomeScreenHasItsViews() throws Exception {
        // A bare AppCompatActivity, built and set up, only serves as the context for inflation.
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The app theme is set before any inflation, so attributes the layouts take from the theme
        // resolve.
        activity.setTheme(R.style.AppTheme);
        LayoutInflater inflater = LayoutInflater.from(activity);
        List<String> failed = new ArrayList<>();
        int inflated = 0;
        // The app's own layouts (R.layout also holds the libraries'); a <merge> layout goes into its parent.
        for (Field field : R.layout.class.getFields()) {
            // The relative path resolves against the working directory, so the test must run from
            // the module directory. Fields with no file there are skipped.
            if (!new File("src/main/res/layout/" + field.getName() + ".xml").exists()) {
                continue;
            }
            try {
                // field.getInt(null) reads the static resource id. Only RuntimeExceptions are
                // caught, so each broken layout is recorded under its name and the loop goes on.
                inflater.inflate(field.getInt(null), new FrameLayout(activity), true);
                inflated++;
            } catch (RuntimeException e) {
                failed.add(field.getName() + ": " + e);
            }
        }
        // Comparing with an empty list makes a failing assertion print every broken layout at
        // once.
        assertEquals(new ArrayList<String>(), failed);
        // The count must equal the number of entries in the layout directory, so any file there
        // that did not inflate fails this.
        assertEquals(new File("src/main/res/layout").list().length, inflated);

        // The views HomeActivity and BaseActivity look up on the launch screen, of the classes they take them as.
        View home = inflater.inflate(R.layout.activity_home, new FrameLayout(activity), false);
        // Pairs of id and required class. isInstance also accepts subclasses, and a missing id
        // gives null, which fails isInstance.
        Object[][] views = {
                {R.id.toolbar, CustomToolbar.class}, {R.id.blurView, BlurView.class}, {R.id.title, TextView.class},
                {R.id.title_searchHolder, LinearLayout.class}, {R.id.title_search, EditText.class},
                {R.id.title_searchCancel, Button.class}, {R.id.title_button, Button.class},
                {R.id.title_imageButton, ImageButton.class}, {R.id.content, FrameLayout.class},
                {R.id.navigation, BottomNavigationView.class}, {R.id.content_holder, LinearLayout.class},
                {R.id.softButtonsBg, View.class}, {R.id.title_holder, View.class}, {R.id.container, FrameLayout.class}};
        for (Object[] view : views) {
            View found = home.findViewById((Integer) view[0]);
            // The id's entry name is the failure message, naming the view that is absent or of the
            // wrong class.
            assertTrue(activity.getResources().getResourceEntryName((Integer) view[0]), ((Class<?>) view[1]).isInstance(found));
        }
    }

    @Test
    public void maxHeightKeepsWithinATighterParent() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // A maxHeight of 500 px, above both the child's 300 px and the parent's 100 px limit.
        MaxWidthLinearLayout layout = new MaxWidthLinearLayout(activity, Robolectric.buildAttributeSet().addAttribute(android.R.attr.maxHeight, "500px").build());
        layout.addView(new View(activity), new LinearLayout.LayoutParams(100, 300));
        // The layout gets a parent before it is measured.
        new FrameLayout(activity).addView(layout);
        // The parent offers at most 100 px; a maxHeight of 500 px leaves that as it is.
        layout.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.AT_MOST));
        // The AT_MOST 100 spec is tighter than the 500 px maxHeight, so the 300 px child is cut
        // down to 100 rather than to 500.
        assertEquals(100, layout.getMeasuredHeight());
    }
}
