/*
 * Two device checks: whether this process or its caller holds a permission, and whether the SDK's
 * device counts as slow.
 */
package com.bridano.sdkandroid.core;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public final class PermissionUtils {

    public static boolean hasPermission(String permission, Context context) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * A low-RAM device counts as slow; the check exists from API 19.
     */
    public static boolean isSlowDevice(SdkInstance sdkInstance) {
        // Below API 19, or before the SDK has a context, the device counts as not slow, so callers
        // need no version check of their own.
        if (Build.VERSION.SDK_INT < 19 || sdkInstance.getContext() == null) {
            return false;
        }
        ActivityManager manager = (ActivityManager) sdkInstance.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        return manager != null && manager.isLowRamDevice();
    }
}
