/*
 * Schedules and cancels local notifications with AlarmManager alarms that broadcast to
 * LocalNotificationEmitter. Each notification is keyed by its id followed by its delay, and the
 * key is kept in a string set in private shared preferences. scheduleNotification checks that set
 * to skip keys already scheduled, and cancelNotifications uses it to find alarms to cancel. Alarm
 * intents are told apart by a data URI built from the key, so scheduling and cancelling must build
 * intents with the same action, component and data. onCreate sets alarmManager and pendingPrefs,
 * so it has to run before any scheduling.
 */
package com.lorritix.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import com.lorritix.helpers.BaseHelper;
import com.lorritix.utils.Console;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.cocos2dx.lib.Cocos2dxActivity;

public class LocalNotificationHelper extends BaseHelper
{
	private static String notificationAction = "com.lorritix.criminalcase.notifications";
    
	private static String pendingPrefsName = "com.lorritix.criminalcase.pendingNotifications";
	private static String pendingIdsKey    = "pendingNotificationIDs";
	
	private static LocalNotificationHelper instance = null;
    private SharedPreferences pendingPrefs;
	private AlarmManager alarmManager;
	
	/**
	 * Creates the single shared instance lazily on the first call.
	 */
	public static LocalNotificationHelper getInstance()
	{
		if(instance == null)
			instance = new LocalNotificationHelper();
		
		return instance;
	}
	
	@Override
	public void onCreate(Bundle pBundle)
	{
		super.onCreate(pBundle);
		
		// Both fields are set together, and the null check keeps repeated onCreate calls from
		// fetching them again.
		if (alarmManager == null)
		{
			alarmManager = (AlarmManager)activity.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
			pendingPrefs = activity.getSharedPreferences(pendingPrefsName, Context.MODE_PRIVATE);
		}
	}
	
	@Override
	public void onResume()
	{
		// Each resume clears all shown notifications and group counters through the emitter.
		LocalNotificationEmitter.resetNotifications(activity);
	}
	
	public void scheduleNotification(final String group, final String id, final String title, final String content, final int delay, final String bigPicture, final int repeatInterval)
    {
        // The pending-set check and update run on the UI thread, so calls from other threads are
        // applied there one at a time.
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                String key = buildKey(id, delay);
                
                // Only the same key, ignoring case, counts as already scheduled.
                if (!isPending(key))
                {
                	scheduleAlarm(group, key, delay, repeatInterval, title, content, bigPicture);
                }
            }
        });
    }
	
	private void scheduleAlarm(String group, String id, int delay, int repeatInterval, String title, String content, String bigPicture)
	{
		// Records the key in the pending set before the alarm is built.
		addPendingId(id);
		
		Intent myIntent = new Intent(Cocos2dxActivity.getContext(), LocalNotificationEmitter.class);
		myIntent.putExtra(LocalNotificationEmitter.NOTIFICATION_GROUP, group);
		myIntent.putExtra(LocalNotificationEmitter.NOTIFICATION_ID, id);
		myIntent.putExtra(LocalNotificationEmitter.NOTIFICATION_TITLE, title);
		myIntent.putExtra(LocalNotificationEmitter.NOTIFICATION_CONTENT, content);
		myIntent.putExtra(LocalNotificationEmitter.NOTIFICATION_BIG_PICTURE_PATH, bigPicture);

		myIntent.setAction(notificationAction);
		myIntent.putExtra(LocalNotificationEmitter.NOTIFICATION_TAG, id);
		// Uses the same action, component and data that buildEmitterIntent produces, so
		// createPendingIntent later matches this alarm for cancelling; FLAG_CANCEL_CURRENT
		// replaces any earlier pending intent for the same key together with its extras.
		myIntent.setData(Uri.parse(id));
		PendingIntent pendingIntent = PendingIntent.getBroadcast(Cocos2dxActivity.getContext(), 0, myIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		
		// Converts seconds to milliseconds in long arithmetic: a delay of 3600 fires 3,600,000 ms
		// after now, whereas int multiplication would overflow for delays above 2,147,483 seconds.
		long delayMillis = delay * 1000L;
		long currentTime = System.currentTimeMillis();
		
		
		try
		{
			// A repeatInterval of 0 sets a one-shot alarm; otherwise the alarm repeats every
			// repeatInterval seconds, so 86400 gives 86,400,000 ms. RTC uses wall-clock time and
			// does not wake the device.
			if(repeatInterval == 0)
				this.alarmManager.set(AlarmManager.RTC, delayMillis + currentTime, pendingIntent);
			else
				this.alarmManager.setRepeating(AlarmManager.RTC, delayMillis + currentTime, repeatInterval * 1000L, pendingIntent);
		}
		catch(Exception e)
		{
			Console.log("LocalNotificationHelper", e.getMessage());
		}
	}
	
	public void cancelNotifications(String[] pNotificationIdArray)
    {
        Set<String> pendingIDs = getPendingIds();
        Iterator<String> it = pendingIDs.iterator();

        while (it.hasNext()) 
        {
            String id = it.next();
            
            boolean matched = false;
            
            for (String pendingId : pNotificationIdArray)
            {
                // Matches by case-insensitive substring against the stored key, so the id "Daily"
                // cancels "daily3600" and every other key containing it. Each matched key is
                // removed through the iterator, and the shortened set is saved afterwards.
                if (id.toLowerCase().contains(pendingId.toLowerCase()))
                {
                    this.alarmManager.cancel(createPendingIntent(id));
                    matched = true;
                }
            }
            
            if (matched)
            {
            	it.remove();
            }
        }

        savePendingIds(pendingIDs);
    }

    public void cancelNotification(String pNotificationSystemId)
    {
        cancelNotifications(new String[] {pNotificationSystemId});
    }
    
    private Intent buildEmitterIntent(String id)
    {
        Intent iNotification = new Intent(Cocos2dxActivity.getContext(), LocalNotificationEmitter.class);

        // the data URI keeps the pending intents of different ids apart
        iNotification.setAction(notificationAction);
        iNotification.putExtra(LocalNotificationEmitter.NOTIFICATION_TAG, id);
        iNotification.setData(Uri.parse(id));
        
        return iNotification;
    }
    
    private PendingIntent createPendingIntent(String id) 
	{
    	Intent iNotification = buildEmitterIntent(id);
        
        return PendingIntent.getBroadcast(Cocos2dxActivity.getContext(), 
        		0, 
        		iNotification, 
        		PendingIntent.FLAG_UPDATE_CURRENT);
    }
	
	private Set<String> getPendingIds()
    {
		Set<String> l_StringSet = new HashSet<String>();
		// Copies into a new HashSet, so callers can change the result without touching the set
		// held by SharedPreferences.
		l_StringSet.addAll(pendingPrefs.getStringSet(pendingIdsKey, new HashSet<String>()));
		
		return l_StringSet;
    }
    
	private void savePendingIds(Set<String> pPendingIDs)
    {
		SharedPreferences.Editor l_Editor = pendingPrefs.edit();
		l_Editor.putStringSet(pendingIdsKey, pPendingIDs);
		l_Editor.commit();
    }
    
	private void addPendingId(String pNewPendingId)
    {
		Set<String> l_StringSet = new HashSet<String>();
		l_StringSet.addAll(pendingPrefs.getStringSet(pendingIdsKey, new HashSet<String>()));
		
		l_StringSet.add(pNewPendingId);
		
		SharedPreferences.Editor l_Editor = pendingPrefs.edit();
		l_Editor.putStringSet(pendingIdsKey, l_StringSet);
		l_Editor.commit();
    }
    
    private String buildKey(String pNotificationSystemId, int pNotificationWaitTime)
    {
        // Plain concatenation: id "daily" with delay 3600 gives "daily3600", so the same id with
        // another delay is a separate key.
        return pNotificationSystemId + pNotificationWaitTime;
    }
    
    private boolean isPending(String pKey)
    {
    	Set<String> pendingIDs = getPendingIds();
        Iterator<String> it = pendingIDs.iterator();
    	
        while (it.hasNext())
        {
			String currentKey = it.next();
			if (pKey.equalsIgnoreCase(currentKey))
				return true;
        }
        
        return false;
    }
}
