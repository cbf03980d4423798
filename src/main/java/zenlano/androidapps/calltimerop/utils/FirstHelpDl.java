/*
 * Help dialog about making this app the phone app. Its title and HTML body come from string
 * resources and are rendered with HtmlCompat. When isOppoDevice is true, the not-supported text is
 * shown and OK only closes the dialog. On other devices, OK opens the system notification-listener
 * settings screen. Unlike InfoDialog, it takes nothing from the fragment arguments.
 */
package zenlano.androidapps.calltimerop.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Spanned;
import android.text.TextUtils;

import com.pixplicity.htmlcompat.HtmlCompat;

import zenlano.androidapps.calltimerop.R;

public class FirstHelpDl extends InfoDialog {
    private SharedPreferences preferences;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String content="";
        preferences = getActivity().getSharedPreferences("fastsavedprefs", Context.MODE_PRIVATE);
        getArguments();

        // Local codes recording which message was chosen; only the click listener reads them.
        final int DEFAULT_NOT_SUPPORTED = 1;
        final int ON_NOTIFICATION_SETTINGS_CLICKED = 2;
        String dialogTitle = getString(R.string.set_phone_app_title);
        int flag = 0;

        if (isOppoDevice()) {
            flag = DEFAULT_NOT_SUPPORTED;
            content = getString(R.string.not_support_default);
        } else  {
            content = getString(R.string.set_default_app);
            flag = ON_NOTIFICATION_SETTINGS_CLICKED;
        }

        // Overrides the title field inherited from InfoDialog.
        if (dialogTitle != null)
            title  = dialogTitle;

        Spanned formattedHtmlText = HtmlCompat.fromHtml(getContext(), content, 0);
        // The anonymous click listener can only capture an effectively final local, hence this
        // copy of flag.
        final int finalFlag = flag;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Theme_AppCompat_Light_Dialog);

        // Set the dialog title
        builder.setTitle(title)
                .setIcon(R.drawable.icon)
                .setMessage(formattedHtmlText)
                .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (finalFlag == DEFAULT_NOT_SUPPORTED)
                            return;
                        else
                            openNotificationSettings();
                    }
                });

        return builder.create();
    }

    private boolean isOppoDevice() {
        // The manufacturer must match the literal exactly, ignoring case; an empty or null
        // manufacturer gives false.
        return (!TextUtils.isEmpty(Build.MANUFACTURER) && "OPPO".equalsIgnoreCase(Build.MANUFACTURER)) ? true : false;
    }

    private void openNotificationSettings() {
        // Starting this settings action can fail where no activity handles it, since nothing here
        // catches that.
        Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
        startActivity(intent);
    }
}
