/*
 * Handles push messages and token refreshes from Firebase Cloud Messaging. Each incoming message
 * becomes a system notification built from its data map: a title, message text, an optional
 * picture fetched from a URL, and a tap target chosen by the scr code. A new token is saved with
 * the app version in HttpService's shared preferences, then registered with the server along with
 * device details. HttpService is handed the application context before any of its methods are used
 * here.
 */
package in.soldadex.cilory.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import in.soldadex.cilory.HomePagerActivity;
import in.soldadex.cilory.R;
import in.soldadex.cilory.service.HttpService;
import in.soldadex.cilory.util.GeneralUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.Random;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";
    private static final String CHANNEL_NAME = "FCM";

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "onMessageReceived() From: " + remoteMessage.getFrom());
        Log.d(TAG, "onMessageReceived() Data: " + remoteMessage.getData());
        Log.d(TAG, "onMessageReceived() TTL: " + remoteMessage.getTtl());

        // sendNotification builds the title, text, picture and tap target all from the data map,
        // so a message must carry them there to be shown fully.
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        Map<String, String> data = remoteMessage.getData();
        sendNotification(notification, data);
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.d(TAG, "onNewToken() token: " + token);
        sendRegistrationToServer(token);
    }

    /**
     * Persist token to app server.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
        // A token may arrive with no screen open, so the service gives HttpService its context.
        HttpService.getInstance().setContext(getApplicationContext());

        String appVersion = GeneralUtils.getAppVersion(getApplicationContext());
        // Stores the token under "registration_id" and the version under "appVersion"; apply()
        // writes in the background, so registration does not wait for the disk.
        SharedPreferences.Editor editor = HttpService.getInstance().getSharedPreferences().edit();
        editor.putString("registration_id", token);
        editor.putString("appVersion", appVersion);
        editor.apply();

        // Sends the app name, version, device UUID, token, "manufacturer - model" and SDK level;
        // the result is only logged, and a failure prints the stack trace with no retry.
        HttpService.getInstance().registerDevice(
                getString(R.string.app_name),
                appVersion,
                GeneralUtils.getDeviceUUID(),
                token,
                Build.MANUFACTURER + " - " + Build.MODEL,
                String.valueOf(Build.VERSION.SDK_INT),
                new Callback<Response>() {
                    @Override
                    public void failure(RetrofitError error) {
                        error.printStackTrace();
                    }

                    @Override
                    public void success(Response o, Response response) {
                        Log.d(TAG, "Successfully saved device info on server");
                    }
                }
        );
    }

    private void sendNotification(RemoteMessage.Notification notification, Map<String, String> data) {
        // Falls back to the app name when the title is missing or empty; the message text has no
        // fallback and may be null.
        String title = data.get("title");
        if (TextUtils.isEmpty(title)) {
            title = getString(R.string.app_name);
        }
        String text = data.get("message");
        Intent intent = getIntent(data);
        // Request code 0 with FLAG_UPDATE_CURRENT: the target is in the intent's action and data,
        // which keep pending intents apart, so an older unopened notification keeps its own target.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // setAutoCancel removes the notification once it is tapped, and the pending intent then
        // opens the chosen screen.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
                .setColor(getResources().getColor(R.color.app_accent_color))
                .setContentTitle(title)
                .setContentText(text);

        // With no url the long text expands; otherwise the picture is downloaded within this
        // method before the notification is posted.
        String imageUrl = data.get("url");
        if (TextUtils.isEmpty(imageUrl)) {

            NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
            bigText.bigText(text);
            bigText.setBigContentTitle(title);
            notificationBuilder.setStyle(bigText);

        } else {
            try {
                URL url = new URL(imageUrl);
                InputStream in = (InputStream) url.getContent();
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                in.close();

                NotificationCompat.BigPictureStyle bigPicture = new NotificationCompat.BigPictureStyle();
                bigPicture.setBigContentTitle(title);
                bigPicture.setSummaryText(text);
                bigPicture.bigPicture(bitmap);
                notificationBuilder.setStyle(bigPicture);

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from Android O; the channel is created on every message before
        // notify, so the id given to the builder always exists, and recreating an existing channel
        // keeps the user's settings for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    channelId,
                    CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.enableVibration(true);
            notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500});
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }

        Random random = new Random();
        // A random id from 0 to 59999 lets successive notifications stack; a repeated id replaces
        // the earlier notification.
        int newMessageId = random.nextInt(60000);

        if (notificationManager != null) {
            notificationManager.notify(newMessageId, notificationBuilder.build());
        }
    }

    private Intent getIntent(Map<String, String> data) {
        // Both default to 0, which falls through to the last branch and opens the home screen.
        int screen = 0;
        int idProduct = 0;
        try {
            // Parsed in order: a missing or non-numeric scr leaves both values 0, while a bad
            // id_product after a valid scr keeps the screen, so scr "2" with no id_product still
            // opens the cart.
            screen = Integer.parseInt(data.get("scr"));
            idProduct = Integer.parseInt(data.get("id_product"));
        } catch (Exception e) {
        }

        Intent intent;
        // Every branch targets HomePagerActivity with FLAG_ACTIVITY_CLEAR_TOP, and the URI data
        // picks the screen; for example, scr 1 with plist "a=1" gives the list URI with "a=1" as
        // its query.
        if (screen == 1) {
            String params = data.get("plist");
            if (params != null && !params.isEmpty()) {

                intent = new Intent(this, HomePagerActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("comcilory://list?" + params));

            } else {
                intent = new Intent(this, HomePagerActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
        } else if (screen == 2) {
            intent = new Intent(this, HomePagerActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("comcilory://cart"));

        } else if (screen == 3 && idProduct > 0) {
            intent = new Intent(this, HomePagerActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("comcilory://product?id_product=" + idProduct));

        } else if (screen == 4) {
            intent = new Intent(this, HomePagerActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("comcilory://history"));
        } else {
            intent = new Intent(this, HomePagerActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        return intent;
    }
}
