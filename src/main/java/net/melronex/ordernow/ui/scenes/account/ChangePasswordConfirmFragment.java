/*
 * Shows the screen that follows a successful password change. It sets the activity title, inflates
 * the confirmation layout and colors the signature text and the large account icon with the
 * primary color. A tap on the login holder leads back through the activity's goBack.
 */
package net.melronex.ordernow.ui.scenes.account;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import net.melronex.ordernow.ui.scenes.BaseFragment;
import net.melronex.ordernow_taurus.R;

public class ChangePasswordConfirmFragment extends BaseFragment {
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        title = activity.getString(R.string.profile_changePassword_title);
        activity.setTitle(title);
        final View view = inflater.inflate(R.layout.fragment_account_change_password_confirm, container, false);

        final TextView signature = view.findViewById(R.id.account_changePassword_confirm_signature);
        signature.setTextColor(getResources().getColor(R.color.colorPrimary));

        // MULTIPLY scales each color channel of the icon by the primary color, so the icon keeps
        // its shape and shading while taking on the theme color.
        final Drawable drawable = ContextCompat.getDrawable(activity, R.drawable.icon_account_big);
        drawable.setColorFilter(ContextCompat.getColor(activity, R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);
        final ImageView imageView = view.findViewById(R.id.account_login_image);
        imageView.setImageDrawable(drawable);

        final View loginView = view.findViewById(R.id.account_login_holder);
        loginView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The tap only navigates back through the activity; this screen sends no request
                // of its own.
                activity.goBack();
            }
        });

        return view;
    }
}
