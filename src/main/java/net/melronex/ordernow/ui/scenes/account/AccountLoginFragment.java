/*
 * Shows the login form and signs a consumer in through OrderManager with a phone number or email
 * plus a password. Before the request, a value without '+' or '@' is prefixed with OrderManager's
 * dialing code and written back into the field, and the field text is what gets sent. The error in
 * the reply is compared with two localised messages to route the user to phone verification or to
 * adding a phone. A success either resets the account tab or reports to a pending session
 * listener. The register and reset-password buttons push their own fragments.
 */
package net.melronex.ordernow.ui.scenes.account;

import android.app.AlertDialog;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import net.melronex.ordernow.api.OrderManager;
import net.melronex.ordernow.ui.scenes.BaseFragment;
import net.melronex.ordernow.ui.utils.LoadingView;
import net.melronex.ordernow_taurus.R;

public class AccountLoginFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        title = activity.getString(R.string.account_login_title);
        activity.setTitle(title);

        View rootView = inflater.inflate(R.layout.fragment_account_login, container, false);

        Button loginButton = rootView.findViewById(R.id.account_login_login);
        Button registerButton = rootView.findViewById(R.id.account_login_register);
        Button resetPasswordButton = rootView.findViewById(R.id.account_login_resetPassword);
        final LoadingView loadingView = rootView.findViewById(R.id.account_login_loading);
        final EditText phoneField = rootView.findViewById(R.id.account_login_phone);
        final EditText passwordField = rootView.findViewById(R.id.account_login_password);

        // The keyboard's Go action on the password field submits the form by clicking the login
        // button; any other action returns false and falls through to default handling.
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {

                boolean handled = false;
                switch (actionId) {

                    case EditorInfo.IME_ACTION_GO:
                        loginButton.callOnClick();
                        handled = true;
                        break;
                }
                return handled;
            }
        });

        // The large account icon is tinted with the primary colour using the multiply blend mode.
        Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.icon_account_big);
        drawable.setColorFilter(ContextCompat.getColor(getActivity(), R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);

        ImageView imageView = rootView.findViewById(R.id.account_login_image);
        imageView.setImageDrawable(drawable);

        loginButton.setOnClickListener(v -> {

            activity.hideKeyboard();

            String phoneNumber = phoneField.getText().toString();
            String passwordString = passwordField.getText().toString();

            // Both fields must be non-empty; otherwise an alert is shown and no request is sent.
            if (phoneNumber.isEmpty() || passwordString.isEmpty()) {

                activity.showAlertRes(R.string.dialog_fillPhoneAndPassword);

            } else {

                // can also log them in with email
                if (phoneNumber.indexOf('+') == -1 && phoneNumber.indexOf('@') == -1) {

                    // insert the dialing code
                    String dialingCode = OrderManager.getInstance().dialingCode;
                    // Example: 712345 with dialing code +44 becomes +44712345, while +44712345 or
                    // a value containing '@' is left as typed; without a dialing code the input is
                    // sent unchanged.
                    if (dialingCode != null) {
                        phoneField.setText(dialingCode + phoneNumber);
                    }
                }

                // The login button is hidden while the request runs, and every outcome below shows
                // it again.
                loadingView.show();
                loginButton.setVisibility(View.INVISIBLE);

                // Both fields are read again here, so the dialing-code prefix written above is
                // included in the request.
                OrderManager.getInstance().loginConsumer(activity,
                        phoneField.getText().toString(), passwordField.getText().toString(),
                        (error, consumer) ->
                {

                        activity.runOnUiThread(() ->
                        {

                            loadingView.hide();
                            loginButton.setVisibility(View.VISIBLE);

                            // These two states are recognised by comparing the error text with
                            // localised resources. Both carry a consumer, and the error is shown
                            // to the user before moving on.
                            if (consumer != null && error != null && error.compareTo(activity.getString(R.string.account_verify_required)) == 0) {

                                // need to go to the verify screen
                                activity.showAlertWithListener(error, (dialog, which) -> activity.pushFragment(new VerifyPhoneFragment(consumer)));

                            } else if (consumer != null && error != null && error.compareTo(activity.getString(R.string.profile_addPhone)) == 0) {

                                // need to add a phone
                                AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                                        .setTitle(R.string.app_name)
                                        .setMessage(error)
                                        .setPositiveButton(R.string.label_ok, (dialog, which) ->
                                        {
                                            // The consumer from the reply is handed on so the next
                                            // screen can attach a phone to it.
                                            activity.pushFragment(new ChangePhoneFragment(consumer));
                                        });

                                builder.show();

                            } else if (error == null && consumer != null) {
                                // logged in!

                                if (OrderManager.getInstance().sessionListener == null) {

                                    // With no pending listener, the account tab's stack is cleared
                                    // after a successful login.
                                    activity.clearStack(R.id.navigation_account);

                                } else {

                                    // Otherwise the listener that asked for a login is told of the
                                    // success and then cleared, so it is called only once.
                                    OrderManager.getInstance().sessionListener.onResult(null, true);
                                    OrderManager.getInstance().sessionListener = null;
                                }

                            } else {

                                // Every other case, including a null consumer without an error,
                                // just shows the error text.
                                activity.showAlert(error);

                            }

                    });
                });
            }
        });

        registerButton.setOnClickListener(v -> {

            activity.hideKeyboard();
            activity.pushFragment(new RegisterFragment());
        });

        resetPasswordButton.setOnClickListener(v -> {

            activity.hideKeyboard();
            activity.pushFragment(new ResetPasswordFragment());
        });

        return rootView;
    }
}
