package zenlano.androidapps.calltimerop.utils;

import android.app.IntentService;
import android.content.Intent;
import android.os.PowerManager;

/**
 * Base class for services that hold a wake lock while handling an intent.
 * Intents are redelivered if the service is killed.
 */
public abstract class WakefulService extends IntentService {

    public WakefulService(String name) {
        super(name);
        // Intents still being handled when the process dies are redelivered; this matches the
        // START_REDELIVER_INTENT return below.
        setIntentRedelivery(true);
    }

    /**
     * This method is called when a new intent is received. Each intent received will generate
     * single call to {@link #processIntent(android.content.Intent)}.
     * Upon completion of that method (including returning or throwing), the
     * wake lock for this service is released.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

         PowerManager.WakeLock wl = WakeLockHolder.getWakeLock(getApplicationContext());

        // Each intent, redelivered or not, takes its own hold on the counted lock, which its
        // onHandleIntent gives back.
        wl.acquire();

        super.onStartCommand(intent, flags, startId);
        // Overrides super's return value so unfinished intents come back after the service is
        // killed.
        return START_REDELIVER_INTENT;
    }

    /**
     * Method {@link #processIntent(android.content.Intent)} will
     * be executed on a background thread for each received intent.
     *
     * @param intent the intent to process, as passed into onStartCommand.
     */
    @Override
    final protected void onHandleIntent(Intent intent) {
        try {
            processIntent(intent);
        } finally {
            PowerManager.WakeLock wl = WakeLockHolder.getWakeLock(getApplicationContext());
            if (wl.isHeld()) {
                wl.release();
            }
        }
    }

    /**
     * Override this method to process the Intent in a background thread.
     */
    protected abstract void processIntent(Intent intent);
}
