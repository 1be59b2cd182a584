/*
 * Asks for a phone number or e-mail and requests a password reset through OrderManager. Go in the
 * field runs the submit listener, which hides the keyboard, rejects empty input, may prepend the
 * default dialing code, and shows a loading view while the request is pending. The answer is moved
 * to the UI thread. Success pushes ResetPasswordConfirmFragment, and anything else shows the error
 * key as an alert.
 */
package net.melronex.ordernow.ui.scenes.account;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import net.melronex.ordernow.api.OrderManager;
import net.melronex.ordernow.ui.scenes.BaseFragment;
import net.melronex.ordernow.ui.utils.LoadingView;
import net.melronex.ordernow_taurus.R;

public class ResetPasswordFragment extends BaseFragment {
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        title = activity.getString(R.string.account_resetPassword_title);
        activity.setTitle(title);

        final View view = inflater.inflate(R.layout.fragment_account_reset_password, container, false);

        final Button submitButton = view.findViewById(R.id.account_resetPassword_submit);
        final EditText phoneField = view.findViewById(R.id.account_login_phone);
        final LoadingView loadingView = view.findViewById(R.id.account_login_loading);
        phoneField.setOnEditorActionListener((v, actionId, keyEvent) -> {
            // Only Go is consumed; other actions return false and keep the editor's default
            // behavior.
            if (actionId == EditorInfo.IME_ACTION_GO) {
                submitButton.callOnClick();
                return true;
            }

            return false;
        });

        final Drawable drawable = ContextCompat.getDrawable(activity, R.drawable.icon_account_big);
        drawable.setColorFilter(ContextCompat.getColor(activity, R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);
        final ImageView imageView = view.findViewById(R.id.account_login_image);
        imageView.setImageDrawable(drawable);

        submitButton.setOnClickListener(v -> {
            // The keyboard is hidden through the focused view's window token, so the step is
            // skipped when no view holds focus.
            final View currentFocusedView = activity.getWindow().getCurrentFocus();
            if (currentFocusedView != null) {
                InputMethodManager inputMethodManager =
                        (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(currentFocusedView.getWindowToken(), 0);
            }

            String phone = phoneField.getText().toString();
            if (phone.isEmpty())
                activity.showAlertRes(R.string.dialog_fillPhone);
            else {
                // Neither a full international number nor an e-mail: prepend the default dialing code
                if (phone.indexOf('+') == -1 && phone.indexOf('@') == -1 && OrderManager.getInstance().dialingCode != null) {
                    phone = OrderManager.getInstance().dialingCode + phone;
                    phoneField.setText(phone);
                }

                loadingView.show();
                submitButton.setVisibility(View.INVISIBLE);
                // The lambda needs an effectively final copy because phone may be reassigned
                // above.
                final String finalPhone = phone;
                OrderManager.getInstance().requestPasswordChange(activity, finalPhone, (errorKey, success) -> activity.runOnUiThread(() -> {
                    loadingView.hide();
                    submitButton.setVisibility(View.VISIBLE);
                    // success is a boxed Boolean and is null-checked before unboxing; every result
                    // other than no error key with true shows the alert.
                    if (errorKey == null && success != null && success) {
                        activity.pushFragment(new ResetPasswordConfirmFragment());
                    } else {
                        activity.showAlert(errorKey);
                    }
                }));
            }
        });

        return view;
    }
}
