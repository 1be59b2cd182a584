/*
 * Lets a signed-in user change the password: three fields feed one submit handler that checks the
 * input, hides the button behind a loading view and asks OrderManager to change the password. The
 * callback is posted back with runOnUiThread before any view is touched. A successful result
 * pushes ChangePasswordConfirmFragment, and any other result shows the error key as an alert.
 * Pressing Go in the confirmation field runs the same handler as tapping the button.
 */
package net.melronex.ordernow.ui.scenes.account;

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

public class ChangePasswordFragment extends BaseFragment {
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        title = activity.getString(R.string.profile_changePassword_title);
        activity.setTitle(title);

        final View view = inflater.inflate(R.layout.fragment_account_change_password, container, false);

        final Button submitButton = view.findViewById(R.id.account_changePassword_submit);
        final LoadingView loadingView = view.findViewById(R.id.account_login_loading);
        final EditText oldPasswordField = view.findViewById(R.id.account_login_oldPassword);
        final EditText newPasswordField = view.findViewById(R.id.account_login_newPassword);
        final EditText confirmPasswordField = view.findViewById(R.id.account_login_newPassword2);
        confirmPasswordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent keyEvent) {
                // Only the Go action is consumed; returning false for any other action leaves the
                // editor's default behavior, such as moving focus, in place.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    // callOnClick runs the submit listener directly, so the keyboard action and
                    // the button tap share one validation path.
                    submitButton.callOnClick();
                    return true;
                }

                return false;
            }
        });

        final Drawable drawable = ContextCompat.getDrawable(activity, R.drawable.icon_account_big);
        drawable.setColorFilter(ContextCompat.getColor(activity, R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);
        final ImageView imageView = view.findViewById(R.id.account_login_image);
        imageView.setImageDrawable(drawable);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The keyboard is hidden first so that any alert or loading view shown next is not
                // covered by it.
                activity.hideKeyboard();

                final String oldPassword = oldPasswordField.getText().toString();
                final String newPassword = newPasswordField.getText().toString();
                final String confirmPassword = confirmPasswordField.getText().toString();

                // Only the old and new passwords are checked for emptiness; an empty confirmation
                // then fails the equality test. compareTo != 0 requires an exact, case-sensitive
                // match, so "Abc" against "abc" shows the mismatch alert.
                if (oldPassword.isEmpty() || newPassword.isEmpty())
                    activity.showAlertRes(R.string.dialog_fillPasswords);
                else if (newPassword.compareTo(confirmPassword) != 0)
                    activity.showAlertRes(R.string.dialog_passwordsNotEqual);
                else {
                    // INVISIBLE keeps the button's space in the layout and removes it from touch,
                    // so a second request cannot start while one is pending.
                    loadingView.show();
                    submitButton.setVisibility(View.INVISIBLE);

                    OrderManager.getInstance().changePassword(activity, oldPassword, newPassword, new OrderManager.ResultCallback<Boolean>() {
                        @Override
                        public void onResult(final String errorKey, final Boolean success) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loadingView.hide();
                                    submitButton.setVisibility(View.VISIBLE);
                                    // success is a boxed Boolean, so it is null-checked before
                                    // unboxing; only no error key together with a true result
                                    // counts as success, and every other combination takes the
                                    // alert branch.
                                    if (errorKey == null && success != null && success) {
                                        activity.pushFragment(new ChangePasswordConfirmFragment());
                                    } else {
                                        activity.showAlert(errorKey);
                                    }
                                }
                            });
                        }
                    });
                }
            }
        });

        return view;
    }
}
