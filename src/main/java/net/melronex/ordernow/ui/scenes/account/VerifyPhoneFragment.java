/*
 * Verifies a new consumer's phone with a five-character code. Submit, which is also clicked
 * automatically once the view is built, starts the SMS Retriever and then asks OrderManager to
 * send a code, whether or not the retriever started. A receiver registered in onCreate fills the
 * code field from a matching SMS, and reaching five characters submits the code. The server's
 * timeout drives a once-per-second countdown on countdownHandler: updateCountdownUi runs while a
 * sent code is valid, and tickCountdown runs the wait before another code may be requested.
 * onDestroy removes pending ticks and unregisters the receiver.
 */
package net.melronex.ordernow.ui.scenes.account;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;

import java.util.Locale;

import net.melronex.ordernow.api.OrderManager;
import net.melronex.ordernow.model.Consumer;
import net.melronex.ordernow.ui.scenes.BaseFragment;
import net.melronex.ordernow.ui.utils.LoadingView;
import net.melronex.ordernow_taurus.R;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyPhoneFragment extends BaseFragment {
    /**
     * The consumer being verified, set by the constructor or restored from the arguments in
     * onCreate.
     */
    private Consumer consumer;
    private LoadingView loadingView;
    private EditText codeField;
    private TextView countdownView;
    private Button submitButton;
    private BroadcastReceiver smsReceiver;
    /**
     * Seconds left on whichever countdown is running; both countdowns share it and decrement it
     * before displaying.
     */
    private long countdownSeconds;
    /**
     * Created without a looper argument, the Handler posts to the thread that builds the fragment;
     * its queued ticks are dropped in onDestroy.
     */
    private final Handler countdownHandler = new Handler();

    /**
     * Used when the system rebuilds the fragment; the consumer then comes from the arguments.
     */
    public VerifyPhoneFragment() {
    }

    public VerifyPhoneFragment(Consumer consumer) {
        this.consumer = consumer;
        // Kept in the arguments too, so a screen that the system rebuilds still has it.
        Bundle arguments = new Bundle();
        arguments.putString("consumer", consumer.toJson().toString());
        setArguments(arguments);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A screen that the system rebuilt reads its consumer back from the arguments.
        if (consumer == null) {
            try {
                consumer = Consumer.fromJson(new JSONObject(getArguments().getString("consumer")));
            } catch (JSONException e) {
                // The arguments hold the JSON that the other constructor wrote.
            }
        }
        // The receiver is registered in onCreate and unregistered in onDestroy, so it listens for
        // the fragment's whole life, not only while its view exists.
        smsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
                    final Bundle extras = intent.getExtras();
                    Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);

                    // Only a successful retrieval carries a message; timeouts and other statuses
                    // are ignored.
                    if (status.getStatusCode() == CommonStatusCodes.SUCCESS) {
                        // Get SMS message contents
                        String message = (String) extras.get(SmsRetriever.EXTRA_SMS_MESSAGE);
                        // Take the five characters after the verification prefix as the code
                        if (message.contains(context.getString(R.string.sms_verification_code))) {
                            // The text's length is cut from the front of the message, so the
                            // verification text is expected at the start. Example: that text
                            // followed by " 12345 rest" trims to "12345 rest", and substring(0, 5)
                            // leaves "12345".
                            message = message.substring(context.getString(R.string.sms_verification_code).length()).trim();
                            message = message.substring(0, 5);
                            // A disabled field, after expiry or an error, ignores late messages;
                            // setting the text fires the watcher, which submits at five
                            // characters.
                            if (codeField.isEnabled())
                                codeField.setText(message);
                        }
                    }
                }
            }
        };
        activity.registerReceiver(smsReceiver, new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION));
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        title = activity.getString(R.string.account_verify);
        activity.setTitle(title);

        final View view = inflater.inflate(R.layout.fragment_account_phone_verification, container, false);

        final Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.icon_account_big);
        drawable.setColorFilter(ContextCompat.getColor(getActivity(), R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);
        final ImageView imageView = view.findViewById(R.id.account_login_image);
        imageView.setImageDrawable(drawable);

        loadingView = view.findViewById(R.id.loading);

        codeField = view.findViewById(R.id.code);
        countdownView = view.findViewById(R.id.countdown);
        submitButton = view.findViewById(R.id.submit);
        // The code is requested from both listeners, so a retriever that fails to start only loses
        // auto-fill and does not block the request.
        submitButton.setOnClickListener(v -> {
            Task<Void> task = SmsRetriever.getClient(activity).startSmsRetriever();
            task.addOnSuccessListener(v1 -> {
                requestNewCode();
            });
            task.addOnFailureListener(e -> {
                requestNewCode();
            });
        });

        codeField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence sequence, final int i, final int i1, final int i2) {

            }

            @Override
            public void onTextChanged(CharSequence sequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(final Editable editable) {
                // Any edit that leaves exactly five characters submits, whether typed or filled
                // from an SMS; shorter or longer input waits.
                if (codeField.getText().toString().length() == 5) {
                    verifyCode();
                }
            }
        });

        // The countdown stays hidden until the first answer arrives; performClick requests the
        // first code through the same path as a tap.
        countdownView.setVisibility(View.GONE);
        submitButton.performClick();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The countdown ends with the screen; a new one starts when its view is built again.
        countdownHandler.removeCallbacksAndMessages(null);
        if (smsReceiver != null) {
            activity.unregisterReceiver(smsReceiver);
            smsReceiver = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 1002 repeats the submit click and asks for a new code; any other code is
        // ignored here.
        if (requestCode == 1002) {
            submitButton.performClick();
        }
    }

    /**
     * Counts down the life of a sent code. For example, 3725 decrements to 3724 and shows
     * "01:02:04", and 125 becomes 124 and shows "02:04". At zero the field is disabled and the
     * expiry alert appears; above zero startCountdown runs again a second later. A value already
     * below zero stops the loop with no alert.
     */
    public void updateCountdownUi() {
        --countdownSeconds;
        if (countdownSeconds < 3600)
            countdownView.setText(String.format(Locale.getDefault(), "%02d:%02d", countdownSeconds / 60, countdownSeconds % 60));
        else
            countdownView.setText(String.format(Locale.getDefault(), "%02d:%02d:%02d", countdownSeconds / 3600, countdownSeconds % 3600 / 60, countdownSeconds % 60));
        if (countdownSeconds == 0) {
            codeField.setEnabled(false);
            countdownView.setText("");
            countdownView.setVisibility(View.GONE);
            activity.showAlertWithListener(getString(R.string.account_verify_expired), (dialog, which) -> {
                // 60 + 1 because tickCountdown decrements before displaying, so the first value
                // shown is 60.
                countdownSeconds = 60 + 1;
                tickCountdown();
            });
        }
        else if (countdownSeconds > 0) {
            countdownView.setVisibility(View.VISIBLE);
            countdownHandler.postDelayed(this::startCountdown, 1000);
        }
    }

    /**
     * Clears the field and hides submit behind the loading view, then asks for a code. The answer
     * is handled on the UI thread. On an error the field stays disabled and the wait countdown
     * runs; on success the field is enabled and focused, and the validity countdown starts from
     * timeOut.
     */
    public void requestNewCode() {
        codeField.setText("");
        submitButton.setVisibility(View.INVISIBLE);
        loadingView.show();

        OrderManager.getInstance().requestVerificationCode(activity, consumer, (errorKey, timeOut) -> activity.runOnUiThread(() -> {
            // An answer for a screen that was left or rebuilt meanwhile starts no countdown; the
            // screen asks again when its view is built again.
            if (!isAdded()) {
                return;
            }
            loadingView.hide();
            submitButton.setVisibility(View.VISIBLE);
            if (errorKey != null) {
                codeField.setEnabled(false);
                countdownView.setText("");
                // A timeOut of 0 becomes 61, which shows 60 after the first decrement.
                countdownSeconds = timeOut == 0 ? 60 + 1 : timeOut;
                tickCountdown();
                activity.showAlert(errorKey);
            } else {
                codeField.setEnabled(true);
                codeField.requestFocus();
                countdownSeconds = timeOut;
                startCountdown();
            }
            // Submit stays disabled on both paths until tickCountdown reaches zero; after a
            // successful request that happens only once the expiry alert is dismissed.
            submitButton.setEnabled(false);
        }));
    }

    /**
     * Counts the wait before another code may be requested. At zero or below it hides the loading
     * view and the countdown and enables submit; otherwise it schedules itself again one second
     * later.
     */
    public void tickCountdown() {
        --countdownSeconds;
        if (countdownSeconds < 3600)
            countdownView.setText(String.format(Locale.getDefault(), "%02d:%02d", countdownSeconds / 60, countdownSeconds % 60));
        else
            countdownView.setText(String.format(Locale.getDefault(), "%02d:%02d:%02d", countdownSeconds / 3600, countdownSeconds % 3600 / 60, countdownSeconds % 60));
        if (countdownSeconds <= 0) {
            loadingView.hide();
            countdownView.setVisibility(View.GONE);
            submitButton.setEnabled(true);
        }
        else {
            countdownView.setVisibility(View.VISIBLE);
            countdownHandler.postDelayed(this::tickCountdown, 1000);
        }
    }

    /**
     * runOnUiThread runs updateCountdownUi immediately when called on the main thread and posts it
     * otherwise.
     */
    public void startCountdown() {
        activity.runOnUiThread(this::updateCountdownUi);
    }

    /**
     * Sends the typed code with the consumer. Success pushes PhoneVerificationFragment, and an
     * error shows the alert and leaves the field as it was.
     */
    public void verifyCode() {
        activity.hideKeyboard();
        loadingView.show();
        submitButton.setVisibility(View.INVISIBLE);
        OrderManager.getInstance().submitVerificationCode(activity, codeField.getText().toString(), consumer, (errorKey, success) -> activity.runOnUiThread(() -> {
            // After a rotation the answer finds its activity gone; the verified consumer is
            // already stored for the rebuilt one.
            if (activity.isDestroyed()) {
                return;
            }
            loadingView.hide();
            submitButton.setVisibility(View.VISIBLE);

            if (errorKey == null) {
                // Zeroing the count makes an already queued updateCountdownUi decrement to -1,
                // which matches neither branch, so it schedules nothing further and shows no
                // expiry alert.
                countdownSeconds = 0;
                activity.pushFragment(new PhoneVerificationFragment());
            } else {
                activity.showAlert(errorKey);
            }
        }));
    }
}
