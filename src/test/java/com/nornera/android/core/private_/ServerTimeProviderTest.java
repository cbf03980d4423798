/*
 * Checks four things about the clock and date formatter. A server offset taken by one
 * ServerTimeProvider is still used by a later instance. An offset recorded under a different boot
 * count is ignored. A server time only slightly ahead leaves the system time in charge.
 * DateFormatter gives the same text on the main thread and on a background thread. Each clock test
 * syncs with a server time, advances Robolectric's system clock, then reads currentTime, usually
 * from a fresh instance so that only stored state can carry the offset.
 */
package com.nornera.android.core.private_;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class ServerTimeProviderTest {

    /**
     * One hour in milliseconds; 27 of them after the epoch are expected to format as 1970010203
     * below.
     */
    private static final long HOUR = 3600_000L;

    @Test
    public void serverTimeIsKeptAcrossInstancesAndAdvancesWithTheClock() {
        long server = System.currentTimeMillis() + HOUR;
        new ServerTimeProvider(RuntimeEnvironment.getApplication()).syncWithServer(server);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        long now = new ServerTimeProvider(RuntimeEnvironment.getApplication()).currentTime();
        // Expected value is the server time plus the 5 000 ms the clock moved, e.g. system time +
        // 3 600 000 + 5 000, so the offset measured by the first instance carries over to the
        // second.
        assertEquals(server + 5000, now);
    }

    @Test
    public void anchorOfAnEarlierBootIsNotUsed() {
        new ServerTimeProvider(RuntimeEnvironment.getApplication()).syncWithServer(System.currentTimeMillis() + HOUR);
        // Raising the boot count makes the stored anchor belong to another boot, so the new
        // instance is expected to stay within a minute of system time instead of an hour ahead.
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.BOOT_COUNT, 1);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        long now = new ServerTimeProvider(RuntimeEnvironment.getApplication()).currentTime();
        assertTrue(Math.abs(now - System.currentTimeMillis()) < 60_000L);
    }

    @Test
    public void systemTimeWinsWhenCloseToServerTime() {
        Clock clock = new ServerTimeProvider(RuntimeEnvironment.getApplication());
        // Only 60 s ahead of system time; the assertion expects currentTime to stay within a
        // minute of system time.
        clock.syncWithServer(System.currentTimeMillis() + 60_000L);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        assertTrue(Math.abs(clock.currentTime() - System.currentTimeMillis()) < 60_000L);
    }

    @Test
    public void formatsOnMainAndBackgroundThreadsAlike() throws Exception {
        assertEquals("1970010203", DateFormatter.formatHour(HOUR * 27));
        assertEquals("1970010203", EventStoreTest.offMain(() -> DateFormatter.formatHour(HOUR * 27)));
        Date date = new Date(HOUR * 27);
        String iso = DateFormatter.formatIso(date);
        // Only the shape is checked, since the zone suffix depends on the default time zone.
        assertTrue(iso, iso.matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}[-+].+"));
        assertEquals(iso, EventStoreTest.offMain(() -> DateFormatter.formatIso(date)));
    }
}
