/*
 * Shows a confirmation view whose title comes from the account_verify string, tinting its
 * signature text and icon with the primary colour. Tapping the holder and going back both end in
 * allowsBack. allowsBack either completes a pending OrderManager sessionListener with true or,
 * when none is set, selects the account tab in the bottom navigation.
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

import net.melronex.ordernow.api.OrderManager;
import net.melronex.ordernow.ui.scenes.BaseFragment;
import net.melronex.ordernow_taurus.R;

public class PhoneVerificationFragment extends BaseFragment {
    @Override
    public boolean allowsBack() {
        // The listener is cleared after its single call, so a second tap falls through to the
        // account tab.
        if(OrderManager.getInstance().sessionListener == null) this.activity.bottomNav.setSelectedItemId(R.id.navigation_account);
        else
        {
            OrderManager.getInstance().sessionListener.onResult(null, true);
            OrderManager.getInstance().sessionListener = null;
        }

        // Returns false after acting.
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.title = this.activity.getString(R.string.account_verify);
        this.activity.setTitle(title);

        View view = inflater.inflate(R.layout.fragment_account_phone_verification_confirm, container, false);

        ((TextView)view.findViewById(R.id.account_verify_confirm_signature)).setTextColor(this.getResources().getColor(R.color.colorPrimary));

        Drawable drawable = ContextCompat.getDrawable(this.getActivity(), R.drawable.icon_account_big);
        drawable.setColorFilter(ContextCompat.getColor(this.getActivity(), R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);
        ((ImageView)view.findViewById(R.id.account_login_image)).setImageDrawable(drawable);

        // A tap on the holder takes the same path as going back.
        view.findViewById(R.id.account_login_holder).setOnClickListener((v) -> this.allowsBack());

        return view;
    }
}
