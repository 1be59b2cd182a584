// Stands in for the parts of a device that Robolectric, the app's host here, leaves to its caller: the venue's
// server (the gateway replacement, on the loopback address the manifest's BaseUrl names), the activities that
// the app starts, the results they hand back, and a screen that can be read and photographed.
package host;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.net.WebsiteConnector;
import net.melronex.ordernow.api.OrderManager;
import net.melronex.ordernow.ui.scenes.HomeActivity;
import net.melronex.ordernow.ui.scenes.notification.NotificationActivity;
import gateway.GatewayServer;
import strings.runtime.store.PhraseStore;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class Host {
    public final GatewayServer gateway;
    /** The activities on screen, the visible one last. */
    public final List<Activity> stack = new ArrayList<>();
    private final List<Integer> requestCodes = new ArrayList<>();
    /** The permissions the user grants when the app asks; others are declined. */
    public final java.util.Set<String> granted = new java.util.HashSet<>();
    private Object answeredRequest;
    private Canvas frame;

    public Host() throws Exception {
        freshProcess();
        Uri base = Uri.parse(WebsiteConnector.getInstance().getBaseUrl(RuntimeEnvironment.getApplication()));
        gateway = GatewayServer.start(base.getPort(), new File("stubs/gateway/data.json"));
    }

    /** A fresh start of the app's process: its singletons and phrases outlive an activity in Robolectric's sandbox. */
    private static void freshProcess() {
        // A real process end drops every static field. Here only these two singletons and the
        // default locale's phrases are reset, so any other static state carries over into the
        // restarted app.
        ReflectionHelpers.setStaticField(OrderManager.class, "instance", null);
        ReflectionHelpers.setStaticField(WebsiteConnector.class, "instance", null);
        PhraseStore.setPhrases(Locale.getDefault(), null);
    }

    /** The app's process ends, its activity gone, and the launcher starts it again; what it saved stays. */
    public HomeActivity restart() {
        top().finish();
        freshProcess();
        return launch(HomeActivity.class, new Intent(Intent.ACTION_MAIN));
    }

    public void stop() {
        gateway.stop();
    }

    /** A request to the gateway from another device; the result of its answer. */
    public JSONObject post(String cmd, String... params) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < params.length; i += 2)
            body.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) new URL(gateway.base + "/gateway.php?cmd=" + cmd).openConnection();
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        JSONObject answer = new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        assertTrue(answer.toString(), answer.getBoolean("success"));
        return answer.getJSONObject("result");
    }

    /** Opens an activity as the launcher or another app would, and lets it settle. */
    public <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        T activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        stack.add(activity);
        requestCodes.add(-1);
        settle();
        return activity;
    }

    /** A returning guest (the tutorial read on an earlier visit) opens a venue's link and closes its intro article. */
    public HomeActivity enter(String link) {
        RuntimeEnvironment.getApplication().getSharedPreferences("tutorial", 0).edit().putBoolean("tutorial_shown", true).commit();
        launch(HomeActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        if (top() instanceof NotificationActivity) {
            ((NotificationActivity) top()).onCloseClick(null);
            settle();
        }
        return (HomeActivity) top();
    }

    public Activity top() {
        return stack.get(stack.size() - 1);
    }

    /**
     * Runs the main looper and lets the background requests run until the gateway has been quiet for a while;
     * starts the activities the app asked for and hands finished ones' results back to the one below.
     */
    public void settle() {
        long end = System.currentTimeMillis() + 20000;
        long quiet = 0;
        while (System.currentTimeMillis() < end && quiet < 12) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            draw();
            boolean changed = follow();
            quiet = changed || System.currentTimeMillis() - gateway.lastRequest < 600 ? 0 : quiet + 1;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** The display draws the visible window, as on each frame of a device: a smooth scroll moves on while it draws. */
    private void draw() {
        if (frame == null) {
            // A 1x1 bitmap, unlike a device's full-size surface. Only the side effects of drawing
            // matter here, such as a smooth scroll moving on, not the pixels.
            frame = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        }
        top().getWindow().getDecorView().draw(frame);
    }

    private boolean follow() {
        Activity top = top();
        ShadowActivity shadow = shadowOf(top);
        if (top.isFinishing() && stack.size() > 1) {
            stack.remove(stack.size() - 1);
            int requestCode = requestCodes.remove(requestCodes.size() - 1);
            if (requestCode >= 0) {
                shadowOf(top()).callOnActivityResult(requestCode, shadow.getResultCode(), shadow.getResultIntent());
            }
            return true;
        }
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        if (request != null && request != answeredRequest) {
            // The user answers the system's permission dialog.
            answeredRequest = request;
            int[] results = new int[request.requestedPermissions.length];
            for (int i = 0; i < results.length; i++) {
                boolean grant = granted.contains(request.requestedPermissions[i]);
                if (grant) {
                    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions[i]);
                }
                results[i] = grant ? android.content.pm.PackageManager.PERMISSION_GRANTED : android.content.pm.PackageManager.PERMISSION_DENIED;
            }
            // The system closes its pending request too, so that the next prompt is not cancelled at once.
            ReflectionHelpers.setField(Activity.class, top, "mHasCurrentPermissionsRequest", false);
            top.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            return true;
        }
        ShadowActivity.IntentForResult forResult = shadow.getNextStartedActivityForResult();
        // A start for a result stands in both of the shadow's lists.
        Intent next = shadow.getNextStartedActivity();
        if (next == null || next.getComponent() == null) {
            return false;
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> nextClass = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            stack.add(Robolectric.buildActivity(nextClass, next).setup().get());
            requestCodes.add(forResult != null ? forResult.requestCode : -1);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return true;
    }

    /** The texts the visible screen shows, in layout order: buttons in brackets, empty fields by their hint. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new android.graphics.Rect())) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().toString().trim();
            if (shown.isEmpty() && view instanceof EditText && text.getHint() != null) {
                shown = "<" + text.getHint() + ">";
            }
            if (!shown.isEmpty()) {
                texts.add(view instanceof Button ? "[" + shown + "]" : shown);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The shown text view on the visible screen that reads this text, or null. */
    public View find(String text) {
        return find(top().getWindow().getDecorView(), text);
    }

    private static View find(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A finger taps the list row that holds this view (or is it), and the app settles. */
    public void tap(View view) {
        touch(view);
        settle();
    }

    /** A finger taps the list row that holds this view (or is it); the app has not yet answered. */
    public static void touch(View view) {
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        RecyclerView list = (RecyclerView) view.getParent();
        float x = view.getLeft() + view.getWidth() / 2f, y = view.getTop() + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A real finger sends move events between down and up; these are only a down and an up at
        // one point. The 50 ms press is well under the long-press timeout, so it reads as a tap.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Writes a picture of the window (PNG). */
    public static void screenshot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView().getRootView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
