package zenlano.androidapps.calltimerop.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Base dialog with only an OK button. Subclasses reuse the title and message fields.
 */
public class InfoDialog extends DialogFragment {

    protected CharSequence title="";
    protected CharSequence message="";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        Bundle args = getArguments();
        // Arguments must be set before the dialog is shown, because the bundle is read without a
        // null check. A missing key keeps the empty default.
        String dialogTitle = args.getString("dialogtitle");
        String dialogMessage = args.getString("dialogmessage");

        if (dialogTitle != null)
            title  = dialogTitle;

        if (dialogMessage!=null)
            message = dialogMessage;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Set the dialog title
        builder.setTitle(title)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setMessage(message)
                .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Nothing to do, the dialog just closes
                    }
                });

        // Create the AlertDialog object and return it
        return builder.create();
    }
}
