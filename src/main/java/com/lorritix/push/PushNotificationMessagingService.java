/*
 * Turns each Firebase data message into a system notification that opens CriminalCaseLauncher when
 * tapped. Every key and value in the message data is copied into the launch intent's extras,
 * together with a fire timestamp and a "push" type, so the launched activity can read the payload.
 * Title, content, sound and vibration are taken from the same data map under
 * LocalNotificationEmitter's key names.
 */
package com.lorritix.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lorritix.criminalcasepacificbayandroid.R;
import com.lorritix.game.CriminalCaseLauncher;
import com.lorritix.notification.LocalNotificationEmitter;

import java.util.Map;

public class PushNotificationMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();

        Intent gmsIntent = new Intent(this, CriminalCaseLauncher.class);
        // The random value in the range 0 to 99999 serves as both the PendingIntent request code
        // and the notification id. Because of that, separate pushes usually keep separate intents
        // and notifications instead of FLAG_UPDATE_CURRENT overwriting one entry.
        int requestID = (int) (Math.random() * 100000);

        // Use extras
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        gmsIntent.putExtras(bundle);

        // Add default ones
        long tsLong = System.currentTimeMillis();
        // These extras are put after the copied payload, so they override any data keys that have
        // the same names.
        gmsIntent.putExtra(LocalNotificationEmitter.NOTIFICATION_FIRE_TS, tsLong);
        gmsIntent.putExtra(LocalNotificationEmitter.NOTIFICATION_TYPE, "push");

        // Fills the title extra with the app name only when the payload has no title, so the
        // launched activity always receives one.
        if (data.get(LocalNotificationEmitter.NOTIFICATION_TITLE) == null) {
            gmsIntent.putExtra(LocalNotificationEmitter.NOTIFICATION_TITLE, getString(R.string.app_name));
        }

        PendingIntent pendingIntent = PendingIntent.getActivity(this, requestID, gmsIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, LocalNotificationEmitter.NOTIFICATION_CHANNEL_DEFAULT);

        final String content = data.get(LocalNotificationEmitter.NOTIFICATION_CONTENT);


        // Only Lollipop and newer use the large icon, the tinted status bar icon and expandable
        // big-text content; older versions show just the launcher icon.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_lollipop_noti));
            builder.setSmallIcon(R.drawable.ic_lollipop_statbar);
            builder.setColor(0xffe20b00);

            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(content);

            builder.setStyle(bigTextStyle);
        }
        else {
            builder.setSmallIcon(R.drawable.ic_launcher);
        }

        // Sound and vibration are turned on when their keys are present, whatever their values
        // are.
        if (data.get(LocalNotificationEmitter.NOTIFICATION_SOUND) != null){
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            builder.setSound(soundUri);
        }

        if (data.get(LocalNotificationEmitter.NOTIFICATION_VIBRATION) != null){
            // The vibration pattern waits 100 ms and then vibrates for 500 ms.
            long[] pattern = {100, 500};
            builder.setVibrate(pattern);
        }

        builder.setContentText(content);


        if (data.get(LocalNotificationEmitter.NOTIFICATION_TITLE) != null) {
            builder.setContentTitle(data.get(LocalNotificationEmitter.NOTIFICATION_TITLE));
        }
        else {
            builder.setContentTitle(getString(R.string.app_name));
        }

        builder.setContentIntent(pendingIntent);
        // Auto-cancel removes the notification once it is tapped, and high priority with public
        // visibility lets it appear prominently, including on the lock screen.
        builder.setAutoCancel(true);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);

        Notification notification = builder.build();

        NotificationManager notificationManager = (NotificationManager)getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.notify(requestID, notification);
        }
    }
}
