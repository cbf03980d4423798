/*
 * Answers whether the app currently holds a given runtime permission, with shortcuts for calling,
 * reading storage, reading contacts and answering calls.
 */
package zenlano.androidapps.calltimerop.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

public class PermissionChecker {

    public static boolean hasCallPhonePermission(Context context)
    {
        return hasPermission(context, Manifest.permission.CALL_PHONE);
    }

    public static boolean hasReadStoragePermission(Context context)
    {
        return hasPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    public static boolean hasReadContactsPermission(Context context)
    {
        return hasPermission(context, Manifest.permission.READ_CONTACTS);
    }

    public static boolean hasAnswerCallsPermission(Context context)
    {
        return hasPermission(context, Manifest.permission.ANSWER_PHONE_CALLS);
    }

    public static boolean hasPermission(Context context, String permissionType)
    {
        // Any result other than PERMISSION_GRANTED, including a denied or never-requested
        // permission, returns false; the check only reads the state and never prompts the user.
        return ContextCompat.checkSelfPermission(context, permissionType) == PackageManager.PERMISSION_GRANTED;
    }
}
