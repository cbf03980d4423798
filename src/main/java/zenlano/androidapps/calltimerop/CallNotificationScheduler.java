/*
 * Decides on each countdown tick whether the registered observers should alert, based on the
 * notification preferences. The constructor reads the alert time, interval, periodic flag and
 * auto-hangup flag through DialerState's context, or uses fixed defaults when no context exists.
 * dispatch turns the milliseconds left into a state, and any nonzero state calls every registered
 * observer. Observers are stored by their getSlot index.
 */
package zenlano.androidapps.calltimerop;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import zenlano.androidapps.calltimerop.intermod.DialerState;
import zenlano.androidapps.calltimerop.utils.DurationUtils;

public class CallNotificationScheduler implements ObserverHub {

    /**
     * notifyAfter and notifyInterval are in seconds; computeState multiplies them by 1000.
     */
    long notifyAfter;
    long notifyInterval;
    boolean periodic;
    boolean autoHangup;
    /**
     * Two slots, 0 and 1. register throws ArrayIndexOutOfBoundsException for any other slot, and a
     * second observer in the same slot replaces the first.
     */
    NotificationObserver observers[] = new NotificationObserver[2];

    public CallNotificationScheduler() {

        SharedPreferences pref = null;

        DialerState dialer = DialerState.getInstance();
        Context context = dialer.getContext();

        if (context != null) {
            pref = PreferenceManager.getDefaultSharedPreferences(context);
        }

        if (pref != null) {

            long start = System.currentTimeMillis();

            // The values are stored as strings, so a non-numeric entry makes parseLong throw
            // NumberFormatException out of the constructor.
            notifyAfter = Long.parseLong(pref.getString("notificationwhen",
                    "10")
            );

            notifyInterval = Long.parseLong(pref.getString("notificationinterval",
                    "60")
            );

            periodic = pref.getBoolean("periodicnotification",
                    false);

            autoHangup = pref.getBoolean("autohangup",
                    true);

            long diff = System.currentTimeMillis() - start;

            Log.i("CallTimer", "===Notifywhen = " + notifyAfter + ", Execute time: " + diff);

        } else {

            notifyAfter = 10;
            notifyInterval = 60;
            periodic = false;
            autoHangup = true;
        }

    }

    @Override
    public void register(NotificationObserver observer) {

        final int index = observer.getSlot();
        observers[index] = observer;
    }

    @Override
    public void dispatch(final long millisLeft) {

        // computeState only yields 0 to 3, so every nonzero result fires all observers alike,
        // whichever flag caused it.
        final int notificationState = computeState(millisLeft);

        if (notificationState == 0) {
            return;
        }

        if (notificationState == 2 || notificationState == 1 || notificationState == 3) {

            for (int i = 0; i < 2; i++) {

                Log.i("CallTimer", "===Observer " + i);

                if (observers[i] != null)
                    observers[i].onNotify(millisLeft);
            }
        }

    }

    // 2 marks the one-time notification, 1 the periodic one; both may be set
    private int computeState(final long millisLeft) {

        boolean isNotifyOnce = false;
        boolean isNotifyPeriodic = false;
        int state = 0;

        // Only the periodic test uses the rounded value; the one-time window below uses the raw
        // millisLeft.
        final long roundedMillisLeft = DurationUtils.roundToSecond(millisLeft);
        if (autoHangup) {
            // The one-time window is one second wide: notifyAfter 10 fires for millisLeft 9001 to
            // 10000 ms, and only when autoHangup is on.
            if (notifyAfter * 1000 >= millisLeft && millisLeft > (notifyAfter - 1) * 1000) {
                isNotifyOnce = true;
            }
        }

        // The periodic check does not depend on autoHangup.
        if (periodic) {
            // A zero or negative interval turns periodic alerts off and avoids a modulo by zero.
            // Alerts repeat each interval before notifyAfter: 10, 70, 130 s left by default.
            if (notifyInterval > 0) {
                // Example with defaults: a rounded 70000 gives (70000 - 10000) % 60000 == 0, which
                // fires; 69000 gives 59000 and does not.
                if ((roundedMillisLeft - notifyAfter * 1000) % (notifyInterval * 1000) == 0) {
                    isNotifyPeriodic = true;
                }
            }
        }

        if (isNotifyOnce) {
            state += 2;
        }

        if (isNotifyPeriodic) {
            state += 1;
        }

        return state;
    }

}
