/*
 * Handles Firebase Cloud Messaging callbacks. For a message with a notification part, it loads a
 * large icon, from the icon URL or else the launcher image. It then builds an intent that has
 * WebActivity post the stored login body, either to the q parameter of android_url or to
 * login_url, and shows it as notification 1. A new registration token is saved in the timeslist
 * preferences with token_update set to 1. LoginActivity reads that flag to log in again through
 * its API and resets it after a successful login.
 */
package com.calretec.app;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;

import org.apache.http.util.EncodingUtils;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from FCM.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Messages without a notification part are only logged, so data-only messages show
        // nothing.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            Log.d(TAG, "Message Notification : " + remoteMessage.getNotification());
            Log.d(TAG, "Message Notification  icon: " + remoteMessage.getNotification().getIcon());

            Bitmap imgBitmap = null;
            Map<String, String> data = remoteMessage.getData();
            Log.d("url", String.valueOf(data.get("android_url")));

            // The icon field is treated as a URL and downloaded synchronously on this thread. An
            // IOException falls back to the launcher image.
            if(remoteMessage.getNotification().getIcon() != null) {
                Log.d("Notification", "icon");
                try {
                    URL url = new URL(remoteMessage.getNotification().getIcon());
                    InputStream istream = url.openStream();
                    imgBitmap = BitmapFactory.decodeStream(istream);
                    istream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    imgBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.timeslist_launcher);
                }
            }
            else {
                Log.d("Notification", "icon_none");
                imgBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.timeslist_launcher);
            }

            // With android_url, a tap opens the page named in its q parameter; without it, a tap
            // opens login_url.
            if(data.get("android_url")!=null) {

                Uri uri = Uri.parse(data.get("android_url"));
                //getQueryParameterでサーバーから渡ってきたandroid_urlから遷移URLを抽出し使用
                Log.d("url",uri.toString());
                // getQueryParameter returns the percent-decoded value of q.
                String aUrl = uri.getQueryParameter("q");
                Log.d("url",String.valueOf(aUrl));

                //保存されたデータを取り出し次画面のPostデータに
                SharedPreferences sharePreferences = PreferenceManager.getDefaultSharedPreferences(this);
                // The stored login body, which is empty if nothing was saved, becomes the POST
                // body for the target page.
                byte[] body = EncodingUtils.getBytes(sharePreferences.getString(getString(R.string.login_body), ""), "BASE64");

                Intent intent = new Intent(this, WebActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                //postFlag= true　サーバー側へPost

                intent.putExtra(getString(R.string.initial_url), aUrl);
                intent.putExtra(getString(R.string.post_flag), true);
                intent.putExtra(getString(R.string.initial_body), body);

                // Request code 1 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces
                // its extras with this message's URL and body.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 1 /* Request code */, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.icon_statusbar)
                        .setLargeIcon(
                                imgBitmap)
                        .setContentTitle(remoteMessage.getNotification().getTitle())
                        .setContentText(remoteMessage.getNotification().getBody())
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                // A fixed id of 1 means each new message replaces the previous notification
                // instead of adding another.
                notificationManager.notify(1, notificationBuilder.build());
            } else {
                //保存されたデータを取り出し次画面のPostデータに
                SharedPreferences sharePreferences = PreferenceManager.getDefaultSharedPreferences(this);
                byte[] body = EncodingUtils.getBytes(sharePreferences.getString(getString(R.string.login_body), ""), "BASE64");

                Intent intent = new Intent(this, WebActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                //postFlag= true　サーバー側へPost

                intent.putExtra(getString(R.string.initial_url), getString(R.string.login_url));
                // Targets login_url, so a tap logs in with the saved body.
                intent.putExtra(getString(R.string.post_flag), true);
                intent.putExtra(getString(R.string.initial_body), body);

                PendingIntent pendingIntent = PendingIntent.getActivity(this, 1 /* Request code */, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.icon_statusbar)
                        .setLargeIcon(
                                imgBitmap)
                        .setContentTitle(remoteMessage.getNotification().getTitle())
                        .setContentText(remoteMessage.getNotification().getBody())
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                // Same id as the other branch, so both kinds of message share one notification
                // slot.
                notificationManager.notify(1, notificationBuilder.build());

            }
        }else{
            // Only logged; nothing is shown for a message without a notification part.
            Log.d(TAG, "background");
        }
    }

    /**
     * commit writes synchronously. token_update stays 1 until LoginActivity.loginSucceeded sets it
     * back to 0.
     */
    @Override
    public void onNewToken(String token) {
        getSharedPreferences("timeslist", Context.MODE_PRIVATE).edit()
                .putString("token", token).putInt("token_update", 1).commit();
    }

    private void scheduleJob() {
    }

    private void handleNow() {
        Log.d(TAG, "Short lived task is done.");
    }

    private void sendNotification(String messageBody) {

        Log.d(TAG, "background");
    }

}
