/*
 * Handles Firebase Cloud Messaging callbacks for the app. When a new token arrives, it is sent to
 * the backend notification API if the stored User has a non-zero dbID and the token is non-empty,
 * and it is then saved on the User in every case. An incoming message is logged, and its
 * notification payload becomes a system notification only while the activity recorded by User is
 * one of four listed classes. Tapping the notification reopens that activity through its own
 * intent, and on Android O and later the shared channel is created on first use.
 */
package com.almevo.orangemewatch;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.almevo.orangemewatch.video.ExoPlayerActivity;
import com.almevo.almevo_android.almevo_rest_api_client.NotificationApiClient;
import com.almevo.almevo_android.almevo_rest_api_client.NotificationApiException;
import com.almevo.utils.RxIoHelper;

import retrofit2.HttpException;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "FCMCallbackService";
    /**
     * Fetched from MainActivity each time a token is sent, not at construction.
     */
    private NotificationApiClient notificationApiClient;
    private RxIoHelper rxIoHelper = new RxIoHelper();

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // Called by FCM when a token is first issued or replaced; forwarding it at once keeps the
        // backend and the local copy on the latest value.
        sendRegistrationToServer(token);
    }

    /**
     * @brief  : Save the FCM token for this device and send to the server
     * @param  : token : FCM registration token
     */
    private void sendRegistrationToServer(String token) {
        User user = User.getInstance(this.getApplicationContext());
        // A dbID of 0, a null token or an empty token skips the server call; for example dbID 0
        // with token "x" only reaches the local save below.
        if ((user.dbID != 0) && (token != null) && (token.compareTo("") != 0)) {
            notificationApiClient = MainActivity.notificationApiClient();
            // Both the success and error callbacks are empty, so the outcome of the registration
            // is not acted on here.
            rxIoHelper.call(notificationApiClient.tokenRegister(user.dbID, token, 1, user.getLanguage()), () -> {}, (error) -> {});
        }
        // Runs after the check rather than inside it, so the saved token always matches the latest
        // one received, even when it is null or empty.
        user.setTokenNotifications(token);
    }

    public void tokenRegisterError(Throwable error) {
        // Reads the HTTP status from either known exception type; any other Throwable matches
        // neither branch and the method does nothing.
        if (error instanceof NotificationApiException) {
            NotificationApiException notificationApiException = (NotificationApiException)error;
            int statusCode = notificationApiException.getStatusCode();

        } else if (error instanceof HttpException){
            HttpException httpException = (HttpException)error;
            int statusCode = httpException.code();
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        System.out.println(TAG + "From: " + remoteMessage.getFrom());

        // getNotification() is null for data-only messages, so reading the body throws; the catch
        // keeps logging from aborting, and the null payload is then rejected inside
        // sendNotification.
        try {
            System.out.println(TAG + "Message Body: " + remoteMessage.getNotification().getBody());
        } catch (Exception e) {
            e.printStackTrace();
        }

        sendNotification(remoteMessage.getNotification());
    }

    private void sendNotification(RemoteMessage.Notification notificationData) {
        int notificationColor = getResources().getColor(R.color.notification_color);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        Activity activity = User.getActivity();
        // Data-only messages, and messages that arrive while no activity is current or while an
        // activity outside this list is current, produce no notification.
        if(notificationData != null && activity != null && (activity.getClass().equals(PrincipalActivity.class) || activity.getClass().equals(ExoPlayer.class) || activity.getClass().equals(ExoPlayerActivity.class) || activity.getClass().equals(Login.class))) {

            // Reuses the launching intent of the current activity, so a tap returns to that screen
            // with its original extras; CLEAR_TOP drops any activities stacked above an existing
            // instance.
            Intent intent = activity.getIntent();
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // FLAG_ONE_SHOT lets this PendingIntent be sent only once.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent, PendingIntent.FLAG_ONE_SHOT);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    // The channel is created only when missing, so later messages reuse it; a
                    // failure is printed and the notification is still built.
                    if (notificationManager.getNotificationChannel("default_channel_id") == null) {
                        NotificationChannel channel = new NotificationChannel("default_channel_id", "Default Channel",
                                NotificationManager.IMPORTANCE_HIGH);
                        channel.setLightColor(Color.GREEN);
                        channel.enableVibration(true);
                        notificationManager.createNotificationChannel(channel);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The channel id is set on every version; BigTextStyle shows the full body when the
            // notification is expanded.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "default_channel_id")
                    .setContentTitle(notificationData.getTitle())
                    .setContentText(notificationData.getBody())
                    .setAutoCancel(true)
                    .setSmallIcon(R.drawable.notification)
                    .setColor(notificationColor)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(notificationData.getBody()))
                    .setSound(defaultSoundUri)
                    .setContentIntent(pendingIntent);

            try {
                // The fixed ID 0 makes each new notification replace the previous one instead of
                // stacking.
                notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
