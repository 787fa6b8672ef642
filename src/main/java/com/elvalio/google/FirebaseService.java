/*
 * Receives Firebase Cloud Messaging pushes, turns their data payload into a system notification
 * and stores refreshed registration tokens. onMessageReceived pulls title, text and icon out of
 * the data map and hands them to showNotification. It then posts NotificationHolder and
 * PlaceholderModel events on the default EventBus for any subscribers. showNotification downloads
 * the icon synchronously through Glide and builds a notification that opens MainActivity. On
 * Android O and later it first registers the channel it posts to. New tokens are saved to the
 * shared preferences under "firebase_token".
 */
package com.elvalio.google;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.FutureTarget;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.elvalio.GlobalApp;
import com.elvalio.R;
import com.elvalio.events.NotificationHolder;
import com.elvalio.events.PlaceholderModel;
import com.elvalio.main.activities.MainActivity;

import java.io.File;
import java.util.concurrent.ExecutionException;

import org.greenrobot.eventbus.EventBus;

public class FirebaseService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // Messages without a data payload produce no notification and no events here.
        if (remoteMessage.getData().size() > 0) {
            // A missing key leaves its value empty; empty title or text values are skipped, while
            // an empty icon value is still taken.
            String title = "";
            String text = "";
            String icon = "";
            for (String key : remoteMessage.getData().keySet()) {
                String value = remoteMessage.getData().get(key);

                if (value != null) {
                    GlobalApp.logDebug("FirebaseService", "[" + key + "][" + value + "]");
                    if (key.equals("icon")) {
                        icon = value;
                    }
                    if (key.equals("title") && !value.isEmpty()) {
                        title = value;
                    }
                    if (key.equals("text") && !value.isEmpty()) {
                        text = value;
                    }
                }
            }

            // The events are posted only after the notification is handed to the manager, since
            // showNotification blocks on the icon download.
            showNotification(title, text, icon);

            EventBus.getDefault().post(new NotificationHolder());
            EventBus.getDefault().post(new PlaceholderModel());
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // apply() writes to disk asynchronously, but later reads of the preferences already see
        // the new token.
        GlobalApp.getPreferences().edit().putString("firebase_token", token).apply();
        GlobalApp.logDebug("FirebaseService", "Firebase token refreshed");
    }

    public Uri getResourceUri(String resName) {
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE +File.pathSeparator +File.separator+File.separator+getPackageName()+"/raw/"+resName);
    }

    private void showNotification(String title, String text, String icon) {

        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("id", 1);

        // Request code 0 with FLAG_ONE_SHOT lets this intent fire once; the "id" extra of 1
        // reaches MainActivity with any activities above it cleared.
        PendingIntent pending = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

		RequestBuilder<Bitmap> requestBuilder = Glide.with(this).asBitmap();
		requestBuilder.load(icon);

		FutureTarget<Bitmap> futureTarget = requestBuilder.submit();
		Bitmap bitmap = null;
		try {
			// get() blocks until the bitmap is decoded; on failure or interruption bitmap stays
			// null and the notification shows no large icon.
			bitmap = futureTarget.get();
		}catch (ExecutionException e){
			e.printStackTrace();
		}catch (InterruptedException e){
			e.printStackTrace();
		}

		Uri ringtoneUri = getResourceUri("notif");

		// The channel id comes from R.string.common, the same id the channel below is created
		// with.
		androidx.core.app.NotificationCompat.Builder builder = new androidx.core.app.NotificationCompat.Builder(this, getString(R.string.common));
        builder.setSmallIcon(R.mipmap.ic_launcher);
		builder.setLargeIcon(bitmap);
        builder.setContentTitle(title);
        builder.setContentText(text);
		builder.setAutoCancel(true);
		builder.setSound(ringtoneUri);
        builder.setContentIntent(pending);
        android.app.NotificationManager nManager = (android.app.NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = android.app.NotificationManager.IMPORTANCE_DEFAULT;
            // On O and later the channel, not the builder, decides sound and lights: the raw
            // "notif" sound with notification usage, lights in the theme blue, and no vibration.
            NotificationChannel mChannel = new NotificationChannel(getString(R.string.common), getString(R.string.elvalio), importance);

            if (nManager != null) {
				mChannel.setSound(ringtoneUri, new android.media.AudioAttributes.Builder().setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION).build());
                mChannel.enableLights(true);
                mChannel.setLightColor(getResources().getColor(R.color.blue_theme));
				mChannel.enableVibration(false);
                nManager.createNotificationChannel(mChannel);
            }
        }

        if (nManager != null) {
            // Id 0 is reused for every message, so each push replaces the previous notification
            // instead of adding another.
            nManager.notify(0, builder.build());
        }
        // Releases the Glide target once the notification has been built.
        Glide.with(this).clear(futureTarget);
    }
}
