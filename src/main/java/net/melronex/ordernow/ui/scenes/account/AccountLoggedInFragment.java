/*
 * Drives the signed-in profile screen for the consumer held by OrderManager. onCreateView reads
 * that consumer once into user, inflates the layout and wires each action: name editing, phone and
 * password changes, avatar upload, order history, addresses, shops, logout and the employee
 * session controls. Each server call goes through OrderManager with a callback that hops back to
 * the UI thread, hides the loading view or progress ring, and then updates views or shows an
 * alert. refreshAvatar reuses the avatar bitmap cached on user or downloads and crops a new one,
 * and it runs again after each successful upload.
 */
package net.melronex.ordernow.ui.scenes.account;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import eightbitlab.com.blurview.BlurView;

import io.netopen.hotbitmapgg.library.view.RingProgressBar;

import java.text.DateFormat;

import app.net.WebsiteConnector;
import app.resources.util.image.ImagePicker;

import net.melronex.appcore.ui.view.LoadingImageView;
import net.melronex.ordernow.api.OrderManager;
import net.melronex.ordernow.model.Consumer;
import net.melronex.ordernow.ui.scenes.BaseFragment;
import net.melronex.ordernow.ui.utils.LoadingView;
import net.melronex.ordernow_taurus.R;

public class AccountLoggedInFragment extends BaseFragment {

    /**
     * Root of the inflated layout. It stays null when no consumer is signed in, and refreshAvatar
     * finds its views through it, so refreshAvatar must only run after inflation.
     */
    private View rootView;
    /**
     * Snapshot of OrderManager's consumer taken in onCreateView; the avatar bitmap cached on it
     * lives on the consumer, not on this fragment.
     */
    private Consumer user;
    /**
     * Created in onCreateView, and only when a consumer exists; the result forwarders below call
     * into it.
     */
    private ImagePicker imagePicker;

    /**
     * Shows the avatar in one of three ways: a tinted placeholder when the consumer has no image
     * URL, the cached bitmap when it is still usable, or a download through WebsiteConnector that
     * builds and caches a new bitmap.
     */
    public void refreshAvatar() {
        LoadingImageView image = rootView.findViewById(R.id.account_loggedIn_image);
        String imageUrl = user.imageUrl;
        if (imageUrl == null || imageUrl.isEmpty()) {
            Drawable drawable = ContextCompat.getDrawable(activity, R.drawable.icon_account_big);
            drawable.setColorFilter(ContextCompat.getColor(activity, R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);
            image.setImageDrawable(drawable);
        } else {
            float density = activity.getResources().getDisplayMetrics().density;
            Bitmap cached = user.avatar;
            // A recycled bitmap can no longer be drawn, so it is treated the same as a missing
            // cache and the image is fetched again.
            if (cached == null || cached.isRecycled()) {
                image.setImageUrl(null);
                // The consumer's last-modified value goes along with the URL to the file fetch;
                // only the result callback does any work.
                WebsiteConnector.getInstance().fetchFile(activity, user.imageUrl, user.lastModified,
                        new WebsiteConnector.DownloadCallback() {
                            @Override
                            public void onStart() {

                            }

                            @Override
                            public void onResult(String error, String path) {
                                // A failed download leaves the view as it was and shows no alert.
                                if (error == null && path != null) {
                                    // Crop the downloaded image to a centered square with rounded corners
                                    int size = (int) (128 * density);
                                    Bitmap largeImage = OrderManager.getInstance().loadFromFile(activity, path, size);
                                    // Center crop: for a 300 by 200 bitmap, smallDim is 200, dx is
                                    // 50 and dy is 0, so the source rectangle runs from x 50 to x
                                    // 250 over the full height.
                                    int smallDim = Math.min(largeImage.getWidth(), largeImage.getHeight());
                                    int dx = (largeImage.getWidth() - smallDim) / 2;
                                    int dy = (largeImage.getHeight() - smallDim) / 2;
                                    Bitmap output = Bitmap.createBitmap(smallDim, smallDim, Bitmap.Config.ARGB_8888);
                                    Canvas canvas = new Canvas(output);
                                    Paint paint = new Paint();
                                    final Rect rect = new Rect(0, 0, smallDim, smallDim);
                                    final RectF rectF = new RectF(rect);
                                    // The corner radius is the avatar view's current width in
                                    // pixels.
                                    final float roundPx = image.getWidth();
                                    paint.setAntiAlias(true);
                                    canvas.drawARGB(0, 0, 0, 0);
                                    paint.setColor(Color.BLUE);
                                    canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
                                    // The rounded rectangle is painted first. With SRC_IN, the
                                    // bitmap drawn next keeps only the pixels that fall inside
                                    // that shape, and the corners stay transparent.
                                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                                    canvas.drawBitmap(largeImage, new Rect(dx, dy, dx + smallDim, dy + smallDim), rect, paint);
                                    // The crop is cached on the consumer, so later calls skip the
                                    // download; the source bitmap can be recycled right after
                                    // because it has already been drawn into output.
                                    user.avatar = output;
                                    largeImage.recycle();
                                    image.setImageBitmap(Bitmap.createBitmap(user.avatar));
                                }
                            }
                        });
            } else
                image.setImageBitmap(Bitmap.createBitmap(user.avatar));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each activity result also goes to the picker, together with its request code.
        super.onActivityResult(requestCode, resultCode, data);
        imagePicker.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        title = activity.getString(R.string.profile_profile);
        activity.setTitle(title);
        // Turning off clipping on the container lets this fragment's views draw past the
        // container's bounds and padding.
        container.setClipChildren(false);
        container.setClipToPadding(false);
        // The screen is built only when a consumer is signed in; otherwise the else branch sends
        // the user back to the account tab and the method returns a null view.
        user = OrderManager.getInstance().consumer;
        if (user != null) {
            rootView = inflater.inflate(R.layout.fragment_account, container, false);
            LoadingImageView image = rootView.findViewById(R.id.account_loggedIn_image);

            BlurView blurView = rootView.findViewById(R.id.blurView3);
            // The blur view may be absent from the layout, so its setup is skipped when the lookup
            // returns null.
            if (blurView != null) {
                // The blur takes this fragment's root as its source.
                blurView.setupWith((ViewGroup) rootView);
                blurView.setBlurAlgorithm(new eightbitlab.com.blurview.BoxBlur());
                blurView.setBlurRadius(25f);
                blurView.setHasFixedTransformationMatrix(true);
            }
            // Depends on rootView and user, which are both set just above.
            refreshAvatar();
            ImageButton addPhotoButton = rootView.findViewById(R.id.account_loggedIn_imageButton);

            Drawable drawable = ContextCompat.getDrawable(activity, R.drawable.icon_edit);
            drawable.setColorFilter(ContextCompat.getColor(activity, R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);
            addPhotoButton.setImageDrawable(drawable);
            // The avatar's parent is the view that the layout listener resizes below.
            View imageContainer = (View) image.getParent();
            Resources resources = getResources();
            float density = resources.getDisplayMetrics().density;
            ((TextView) rootView.findViewById(R.id.account_loggedIn_welcome)).setText(getString(R.string.profile_title, OrderManager.getInstance().consumer.name));
            // This one loading view is shared by logout, name change, the picker's second callback
            // and session end; the image upload uses its own progress ring instead.
            LoadingView loadingView = rootView.findViewById(R.id.account_loggedIn_loading);

            // Same footer logic as the intro screen: a failed lookup leaves the version empty,
            // which drops the " v" suffix.
            String versionName = "";
            try {
                PackageInfo pInfo = activity.getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                versionName = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
            }
            String appName = getString(R.string.app_name) + (versionName.isEmpty() ? "" : " v" + versionName);
            ((TextView) rootView.findViewById(R.id.profile_copyright_name)).setText(appName);
            rootView.findViewById(R.id.profile_link).setOnClickListener(v -> {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://www.shopfront.example"));
                activity.startActivity(intent);
            });
            if(OrderManager.isTestBuild)
                rootView.findViewById(R.id.profile_copyright_product).setVisibility(View.GONE);
            // Logout asks for confirmation first. The result of logoutConsumer is not checked, and
            // the account tab's stack is cleared in both outcomes.
            rootView.findViewById(R.id.account_loggedIn_logout).setOnClickListener(v -> {
                activity.showConfirmDialog(getString(R.string.dialog_logout), R.string.profile_logout, (dialog, which) -> {
                    loadingView.showWithMessage(R.string.profile_loggingOut);
                    OrderManager.getInstance().logoutConsumer(activity, (message, success) -> activity.runOnUiThread(() -> {
                        loadingView.hide();
                        activity.clearStack(R.id.navigation_account);
                    }));
                }, R.string.label_cancel, null);
            });
            // On width changes switch button backgrounds for wide layouts; always keep the avatar container sized to the view
            rootView.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                // Widths are converted to density-independent pixels, so the 700 threshold means
                // the same on every screen density.
                float oldWidth = (oldRight - oldLeft) / density;
                float width = (right - left) / density;
                // Backgrounds are reset only when the width changes. The first layout reports an
                // old width of 0, so they are set at least once.
                if (oldWidth != width) {
                    // Above 700 dp the first two buttons get the group first and last backgrounds
                    // and the rest a rounded one; at 700 or below, all six use the plain
                    // background.
                    for (int buttonId : new int[]{R.id.account_loggedIn_changeName, R.id.account_loggedIn_changePassword,
                            R.id.account_loggedIn_viewHistory, R.id.account_loggedIn_viewAddresses, R.id.account_loggedIn_operationModeStart_button,
                            R.id.account_loggedIn_operationModeEnd_button})
                        rootView.findViewById(buttonId).setBackgroundResource(
                                width > 700 ?
                                        buttonId == R.id.account_loggedIn_changeName ? R.drawable.account_profile_button_group_first_background_ground :
                                                buttonId == R.id.account_loggedIn_changePassword ? R.drawable.account_profile_button_group_last_background_round :
                                                        R.drawable.account_profile_button_background_round :
                                        R.drawable.account_profile_button_background);

                }
                LinearLayout.LayoutParams imageContainerLayout = (LinearLayout.LayoutParams) imageContainer.getLayoutParams();
                // Example with density 2 on a 1000 by 600 pixel view: maxSize is min(500, 380) =
                // 380, half the height is 300, so newSize is 60 + 300 = 360 pixels.
                double maxSize = Math.min(rootView.getMeasuredWidth() * 0.5, 190 * density);
                int newSize = (int) (30 * density + Math.min(maxSize, rootView.getMeasuredHeight() * 0.5));
                // Requesting layout from inside a layout listener schedules another pass, so it
                // happens only when the size differs; once the size matches, the next pass changes
                // nothing.
                if (imageContainerLayout.width != newSize || imageContainerLayout.height != newSize) {
                    imageContainerLayout.height = newSize;
                    imageContainerLayout.width = newSize;
                    imageContainer.requestLayout();
                }

            });
            LinearLayout nameLayout = rootView.findViewById(R.id.profile_name);
            EditText nameField = rootView.findViewById(R.id.profile_name_field);
            Button submitButton = rootView.findViewById(R.id.profile_name_submit);
            Button cancelButton = rootView.findViewById(R.id.profile_name_cancel);
            // The keyboard's Go action submits the name the same way as the button; any other
            // action returns false and falls through to default handling.
            nameField.setOnEditorActionListener((textView, actionId, event) -> {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    submitButton.callOnClick();
                    handled = true;
                }
                return handled;
            });
            rootView.findViewById(R.id.account_loggedIn_changeName).setOnClickListener(v -> {
                nameLayout.setVisibility(View.VISIBLE);
                nameField.setText(user.name);
                // Focus is requested through a task posted 500 ms later rather than at once, after
                // the panel has been made visible.
                new Handler().postDelayed(new RequestFocusTask(AccountLoggedInFragment.this, nameField), 500);
            });
            cancelButton.setOnClickListener(v -> {
                activity.hideKeyboard();
                nameLayout.setVisibility(View.GONE);
            });
            submitButton.setOnClickListener(v -> {
                activity.hideKeyboard();
                loadingView.showWithMessage(R.string.profile_loading);
                // The name is sent as typed. Success needs no error and a true flag; anything else
                // keeps the panel open, refocuses the field and shows the error.
                OrderManager.getInstance().updateConsumerName(activity, nameField.getText().toString(), (error, success) -> activity.runOnUiThread(() -> {
                    loadingView.hide();
                    if (error != null || success == null || !success) {
                        nameField.requestFocus();
                        activity.showAlert(error);
                    } else {
                        // On success the welcome line is rebuilt from OrderManager's current
                        // consumer rather than from user.
                        nameLayout.setVisibility(View.GONE);
                        ((TextView) rootView.findViewById(R.id.account_loggedIn_welcome)).setText(getString(R.string.profile_title,
                                OrderManager.getInstance().consumer.name));
                    }
                }));
            });
            rootView.findViewById(R.id.account_loggedIn_changeNumber).setOnClickListener(v -> {
                // The phone screen receives the consumer that OrderManager holds at tap time.
                activity.pushFragment(new ChangePhoneFragment(OrderManager.getInstance().consumer));
            });
            rootView.findViewById(R.id.account_loggedIn_changePassword).setOnClickListener(v -> {
                activity.pushFragment(new ChangePasswordFragment());
            });

            imagePicker = new ImagePicker(activity);
            imagePicker.quality = 95;
            imagePicker.maxDimension = 2048;
            ImageButton editImageButton = rootView.findViewById(R.id.account_loggedIn_imageButton);
            RingProgressBar imageProgressBar = rootView.findViewById(R.id.account_loggedIn_imageProgress);
            editImageButton.setOnClickListener((v) -> {
                // The second argument is null when the consumer has no image URL. Otherwise it is
                // a callback that calls uploadImage with no file path and no progress callback,
                // and then refreshes the avatar when no error comes back.
                imagePicker.pickImage(1, user.imageUrl == null || user.imageUrl.isEmpty() ? null : choice -> {
                    loadingView.showWithMessage(R.string.profile_loading);
                    OrderManager.getInstance().uploadImage(activity, null, null,
                            (error, text) -> activity.runOnUiThread(() -> {
                                loadingView.hide();
                                if (error == null)
                                    refreshAvatar();
                                else
                                    activity.showAlert(error);
                            }));
                });
            });
            // A picked image is uploaded from its URI path while the avatar and edit button are
            // hidden and the progress ring shows from 0. The button and avatar come back when the
            // upload ends, whatever the outcome.
            imagePicker.onImageSelected = info -> {
                imageProgressBar.setProgress(0);
                imageProgressBar.setVisibility(View.VISIBLE);
                editImageButton.setVisibility(View.INVISIBLE);
                image.setVisibility(View.INVISIBLE);
                OrderManager.getInstance().uploadImage(activity, info.uri.getPath(), (error, progress) -> activity.runOnUiThread(() -> {
                    // The progress value is scaled by 100 and truncated, so 0.427 shows as 42.
                    imageProgressBar.setProgress((int) (progress * 100));
                }), (error, text) -> activity.runOnUiThread(() -> {
                    editImageButton.setVisibility(View.VISIBLE);
                    imageProgressBar.setVisibility(View.INVISIBLE);
                    // Success needs no error and a non-null text, and refreshAvatar then redraws
                    // from user; any other outcome shows the error.
                    if (error == null && text != null) {
                        refreshAvatar();
                    } else {
                        activity.showAlert(error);
                    }
                    image.setVisibility(View.VISIBLE);
                }));

            };

            rootView.findViewById(R.id.account_loggedIn_viewHistory).setOnClickListener(v -> {
                activity.pushFragment(new MyOrdersFragment());
            });
            rootView.findViewById(R.id.account_loggedIn_viewAddresses).setOnClickListener(v -> {
                activity.pushFragment(new AccountAddressesFragment());
            });
            // The shops entry is hidden only for non-test builds without a partner id. Otherwise
            // one ShopsFragment with my_shops set is built here, and that same instance is pushed
            // on every tap.
            if (!OrderManager.isTestBuild && OrderManager.partnerId == null) {
                rootView.findViewById(R.id.account_loggedIn_viewShops).setVisibility(View.GONE);
                rootView.findViewById(R.id.account_loggedIn_viewShopsLabel).setVisibility(View.GONE);
            } else {
                Bundle args = new Bundle();
                args.putBoolean("my_shops", true);
                ShopsFragment fragment = new ShopsFragment();
                fragment.setArguments(args);
                rootView.findViewById(R.id.account_loggedIn_viewShops).setOnClickListener(v -> {
                    activity.pushFragment(fragment);
                });
            }

            // An employee with an open session sees its app name, its start time and an end
            // button; an employee without a session sees the start controls; anyone else sees
            // neither.
            if (user.isEmployed) {
                if (user.session != null) {
                    // Long date with medium time, formatted for the device's default locale.
                    DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.MEDIUM);
                    rootView.findViewById(R.id.account_loggedIn_operationModeEnd_intro).setVisibility(View.VISIBLE);
                    ((TextView) rootView.findViewById(R.id.account_loggedIn_operationModeEnd_intro)).setText(getString(R.string.profile_operationMode_end_desc,
                            user.session.userAppName, dateFormat.format(user.session.createdTime)));
                    rootView.findViewById(R.id.account_loggedIn_operationModeEnd_button).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.account_loggedIn_operationModeStart_intro).setVisibility(View.GONE);
                    rootView.findViewById(R.id.account_loggedIn_operationModeStart_button).setVisibility(View.GONE);
                    rootView.findViewById(R.id.account_loggedIn_operationModeEnd_button).setOnClickListener(v -> {
                        loadingView.showWithMessage(R.string.profile_operationMode_end_ending);
                        OrderManager.getInstance().endSession(activity, (error, success) -> activity.runOnUiThread(() -> {
                            loadingView.hide();
                            // An error only adds an alert. In both outcomes the menu and order
                            // stacks are cleared and the tint, scanner flag and selected tab are
                            // reset; on success this fragment also replaces itself, so its view is
                            // built again.
                            if (error != null)
                                activity.showAlert(error);
                            else
                                activity.replaceFragment(AccountLoggedInFragment.this);
                            activity.clearStack(R.id.navigation_menu);
                            activity.clearStack(R.id.navigation_order);
                            activity.applyNavigationTint(null, ContextCompat.getColor(activity, R.color.colorPrimary));
                            activity.automaticScanner = false;
                            activity.bottomNav.setSelectedItemId(R.id.navigation_menu);
                        }));
                    });
                } else {
                    rootView.findViewById(R.id.account_loggedIn_operationModeStart_intro).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.account_loggedIn_operationModeStart_button).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.account_loggedIn_operationModeEnd_intro).setVisibility(View.GONE);
                    rootView.findViewById(R.id.account_loggedIn_operationModeEnd_button).setVisibility(View.GONE);

                    rootView.findViewById(R.id.account_loggedIn_operationModeStart_button).setOnClickListener(v -> {
                        activity.pushFragment(new AccountLoginsFragment());
                    });
                }
            } else {
                rootView.findViewById(R.id.account_loggedIn_operationModeStart_intro).setVisibility(View.GONE);
                rootView.findViewById(R.id.account_loggedIn_operationModeStart_button).setVisibility(View.GONE);
                rootView.findViewById(R.id.account_loggedIn_operationModeEnd_intro).setVisibility(View.GONE);
                rootView.findViewById(R.id.account_loggedIn_operationModeEnd_button).setVisibility(View.GONE);
            }
        } else {
            // With no consumer, the account tab's stack is cleared and that tab is selected, and
            // the still-null rootView is returned.
            activity.clearStack(R.id.navigation_account);
            activity.bottomNav.setSelectedItemId(R.id.navigation_account);
        }
        return rootView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results go to the picker as well.
        imagePicker.handlePermissionResult(requestCode, permissions, grantResults);
    }

}
