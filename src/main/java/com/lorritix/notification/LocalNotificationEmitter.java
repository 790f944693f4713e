/*
 * Broadcast receiver that turns a fired alarm intent into a status-bar notification which opens
 * the game launcher when tapped. Title, text, group and an optional asset path for a large picture
 * come from intent extras set by LocalNotificationHelper. A per-group counter in private shared
 * preferences numbers repeated notifications of the same group. Each group posts under its own tag
 * with id 1, so a newer notification replaces the older one. resetNotifications, called when the
 * helper resumes, cancels the app's notifications and clears every counter.
 */
package com.lorritix.notification;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.lorritix.criminalcasepacificbayandroid.R;
import com.lorritix.game.CriminalCaseLauncher;

import java.io.InputStream;

public class LocalNotificationEmitter extends BroadcastReceiver
{
	/**
	 * Preferences file that holds one integer counter per notification group, keyed by the group
	 * string.
	 */
	private static String prefsName = "com.lorritix.criminalcase.notificationEmitter";
	
	public static String NOTIFICATION 				= "notification";
	public static String NOTIFICATION_TAG 			= "notificationTag";
	public static String NOTIFICATION_ID 			= "notificationId";
	public static String NOTIFICATION_TITLE 		= "notificationTitle";
	public static String NOTIFICATION_CONTENT 		= "notificationContent";
	public static String NOTIFICATION_BIG_PICTURE_PATH = "notificationBigPicturePath";
	public static String NOTIFICATION_GROUP 		= "notificationGroup";
	public static String NOTIFICATION_FIRE_TS 		= "notificationFireTs";
	public static String NOTIFICATION_TYPE 			= "notificationType";
	public static String NOTIFICATION_SOUND 		= "notificationSound";
	public static String NOTIFICATION_VIBRATION 	= "notificationVibration";
	public static String NOTIFICATION_CHANNEL_DEFAULT = "notificationChannelDefault";
	
	@SuppressWarnings("deprecation")
	@Override
	public void onReceive(Context context, Intent intent)
	{
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        String notificationTitle = intent.getStringExtra(LocalNotificationEmitter.NOTIFICATION_TITLE);
        String notificationContent = intent.getStringExtra(LocalNotificationEmitter.NOTIFICATION_CONTENT);
        String notificationBigPicture = intent.getStringExtra(LocalNotificationEmitter.NOTIFICATION_BIG_PICTURE_PATH);
        String notificationGroup = intent.getStringExtra(LocalNotificationEmitter.NOTIFICATION_GROUP);

        Intent myIntent = new Intent(context, CriminalCaseLauncher.class);
        myIntent.setAction(Intent.ACTION_MAIN);
        myIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        // Uses request code 0 and no flags, so every notification shares the same launcher pending
        // intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, myIntent, 0);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        mBuilder.setContentIntent(pendingIntent);
        mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        mBuilder.setAutoCancel(true);
        mBuilder.setWhen(System.currentTimeMillis());
        mBuilder.setContentTitle(notificationTitle);
        mBuilder.setContentText(notificationContent);

        // Get the number of notifications in this group
        SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        // Reads the counter before incrementing it: the first notification of a group reads 0 and
        // stores 1.
        int notificationCount = sharedPreferences.getInt(notificationGroup, 0);

        // Update the count in the shared preferences
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(notificationGroup, notificationCount + 1);
        // commit writes synchronously, so the next broadcast for this group sees the new count.
        editor.commit();

        // Display the count if this notification of this group has displayed before
        if (notificationCount > 0)
        {
        	// The second arrival reads 1, stores 2 and shows the number 2, while the first arrival
        	// shows no number.
        	mBuilder.setNumber(notificationCount + 1);
        }

        // Material Design Styles
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) 
        {
        	mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_lollipop_noti));
            mBuilder.setSmallIcon(R.drawable.ic_lollipop_statbar);
            mBuilder.setColor(0xffe20b00);
        }
        else
        {
            mBuilder.setSmallIcon(R.drawable.ic_launcher);
        }

        // The picture path is opened from the app's assets; a null or empty path skips the
        // big-picture style entirely.
        if(notificationBigPicture != null && !notificationBigPicture.isEmpty())
        {
        	Bitmap l_Bitmap = null;

            try
            {
                InputStream l_Stream = context.getAssets().open(notificationBigPicture);
                l_Bitmap = BitmapFactory.decodeStream(l_Stream);
                l_Stream.close();

                final int baseDpi = 256;
                int destSize = baseDpi;
                		
                float density = context.getResources().getDisplayMetrics().density;
                int origHeight = l_Bitmap.getHeight();

                // origHeight becomes the height in 256-pixel steps, rounded up, and the bitmap
                // shrinks when that exceeds the screen density. A 1024-pixel picture gives 4, so
                // at density 2.0 it is scaled by 0.5 to 512 pixels high. A 512-pixel picture at
                // density 3.0 gives 2 and is kept as it is.
                origHeight = (int)Math.ceil(origHeight/(double)destSize);
                if (density < origHeight)
                {
                    float reduction = density/origHeight;
                    l_Bitmap = Bitmap.createScaledBitmap(l_Bitmap, (int)(l_Bitmap.getWidth() * reduction), (int)(l_Bitmap.getHeight() * reduction), true);
                }
            }
            catch(Exception e)
            {
            	l_Bitmap = null;
            }

            if (l_Bitmap != null)
            {
                NotificationCompat.BigPictureStyle s = new NotificationCompat.BigPictureStyle();
                s.setBigContentTitle(notificationTitle);
                s.setSummaryText(notificationContent);
                s.bigPicture(l_Bitmap);

                mBuilder.setStyle(s);
            }
        }

        // The tag is the group and the id is fixed at 1, so a later notification of the same group
        // replaces the earlier one instead of stacking.
        notificationManager.notify(notificationGroup, 1, mBuilder.build());
	}

	public static void resetNotifications(Activity pActivity)
	{
		// Clean native notifications
		NotificationManager notificationManager = (NotificationManager)pActivity.getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels every notification of the app, not just one group, and then resets all group
		// counters so numbering starts over.
		notificationManager.cancelAll();

		// Clean shared preferences
		SharedPreferences sharedPreferences = pActivity.getSharedPreferences(LocalNotificationEmitter.prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();
        editor.commit();
	}
}
