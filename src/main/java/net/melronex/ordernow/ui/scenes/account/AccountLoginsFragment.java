/*
 * Lists the venues the user can log in to and starts a user login session for the chosen one.
 * OrderManager.loadShops is triggered from the empty-state view's click handler. That view is
 * clicked once in code when the view is created, so the same handler serves as the first load and
 * as tap-to-retry. If a shop is already open, picking a venue first asks to check it out, and the
 * new profile is activated only after checkout succeeds. Rows show the venue's title and address
 * and a logo fetched through WebsiteConnector, or its theme colour when there is no logo.
 */
package net.melronex.ordernow.ui.scenes.account;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import java.util.ArrayList;

import app.net.WebsiteConnector;

import net.melronex.appcore.ui.view.CustomRecyclerView;
import net.melronex.ordernow.api.OrderManager;
import net.melronex.ordernow.model.Venue;
import net.melronex.ordernow.ui.scenes.BaseFragment;
import net.melronex.ordernow.ui.utils.LoadingView;
import net.melronex.ordernow_taurus.R;

import strings.runtime.store.PhraseStore;

public class AccountLoginsFragment extends BaseFragment {

    /**
     * Shared by the adapter and the click handlers; it is cleared and refilled on each reload.
     */
    private ArrayList<Venue> logins = new ArrayList<>();
    private LoadingView loadingView;
    private CustomRecyclerView loginsList;
    private LoginsAdapter adapter;
    private View emptyView;

    /**
     * Starts a session for the venue's uid. On success it refreshes the menu tint, turns off
     * automatic scanning, resets the order and menu tab stacks and selects the menu tab. On error
     * it only shows an alert.
     */
    public void activateProfile(Venue venue)
    {
        loadingView.showWithMessage(R.string.profile_operationMode_start_starting);

        OrderManager.getInstance().startUserLoginSession(activity, venue.uid, new OrderManager.ResultCallback<Boolean>()
        {
            @Override
            public void onResult(String error, Boolean success)
            {
                activity.runOnUiThread(() ->
                {
                    loadingView.hide();

                    if (error != null)
                    {
                        activity.showAlert(error);
                    }
                    else
                    {
                        activity.refreshMenuTint();

                        activity.automaticScanner = false;
                        // Both stacks are cleared before the menu tab is selected, so no screen
                        // from the previous profile stays on them.
                        activity.clearStack(R.id.navigation_order);
                        activity.clearStack(R.id.navigation_menu);
                        activity.bottomNav.setSelectedItemId(R.id.navigation_menu);

                    }
                });
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        title = activity.getString(R.string.account_logins);
        activity.setTitle(title);

        View rootView = inflater.inflate(R.layout.fragment_account_logins, container, false);

        emptyView = rootView.findViewById(R.id.logins_empty);

        loginsList = rootView.findViewById(R.id.logins_list);
        loginsList.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        adapter = new LoginsAdapter();
        loginsList.setAdapter(adapter);

        loadingView = rootView.findViewById(R.id.logins_loading);

        // Also serves as the reload action. The list is cleared and the loader shown before
        // notifying, so getItemCount keeps the empty view hidden during the request.
        emptyView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                logins.clear();

                loadingView.showWithMessage(R.string.account_logins_loading);
                adapter.notifyDataSetChanged();

                OrderManager.getInstance().loadShops(activity, new OrderManager.ResultCallback<ArrayList<Venue>>()
                {
                    @Override
                    public void onResult(String error, ArrayList<Venue> venues)
                    {
                        activity.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                loadingView.hide();

                                // On failure the error is shown. The loader is already hidden, so
                                // the refresh below makes the empty view visible again for another
                                // tap.
                                if (error == null && venues != null)
                                {
                                    logins.addAll(venues);
                                }
                                else
                                {
                                    activity.showAlert(error);
                                }

                                adapter.notifyDataSetChanged();

                            }
                        });
                    }
                });
            }
        });

        // Rows map one to one onto logins, so the position indexes it directly.
        loginsList.setOnItemClickListener((row, position) ->
        {
            final Venue venue = logins.get(position);
            // An open shop has to be checked out first; the confirmation text names it by its
            // title.
            if (OrderManager.getInstance().currentShop != null)
            {
                activity.showConfirmDialog(getString(R.string.profile_operationMode_start_confirm_checkout, OrderManager.getInstance().currentShop.title),
                        R.string.label_submit, (dialog, which) ->
                            {
                                loadingView.showWithMessage(R.string.order_checkingOut);
                                OrderManager.getInstance().checkout(activity, (error, msg) ->
                                        activity.runOnUiThread(() ->
                                        {
                                            // On success the loader stays visible, and
                                            // activateProfile replaces its message and hides it
                                            // when the session result arrives.
                                            if (error != null)
                                            {
                                                loadingView.hide();
                                                activity.showAlert(error);
                                            }
                                            else
                                            {
                                                // PhraseStore.reword is applied to the activity's
                                                // content view before the new profile is started.
                                                PhraseStore.reword(activity.getWindow ().getDecorView().findViewById(android.R.id.content));

                                                // The profile is activated only once the open
                                                // shop is checked out.
                                                activateProfile(venue);
                                            }
                                        }));
                            }, R.string.label_cancel, new NoOpDialogListener(AccountLoginsFragment.this));
            }
            else
            {
                activateProfile(venue);
            }
        });

        // Runs the first load through the empty view's handler.
        emptyView.callOnClick();

        return rootView;
    }

    /**
     * Binds one venue row per entry of logins; getItemCount also controls the empty view.
     */
    public class LoginsAdapter extends CustomRecyclerView.HeaderFooterAdapter<CustomRecyclerView.SimpleViewHolder>
    {
        private LayoutInflater inflater = LayoutInflater.from(activity);

        @Override
        public CustomRecyclerView.SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            return new CustomRecyclerView.SimpleViewHolder(inflater.inflate(R.layout.view_account_login, parent, false));
        }

        @Override
        public void onBindViewHolder(CustomRecyclerView.SimpleViewHolder holder, final int position)
        {
            final Venue shop = logins.get(position);

            // set the title and address
            View view = holder.itemView;
            ((TextView) view.findViewById(R.id.menu_header_title)).setText(shop.title);
            ((TextView) view.findViewById(R.id.menu_header_subtitle)).setText(shop.address);

            final ImageView logoView = view.findViewById(R.id.menu_header_logo);
            final ProgressBar progressBar = view.findViewById(R.id.menu_header_logo_loading);
            // The tag records the position this view was bound for, and the download callback
            // checks it.
            logoView.setTag(position);
            if (shop.logoUrl != null && !shop.logoUrl.isEmpty())
            {
                // With no bitmap on the venue yet, the logo is hidden and the spinner shown while
                // the file is fetched using the URL and the venue's lastModified value.
                if (shop.logo == null)
                {
                    logoView.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);

                    WebsiteConnector.getInstance().fetchFile(activity, shop.logoUrl, shop.lastModified, new WebsiteConnector.DownloadCallback()
                    {
                        @Override
                        public void onStart()
                        {

                        }

                        @Override
                        public void onResult(String error, String path)
                        {
                            activity.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // the view may have been recycled for another row meanwhile
                                    if ((Integer) logoView.getTag() == position)
                                    {
                                        boolean useThemeColor = true;

                                        // The theme colour is used when the download reports an
                                        // error or loadFromFile, called with the view's measured
                                        // width, returns no bitmap.
                                        if (error == null)
                                        {
                                            Bitmap bitmap = OrderManager.getInstance().loadFromFile(activity, path, logoView.getMeasuredWidth());
                                            if (bitmap != null)
                                            {
                                                logoView.setBackground(null);
                                                logoView.setImageBitmap(bitmap);

                                                useThemeColor = false;
                                            }
                                        }

                                        if (useThemeColor)
                                        {
                                            logoView.setImageBitmap(null);
                                            logoView.setBackgroundColor(shop.themeColor);
                                        }

                                        logoView.setVisibility(View.VISIBLE);
                                        progressBar.setVisibility(View.GONE);
                                    }
                                }
                            });
                        }
                    });
                    // Returns early so that the spinner stays visible until the download callback
                    // hides it.
                    return;
                }
                else
                {
                    // The background is cleared so that a theme colour from an earlier bind does
                    // not show behind the logo.
                    logoView.setBackground(null);
                    logoView.setImageBitmap(shop.logo);
                    logoView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                // Without a logo URL the row shows the venue's theme colour instead of an image.
                logoView.setImageBitmap(null);
                logoView.setBackgroundColor(shop.themeColor);
                logoView.setVisibility(View.VISIBLE);
            }

            // Hides the spinner in both cases that bind without a download.
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public int getItemCount()
        {
            int count = logins.size();

            // The empty view is shown only when there are no venues and no load is in progress;
            // for example, 0 venues with the loader visible keep it hidden.
            emptyView.setVisibility(count == 0 && loadingView.getVisibility() != View.VISIBLE ? View.VISIBLE : View.GONE);

            return count;
        }
    }
}
