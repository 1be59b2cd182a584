// The start command's host program: boots the app in Robolectric as a device's launcher would (or through a
// table link, as a scanned QR code opens it), prints what the screen shows and writes a picture of it.
// Run: mvn -q test -Dtest=host.Start [-Dlink=URL]
package host;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.viewpager.widget.ViewPager;

import net.melronex.ordernow.ui.scenes.HomeActivity;
import net.melronex.ordernow.ui.scenes.tutorial.TutorialActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class Start {
    @Test
    public void start() throws Exception {
        Host host = new Host();
        try {
            String link = System.getProperty("link");
            Intent intent = link == null || link.isEmpty()
                    ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    : new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
            host.launch(HomeActivity.class, intent);
            show(host.top());
            // A new user who opened a table link reads through the tutorial to reach the venue.
            while (link != null && !link.isEmpty() && host.top() instanceof TutorialActivity) {
                tapNext((TutorialActivity) host.top());
                host.settle();
                show(host.top());
            }
            File picture = new File("target/screen.png");
            Host.screenshot(host.top(), picture);
            System.out.println("Picture of the screen: " + picture.getAbsolutePath());
        } finally {
            host.stop();
        }
    }

    private static void show(Activity activity) {
        System.out.println("---- " + activity.getClass().getSimpleName() + " ----");
        for (String text : Host.texts(activity.getWindow().getDecorView())) {
            System.out.println(text);
        }
    }

    /** Taps the button of the tutorial page on screen. */
    private static void tapNext(TutorialActivity activity) {
        ViewPager pager = activity.findViewById(net.melronex.ordernow_taurus.R.id.tutorial_pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page.getLeft() == pager.getScrollX()) {
                findButton(page).performClick();
                return;
            }
        }
    }

    private static Button findButton(View view) {
        if (view instanceof Button) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button button = findButton(((ViewGroup) view).getChildAt(i));
                if (button != null) {
                    return button;
                }
            }
        }
        return null;
    }
}
