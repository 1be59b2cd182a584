/*
 * Shows the delivery options passed to the constructor as a list and reports a tapped option to
 * the listener. Each row shows the name, an optional free-delivery threshold, the price split into
 * whole units and cents, and an icon fetched through WebsiteConnector. The list and listener are
 * held only in fields set by the constructor, so a fragment made through the no-argument
 * constructor shows an empty list and has no listener.
 */
package net.melronex.ordernow.ui.scenes.order;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;

import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

import app.net.WebsiteConnector;

import net.melronex.appcore.ui.view.CustomRecyclerView;
import net.melronex.ordernow.api.OrderManager;
import net.melronex.ordernow.model.ServiceOption;
import net.melronex.ordernow.ui.scenes.BaseFragment;
import net.melronex.ordernow_taurus.R;

public class DeliveryOptionsFragment extends BaseFragment {

    private DeliveryOptionsAdapter adapter;

    public interface OnOptionSelectedListener {
        void onOptionSelected(DeliveryOptionsFragment fragment, ServiceOption option);
    }
    private OnOptionSelectedListener optionSelectedListener;


    private View rootView;
    private ArrayList<ServiceOption> options;


    /**
     * The no-argument constructor, used when the system recreates the fragment, starts with an
     * empty options list.
     */
    public DeliveryOptionsFragment() {
        this.options = new ArrayList<>();
    }


    /**
     * Keeps the caller's list itself rather than a copy, so the adapter reads it directly.
     */
    public DeliveryOptionsFragment(ArrayList<ServiceOption> options, OnOptionSelectedListener listener) {
        super();
        this.optionSelectedListener = listener;
        this.options = options;
    }


    public class DeliveryOptionsAdapter extends CustomRecyclerView.HeaderFooterAdapter<CustomRecyclerView.SimpleViewHolder> {

        private LayoutInflater inflater = LayoutInflater.from(activity);

        public DeliveryOptionsAdapter() {
            super();
        }


        @Override
        public void onBindViewHolder(@NonNull final CustomRecyclerView.SimpleViewHolder holder, int position) {

            // Positions map directly to options, since this adapter's count includes no header or
            // footer rows.
            final ServiceOption option = options.get(position);
            // freeLimit and price are in cents: freeLimit 2500 passes 25.0 to the format string,
            // and price 350 shows "<currency> 3" plus the decimal separator, with "50" in the
            // cents view; a negative price gets a leading "- ".
            final View itemView = holder.itemView;

            ((TextView)itemView.findViewById(R.id.title)).setText(option.name);
            ((TextView)itemView.findViewById(R.id.text)).setText(option.freeLimit > 0 ?
                    getString(R.string.order_delivery_freeLimit, OrderManager.getInstance().currentShop.currency, option.freeLimit / 100.0f) : ""
            );
            ((TextView)itemView.findViewById(R.id.price)).setText(String.format(Locale.getDefault(), "%s%s %d%s",
                    option.price < 0 ? "- " : "",
                    OrderManager.getInstance().currentShop.currency,
                    Math.abs(option.price / 100),
                    DecimalFormatSymbols.getInstance().getDecimalSeparator()
            ));
            ((TextView)itemView.findViewById(R.id.cents)).setText(String.format(Locale.getDefault(), "%02d",
                    Math.abs(option.price % 100)
            ));

            // The tag records which URL this recycled row expects, so a download that finishes
            // after the row was rebound to another option is dropped in onResult.
            itemView.findViewById(R.id.icon).setTag(option.iconUrl);
            // The image is cleared first so a reused row does not show the previous option's icon
            // while the download runs.
            if (option.iconUrl != null && option.iconUrl.length() > 0) {
                ((ImageView)itemView.findViewById(R.id.icon)).setImageBitmap(null);
                WebsiteConnector.getInstance().fetchFile(activity, option.iconUrl, option.lastModified, new WebsiteConnector.DownloadCallback() {
                    @Override
                    public void onStart() {}
                    @Override
                    public void onResult(String key, String path) {
                        final ImageView icon = itemView.findViewById(R.id.icon);
                        if (icon == null || icon.getTag() == null || ((String)icon.getTag()).compareTo(option.iconUrl) != 0 ||
                                path == null)
                            return;
                        // 30 dp converted to pixels, e.g. 60 at density 2.0.
                        final int iconSize = (int) (activity.getResources().getDisplayMetrics().density * 30);
                        icon.setImageBitmap(Bitmap.createBitmap(OrderManager.getInstance().loadFromFile(activity, path, iconSize)));
                    }
                });
            }
            else
                ((ImageView)itemView.findViewById(R.id.icon)).setImageBitmap(null);
        }

        @Override
        public int getItemCount() {
            return options.size();
        }

        @NonNull
        @Override
        public CustomRecyclerView.SimpleViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
            return new CustomRecyclerView.SimpleViewHolder(inflater.inflate(R.layout.view_delivery_options_list_item, parent, false));
        }

    }



    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        title = activity.getString(R.string.order_delivery);
        activity.setTitle(title);

        rootView = inflater.inflate(R.layout.fragment_order_delivery_options, container, false);


        final CustomRecyclerView recyclerView = rootView.findViewById(R.id.list);
        recyclerView.setAdapter(adapter = new DeliveryOptionsAdapter());
        final LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        // Positions go straight into options; without a listener taps do nothing.
        recyclerView.setOnItemClickListener((v, position) -> {
            if (optionSelectedListener != null)
                optionSelectedListener.onOptionSelected(this, options.get(position));
        });

        return rootView;
    }


}
