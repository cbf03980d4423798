/*
 * Dialog fragment that lists the phone numbers from its "phoneNumberList" argument. Tapping one
 * notifies the listener, starts a call to that number and dismisses the dialog. onDismiss notifies
 * the listener again, so a single pick can call onPickerClosed twice. The listener is the host
 * context, cast in onAttach.
 */
package zenlano.androidapps.calltimerop.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class PhonePickupDialog extends DialogFragment {

    PhonePickupListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        Bundle args = getArguments();
        // getArguments must have been set by the caller, otherwise this line throws. A missing key
        // only yields null items.
        final CharSequence[] numbers  = args.getCharSequenceArray("phoneNumberList");

        builder.setTitle("Choose phone number")
                .setItems(numbers, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener!=null) {
                            listener.onPickerClosed();
                        }

                        if (numbers!=null) {
                            // Concatenating with "" turns the CharSequence into a String.
                            String numToCall = "" + numbers[which];
                            Uri uri = Uri.fromParts("tel", numToCall, null);
                            // ACTION_CALL places the call directly, which needs the CALL_PHONE
                            // permission.
                            Intent intent = new Intent(Intent.ACTION_CALL, uri);
                            PhonePickupDialog.this.startActivity(intent);
                        }

                        dialog.dismiss();
                    }
                });
        return builder.create();
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);

        if (listener!=null)
            listener.onPickerClosed();
    }

    public interface PhonePickupListener {
        public void onPickerClosed();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
            // A host that does not implement PhonePickupListener is only logged, so listener stays
            // null and close events are dropped.
            try {
                listener = (PhonePickupListener) context;
            } catch(Exception e) {
                e.printStackTrace();
            }
    }
}
