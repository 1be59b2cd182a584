/*
 * Shows the screen where a user scans a QR code or picks a remote order type, then turns the
 * result into a checked-in session and opens the menu tab. onCreateView reads the
 * automatic_scanner argument. It then either calls resumePendingFlow directly (test build or
 * partner id) or calls loadScanScreen, which loads the user's modes and sets up the buttons before
 * resuming. resumePendingFlow picks one path from state held in the OrderManager singleton: a
 * stored session URI, a consumer session to check into, a valid saved session, or opening the
 * scanner. handleScanResult gets a location unless the order is tableless, loads the session and
 * then the menu, and on failure restores the title, loader and bottom navigation. The scanner and
 * notification activities report back through onActivityResult, told apart by two request codes.
 */
package net.melronex.ordernow.ui.scenes.menu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import common.ui.view.ViewUtils;
import net.melronex.ordernow.api.OrderManager;
import net.melronex.ordernow.model.Article;
import net.melronex.ordernow.ui.scenes.account.AccountLoginFragment;
import net.melronex.ordernow.ui.scenes.account.ShopsFragment;
import net.melronex.ordernow.ui.scenes.BaseFragment;
import net.melronex.ordernow.ui.scenes.notification.NotificationActivity;
import net.melronex.ordernow.ui.utils.LoadingView;
import net.melronex.ordernow_taurus.R;

public class MenuScanFragment extends BaseFragment {
    /**
     * Request codes that onActivityResult uses to tell the scanner's result, whose data URI is the
     * scanned code, from the notification screen's result.
     */
    private static int REQUEST_SCANNER = 101;
    private static int REQUEST_NOTIFICATION = 102;
    private View rootView;
    private TextView nameView;
    private TextView titleView;
    private View modeEmptyView;
    private LoadingView loadingView;
    /**
     * Stays null until onCreateView reads the argument, so a value already held by this fragment
     * instance is not overwritten when the view is recreated. When true, resumePendingFlow opens
     * the scanner once and then sets it back to false.
     */
    private Boolean automaticScanner = null;

    /**
     * Hides the error and title, shows the loader, and asks OrderManager for the user's modes. The
     * screen is only set up when there is no error and isTaurus is true; any other answer shows
     * the error view, and tapping that view calls this method again.
     */
    public void loadScanScreen() {
        rootView.findViewById(R.id.menu_scan_error).setVisibility(View.GONE);
        rootView.findViewById(R.id.menu_scan_title).setVisibility(View.GONE);
        rootView.findViewById(R.id.holder).setVisibility(View.VISIBLE);
        loadingView.show();
        OrderManager.getInstance().loadUserModes(activity, (error, isTaurus) -> activity.runOnUiThread(() -> {
            loadingView.hide();
            if (error == null && isTaurus != null && isTaurus) {
                automaticScanner = false;
                // Take-away or delivery being available means remote ordering is possible. Without
                // codes the qrId is stored as sessionUri with isTableless set, so
                // resumePendingFlow below handles it at once as if it had been scanned.
                if (OrderManager.getInstance().optionTakeAway || OrderManager.getInstance().optionDelivery) {
                    if (!OrderManager.getInstance().optionCodes) {
                        titleView.setText("");
                        rootView.findViewById(R.id.menu_scan_intro).setVisibility(View.INVISIBLE);
                        OrderManager.getInstance().isTableless = true;
                        OrderManager.getInstance().sessionUri = Uri.parse(OrderManager.getInstance().qrId);
                    } else {
                        // With codes, the remote button's label names the single option available.
                        // Only take-away gives the take-away label, only delivery gives the
                        // delivery label, and with both the button keeps its layout text.
                        if (!OrderManager.getInstance().optionDelivery) {
                            rootView.findViewById(R.id.menu_scan_title).setVisibility(View.VISIBLE);
                            ((TextView)rootView.findViewById(R.id.menu_scan_title)).setText(R.string.menu_scan_introText);
                            ((Button)rootView.findViewById(R.id.menu_scan_remote)).setText(R.string.order_type_takeAway);
                        } else if (OrderManager.getInstance().optionTakeAway) {
                            // Both take-away and delivery are offered, so only the intro title is
                            // shown.
                            rootView.findViewById(R.id.menu_scan_title).setVisibility(View.VISIBLE);
                            ((TextView)rootView.findViewById(R.id.menu_scan_title)).setText(R.string.menu_scan_introText);
                        } else {
                            // Only delivery is offered.
                            rootView.findViewById(R.id.menu_scan_title).setVisibility(View.VISIBLE);
                            ((TextView)rootView.findViewById(R.id.menu_scan_title)).setText(R.string.menu_scan_introText);
                            ((Button)rootView.findViewById(R.id.menu_scan_remote)).setText(R.string.order_type_delivery);
                        }
                    }
                } else {
                    // No remote option leaves scanning as the only way in, so the scanner opens
                    // automatically and the scan button shows only the large QR drawable.
                    automaticScanner = true;

                    rootView.findViewById(R.id.menu_scan_introLabel).setVisibility(View.GONE);
                    rootView.findViewById(R.id.menu_scan_introLabel_divider).setVisibility(View.GONE);
                    rootView.findViewById(R.id.menu_scan_introLabel_divider_2).setVisibility(View.GONE);
                    rootView.findViewById(R.id.menu_scan_remote).setVisibility(View.GONE);
                    Button scanButton = rootView.findViewById(R.id.menu_scan_scan);
                    scanButton.setText("");
                    scanButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.qr_order_now_big, 0, 0);
                    scanButton.setCompoundDrawablePadding(0);
                    titleView.setText(R.string.menu_scan_title);

                    rootView.findViewById(R.id.menu_scan_title).setVisibility(View.VISIBLE);
                }
                // Both listeners are attached on every successful mode load, whichever branch
                // above ran.
                rootView.findViewById(R.id.menu_scan_scan).setOnClickListener((o) -> {
                    Intent scanner = new Intent(activity, ScannerActivity.class);
                    activity.startActivityForResult(scanner, REQUEST_SCANNER);
                });
                // The remote button treats qrId as the scanned URI. With isTableless set,
                // handleScanResult skips the location request.
                rootView.findViewById(R.id.menu_scan_remote).setOnClickListener((o) -> {
                    OrderManager.getInstance().isTableless = true;
                    handleScanResult(Uri.parse(OrderManager.getInstance().qrId));
                });

                // Runs after automaticScanner is decided, so in scan-only mode the scanner opens
                // straight away when no session is pending.
                resumePendingFlow();
            } else {
                rootView.findViewById(R.id.menu_scan_error).setVisibility(View.VISIBLE);
            }
        }));
    }

    /**
     * Checks pending state in a fixed order: a stored session URI, then an existing consumer
     * session, then a saved valid session or the scanner. When a current shop is already set and
     * neither of the first two cases applies, it does nothing.
     */
    public void resumePendingFlow() {
        if (OrderManager.getInstance().sessionUri != null) {
            // The endSession callback ignores its error and ended values and always goes on to
            // handle the stored URI.
            OrderManager.getInstance().endSession(activity, (error, ended) -> activity.runOnUiThread(() -> {
                // handleScanResult reads isTableless synchronously before the next line clears it.
                // The tableless flag therefore applies to this one call only, and sessionUri is
                // consumed so it is not replayed.
                handleScanResult(OrderManager.getInstance().sessionUri);
                OrderManager.getInstance().isTableless = false;
                OrderManager.getInstance().sessionUri = null;
            }));
        } else if (OrderManager.getInstance().consumer != null && OrderManager.getInstance().consumer.session != null) {
            // A consumer with a session is checked in through the login path instead of by
            // scanning, and automatic scanning is turned off.
            checkInOrder();
            automaticScanner = false;
        } else if (OrderManager.getInstance().currentShop == null) {
            if (OrderManager.getInstance().hasValidSession(activity)) {
                // A null URI is passed on to loadSession, which relies on the saved session.
                handleScanResult(null);
            } else {
                rootView.findViewById(R.id.holder).setVisibility(View.VISIBLE);
                // Unboxing is safe here because onCreateView always leaves this non-null. It is
                // cleared before launching so the scanner opens only once.
                if (automaticScanner) {
                    automaticScanner = false;
                    Intent scanner = new Intent(activity, ScannerActivity.class);
                    activity.startActivityForResult(scanner, REQUEST_SCANNER);
                }
            }
        }
    }

    /**
     * Turns the activity's button into a link to the user's own shops (my_shops set to true). The
     * return value is OrderManager.isTestBuild.
     */
    @Override
    public boolean handleButton(Context context, Button button) {
        button.setText(R.string.order_shops);
        button.setTextColor(OrderManager.colorBackground);
        button.setOnClickListener((v) -> {
            ShopsFragment fragment = new ShopsFragment();
            Bundle args = new Bundle();
            args.putBoolean("my_shops", true);
            fragment.setArguments(args);
            activity.pushFragment(fragment);
        });
        return OrderManager.isTestBuild;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled scan is ignored, and the screen stays as it was.
        if (requestCode == REQUEST_SCANNER) {
            if (resultCode == Activity.RESULT_OK) {
                // Expects the scanner to return an Intent on RESULT_OK; a null data here would
                // throw.
                Uri uri = data.getData();
                handleScanResult(uri);
            }
        } else if (requestCode == REQUEST_NOTIFICATION) {
            // After the notification screen closes, a partner build goes back, a test build
            // without a partner id does nothing, and any other build shows the retry error view.
            if (OrderManager.isTestBuild || OrderManager.partnerId != null) {
                if (OrderManager.partnerId != null) {
                    activity.goBack();
                }
            } else {
                rootView.findViewById(R.id.menu_scan_error).setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The holder stays invisible until one of the flows below decides what to show.
        title = activity.getString(R.string.app_name);
        activity.setTitle(title);

        rootView = inflater.inflate(R.layout.fragment_menu_scan, container, false);
        rootView.findViewById(R.id.holder).setVisibility(View.INVISIBLE);

        loadingView = rootView.findViewById(R.id.menu_scan_loading);
        loadingView.setColor(ContextCompat.getColor(activity, R.color.colorPrimary));
        nameView = rootView.findViewById(R.id.menu_scan_name);
        titleView = rootView.findViewById(R.id.menu_scan_title);
        nameView.setText(null);
        modeEmptyView = rootView.findViewById(R.id.menu_scan_operationModeEmpty);

        Bundle args = getArguments();
        if (args != null) {
            // The argument is only applied when automaticScanner is still null, so a value set
            // earlier on this instance wins.
            if (args.containsKey("automatic_scanner") && automaticScanner == null) {
                automaticScanner = args.getBoolean("automatic_scanner");
            }
        }

        if (automaticScanner == null) {
            automaticScanner = false;
        }

        // The error view is the retry target that reloads the modes.
        rootView.findViewById(R.id.menu_scan_error).setOnClickListener((o) -> {
            loadScanScreen();
        });

        // Test and partner builds skip loading the user's modes. They get the scan-only layout,
        // but automaticScanner keeps the value from the arguments instead of being forced to true.
        if (OrderManager.isTestBuild || OrderManager.partnerId != null) {
            rootView.findViewById(R.id.menu_scan_introLabel).setVisibility(View.GONE);
            rootView.findViewById(R.id.menu_scan_introLabel_divider).setVisibility(View.GONE);
            rootView.findViewById(R.id.menu_scan_introLabel_divider_2).setVisibility(View.GONE);
            rootView.findViewById(R.id.menu_scan_remote).setVisibility(View.GONE);
            Button scanButton = rootView.findViewById(R.id.menu_scan_scan);
            scanButton.setText("");
            scanButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.qr_order_now_big, 0, 0);
            scanButton.setCompoundDrawablePadding(0);
            titleView.setText(R.string.menu_scan_title);

            rootView.findViewById(R.id.menu_scan_scan).setOnClickListener((o) -> {
                Intent scanner = new Intent(activity, ScannerActivity.class);
                activity.startActivityForResult(scanner, REQUEST_SCANNER);
            });
            resumePendingFlow();
        } else {
            loadScanScreen();
        }
        return rootView;
    }

    /**
     * Compares the current shop's uid with the session's userUid. If they match, the menu opens
     * directly. A different shop is checked out first, and a missing shop only needs a check-in.
     * On failure, modeEmptyView becomes a retry button that calls this method again.
     */
    public void checkInOrder() {
        automaticScanner = false;
        modeEmptyView.setVisibility(View.GONE);
        rootView.findViewById(R.id.holder).setVisibility(View.VISIBLE);
        // Needs consumer and consumer.session to be non-null whenever a current shop is set.
        // resumePendingFlow checks both before calling this method.
        if (OrderManager.getInstance().currentShop == null || OrderManager.getInstance().currentShop.uid.compareTo(OrderManager.getInstance().consumer.session.userUid) != 0) {
            if (OrderManager.getInstance().currentShop != null) {
                titleView.setText(R.string.order_checkingOut);
                titleView.setVisibility(View.VISIBLE);
                loadingView.show();
                // A checkout error is shown as an alert, but check-in still runs afterwards.
                OrderManager.getInstance().checkout(activity, (checkoutError, checkedOut) -> activity.runOnUiThread(() -> {
                    if (checkoutError != null) {
                        activity.showAlert(checkoutError);
                    }
                    titleView.setText(R.string.order_checkingIn);
                    OrderManager.getInstance().checkinUserLogin(activity, (checkInError, checkedIn) -> activity.runOnUiThread(() -> {
                        // In this branch the view is reset before the error check on both
                        // outcomes. The no-shop branch below resets it only on error.
                        ViewUtils.resetView(activity.getWindow().getDecorView().findViewById(android.R.id.content));
                        loadingView.hide();
                        titleView.setText("");
                        if (checkInError != null) {
                            activity.showAlert(checkInError);
                            modeEmptyView.setVisibility(View.VISIBLE);
                            modeEmptyView.setOnClickListener((o) -> checkInOrder());
                        } else {
                            openMenu();
                        }
                    }));
                }));

            } else {
                loadingView.show();
                titleView.setText(R.string.order_checkingIn);
                OrderManager.getInstance().checkinUserLogin(activity, new OrderManager.ResultCallback<Boolean>() {
                    @Override
                    public void onResult(String error, Boolean checkedIn) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadingView.hide();
                                titleView.setText("");
                                if (error != null) {
                                    ViewUtils.resetView(activity.getWindow().getDecorView().findViewById(android.R.id.content));
                                    activity.showAlert(error);
                                    modeEmptyView.setVisibility(View.VISIBLE);
                                    modeEmptyView.setOnClickListener((o) -> checkInOrder());
                                } else {
                                    openMenu();
                                }
                            }
                        });
                    }
                });
            }
        } else {
            openMenu();
        }
    }

    /**
     * Needs OrderManager's currentShop to be non-null, because its themeColor tints the
     * navigation.
     */
    public void openMenu() {
        MenuFragment fragment = new MenuFragment();
        activity.applyNavigationTint(null, OrderManager.getInstance().currentShop.themeColor);
        // The menu goes on the menu tab, even when the user chose another tab before the answer.
        activity.replaceFragmentIn(fragment, R.id.navigation_menu);
    }

    /**
     * Disables the bottom navigation for the whole request and remembers the current title. Every
     * non-partner failure path restores that title and re-enables the navigation.
     */
    public void handleScanResult(Uri uri) {
        loadingView.setColor(ContextCompat.getColor(activity, R.color.colorPrimary));
        loadingView.show();
        activity.bottomNav.setEnabled(false);
        String initialTitle = titleView.getText().toString();
        OrderManager.LocationCallback completionBlock = (location) -> {
            titleView.setText(R.string.order_checkingIn);
            // The flag is cleared before loading the session, so the next scan asks for a location
            // again unless something sets the flag first.
            OrderManager.getInstance().isTableless = false;
            OrderManager.getInstance().loadSession(activity, uri, (error, venue) -> {
                // The session callback can arrive after the activity is gone. Returning here keeps
                // it from touching views or an activity that no longer belong to this screen; a
                // tab left meanwhile still gets its menu on the tab's stack.
                if (activity.isDestroyed()) {
                    return;
                }
                // The UI update is posted to the main thread while loadMenu starts right away from
                // the callback's thread, so the two run side by side.
                if (error == null && venue != null) {
                    activity.runOnUiThread(() -> {
                        ViewUtils.resetView(activity.getWindow().getDecorView().findViewById(android.R.id.content));
                        rootView.findViewById(R.id.holder).setVisibility(View.VISIBLE);
                        nameView.setText(venue.title);
                        titleView.setText(R.string.menu_scan_loading);
                        loadingView.setColor(venue.themeColor);
                        activity.applyNavigationTint(null, venue.themeColor);
                    });
                    OrderManager.getInstance().loadMenu(activity, venue, (menuError, menu) -> activity.runOnUiThread(() -> {
                        if (activity.isDestroyed()) {
                            return;
                        }
                        // On a menu failure the session is checked out before the alert. The two
                        // branches differ only in the message: a fixed resource when no error text
                        // came back, or the error text itself.
                        if (menuError == null && menu != null) {
                            activity.replaceFragmentIn(new MenuFragment(), R.id.navigation_menu);
                        } else {
                            if (menuError == null) {
                                OrderManager.getInstance().checkout(activity, (checkoutError, checkedOut) -> {
                                    activity.runOnUiThread(() -> {
                                        activity.applyNavigationTint(null, Color.WHITE);
                                        activity.showAlertResWithListener(R.string.connector_requestError, (dialogInterface, i) -> {
                                            if (OrderManager.partnerId != null) {
                                                activity.goBack();
                                            } else {
                                                rootView.findViewById(R.id.menu_scan_error).setVisibility(View.VISIBLE);
                                            }
                                        });
                                    });
                                });
                            } else {
                                OrderManager.getInstance().checkout(activity, (checkoutError, checkedOut) -> {
                                    activity.runOnUiThread(() -> {
                                        activity.applyNavigationTint(null, Color.WHITE);
                                        activity.showAlertWithListener(menuError, (dialogInterface, i) -> {
                                            if (OrderManager.partnerId != null) {
                                                activity.goBack();
                                            } else {
                                                rootView.findViewById(R.id.menu_scan_error).setVisibility(View.VISIBLE);
                                            }
                                        });
                                    });
                                });
                            }
                            // Non-partner builds restore the screen right away, before checkout
                            // finishes. Partner builds keep the loading state, because dismissing
                            // the alert leaves the screen anyway.
                            if (OrderManager.partnerId == null) {
                                activity.bottomNav.setEnabled(true);
                                nameView.setText(null);
                                titleView.setText(initialTitle);
                                loadingView.hide();
                            }
                        }
                    }));
                } else {
                    // A login requirement is detected by exact equality with the localized
                    // order_loginRequired string, so any other wording falls through to the
                    // generic error path.
                    if (error != null && error.compareTo(activity.getString(R.string.order_loginRequired)) == 0) {
                        activity.runOnUiThread(() -> {
                            rootView.findViewById(R.id.holder).setVisibility(View.VISIBLE);
                            activity.bottomNav.setEnabled(true);
                            activity.applyNavigationTint(null, Color.WHITE);
                            loadingView.hide();
                            nameView.setText(null);
                            titleView.setText(initialTitle);
                            // Set before the dialog so that a successful login pops the login
                            // screen and retries the same URI. A failed login only shows its
                            // error.
                            OrderManager.getInstance().sessionListener = (loginError, loggedIn) -> {
                                if (loginError == null && loggedIn) {
                                    activity.goBack();
                                    activity.overridePendingTransition(R.anim.none, R.anim.slide_out);
                                    handleScanResult(uri);
                                } else {
                                    activity.showAlert(loginError);
                                }
                            };
                            // OK opens the login screen with a slide-in animation, while Cancel
                            // leaves the restored scan screen as it is.
                            activity.showConfirmDialog(error, R.string.label_ok, (dialogInterface, i) -> {
                                AccountLoginFragment fragment = new AccountLoginFragment();
                                activity.pushFragment(fragment);
                                activity.overridePendingTransition(R.anim.slide_in, R.anim.none);
                            }, R.string.label_cancel, null);
                        });
                    } else {
                        activity.runOnUiThread(() -> {
                            // A partner build only alerts when there is no venue and then goes
                            // back. A test build restores the screen and shows a plain alert.
                            // Other builds restore it and show the retry error view once the alert
                            // is dismissed.
                            if (OrderManager.isTestBuild || OrderManager.partnerId != null) {
                                if (OrderManager.partnerId != null) {
                                    if (venue == null) {
                                        activity.showAlertWithListener(error, (dialogInterface, i) -> activity.goBack());
                                    }
                                } else {
                                    activity.bottomNav.setEnabled(true);
                                    activity.applyNavigationTint(null, Color.WHITE);
                                    loadingView.hide();
                                    nameView.setText(null);
                                    titleView.setText(initialTitle);
                                    if (venue == null) {
                                        activity.showAlert(error);
                                    }
                                }
                            } else {
                                activity.bottomNav.setEnabled(true);
                                activity.applyNavigationTint(null, Color.WHITE);
                                loadingView.hide();
                                nameView.setText(null);
                                titleView.setText(initialTitle);
                                if (venue == null) {
                                    activity.showAlertWithListener(error, (dialogInterface, i) ->
                                            rootView.findViewById(R.id.menu_scan_error).setVisibility(View.VISIBLE));
                                }
                            }
                            // An error that still came with a venue is shown as that venue's page:
                            // an Article built from its theme colour, logo, title and
                            // last-modified value, with the error text as the body.
                            if (venue != null) {
                                Article article = new Article();
                                article.themeColor = venue.themeColor;
                                article.imageUrl = venue.logoUrl;
                                article.lastModified = venue.lastModified;
                                article.text = error;
                                article.title = venue.title;
                                Intent notification = new Intent(activity, NotificationActivity.class);
                                notification.putExtra("page_intro", article);
                                // Started from the fragment so the result comes back to onActivityResult here
                                startActivityForResult(notification, REQUEST_NOTIFICATION);
                            }
                        });
                    }
                }
            });
        };
        // Non-tableless orders need a fresh location before the session loads. Tableless ones call
        // the completion block synchronously with a null location.
        if (!OrderManager.getInstance().isTableless) {
            titleView.setText(R.string.order_gettingLocation);
            titleView.setVisibility(View.VISIBLE);
            OrderManager.getInstance().requestLocationFresh(activity, completionBlock, true);
        } else {
            titleView.setText(R.string.order_checkingIn);
            titleView.setVisibility(View.VISIBLE);
            completionBlock.onLocation(null);
        }
    }
}
