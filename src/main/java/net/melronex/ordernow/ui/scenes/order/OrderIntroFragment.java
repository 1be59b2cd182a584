/*
 * Shows the order intro screen, where a tap on its holder jumps to the menu tab. When a shop and a
 * consumer session exist but the shop has no table, the intro text is replaced with the table
 * selection hint.
 */
package net.melronex.ordernow.ui.scenes.order;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import net.melronex.ordernow.api.OrderManager;
import net.melronex.ordernow.ui.scenes.BaseFragment;
import net.melronex.ordernow_taurus.R;

/*
 * ================= Order Intro Fragment ===================================================================================================
 */
public class OrderIntroFragment extends BaseFragment {

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {

        title = activity.getString(R.string.order_title);
        activity.setTitle(title);

        final View view = inflater.inflate(R.layout.fragment_order_intro, container, false);
        view.findViewById(R.id.order_intro_holder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selecting the item through bottomNav lets the activity's navigation handling
                // switch screens, as a tap on the tab would.
                activity.bottomNav.setSelectedItemId(R.id.navigation_menu);
            }
        });

        // no table set for the shop yet: show the table selection hint
        if (OrderManager.getInstance().currentShop != null && OrderManager.getInstance().consumer.session != null &&
                OrderManager.getInstance().currentShop.table == null)
            ((TextView)view.findViewById(R.id.order_intro)).setText(R.string.order_selectTable);


        return view;
    }
}
