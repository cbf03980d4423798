package zenlano.androidapps.calltimerop;

import android.util.Log;

import zenlano.androidapps.calltimerop.utils.NotificationHelper;

/**
 * Observer in slot 1. It shows the terminate-call notification and ignores the time left.
 */
public class VibrationObserver implements NotificationObserver {

    private EndCallService endpoint = null;

    @Override
    public void onNotify(long millisLeft) {
        if (DebugFlags.debugEnabled)
            Log.d("CallTimer", "Message notified");

        NotificationHelper.showDefaultNotification(R.string.notification_terminate_call);
    }

    @Override
    public int getSlot() {
        return 1;
    }
}
