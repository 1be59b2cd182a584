/*
 * Shows the consumer's saved addresses, loads them through OrderManager when the view is created,
 * and lets the user pick one or, in edit mode, add, edit or delete entries. The host's button
 * flips the shared editing flag, which changes the item count, the row controls and what a tap
 * does. Add and edit open AccountAddressActivity with the address as JSON under request code 9834,
 * and onActivityResult parses the returned JSON. It either merges it into the row named by
 * editIndex or appends it. A deletion removes the row only after OrderManager reports success.
 */
package net.melronex.ordernow.ui.scenes.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import java.util.ArrayList;

import net.melronex.appcore.ui.view.CustomRecyclerView;
import net.melronex.ordernow.api.OrderManager;
import net.melronex.ordernow.model.ConsumerAddress;
import net.melronex.ordernow.ui.scenes.BaseFragment;
import net.melronex.ordernow.ui.utils.LoadingView;
import net.melronex.ordernow_taurus.R;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountAddressesFragment extends BaseFragment {

    /**
     * Called when a row is tapped outside edit mode; it stays null with the no-argument
     * constructor, and then such taps do nothing.
     */
    private AddressSelectListener selectListener = null;
    /**
     * Backing list for the adapter; it is created empty in onCreateView and filled asynchronously,
     * so it is null until the view has been created.
     */
    private ArrayList<ConsumerAddress> addresses;
    private View rootView;
    private LoadingView loadingView;
    /**
     * When true, the list gets one extra trailing add-address row and every address row shows its
     * edit and delete controls.
     */
    private boolean editing = false;
    /**
     * Row that the next address-screen result applies to; -1, or any other index outside the list,
     * makes onActivityResult append a new address instead.
     */
    private int editIndex;
    private AddressAdapter adapter;

    public AccountAddressesFragment()
    {

    }

    public AccountAddressesFragment(AddressSelectListener listener)
    {
        this.selectListener = listener;
    }

    /**
     * Turns the host-provided button into the Modify/Done toggle and returns true to claim it.
     * Each tap flips editing and redraws the whole list, because the item count and every row's
     * controls depend on the flag.
     */
    @Override
    public boolean handleButton(Context c, Button button)
    {
        button.setText(editing ? R.string.label_done : R.string.label_modify);
        button.setTextColor(OrderManager.colorBackground);
        button.setOnClickListener(view -> {

            editing = !editing;
            button.setText(editing ? R.string.label_done : R.string.label_modify);
            adapter.notifyDataSetChanged();

        });

        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only confirmed results from the address screen launched with this request code are
        // applied; a cancelled result leaves both the list and editIndex unchanged.
        if (requestCode == 9834 && resultCode == Activity.RESULT_OK) {

            String addressJson = null;
            if (data != null && data.hasExtra("address")) {

                addressJson = data.getStringExtra("address");
            }

            // A missing or empty extra skips parsing, but editIndex is still reset and the list
            // still refreshed below.
            if (addressJson != null && !addressJson.isEmpty()) {

                try {

                    JSONObject json = new JSONObject(addressJson);
                    // Example: with three addresses, editIndex 1 updates the second address in
                    // place from the JSON, while editIndex -1 or 3 builds a new address and
                    // appends it.
                    if (editIndex >= 0 && editIndex < addresses.size()) {
                        addresses.get(editIndex).fillFrom(json);
                    } else {
                        ConsumerAddress consumerAddress = ConsumerAddress.fromJson(json);
                        addresses.add(consumerAddress);
                    }

                } catch (JSONException e) {

                    // A malformed result is only logged, and the list keeps its previous contents.
                    Log.e(AccountAddressesFragment.class.getName(), "Unable to parse address: " + e.toString(), e);

                }
            }

            // Reset so that a later result cannot be applied to the same row again.
            editIndex = -1;
            adapter.notifyDataSetChanged();

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        title = activity.getString(R.string.profile_myAddressesButton);
        activity.setTitle(title);

        rootView = inflater.inflate(R.layout.fragment_account_my_addresses, container, false);

        loadingView = rootView.findViewById(R.id.orders_loading);

        CustomRecyclerView recycler = rootView.findViewById(R.id.list);
        // Kept in a field so that handleButton and onActivityResult can refresh the same adapter.
        recycler.setAdapter(adapter = new AddressAdapter());

        LinearLayoutManager llm = new LinearLayoutManager(activity);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recycler.setLayoutManager(llm);
        // Position i equal to addresses.size() can only be the trailing add row, which exists only
        // in edit mode, so the first branch tests both conditions.
        recycler.setOnItemClickListener((v, i) -> {

            Intent intent;
            if (editing && i == addresses.size()) {

                editIndex = -1;
                intent = new Intent(activity, AccountAddressActivity.class);
                // A fresh ConsumerAddress serialised to JSON gives the address screen an empty
                // form, and editIndex -1 makes its result be appended.
                intent.putExtra("address", new ConsumerAddress().toJson().toString());
                startActivityForResult(intent, 9834);

            } else {

                ConsumerAddress address = addresses.get(i);
                if (editing) {

                    // Remembers the row so that onActivityResult updates it in place rather than
                    // appending.
                    editIndex = i;
                    intent = new Intent(activity, AccountAddressActivity.class);
                    intent.putExtra("address", address.toJson().toString());
                    startActivityForResult(intent, 9834);

                } else {

                    // selecting the address
                    editIndex = -1;
                    if (selectListener != null)
                        selectListener.onAddressSelected(AccountAddressesFragment.this, address);

                }
            }
        });

        loadingView.showWithMessage(R.string.profile_myOrders_loading);

        // A new list is made on each view creation and refilled by the load below, so entries from
        // an earlier view are not added twice.
        addresses = new ArrayList<ConsumerAddress>();

        // The result is handled on the UI thread because it changes the list and the views.
        OrderManager.getInstance().loadAddresses(activity, (String error, ArrayList<ConsumerAddress> result) -> {
            activity.runOnUiThread(() -> {

                loadingView.hide();
                // On failure the list stays empty and the error is shown; the refresh below still
                // runs, so getItemCount can show the empty placeholder.
                if (error == null && result != null) {
                    addresses.addAll(result);
                } else {
                    activity.showAlert(error);
                }

                recycler.getAdapter().notifyDataSetChanged();

            });
        });

        return rootView;
    }

    /**
     * Implemented by whoever opens this list to pick an address; it receives both the reporting
     * fragment and the chosen address.
     */
    public interface AddressSelectListener {
        void onAddressSelected(AccountAddressesFragment addressesFragment, ConsumerAddress address);
    }

    /**
     * Reads the fragment's addresses and editing fields directly; view type 1 is an address row
     * and type 2 is the trailing add row.
     */
    public class AddressAdapter extends CustomRecyclerView.HeaderFooterAdapter<CustomRecyclerView.SimpleViewHolder>
    {
        private LayoutInflater inflater = LayoutInflater.from(activity);

        @Override
        public int getItemCount() {
            // Example: two addresses in edit mode give 3 items, while no addresses outside edit
            // mode give 0 and show the empty placeholder. The placeholder is toggled as a side
            // effect every time the count is queried.
            int count = addresses.size() + (editing ? 1 : 0);
            rootView.findViewById(R.id.orders_empty).setVisibility(count == 0 ? View.VISIBLE : View.GONE);
            return count;
        }

        @Override
        public int getItemViewType(int position)
        {
            // Any position past the last address can only be the add row.
            return position < addresses.size() ? 1 : 2;
        }

        @Override
        public void onBindViewHolder(CustomRecyclerView.SimpleViewHolder holder, final int position)
        {
            if (getItemViewType(position) == 1)
            {
                final ConsumerAddress address = addresses.get(position);

                View itemView = holder.itemView;
                // A named address shows its name as the title and the full address below it. An
                // unnamed one shows its address field as the title and formatAddress output below.
                if (address.name != null && !address.name.isEmpty()) {
                    ((TextView) itemView.findViewById(R.id.title)).setText(address.name);
                    ((TextView) itemView.findViewById(R.id.text)).setText(address.getFullAddress(getContext()));
                } else {
                    ((TextView) itemView.findViewById(R.id.title)).setText(address.address);
                    ((TextView) itemView.findViewById(R.id.text)).setText(address.formatAddress(getContext(), false));
                }

                // Notes visibility is set in both branches because a recycled view may still carry
                // the state of another row.
                if (address.notes == null || address.notes.isEmpty()) {

                    itemView.findViewById(R.id.notes).setVisibility(View.GONE);
                } else {

                    itemView.findViewById(R.id.notes).setVisibility(View.VISIBLE);
                    ((TextView) itemView.findViewById(R.id.notes)).setText(address.notes);
                }

                // Set on every bind so that a recycled view matches the current mode.
                itemView.findViewById(R.id.edit).setVisibility(editing ? View.VISIBLE : View.GONE);
                itemView.findViewById(R.id.delete).setVisibility(editing ? View.VISIBLE : View.GONE);
                // The row index is looked up when the button is tapped rather than taken from
                // position, so it still matches if rows were removed after binding.
                itemView.findViewById(R.id.edit).setOnClickListener(v -> {

                    Intent intent = new Intent(activity, AccountAddressActivity.class);
                    intent.putExtra("address", address.toJson().toString());
                    // This is started on the activity, not the fragment; editIndex names the row
                    // that the result updates.
                    editIndex = addresses.indexOf(address);
                    activity.startActivityForResult(intent, 9834);
                    activity.overridePendingTransition(R.anim.slide_in, R.anim.none);
                });

                itemView.findViewById(R.id.delete).setOnClickListener(v -> {

                    // Deletion starts only after the user confirms; the cancel button is given no
                    // listener.
                    activity.showConfirmDialog(getString(R.string.profile_myAddresses_deleteConfirm), R.string.label_remove, (d, w) -> {

                        loadingView.showWithMessage(R.string.profile_myAddresses_deleting);
                        OrderManager.getInstance().deleteAddress(activity, address, (error, result) -> {
                            activity.runOnUiThread(() -> {

                                loadingView.hide();
                                // result is a Boolean that may be null, so only an explicit true
                                // with no error removes the row.
                                if (error == null && result != null && result) {

                                    // Removed by object rather than by position, so the correct
                                    // entry goes even if the list changed while the request was
                                    // running.
                                    addresses.remove(address);
                                    notifyDataSetChanged();
                                } else {

                                    activity.showAlert(error);
                                }
                            });
                        });
                    }, R.string.label_cancel, null);
                });
            }
        }

        @Override
        public CustomRecyclerView.SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // View type 1 inflates an address row; any other type inflates the add-address row.
            int layout = viewType == 1 ?
                    R.layout.view_account_address :
                    R.layout.view_account_address_add_address;

            return new CustomRecyclerView.SimpleViewHolder(inflater.inflate(layout, parent, false));
        }
    }
}
