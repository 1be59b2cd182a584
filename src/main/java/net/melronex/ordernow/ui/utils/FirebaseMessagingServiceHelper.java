/*
 * Receives push messages and token updates and feeds them into the OrderManager singleton.
 * fetchToken asynchronously requests the instance token and stores it as deviceId, or null on
 * failure, then marks the session ready; onNewToken does the same for new tokens.
 * onMessageReceived parses the JSON in the "message" data entry and posts a notification that
 * opens HomeActivity with that raw message. It then passes the parsed object to
 * OrderManager.handleNotification when there are current orders or a delivery flag is set.
 */
package net.melronex.ordernow.ui.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.lib.base.util.JsonHelper;
import net.melronex.ordernow.api.OrderManager;
import net.melronex.ordernow.ui.scenes.HomeActivity;
import net.melronex.ordernow.ui.scenes.menu.ScannerActivity;
import net.melronex.ordernow_taurus.R;

import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseMessagingServiceHelper extends FirebaseMessagingService {

    public static void fetchToken(final Context context) {
        // The listener runs only once the request completes, so deviceId and sessionReady change
        // some time after this method returns.
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                Log.e(
                        ScannerActivity.TAG,
                        "Unable to get remote notification token: " +
                                task.getException(),
                        task.getException());
                OrderManager.getInstance().deviceId = null;
            } else {
                String token = task.getResult().getToken();
                OrderManager.getInstance().deviceId = token;
            }

            // Set on failure too, so sessionReady being true does not mean a token was obtained.
            OrderManager.getInstance().sessionReady = true;
        });
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        // Messages without a data payload are ignored entirely.
        if (remoteMessage.getData().size() > 0) {
            String message = remoteMessage.getData().get("message");

            JSONObject data = null;
            int notificationId = 0, shouldReact = 0;

            // If the message cannot be parsed, data stays null and notificationId stays 0. A
            // failure after parsing, such as a non-integer uid, leaves data set.
            try {
                data = new JSONObject(message);

                if (data.has("uid") && !data.isNull("uid")) {
                    notificationId = data.getInt("uid");
                }

                // Either flag being true marks the message for handling even when there is no
                // current shop or order.
                if (
                        JsonHelper.getBoolean(data, "is_delivery", false) ||
                                JsonHelper.getBoolean(data, "is_take_away", false)
                ) {
                    shouldReact = 1;
                }
            } catch (JSONException | NullPointerException e) {
                Log.e(FirebaseMessagingServiceHelper.class.getName(), "Unable to get notification id: " + e, e);
            }

            Intent intent = new Intent(this, HomeActivity.class);
            // The raw message string goes into the "notification" extra whether or not it parsed.
            intent.putExtra("notification", message);

            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);

            // The uid serves as both request code and notification id. A later message with the
            // same uid updates this pending intent's extras and replaces its notification, and id
            // 0 is shared by every message without a uid.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            String channelId = getString(R.string.app_name);
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(this, channelId)
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setContentTitle(getString(R.string.app_name))
                            .setContentText(remoteMessage.getData().get("title"))
                            .setAutoCancel(true)
                            .setSound(soundUri)
                            .setContentIntent(pendingIntent);

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Since android Oreo notification channel is needed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Creating a channel that already exists is allowed, so this can run on every
                // message.
                NotificationChannel channel = new NotificationChannel(channelId,
                        channelId,
                        NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(channel);
            }

            notificationManager.notify(notificationId, notificationBuilder.build());

            // && binds tighter than ||, so handling happens when data parsed and either a shop is
            // set with at least one order, or shouldReact is 1.
            if (data != null && (OrderManager.getInstance().currentShop != null && OrderManager.getInstance().orders != null && OrderManager.getInstance().orders.size() > 0 || shouldReact == 1)) {
                OrderManager.getInstance().handleNotification(data);
            }
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        OrderManager.getInstance().deviceId = token;
        OrderManager.getInstance().sessionReady = true;
    }
}
