/*
 * Reports whether the Play services package is installed.
 */
package com.nornera.android.core.util;

import android.content.Context;
import android.content.pm.PackageManager;

public final class DeviceUtils {

    private DeviceUtils() {
    }

    /**
     * Whether Google Play services, which serves activity recognition, is installed.
     */
    public static boolean isAvailable(Context context) {
        try {
            // Only the package's presence is checked, not its version or whether it is enabled.
            context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
