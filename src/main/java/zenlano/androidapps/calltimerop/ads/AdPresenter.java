/*
 * Opens SumMedActivity as a new task, carrying the call's phone number, contact name and two
 * balance values as extras.
 */
package zenlano.androidapps.calltimerop.ads;

import android.content.Context;
import android.content.Intent;

import zenlano.androidapps.calltimerop.SumMedActivity;
import zenlano.androidapps.calltimerop.intermod.DialerState;

/**
 * Shows the post-call summary screen.
 */
public class AdPresenter {

    private final Context context;

    public AdPresenter() {
        // The context is read once, here, so DialerState must already hold it when a presenter is
        // constructed.
        context = DialerState.getInstance().getContext();
    }

    /**
     * The summary screen is the same for every kind of call, so these change nothing in show().
     */
    public void configure(boolean video, int disconCause, boolean incoming) {
    }

    public void show(String phoneNumber, String contactName, long current, long total, boolean isdisable) {
        // NEW_TASK is needed because the held context need not be an Activity.
        Intent i = new Intent(context, SumMedActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The values travel under these exact string keys, so any reader of the intent must use
        // the same strings.
        i.putExtra("currentbl", current);
        i.putExtra("total", total);
        i.putExtra("phonenumber", phoneNumber);
        i.putExtra("contactname", contactName);
        context.startActivity(i);
    }
}
