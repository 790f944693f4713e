/*
 * Checks push messaging. GCM registration is stored, with the app version, in the
 * SharedPreferences named after CriminalCase. Without Play Services a dialog is shown instead. A
 * GCM message handed to the intent service is posted, and an FCM message handed to the messaging
 * service opens the game with its data. Registration runs as an AsyncTask, so the helpers either
 * poll the preferences or queue a task behind it before reading.
 */
package com.lorritix.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.google.firebase.messaging.RemoteMessage;
import com.lorritix.core.CriminalCase;
import com.lorritix.game.CriminalCaseLauncher;
import com.lorritix.notification.PushNotificationIntentService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import testing.GameRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushNotificationTest extends GameRun
{
	private SharedPreferences gcmPrefs()
	{
		return app.getSharedPreferences(CriminalCase.class.getSimpleName(), Context.MODE_PRIVATE);
	}

	private String registeredId(int appVersion) throws InterruptedException
	{
		// Polls up to 400 times with 20 ms sleeps, about 8 s, until the stored version matches,
		// running the looper each round; it returns "" if no id was stored.
		for (int i = 0; i < 400 && gcmPrefs().getInt("appVersion", 0) != appVersion; i++)
		{
			idle();
			Thread.sleep(20);
		}
		return gcmPrefs().getString("registration_id", "");
	}

	private static void awaitRegistrationWork() throws InterruptedException
	{
		// The registration is an AsyncTask: what is queued after it on the serial executor runs once it has ended.
		CountDownLatch ended = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(ended::countDown);
		// The await fails the test if the work queued ahead does not end within 10 s.
		assertTrue(ended.await(10, TimeUnit.SECONDS));
	}

	private Notification posted(int id)
	{
		// Looks the notification up by id alone, with no tag.
		return shadowOf((NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	@Test
	public void gcmRegistersOncePerAppVersion() throws Exception
	{
		start();
		// The first start registers and stores version 1 with the new id.
		String first = registeredId(1);
		assertTrue(first.startsWith("YOUR_GCM_SENDER_ID:"));

		start();
		// A second start at the same version must keep the stored id, so the test waits for any
		// registration work before comparing.
		awaitRegistrationWork();
		assertEquals(first, registeredId(1));

		// Raising the package's versionCode to 2 makes the next start register again and store a
		// different id.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
		start();
		String second = registeredId(2);
		assertTrue(second.startsWith("YOUR_GCM_SENDER_ID:"));
		assertNotEquals(first, second);
	}

	@Test
	public void withoutPlayServicesNothingIsRegistered() throws Exception
	{
		// With the Play Services package removed, nothing is stored and the start shows a dialog
		// instead.
		shadowOf(app.getPackageManager()).removePackage("com.google.android.gms");
		start();
		awaitRegistrationWork();
		assertFalse(gcmPrefs().contains("registration_id"));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aGcmMessageIsShownAndOtherTypesAreIgnored()
	{
		start();
		// A message with no message type is posted as notification 1 under the title "Game", and
		// tapping it opens the launcher.
		Robolectric.buildIntentService(PushNotificationIntentService.class, new Intent().putExtra("message", "A new case awaits")).handleIntent();
		Notification shown = posted(1);
		assertEquals("Game", shown.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("A new case awaits", shown.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(CriminalCaseLauncher.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

		((NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		// A message of type deleted_messages posts nothing, even though it carries a message.
		Robolectric.buildIntentService(PushNotificationIntentService.class,
				new Intent().putExtra("message", "x").putExtra("message_type", "deleted_messages")).handleIntent();
		assertNull(posted(1));
	}

	@Test
	public void anFcmMessageOpensTheGameWithItsData()
	{
		Map<String, String> data = new HashMap<String, String>();
		data.put("notificationContent", "Your partner needs you");
		data.put("notificationSound", "1");
		data.put("caseId", "42");
		// With no notificationTitle in the data, "Game" is used as the title. caseId passes
		// through to the tap intent, along with type "push", the title and a positive fire
		// timestamp.
		Robolectric.setupService(PushNotificationMessagingService.class).onMessageReceived(new RemoteMessage(data));

		NotificationManager manager = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification shown = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("Game", shown.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Your partner needs you", shown.extras.getString(Notification.EXTRA_TEXT));

		Intent opened = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals(CriminalCaseLauncher.class.getName(), opened.getComponent().getClassName());
		assertEquals("42", opened.getStringExtra("caseId"));
		assertEquals("push", opened.getStringExtra("notificationType"));
		assertEquals("Game", opened.getStringExtra("notificationTitle"));
		assertTrue(opened.getLongExtra("notificationFireTs", 0) > 0);

		// The same map gains a title, which then replaces "Game" both in the notification and in
		// the tap intent.
		data.put("notificationTitle", "Partner");
		manager.cancelAll();
		Robolectric.setupService(PushNotificationMessagingService.class).onMessageReceived(new RemoteMessage(data));
		shown = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("Partner", shown.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Partner", shadowOf(shown.contentIntent).getSavedIntent().getStringExtra("notificationTitle"));
	}
}
