/*
 * Activity with no layout of its own that shows a PhonePickupDialog. It copies the
 * "phoneNumberList" array from its intent into the dialog's arguments. It implements
 * PhonePickupListener so that the dialog can cast it on attach and have it finish when the picker
 * closes.
 */
package zenlano.androidapps.calltimerop.utils;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;

public class PhoneChooserActivity extends Activity implements PhonePickupDialog.PhonePickupListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CharSequence phoneNumberArr[]=null;
        Intent intent = getIntent();
        Bundle bundle = new Bundle();

        if (intent != null)
            phoneNumberArr = getIntent().getCharSequenceArrayExtra("phoneNumberList");

        // Without the extra, the dialog gets an empty bundle and its list has no items.
        if (phoneNumberArr != null)
            bundle.putCharSequenceArray("phoneNumberList", phoneNumberArr);

        DialogFragment dialogFragment = new PhonePickupDialog();
        dialogFragment.setArguments(bundle);
        dialogFragment.show(getFragmentManager(), "calltimerop");
    }

    @Override
    public void onPickerClosed() {
        // Can run more than once per pick, because the dialog reports both the tap and the
        // dismissal.
        finish();
    }
}
