/*
 * Returns the system clock time when it agrees with an estimate anchored to the server, and the
 * estimate otherwise. syncWithServer stores an anchor pair, the monotonic elapsedRealtime and the
 * server time at that moment, and persists it together with the boot count. currentTime loads that
 * anchor lazily, once, and estimates server time as the anchored server time plus the time elapsed
 * since the anchor. Both public methods share the instance lock.
 */
package com.nornera.android.core.private_;

import android.content.Context;
import android.os.SystemClock;
import android.provider.Settings;

import com.nornera.android.core.CoreSdk;
import com.nornera.android.core.util.Validator;

import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class ServerTimeProvider implements Clock {

    static final String ELAPSED_TIME_KEY = "system_elapsed_time";
    static final String SERVER_TIME_KEY = "server_time_field";
    private static final String BOOT_COUNT_KEY = "boot_count";

    private static final String INTERVAL_KEY = "time_interval";
    private static final String CURRENT_TIME_KEY = "system_current_time";

    /**
     * Example: with an anchor at server time 1,000,000 and elapsed time 50,000, a call at elapsed
     * 110,000 estimates 1,060,000. A system time of 1,300,000 is then 240,000 ms off, more than
     * this 180,000, so the estimate is returned.
     */
    private static final long MAX_DRIFT_MS = TimeUnit.MINUTES.toMillis(3L);

    private AtomicLong elapsedAtSync;
    private AtomicLong serverTimeAtSync;
    /**
     * Set by a sync or by the first restore, so the preferences are read at most once per
     * instance.
     */
    private AtomicBoolean synced;

    /**
     * Initialises CoreSdk first, since preferences() and bootCount() read CoreSdk.getContext().
     */
    public ServerTimeProvider(Context applicationContext) {
        CoreSdk.init(applicationContext);
        elapsedAtSync = new AtomicLong(0L);
        serverTimeAtSync = new AtomicLong(0L);
        synced = new AtomicBoolean(false);
    }

    @Override
    public synchronized void syncWithServer(long serverTimeMillis) {
        long elapsedTime = SystemClock.elapsedRealtime();
        elapsedAtSync.set(elapsedTime);
        serverTimeAtSync.set(serverTimeMillis);
        synced.set(true);
        persistState();
    }

    @Override
    public synchronized long currentTime() {
        long systemTime = System.currentTimeMillis();
        if (!synced.get()) {
            restoreState();
        }
        long estimateServerTime = estimateServerTime();
        // The system clock is trusted while it stays close to the estimated server time
        return estimateServerTime <= 0L ||
                Math.abs(systemTime - estimateServerTime) <= MAX_DRIFT_MS ?
                systemTime : estimateServerTime;
    }

    @Override
    public String getTimeZoneId() {
        return TimeZone.getDefault().getID();
    }

    private long estimateServerTime() {
        long elapsedAtSync = this.elapsedAtSync.get();
        long serverTimeAtSync = this.serverTimeAtSync.get();
        // Zero in either field means there is no anchor, and the 0 result makes currentTime return
        // the system time.
        if (elapsedAtSync == 0L || serverTimeAtSync == 0L) {
            return 0L;
        }

        long elapsedSinceSync = SystemClock.elapsedRealtime() - elapsedAtSync;
        if (elapsedSinceSync > 0L) {
            return serverTimeAtSync + elapsedSinceSync;
        } else {
            this.elapsedAtSync.set(0L);
            this.serverTimeAtSync.set(0L);
            persistState();
            return 0;
        }
    }

    private void restoreState() {
        // An anchor saved during an earlier boot does not count from this boot, so it is not loaded.
        if (preferences().getLong(BOOT_COUNT_KEY, -1L) == bootCount()) {
            elapsedAtSync.set(preferences().getLong(ELAPSED_TIME_KEY, 0L));
            serverTimeAtSync.set(preferences().getLong(SERVER_TIME_KEY, 0L));
        }
        // Set even when nothing was loaded, so a missing anchor or one from another boot is not
        // read again on every call.
        synced.set(true);
    }

    private void persistState() {
        preferences()
                .putLong(ELAPSED_TIME_KEY, elapsedAtSync.get())
                .putLong(SERVER_TIME_KEY, serverTimeAtSync.get())
                .putLong(BOOT_COUNT_KEY, bootCount())
                .remove(INTERVAL_KEY)
                .remove(CURRENT_TIME_KEY)
                .commit();
    }

    /**
     * The device's boot count; 0 before Android 7, where no boot count is kept.
     */
    private static long bootCount() {
        return Validator.isAboveOrEqualsAndroid17() ? Settings.Global.getInt(
                CoreSdk.getContext().getContentResolver(), Settings.Global.BOOT_COUNT, 0) : 0;
    }

    private PreferenceStore.PreferenceEditor preferences() {
        return PreferenceStore
                .getInstance(CoreSdk.getContext())
                .getPreferences("com.nornera.android.core.util.time.TimeProvider");
    }
}
