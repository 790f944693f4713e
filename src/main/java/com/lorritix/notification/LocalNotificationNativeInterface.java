/*
 * Static entry points that native code calls to schedule or cancel local notifications through the
 * LocalNotificationHelper singleton, plus two native text lookups.
 */
package com.lorritix.notification;

public class LocalNotificationNativeInterface
{
    /**
     * Times are given in seconds, and a repeat interval of 0 schedules a one-shot alarm.
     */
    public static void createNotification(String pGroup, String pNotSystemId, String pTitle, String pBody, int pTimeToWait, String pFilePath, int pRepeatInterval)
    {
        LocalNotificationHelper.getInstance().scheduleNotification(pGroup, pNotSystemId, pTitle, pBody, pTimeToWait, pFilePath, pRepeatInterval);
    }

    public static void deleteNotification(String pNotificationSystemId)
    {
        LocalNotificationHelper.getInstance().cancelNotification(pNotificationSystemId);
    }

    public static void deleteNotifications(String[] pNotificationIdArray)
    {
        LocalNotificationHelper.getInstance().cancelNotifications(pNotificationIdArray);
    }

    public static native String nativeGetTextForKey(String pKey);
    public static native String nativeGetTextForKeyWithRankAndName(String pKey);
}
