/*
 * Lets a consumer enter a new phone number, sends it to OrderManager and moves to the verification
 * screen on success. Focusing the prefix field opens PhonePrefixFragment with this fragment as its
 * listener. The picked prefix is held in selectedPrefix while the picker is popped, and onResume
 * then copies it into the field. The consumer comes in through the constructor and is passed on
 * both to the update call and to the verification screen.
 */
package net.melronex.ordernow.ui.scenes.account;

import android.content.Context;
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
import net.melronex.ordernow.model.Consumer;
import net.melronex.ordernow.ui.scenes.BaseFragment;
import net.melronex.ordernow.ui.utils.LoadingView;
import net.melronex.ordernow_taurus.R;

public class ChangePhoneFragment extends BaseFragment implements PhonePrefixFragment.PrefixListener {

    /**
     * Holds a picked prefix between onPrefixSelected and the next onResume; null means no choice
     * is pending.
     */
    private String selectedPrefix;
    private EditText prefixField;
    private EditText phoneField;
    private LoadingView loadingView;

    private Consumer user;

    /**
     * Leaves user null; only the one-argument constructor supplies a consumer for the update and
     * the verification screen.
     */
    public ChangePhoneFragment() {
    }

    public ChangePhoneFragment(Consumer user) {
        this.user = user;
    }

    @Override
    public void onPrefixSelected(String[] country) {
        // Only index 1 of the country row is used as the prefix; an array shorter than two
        // elements throws here.
        selectedPrefix = country[1];
        activity.goBack();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        title = activity.getString(R.string.profile_changeNumber_title);
        activity.setTitle(title);
        View view = inflater.inflate(R.layout.fragment_account_change_phone, container, false);

        Button submitButton = view.findViewById(R.id.account_register_submit);
        loadingView = view.findViewById(R.id.account_login_loading);
        phoneField = view.findViewById(R.id.account_login_phone);
        prefixField = view.findViewById(R.id.account_login_phone_prefix);

        // Each time the prefix field gains focus, the picker is pushed on top of this screen.
        prefixField.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus)
                activity.pushFragment(new PhonePrefixFragment(this));
        });
        // Any editor action on the phone field only hides the keyboard, and returning true
        // consumes the action.
        phoneField.setOnEditorActionListener((textView, actionId, event) -> {
            View focusedView = activity.getWindow().getCurrentFocus();
            if (focusedView != null) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
            }
            return true;
        });

        Drawable drawable = ContextCompat.getDrawable(activity, R.drawable.icon_account_big);
        drawable.setColorFilter(ContextCompat.getColor(activity, R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);
        ((ImageView) view.findViewById(R.id.account_login_image)).setImageDrawable(drawable);

        submitButton.setOnClickListener((v) -> {
            View focusedView = activity.getWindow().getCurrentFocus();
            if (focusedView != null) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
            }
            String number = phoneField.getText().toString();
            String prefix = prefixField.getText().toString();
            // Both parts must be non-empty before anything is sent; otherwise only an alert is
            // shown.
            if (number.isEmpty() || prefix.isEmpty()) {
                activity.showAlertRes(R.string.dialog_fillPhoneAndPassword);
            } else {
                loadingView.show();
                // Hiding the button while loading keeps it from being tapped again until the
                // callback shows it again.
                submitButton.setVisibility(View.INVISIBLE);
                // Spaces and hyphens are stripped after the two parts are joined: prefix +1 and
                // number 555 123-4567 become +15551234567.
                String phone = (prefix + number).replace(" ", "").replace("-", "");
                OrderManager.getInstance().updatePhone(activity, user, phone,
                        (message, success) -> activity.runOnUiThread(() -> {
                            loadingView.hide();
                            submitButton.setVisibility(View.VISIBLE);
                            // Only a null message with a true flag counts as success. The
                            // verification screen then replaces this one instead of stacking on
                            // top of it.
                            if (message == null && success != null && success) {
                                activity.replaceFragment(new VerifyPhoneFragment(user));
                            } else
                                activity.showAlert(message);
                        }));
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A prefix chosen in the picker wins once and is then cleared; every other resume fills
        // an empty field with the default dialing code.
        if (selectedPrefix != null) {
            prefixField.setText(selectedPrefix);
            selectedPrefix = null;
        } else if (prefixField.getText().toString().isEmpty())
            prefixField.setText(OrderManager.getInstance().dialingCode);
    }
}
