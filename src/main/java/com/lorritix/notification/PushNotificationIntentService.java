/*
 * Handles incoming GCM message intents on the IntentService worker thread and shows each regular
 * message as a notification. Only intents with extras whose message type is MESSAGE_TYPE_MESSAGE
 * are shown. The text comes from the "message" extra and the title is the app name.
 */
package com.lorritix.notification;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.lorritix.criminalcasepacificbayandroid.R;
import com.lorritix.game.CriminalCaseLauncher;

public class PushNotificationIntentService extends IntentService {
    public PushNotificationIntentService() {
        super("PushNotificationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

        // getMessageType separates regular messages from send errors and deleted-message notices,
        // which are ignored here.
        String messageType = gcm.getMessageType(intent);

        // Only regular messages are shown
        if (!extras.isEmpty() && GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
            showNotification(extras);
        }
    }

    // Put the message into a notification and post it.
    private void showNotification(Bundle extras) {
        NotificationManager nm = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Tapping opens CriminalCaseLauncher, and request code 0 with no flags reuses one pending
        // intent.
        PendingIntent intent = PendingIntent.getActivity(this, 0, new Intent(this, CriminalCaseLauncher.class), 0);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setContentTitle(this.getString(R.string.app_name));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_lollipop_noti));
            mBuilder.setSmallIcon(R.drawable.ic_lollipop_statbar);
            mBuilder.setColor(0xffe20b00);
        }
        else
        {
            mBuilder.setSmallIcon(R.drawable.ic_launcher);
        }

        String message = extras.getString("message");

        mBuilder.setContentText(message);
        mBuilder.setContentIntent(intent);
        mBuilder.setAutoCancel(true);
        mBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        // An empty array passes no vibration timings to the builder.
        mBuilder.setVibrate(new long[0]);

        // The fixed id 1 makes each new push replace the one already shown.
        nm.notify(1, mBuilder.build());
    }
}
