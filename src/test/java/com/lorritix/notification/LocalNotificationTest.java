/*
 * Schedules local notifications through LocalNotificationNativeInterface and checks them through
 * the AlarmManager and NotificationManager shadows. By the assertions, createNotification takes a
 * group, an id, a title, a body, a delay in seconds, a picture path and a repeat interval in
 * seconds. fireAll() fires every scheduled alarm and runs the looper so the notifications get
 * posted. Pending keys live in a string set in SharedPreferences; a key is the id followed by the
 * delay, as in "bonus60". Notifications are posted under the group as tag with id 1.
 */
package com.lorritix.notification;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.lorritix.game.CriminalCaseLauncher;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

import testing.GameRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LocalNotificationTest extends GameRun
{
	private ActivityController<CriminalCaseLauncher> game;
	private ShadowAlarmManager alarms;
	private NotificationManager notifications;

	@Before
	public void startGame()
	{
		game = start();
		alarms = shadowOf((AlarmManager)app.getSystemService(Context.ALARM_SERVICE));
		notifications = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private void fireAll()
	{
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
		{
			alarms.fireAlarm(alarm);
		}
		idle();
	}

	private String pendingKeys()
	{
		// String.valueOf turns an absent set into "null", so an empty store gives that text rather
		// than throwing.
		return String.valueOf(app.getSharedPreferences("com.lorritix.criminalcase.pendingNotifications", 0).getStringSet("pendingNotificationIDs", null));
	}

	@Test
	public void aScheduledNotificationIsPostedWhenItsAlarmFires()
	{
		long before = System.currentTimeMillis();
		LocalNotificationNativeInterface.createNotification("energy", "refill", "Energy", "Your energy is full", 3600, "data/app/ui/loading/img_share.jpg", 0);
		// The same group, id and delay make the same key, so this second call schedules nothing
		// new.
		LocalNotificationNativeInterface.createNotification("energy", "refill", "Energy", "Your energy is full", 3600, "", 0);

		List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
		assertEquals(1, scheduled.size());
		// The alarm is due at least 3600 s after the call, and an interval of 0 makes it fire only
		// once.
		assertTrue(scheduled.get(0).getTriggerAtMs() >= before + 3600 * 1000L);
		assertEquals(0, scheduled.get(0).getIntervalMs());

		fireAll();
		Notification posted = shadowOf(notifications).getNotification("energy", 1);
		assertEquals("Energy", posted.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Your energy is full", posted.extras.getString(Notification.EXTRA_TEXT));
		// The picture read from the given path is attached as the big picture.
		assertNotNull(posted.extras.getParcelable(Notification.EXTRA_PICTURE));
		assertEquals(CriminalCaseLauncher.class.getName(), shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void aGroupCountsItsNotificationsUntilTheGameResumes()
	{
		LocalNotificationNativeInterface.createNotification("case", "a", "New case", "One", 60, null, 0);
		LocalNotificationNativeInterface.createNotification("case", "b", "New case", "Two", 120, null, 86400);
		// The second alarm repeats every 86400 s, that is 86400000 ms; index 1 relies on the
		// alarms being listed in the order they were created.
		assertEquals(86400 * 1000L, alarms.getScheduledAlarms().get(1).getIntervalMs());

		fireAll();
		Notification posted = shadowOf(notifications).getNotification("case", 1);
		// Both alarms post to the "case" group, so one notification carries a count of 2.
		assertEquals(2, posted.number);

		// Resuming the game clears every notification, and the next one in the group shows a count
		// of 0.
		game.pause().resume();
		assertEquals(0, shadowOf(notifications).size());
		LocalNotificationNativeInterface.createNotification("case", "c", "New case", "Three", 60, null, 0);
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		idle();
		assertEquals(0, shadowOf(notifications).getNotification("case", 1).number);
	}

	@Test
	public void deletingAnIdCancelsEveryPendingKeyContainingIt()
	{
		LocalNotificationNativeInterface.createNotification("g", "Daily", "t", "b", 60, null, 0);
		LocalNotificationNativeInterface.createNotification("g", "daily", "t", "b", 120, null, 0);
		LocalNotificationNativeInterface.createNotification("g", "weekly", "t", "b", 60, null, 0);
		LocalNotificationNativeInterface.createNotification("g", "bonus", "t", "b", 60, null, 0);
		assertEquals(4, alarms.getScheduledAlarms().size());

		// "DAILY" removes both Daily60 and daily120: matching ignores case and checks whether the
		// key contains the id.
		LocalNotificationNativeInterface.deleteNotification("DAILY");
		assertEquals(2, alarms.getScheduledAlarms().size());
		// "week" removes weekly60 and "nothing" matches no key, which leaves bonus60 as the only
		// pending key and alarm.
		LocalNotificationNativeInterface.deleteNotifications(new String[] { "week", "nothing" });
		assertEquals("[bonus60]", pendingKeys());
		assertEquals(1, alarms.getScheduledAlarms().size());
	}

	@Test
	public void onlyTheSameKeyIsTakenAsScheduled()
	{
		LocalNotificationNativeInterface.createNotification("g", "daily", "t", "b", 10, null, 0);
		LocalNotificationNativeInterface.createNotification("g", "daily", "t", "b", 100, null, 0);
		LocalNotificationNativeInterface.createNotification("g", "DAILY", "t", "b", 10, null, 0);
		// The keys here differ only by delay or by letter case; the count of two pins which of
		// them are taken as already pending.
		assertEquals(2, alarms.getScheduledAlarms().size());
	}

	@Test
	public void aMissingBigPictureLeavesThePlainNotification()
	{
		// When the picture path does not exist, the text is still posted, only without a big
		// picture.
		LocalNotificationNativeInterface.createNotification("g", "x", "Title", "Body", 60, "data/missing.png", 0);
		fireAll();
		Notification posted = shadowOf(notifications).getNotification("g", 1);
		assertEquals("Body", posted.extras.getString(Notification.EXTRA_TEXT));
		assertNull(posted.extras.getParcelable(Notification.EXTRA_PICTURE));
	}
}
