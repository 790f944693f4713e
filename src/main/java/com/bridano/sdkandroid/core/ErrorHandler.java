package com.bridano.sdkandroid.core;

import android.app.Activity;

/**
 * Reports an exception of an ad screen: logs it, then sends it as an error hit to Analytics when
 * the settings' error code and the app name are known.
 */
public class ErrorHandler {

    private final Activity activity;

    private ErrorHandler(Activity activity) {
        this.activity = activity;
    }

    public static ErrorHandler forActivity(Activity activity) {
        return new ErrorHandler(activity);
    }

    public void handle(Exception exception, StackTraceElement[] stackTrace, Campaign campaign) {
        String where = stackTrace != null && stackTrace.length > 2 ? stackTrace[2].toString() : "";
        Logger.logError(activity.getClass().getSimpleName() + " - " + exception + " at " + where);

        SdkInstance sdk = SdkInstance.getInstance();
        if (sdk.getSettings() != null && sdk.getSettings().getAnalyticsErrorLogCode() != null
                && sdk.getUserInfos().getAppName() != null) {
            Analytics.sendEvent(Analytics.EventType.ERROR, Analytics.EventCategory.Error, sdk.getSettings().getAnalyticsErrorLogCode(),
                    "1500 : Unexpected error",
                    activity.getClass().getSimpleName() + " - " + exception + " - " + where + " - " + campaign,
                    sdk.getUserInfos().getAppName());
        }
    }
}
