/*
 * Shows a review form themed with the current shop's logo, subtitle and theme color, and submits
 * it through OrderManager. A submit click checks the form, swaps the button for a loading
 * indicator and posts the title, text and rating. The result callback switches back to the UI
 * thread, puts the button back, and either shows the error or finishes with RESULT_OK and the new
 * review as a JSON string in the "review" extra.
 */
package net.melronex.ordernow.ui.scenes.menu;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import net.melronex.ordernow.api.OrderManager;
import net.melronex.ordernow.model.Review;
import net.melronex.ordernow.ui.scenes.BaseActivity;
import net.melronex.ordernow.ui.utils.LoadingView;
import net.melronex.ordernow.ui.utils.ValutationView;
import net.melronex.ordernow_taurus.R;

public class ReviewComposerActivity extends BaseActivity implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_review_composer);
        setTitle(R.string.menu_reviewNew);
        setupToolbar();
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar!=null && toolbar.getNavigationIcon()!=null) {
            // Only the navigation icon is tinted, and only when the toolbar and its icon exist.
            toolbar.getNavigationIcon().setColorFilter(OrderManager.getInstance().currentShop.themeColor, PorterDuff.Mode.SRC_ATOP);
        }
        ((ImageView)findViewById(R.id.review_image)).setImageBitmap(OrderManager.getInstance().currentShop.logo);
        ((TextView)findViewById(R.id.review_title)).setTextColor(OrderManager.getInstance().currentShop.themeColor);
        ((TextView)findViewById(R.id.review_subtitle)).setTextColor(OrderManager.getInstance().currentShop.themeColor);
        ((TextView)findViewById(R.id.review_subtitle)).setText(OrderManager.getInstance().currentShop.subtitle);
        ((Button)findViewById(R.id.review_submit)).setTextColor(OrderManager.getInstance().currentShop.themeColor);
        ((LoadingView)findViewById(R.id.review_loading)).setColor(OrderManager.getInstance().currentShop.themeColor);
        findViewById(R.id.review_submit).setOnClickListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        ValutationView ratingView = findViewById(R.id.review_valutation_view);
        EditText titleEdit = findViewById(R.id.review_user_title);
        EditText textEdit = findViewById(R.id.review_user_text);
        // A rating of 0 or less always fails, and title and text must be both filled or both
        // empty. For example, rating 4 with title "Good" and empty text is rejected, while rating
        // 4 with both fields empty passes.
        if (ratingView.getValutation()<=0 || (titleEdit.getText().toString().isEmpty() || textEdit.getText().toString().isEmpty()) && !(titleEdit.getText().toString().isEmpty() && textEdit.getText().toString().isEmpty())) {
            showAlert(getString(R.string.menu_reviewNew_fillForm));
            return;
        }
        final Button submitButton = findViewById(R.id.review_submit);
        final LoadingView loadingView = findViewById(R.id.review_loading);
        // The button stays hidden until the callback runs, which blocks a second submit while the
        // request is in flight.
        submitButton.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
        loadingView.show();
        OrderManager.getInstance().postReview(ReviewComposerActivity.this, titleEdit.getText().toString(), textEdit.getText().toString(), ratingView.getValutation(), new OrderManager.ResultCallback<Review>() {
            @Override
            public void onResult(final String error, final Review review) {
                // The callback is not assumed to run on the main thread, so all view changes are
                // posted to it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingView.hide();
                        loadingView.setVisibility(View.GONE);
                        submitButton.setVisibility(View.VISIBLE);
                        // A null review with no error also reaches showAlert, in that case with a
                        // null message.
                        if (error!=null || review==null ) {
                            showAlert(error);
                            return;
                        }
                        Intent result = new Intent();
                        result.putExtra("review",review.toJson().toString());
                        setResult(RESULT_OK,result);
                        finish();
                    }
                });
            }
        });
    }

    @Override
    public AlertDialog showAlert(String message) {
        AlertDialog dialog = super.showAlert(message);
        // The dialog from the base class has its positive button recolored to the shop theme
        // before it is returned.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(OrderManager.getInstance().currentShop.themeColor);
        return dialog;
    }
}
