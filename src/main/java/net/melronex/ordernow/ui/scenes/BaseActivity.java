/*
 * Serves as the base of the app's screens. It routes resources through PhraseStore, records the
 * current activity in Application.sceneRef, sets up the toolbar and an optional blur view, and
 * offers alert helpers that share one custom title layout. Permission results, memory trims and,
 * on every resume, a session-expiry check are forwarded to OrderManager. sceneRef is set in
 * onCreate and onResume and cleared in onPause, so it is null after a pause until the next resume.
 */
package net.melronex.ordernow.ui.scenes;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import eightbitlab.com.blurview.BlurView;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.lang.ref.WeakReference;

import net.melronex.ordernow.Application;
import net.melronex.ordernow.api.OrderManager;
import net.melronex.ordernow.ui.scenes.tutorial.TutorialActivity;
import net.melronex.ordernow_taurus.R;

import strings.runtime.store.PhraseStore;

public class BaseActivity extends AppCompatActivity {


    @Override
    protected void attachBaseContext(Context newBase) {
        // The context is wrapped by PhraseStore first and ViewPump second, so ViewPump works on a
        // context that already serves PhraseStore's resources.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(PhraseStore.wrapContext(newBase)));
    }

    @Override
    public Resources getResources() {
        // Resources come from a fresh PhraseStore wrapper of the base context on each call, so
        // lookups through getResources also see PhraseStore's strings.
        return PhraseStore.wrapContext(getBaseContext()).getResources();
    }

    public void hideKeyboard() {
        hideKeyboardFromWindow(getWindow());
    }

    /**
     * Nothing happens when the window is null or has no focused view, since the focused view
     * supplies the window token the keyboard is hidden from.
     */
    public void hideKeyboardFromWindow(Window window) {
        View focused = null;
        if (window != null) {
            focused = window.getCurrentFocus();
        }
        if (focused != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
            }
        }
    }

    /**
     * Must run after setContentView, as it looks up R.id.toolbar in the layout; TutorialActivity
     * is skipped. The up arrow is shown and routed to onBackPressed by onOptionsItemSelected, and
     * the toolbar's own title view, if present, gets the activity title.
     */
    public void setupToolbar() {
        if (!(this instanceof TutorialActivity)) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            TextView title = toolbar.findViewById(R.id.title);
            if (title != null) {
                title.setText(getTitle());
            }
        }
    }

    public AlertDialog showAlertRes(int message) {
        return showAlert(getString(message));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Application.sceneRef = new WeakReference<>(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        // Only the home item is reported as handled, and it runs the back action; other items go
        // to super, but the method returns false for them.
        if (id != android.R.id.home) {
            super.onOptionsItemSelected(item);
        }
        else {
            handled = true;
            onBackPressed();
        }
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        Application.sceneRef = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        OrderManager.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Application.sceneRef = new WeakReference<>(this);
        // The blur view is set up once per activity, on the first resume that finds R.id.blurView;
        // it blurs the content view behind it with a box blur of radius 25.
        if (blurView == null) {
            blurView = findViewById(R.id.blurView);
            if (blurView != null) {
                @SuppressWarnings("ConstantConditions")
                final ViewGroup viewGroup = getWindow().getDecorView().findViewById(android.R.id.content);
                blurView.setupWith(viewGroup);
                blurView.setBlurAlgorithm(new eightbitlab.com.blurview.BoxBlur());
                blurView.setBlurRadius(25.0f);
                blurView.setHasFixedTransformationMatrix(false);
            }
        }
        OrderManager.getInstance().checkSessionExpired(this, true);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Every trim level is forwarded as a low-memory event, with the application context.
        OrderManager.getInstance().onLowMemory(this.getApplicationContext());
    }

    public AlertDialog showAlertResWithListener(int message, DialogInterface.OnClickListener listener) {
        return new AlertDialog.Builder(this).setCustomTitle(LayoutInflater.from(this).inflate(R.layout.view_alert_title, null, false)).setMessage(message).setPositiveButton(R.string.label_ok, listener).show();
    }

    public AlertDialog showViewDialog(View view, int positiveButton, DialogInterface.OnClickListener positiveListener, int negativeButton, DialogInterface.OnClickListener negativeListener) {
        return new AlertDialog.Builder(this).setCustomTitle(LayoutInflater.from(this).inflate(R.layout.view_alert_title, null, false)).setView(view).setPositiveButton(positiveButton, positiveListener).setNegativeButton(negativeButton, negativeListener).show();
    }

    public AlertDialog showAlert(String message) {
        // A null listener leaves the OK button only closing the dialog.
        return showAlertWithListener(message, null);
    }

    public AlertDialog showConfirmDialog(String message, int positiveButton, DialogInterface.OnClickListener positiveListener, int negativeButton, DialogInterface.OnClickListener negativeListener) {
        return new AlertDialog.Builder(this).setCustomTitle(LayoutInflater.from(this).inflate(R.layout.view_alert_title, null, false)).setMessage(message).setPositiveButton(positiveButton, positiveListener).setNegativeButton(negativeButton, negativeListener).show();
    }

    public AlertDialog showAlertWithListener(String message, DialogInterface.OnClickListener listener) {
        return new AlertDialog.Builder(this).setCustomTitle(LayoutInflater.from(this).inflate(R.layout.view_alert_title, null, false)).setMessage(message).setPositiveButton(R.string.label_ok, listener).show();
    }

    protected BlurView blurView;
}
