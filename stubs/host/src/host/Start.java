// The start command's host program: boots the app in Robolectric as a device's launcher would (or through a
// table link, as a scanned QR code opens it), prints what the screen shows and writes a picture of it.
// Run: mvn -q test -Dtest=host.Start [-Dlink=URL]
package host;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import net.melronex.ordernow.ui.scenes.HomeActivity;
import net.melronex.ordernow.ui.scenes.notification.NotificationActivity;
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
                // The page's button calls onNavigationClick: the next page, or the end on the last one.
                ((TutorialActivity) host.top()).onNavigationClick(null);
                host.settle();
                show(host.top());
            }
            // The venue's intro article shows once; the user reads it and closes it.
            if (link != null && !link.isEmpty() && host.top() instanceof NotificationActivity) {
                ((NotificationActivity) host.top()).onCloseClick(null);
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
}
