/*
 * Shows the terms document in a WebView through the website's PDF viewer page. onCreate reads the
 * base URL from the app's manifest meta-data, builds the terms URL with the device language and,
 * when set, OrderManager.partnerId, and then calls loadPdf. loadPdf sizes the page from the
 * shorter screen side times scale, capped at 1000 px, and passes the encoded terms URL, the size
 * and the margin to the viewer. On a memory trim the WebView is emptied and the document is
 * reloaded at a smaller scale.
 */
package net.melronex.ordernow.ui.scenes;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Locale;

import app.net.WebsiteConnector;

import net.melronex.ordernow.api.OrderManager;
import net.melronex.ordernow_taurus.R;

public class TermsActivity extends BaseActivity {
    /**
     * Closes the screen with a slide-out animation; its View parameter fits the signature that a
     * layout's onClick attribute needs.
     */
    public void onCloseClick(View view) {
        finish();
        overridePendingTransition(R.anim.none, R.anim.slide_out);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);

        try {
            ApplicationInfo appInfo = this.getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
            String baseUrl = (String) appInfo.metaData.get("net.melronex.appcore.BaseUrl");
            String language = Locale.getDefault().getLanguage();
            termsUrl = baseUrl + "/gateway.php?cmd=terms" + "&lang=" + language + (OrderManager.partnerId != null ? "&prid=" + OrderManager.partnerId : "");

            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                getSupportActionBar().setDisplayShowHomeEnabled(false);
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                getSupportActionBar().setDisplayShowTitleEnabled(true);
            }

            webView = findViewById(R.id.webview);

            // Starting scale; each memory-trim call shrinks it, down to 1.0, and reloads.
            scale = 2.0f;
            loadPdf();
        } catch (PackageManager.NameNotFoundException e) {
            // If the package info cannot be found, an alert is shown and nothing is loaded.
            showAlert(e.getLocalizedMessage());
        }
    }

    @Override
    public void onTrimMemory(int level) {
        Log.w(TermsActivity.class.getName(), "Running low on memory: " + level);
        // Older versions clear the page with clearView and newer ones load a blank page instead;
        // freeMemory is called only below KitKat.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            webView.clearView();
        } else {
            webView.loadUrl("about:blank");
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            webView.freeMemory();
        }
        webView.clearHistory();
        webView.clearCache(true);

        // Each trim lowers the scale by a quarter, so 2.0 becomes 1.5, then 1.125, lowering the
        // requested page size, but not below 1.0, the screen's shorter side.
        scale = Math.max(1.0f, scale * 0.75f);
        loadPdf();
    }

    public void loadPdf() {
        try {
            WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                settings.setAllowUniversalAccessFromFileURLs(true);
            }
            Point size = new Point();
            Display display = getWindowManager().getDefaultDisplay();
            display.getSize (size);
            // With a 720 px shorter side and scale 2.0, the 1440 result is capped to 1000; after
            // two trims, at scale 1.125, it gives 810.
            int pageSize = Math.min(1000, (int) (Math.min(size.x, size.y) * scale));
            // The margin is half of pageSize/9 here: pageSize=900 gives 50.
            int margin = (int) (pageSize / 9.0d * 10.0d * 0.05d);
            settings.setBuiltInZoomControls(true);
            settings.setLoadWithOverviewMode(true);
            settings.setNeedInitialFocus(true);
            settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            webView.setWebChromeClient(new WebChromeClient());
            // The terms URL is URL-encoded so that its own query string stays inside the file
            // parameter; an encoding failure finishes the activity through the catch.
            String pdfViewerUrl = WebsiteConnector.getInstance().getBaseUrl(this) + "/pdfviewer/?file=" + URLEncoder.encode(termsUrl, "UTF-8") + "&size=" + pageSize + "&margin=" + margin;
            webView.loadUrl(pdfViewerUrl);
            webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
            // The initial scale fits width pageSize plus both margins to the screen width, as a
            // percentage; 1080 px with pageSize=1000 and margin 55 gives 97.
            webView.setInitialScale((size.x * 100) / (2 * margin + pageSize));
        } catch (IOException e) {
            finish();
            overridePendingTransition(R.anim.none, R.anim.slide_out);
        }
    }

    private float scale;

    private String termsUrl;

    private WebView webView;
}
