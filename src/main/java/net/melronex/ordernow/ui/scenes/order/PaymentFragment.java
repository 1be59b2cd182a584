/*
 * Lists payment methods passed to the constructor, with cost hints and downloaded icons, and
 * reports the chosen method to the listener. A tap may first show a message popup, or an input
 * popup whose text is stored in the method's value field before reporting; otherwise the method is
 * reported at once. Rows are built as in the delivery options list, and the screen reuses that
 * list's layout.
 */
package net.melronex.ordernow.ui.scenes.order;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;

import java.util.ArrayList;

import app.net.WebsiteConnector;

import net.melronex.appcore.ui.view.CustomRecyclerView;
import net.melronex.ordernow.api.OrderManager;
import net.melronex.ordernow.model.PaymentMethod2;
import net.melronex.ordernow.ui.scenes.BaseFragment;
import net.melronex.ordernow_taurus.R;

public class PaymentFragment extends BaseFragment {

    private PaymentAdapter adapter;

    public interface OnPaymentSelectedListener {
        void onPaymentSelected(PaymentFragment fragment, PaymentMethod2 payment);
    }
    private OnPaymentSelectedListener paymentSelectedListener;


    private View rootView;
    private ArrayList<PaymentMethod2> payments;


    public PaymentFragment() {
        this.payments = new ArrayList<>();
    }


    /**
     * Keeps the caller's list itself; the click handler writes entered text into these
     * PaymentMethod2 objects.
     */
    public PaymentFragment(ArrayList<PaymentMethod2> payments, OnPaymentSelectedListener listener) {
        super();
        this.paymentSelectedListener = listener;
        this.payments = payments;
    }


    public class PaymentAdapter extends CustomRecyclerView.HeaderFooterAdapter<CustomRecyclerView.SimpleViewHolder> {

        private LayoutInflater inflater = LayoutInflater.from(activity);

        public PaymentAdapter() {
            super();
        }


        @Override
        public void onBindViewHolder(@NonNull final CustomRecyclerView.SimpleViewHolder holder, final int position) {

            final PaymentMethod2 payment = payments.get(position);
            final View itemView = holder.itemView;

            // costsAbs is in cents and costsRel a fraction: costsAbs 50 with costsRel 0.015 passes
            // 0.5 and 1.5 to the combined string, while values of zero or below count as no cost.
            String costs = null;
            if (payment.costsAbs > 0 && payment.costsRel > 0)
                costs = getString(R.string.order_payment_costs_both,
                    OrderManager.getInstance().currentShop.currency, payment.costsAbs / 100.0, payment.costsRel * 100.0);
            else if (payment.costsAbs > 0)
                costs = getString(R.string.order_payment_costs_abs,
                    OrderManager.getInstance().currentShop.currency, payment.costsAbs / 100.0);
            else if (payment.costsRel > 0)
                costs = getString(R.string.order_payment_costs_rel, payment.costsRel * 100.0);


            ((TextView)itemView.findViewById(R.id.title)).setText(payment.name);
            // Without any cost the text view is hidden.
            if (costs != null) {
                itemView.findViewById(R.id.text).setVisibility(View.VISIBLE);
                ((TextView)itemView.findViewById(R.id.text)).setText(costs);
            }
            else
                itemView.findViewById(R.id.text).setVisibility(View.GONE);

            // The tag guards recycled rows against late downloads, since onResult drops results
            // whose URL no longer matches.
            itemView.findViewById(R.id.icon).setTag(payment.iconUrl);
            if (payment.iconUrl != null && payment.iconUrl.length() > 0) {
                ((ImageView)itemView.findViewById(R.id.icon)).setImageBitmap(null);
                WebsiteConnector.getInstance().fetchFile(activity, payment.iconUrl, payment.lastModified, new WebsiteConnector.DownloadCallback() {
                    @Override
                    public void onStart() {}
                    @Override
                    public void onResult(String key, String path) {
                        final ImageView icon = itemView.findViewById(R.id.icon);
                        if (icon == null || icon.getTag() == null || ((String)icon.getTag()).compareTo(payment.iconUrl) != 0 ||
                                path == null)
                            return;
                        // 30 dp converted to pixels for the loaded icon.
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
            return payments.size();
        }

        @NonNull
        @Override
        public CustomRecyclerView.SimpleViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
            return new CustomRecyclerView.SimpleViewHolder(inflater.inflate(R.layout.view_payment_method_list_item, parent, false));
        }
    }



    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {

        title = activity.getString(R.string.order_payment);
        activity.setTitle(title);

        // Reuses the delivery options layout, which supplies the list view.
        rootView = inflater.inflate(R.layout.fragment_order_delivery_options, container, false);


        final CustomRecyclerView recyclerView = rootView.findViewById(R.id.list);
        recyclerView.setAdapter(adapter = new PaymentAdapter());
        final LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setOnItemClickListener((v, position) -> {
            // Without a listener taps are ignored, popups included.
            if (paymentSelectedListener == null)
                return;

            final PaymentMethod2 payment = payments.get(position);

            // A message popup only informs: the method is reported when the alert's listener
            // fires. A popupType with empty text skips every popup.
            if (payment.popupType != null && payment.popupType.compareTo("message") == 0 &&
                    payment.popupText != null && !payment.popupText.isEmpty()) {
                activity.showAlertWithListener(payment.popupText, (dialog, which) -> {
                    paymentSelectedListener.onPaymentSelected(PaymentFragment.this, payment);
                });
                return;
            }
            // Input popups: email and currency change the keyboard type, while string keeps the
            // layout's default.
            if (payment.popupType != null && (payment.popupType.compareTo("string") == 0 ||
                    payment.popupType.compareTo("email") == 0 || payment.popupType.compareTo("currency") == 0) &&
                    payment.popupText != null && !payment.popupText.isEmpty()) {

                final View view = LayoutInflater.from(activity).inflate(R.layout.view_alert_input, (ViewGroup)getView(), false);
                ((TextView)view.findViewById(R.id.text)).setText(payment.popupText);

                final EditText editText = view.findViewById(R.id.editText);

                if (payment.popupType.compareTo("email") == 0)
                    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                else if (payment.popupType.compareTo("currency") == 0)
                    editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

                // Only submit reports the method, after storing the raw entered text in value;
                // cancel leaves value unchanged and reports nothing.
                activity.showViewDialog(view, R.string.label_submit, (dialog, which) -> {
                    payment.value = editText.getText().toString();
                    paymentSelectedListener.onPaymentSelected(PaymentFragment.this, payment);
                }, R.string.label_cancel, null);
                return;
            }

            // Any other or missing popupType reports the method straight away.
            paymentSelectedListener.onPaymentSelected(this, payment);

        });

        return rootView;
    }

}
