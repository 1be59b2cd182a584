/*
 * Collects a name, dialing prefix, phone number and a password typed twice, and registers a new
 * consumer through OrderManager once the terms box is ticked. Focusing the prefix field pushes
 * PhonePrefixFragment with this fragment as its listener. The chosen code comes back through
 * onPrefixSelected, waits in selectedPrefix and is written into the field in onResume. The submit
 * handler validates the input, joins prefix and number, strips spaces and dashes, and on success
 * pushes VerifyPhoneFragment with the returned consumer. The views are kept as fields so onResume
 * and the listeners can reach them.
 */
package net.melronex.ordernow.ui.scenes.account;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import net.melronex.ordernow.api.OrderManager;
import net.melronex.ordernow.ui.scenes.BaseFragment;
import net.melronex.ordernow.ui.scenes.TermsActivity;
import net.melronex.ordernow.ui.utils.LoadingView;
import net.melronex.ordernow_taurus.R;

public class RegisterFragment extends BaseFragment implements PhonePrefixFragment.PrefixListener {
    /**
     * tickButton's selected state is the only record of whether the terms were accepted; the
     * submit handler reads it.
     */
    private Button tickButton;
    private EditText phoneField, nameField, prefixField, passwordField, confirmPasswordField;
    private LoadingView loadingView;
    /**
     * Prefix handed back by the picker and still waiting to be applied; null when nothing is
     * pending.
     */
    private String selectedPrefix;

    @Override
    public void onPrefixSelected(final String[] country) {
        // Index 1 of the country row is used as the dialing code. It is only stored here;
        // onResume writes it into the field once this fragment is visible again.
        selectedPrefix = country[1];
        // The prefix is stored before goBack, so it is already set for whichever onResume runs
        // next.
        activity.goBack();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        title = activity.getString(R.string.account_register_title);
        activity.setTitle(title);

        final View view = inflater.inflate(R.layout.fragment_account_register, container, false);

        final Button submitButton = view.findViewById(R.id.account_register_submit);
        loadingView = view.findViewById(R.id.account_login_loading);
        nameField = view.findViewById(R.id.account_login_name);
        phoneField = view.findViewById(R.id.account_login_phone);
        prefixField = view.findViewById(R.id.account_login_phone_prefix);
        // Focus opens the picker, so the field acts like a button; the hasFocus check keeps focus
        // loss from pushing a second picker.
        prefixField.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus)
                activity.pushFragment(new PhonePrefixFragment(RegisterFragment.this));
        });

        passwordField = view.findViewById(R.id.account_login_password);
        confirmPasswordField = view.findViewById(R.id.account_login_password2);
        // Any editor action here only hides the soft keyboard and returns true, consuming the
        // action without submitting; the form is sent only from the submit button.
        confirmPasswordField.setOnEditorActionListener((v, actionId, event) -> {
            final View currentFocusedView = activity.getWindow().getCurrentFocus();
            if (currentFocusedView != null) {
                InputMethodManager inputMethodManager =
                        (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(currentFocusedView.getWindowToken(), 0);
            }

            return true;
        });

        // The terms open in a separate activity, so this fragment and the values already typed
        // stay underneath.
        view.findViewById(R.id.privacy_button).setOnClickListener(v -> startActivity(new Intent(activity, TermsActivity.class)));

        final Drawable drawable = ContextCompat.getDrawable(activity, R.drawable.icon_checkbox);
        drawable.setColorFilter(ContextCompat.getColor(activity, R.color.secondaryLabelColor), PorterDuff.Mode.MULTIPLY);
        tickButton = view.findViewById(R.id.privacy_tick);
        tickButton.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        // Each tap flips the selected state and then loads the matching checkbox icon with the
        // same tint, so the icon always mirrors isSelected.
        tickButton.setOnClickListener(v -> {
            tickButton.setSelected(!tickButton.isSelected());
            final Drawable tickDrawable = ContextCompat.getDrawable(activity, tickButton.isSelected() ? R.drawable.icon_checkbox_checked : R.drawable.icon_checkbox);
            tickDrawable.setColorFilter(ContextCompat.getColor(activity, R.color.secondaryLabelColor), PorterDuff.Mode.MULTIPLY);
            tickButton.setCompoundDrawablesWithIntrinsicBounds(tickDrawable, null, null, null);
        });


        final Drawable imageDrawable = ContextCompat.getDrawable(activity, R.drawable.icon_account_big);
        imageDrawable.setColorFilter(ContextCompat.getColor(activity, R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);
        final ImageView imageView = view.findViewById(R.id.account_login_image);
        imageView.setImageDrawable(imageDrawable);

        submitButton.setOnClickListener(v -> {
            final View currentFocusedView = activity.getWindow().getCurrentFocus();
            if (currentFocusedView != null) {
                InputMethodManager inputMethodManager =
                        (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(currentFocusedView.getWindowToken(), 0);
            }

            final String rawPhone = phoneField.getText().toString();
            final String prefix = prefixField.getText().toString();
            final String name = nameField.getText().toString();
            final String password = passwordField.getText().toString();
            final String confirmPassword = confirmPasswordField.getText().toString();

            // The name is not required, but phone, prefix and password are. The order of the
            // checks decides which alert appears: a missing field wins over a mismatch, and a
            // mismatch wins over an unticked terms box.
            if (rawPhone.isEmpty() || prefix.isEmpty() || password.isEmpty())
                activity.showAlertRes(R.string.dialog_fillPhoneAndPassword);
            else if (password.compareTo(confirmPassword) != 0)
                activity.showAlertRes(R.string.dialog_passwordsNotEqual);
            else if (tickButton.isSelected()) {
                // Example: prefix "+1" and number "555 01-23" give "+1555 01-23", which the
                // replace calls below reduce to "+15550123" before sending.
                final String phone = prefix + rawPhone;
                loadingView.show();
                submitButton.setVisibility(View.INVISIBLE);
                OrderManager.getInstance().registerConsumer(activity, name, phone.replace(" ", "").replace("-", ""), password, (errorKey, consumer) -> activity.runOnUiThread(() -> {
                    loadingView.hide();
                    submitButton.setVisibility(View.VISIBLE);
                    // Registration counts as done only with no error key and a returned consumer;
                    // that consumer is handed on so the verification screen can request and check
                    // a code for it.
                    if (errorKey == null && consumer != null) {
                        activity.pushFragment(new VerifyPhoneFragment(consumer));
                    } else {
                        activity.showAlert(errorKey);
                    }
                }));
            } else {
                activity.showAlertRes(R.string.error_acceptTerms);
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A prefix just picked is used once, then cleared; later resumes keep the field and fill
        // an empty one with the default dialing code.
        if (selectedPrefix != null) {
            prefixField.setText(selectedPrefix);
            selectedPrefix = null;
        }
        else if (prefixField.getText().toString().isEmpty())
            prefixField.setText(OrderManager.getInstance().dialingCode);
    }
}
