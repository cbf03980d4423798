/*
 * Dialog that explains how to keep the app from being stopped in the background. The text depends
 * on the device maker as read from Build.MANUFACTURER by isOppo, isHuawei, isXiaomi and isVivo,
 * with generic text as the fallback. Only in the generic case does OK do anything: it asks the
 * system to exempt the app's package from battery optimization. In the maker-specific cases OK
 * just closes the dialog.
 */
package zenlano.androidapps.calltimerop.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;

import com.pixplicity.htmlcompat.HtmlCompat;

import zenlano.androidapps.calltimerop.R;

public class IgnoreOptDl extends InfoDialog {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int flag = 0;
        String contentHuawei = "";
        String contentXiaomi = "";
        String contentVivo="";
        String contentOppo="";
        String content="";
        String dialogTitle = getString(R.string.keep_standby_title);
        // Flag codes that only the click listener compares; of these, only OPEN_GENERIC_SETTINGS
        // leads to an action.
        final int OPEN_OPPO_SETTINGS = 1;
        final int OPEN_HUAWEI_SETTINGS = 2;
        final int OPEN_GENERIC_SETTINGS = 3;
        final int OPEN_XIAOMI_SETTINGS = 4;
        final int OPEN_VIVO_SETTINGS = 5;

        // Each check is an exact, case-insensitive comparison against a different literal, so at
        // most one branch can match.
        if (isOppo()) {
            contentOppo = getString(R.string.lock_app_oppo);
            content=contentOppo;
            flag=OPEN_OPPO_SETTINGS;
        } else if (isHuawei()) {
            contentHuawei = getString(R.string.lock_app_china);
            content = contentHuawei;
            flag = OPEN_HUAWEI_SETTINGS;
        } else if (isXiaomi()) {
            contentXiaomi =  getString(R.string.lock_xiaomi);
            content = contentXiaomi;
            flag = OPEN_XIAOMI_SETTINGS;
        } else if (isVivo()) {
            contentVivo = getString(R.string.lock_vivo);
            content = contentVivo;
            flag = OPEN_VIVO_SETTINGS;
        } else {
            content =  getString(R.string.lock_app_gen);
            flag = OPEN_GENERIC_SETTINGS;
        }

        // Replaces the title field inherited from InfoDialog with the resource string.
        if (dialogTitle != null)
            title = dialogTitle;
        Spanned formattedHtmlText = HtmlCompat.fromHtml(getContext(), content, 0);

        // Use the Builder class for convenient dialog construction
        final int finalFlag = flag;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Theme_AppCompat_Light_Dialog);

        // Set the dialog title
        builder
                .setTitle(title)
                .setIcon(R.drawable.icon)
                .setMessage(formattedHtmlText)
                .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (finalFlag == OPEN_GENERIC_SETTINGS) {
                          openBatterySettings();
                        }
                    }
                });

        return builder.create();
    }


    private void openBatterySettings() {
        try {
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            // The request names this literal package, not the one from getPackageName.
            Uri uri = Uri.fromParts("package", "zenlano.androidapps.calltimerop", null);
            intent.setData(uri);
            startActivity(intent);
        } catch (Exception e) {
            Log.i("CallTimer", "===Error on: : " + e.toString());
            e.printStackTrace();
        }
    }

    private boolean isHuawei() {
        final String[] VENDOR_HUAWEI = new String[] {"HUAWEI"};
        return matchesManufacturer(VENDOR_HUAWEI);
    }

    private boolean isXiaomi() {
        final String[] VENDOR_XIAOMI = new String[] {"Xiaomi"};
        return matchesManufacturer(VENDOR_XIAOMI);
    }

    private boolean isVivo() {
        final String[] VENDOR_VIVO = new String[] {"vivo"};
        return matchesManufacturer(VENDOR_VIVO);
    }

    /**
     * Returns true when Build.MANUFACTURER equals any entry, ignoring case. For example, a
     * manufacturer string that differs only in letter case still matches. A null or empty
     * manufacturer never matches, and the array form lets a vendor list more than one spelling.
     */
    private boolean matchesManufacturer(String[] brands)
    {
        boolean matches = false;
        String manufacturer = Build.MANUFACTURER;
        if (!TextUtils.isEmpty(manufacturer)) {
            for (String brand : brands) {
                if (manufacturer.equalsIgnoreCase(brand)) {
                    matches = true;
                    break;
                }
            }
        }
        return matches;
    }

    private boolean isOppo() {
        final String[] VENDOR_OPPO = new String[] {"Oppo"};
        return matchesManufacturer(VENDOR_OPPO);
    }
}
