/*
 * Builds the account screen shown before sign-in. It inflates the intro layout and wires the
 * submit button to push the login screen onto the activity's stack. It tints the large account
 * icon and the checkmark icons with the primary color, and fills the footer with the app name, its
 * version and an outbound link. The test-build flag on OrderManager decides which texts and footer
 * parts appear. All of this happens once in onCreateView, and the fragment keeps no state of its
 * own.
 */
package net.melronex.ordernow.ui.scenes.account;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import net.melronex.ordernow.api.OrderManager;
import net.melronex.ordernow.ui.scenes.BaseFragment;
import net.melronex.ordernow_taurus.R;

public class AccountIntroFragment extends BaseFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // title is a field inherited from BaseFragment; setting it as well as the activity title
        // keeps both showing the account heading.
        title = activity.getString(R.string.account_title);
        activity.setTitle(title);

        View v = inflater.inflate(R.layout.fragment_account_intro, container, false);

        Button submitButton = v.findViewById(R.id.account_intro_submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.pushFragment(new AccountLoginFragment());
            }
        });

        Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.icon_account_big);
        drawable.setColorFilter(ContextCompat.getColor(getActivity(), R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);
        ((ImageView) v.findViewById(R.id.account_intro_image)).setImageDrawable(drawable);

        // One tinted drawable instance is shared by all four list items, so its single color
        // filter applies to each of them.
        Drawable done = ContextCompat.getDrawable(activity, R.drawable.icon_checkbox_checked);
        done.setColorFilter(ContextCompat.getColor(activity, R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);
        ((TextView) v.findViewById(R.id.account_intro_item_1)).setCompoundDrawablesWithIntrinsicBounds(done, null, null, null);
        ((TextView) v.findViewById(R.id.account_intro_item_2)).setCompoundDrawablesWithIntrinsicBounds(done, null, null, null);
        ((TextView) v.findViewById(R.id.account_intro_item_3)).setCompoundDrawablesWithIntrinsicBounds(done, null, null, null);
        ((TextView) v.findViewById(R.id.account_intro_item_4)).setCompoundDrawablesWithIntrinsicBounds(done, null, null, null);

        // Non-test builds replace the title and the first three items with custom strings and drop
        // the fourth item entirely; test builds keep the layout's own texts and all four items.
        if(!OrderManager.isTestBuild) {
            ((TextView) v.findViewById(R.id.account_intro_title)).setText(R.string.account_intro_custom_title);
            ((TextView) v.findViewById(R.id.account_intro_item_1)).setText(R.string.account_intro_custom_items_1);
            ((TextView) v.findViewById(R.id.account_intro_item_2)).setText(R.string.account_intro_custom_items_2);
            ((TextView) v.findViewById(R.id.account_intro_item_3)).setText(R.string.account_intro_custom_items_3);
            v.findViewById(R.id.account_intro_item_4).setVisibility(View.GONE);
        }
        // versionName stays empty when the package lookup throws, and the empty value then drops
        // the version suffix below; for version 1.2 the footer reads the app name followed by "
        // v1.2".
        String versionName = "";
        try {
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        String appName = getString(R.string.app_name) + (versionName.isEmpty() ? "" : " v" + versionName);
        ((TextView) v.findViewById(R.id.profile_copyright_name)).setText(appName);
        // Tapping the link hands a view intent for a web address to the system.
        v.findViewById(R.id.profile_link).setOnClickListener(p -> {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://www.shopfront.example"));
            activity.startActivity(intent);
        });
        // The footer's product line is hidden only in test builds, the reverse of the custom-text
        // check above.
        if(OrderManager.isTestBuild)
            v.findViewById(R.id.profile_copyright_product).setVisibility(View.GONE);

        return v;
    }
}
