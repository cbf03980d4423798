/*
 * Dialog fragment that asks for a starting balance, prefilled from the "beginbalance" default
 * preference. On OK, digits-only input is parsed into a long. A nonzero value is saved as a string
 * and also sets "countsummary" true. The host activity is then always notified through
 * BalanceDialogListener, which onAttach enforces by casting, and an optional BalanceSetListener
 * receives the parsed value. That second listener is a plain field, so it has to be set through
 * setBalanceSetListener on the instance that is shown.
 */
package zenlano.androidapps.calltimerop.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import zenlano.androidapps.calltimerop.R;

public class BeginBalanceDialog extends DialogFragment {

    SharedPreferences preferences=null;
    EditText balanceInput;
    BalanceDialogListener dialogListener;
    BalanceSetListener balanceSetListener;

    public interface BalanceDialogListener {
        void onBalanceDialogDone(DialogFragment dialog);
    }

    public interface BalanceSetListener {
        void onBalanceSet(long balance);
    }

    @Override
    public void onAttach(Activity activity) {
        // A host that does not implement BalanceDialogListener makes attaching fail with a
        // ClassCastException.
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Keep the host as listener so we can send events to it
            dialogListener = (BalanceDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement NoticeDialogListener");
        }
    }

    public void setBalanceSetListener(BalanceSetListener listener) {
        this.balanceSetListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View vw = inflater.inflate(R.layout.begin_balance_diag, null);
        balanceInput = (EditText) vw.findViewById(R.id.editBeginBalance);
        // Null when no balance has been saved yet, which leaves the field empty.
        String prevValue = preferences.getString("beginbalance", null);
        if (prevValue != null)
            balanceInput.setText(prevValue);

        builder.setView(vw);
        // Set the dialog title
        builder.setTitle(getText(R.string.dialog_begin_balance_title))
                // Add action buttons
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        final String balanceInputstr = balanceInput.getText().toString();
                        // Stays 0 for rejected input. For example, "" and "-5" and "12.5" all fail
                        // isDigitsOnly, so nothing is saved and the listeners receive 0.
                        long curBalanceValue = 0;
                        boolean validInput = false;
                        try {
                            if (!TextUtils.isEmpty(balanceInputstr) && TextUtils.isDigitsOnly(balanceInputstr))
                                validInput = true;
                            if (validInput)
                                curBalanceValue = Long.parseLong(balanceInputstr);
                            // An entered "0" is treated like invalid input: nothing is written.
                            if (curBalanceValue != 0) {
                                SharedPreferences.Editor editor = preferences.edit();
                                // Stored through Long.toString, so "0042" is saved as "42".
                                editor.putString("beginbalance", Long.toString(curBalanceValue));
                                editor.putBoolean("countsummary", true);
                                editor.commit();
                            }
                        } catch (NumberFormatException ex) {
                            Log.e("CallTimer", "Bad number entered");
                        }
                        // Send the positive button event back to the host activity
                        if (dialogListener!=null)
                            dialogListener.onBalanceDialogDone(BeginBalanceDialog.this);

                        if (balanceSetListener!=null)
                            balanceSetListener.onBalanceSet(curBalanceValue);
                    }
                });
        return builder.create();
    }
}
