/*
 * InfoDialog subclass that shows a privacy notice. The title comes from the "dialogtitle"
 * argument, and the body is the privacy_content string rendered as HTML with HtmlCompat. The
 * dialog uses the app icon and an OK button that only closes it.
 */
package zenlano.androidapps.calltimerop.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.Spanned;

import com.pixplicity.htmlcompat.HtmlCompat;

import zenlano.androidapps.calltimerop.R;

public class PrivacyDialog extends InfoDialog {


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        Bundle args = getArguments();
        // Arguments must be present; a fragment shown without them throws here.
        String dialogTitle = args.getString("dialogtitle");
        String content = getString(R.string.privacy_content);

        if (dialogTitle != null)
            title  = dialogTitle;

        // message is filled in, but the builder displays formattedHtmlText instead.
        if (content!=null)
            message = content;

        Spanned formattedHtmlText;
        // android.app.Fragment.getContext exists only from API 23, so older versions take the
        // application context from the activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            formattedHtmlText = HtmlCompat.fromHtml(getContext(), content, 0);
        else
            formattedHtmlText = HtmlCompat.fromHtml(getActivity().getApplicationContext(), content, 0);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),R.style.Theme_AppCompat_Light_Dialog);
        // Set the dialog title
        builder.setTitle(title)
                .setIcon(R.drawable.icon)
                .setMessage(formattedHtmlText)
                .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Nothing to do, the dialog just closes
                    }
                });

        // Create the AlertDialog object and return it
        return builder.create();
    }
}
