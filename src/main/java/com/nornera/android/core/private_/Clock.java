/*
 * Abstracts wall time so callers can correct for the server's clock and read the time zone.
 */
package com.nornera.android.core.private_;

/**
 * A clock that can be corrected by the server's time.
 */
public interface Clock {

    void syncWithServer(long serverTimeMillis);

    /**
     * Milliseconds since the epoch.
     */
    long currentTime();

    String getTimeZoneId();
}
