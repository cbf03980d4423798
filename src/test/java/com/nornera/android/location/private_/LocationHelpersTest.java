/*
 * Tests small location helpers. ErrorRequestParams turns error and request codes into names with
 * an "unknown" fallback, and ThrowableLogger forwards a throwable with its tag and source and
 * tolerates a null logger. ScanResultCache and LocationHolder each report whether a new value
 * equals the last one stored, with null and empty inputs treated differently.
 */
package com.nornera.android.location.private_;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.net.wifi.ScanResult;

import com.nornera.android.location.LocationError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowScanResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationHelpersTest {

    @Test
    public void errorParamsNameTheCodesAndFallBackForUnlisted() {
        // Request code 4 is named "wifi" and the timeout error type is named "timeout".
        assertEquals("timeout", ErrorRequestParams.toParams(LocationError.timeout(4)).get("error_type"));
        assertEquals("wifi", ErrorRequestParams.toParams(LocationError.timeout(4)).get("request_type"));
        assertEquals("system_service_error", ErrorRequestParams.toParams(LocationError.failure(7)).get("error_type"));
        // A request code with no name falls back to "unknown".
        assertEquals("unknown", ErrorRequestParams.toParams(new LocationError(3, 3)).get("request_type"));
    }

    @Test
    public void throwableLoggerPassesTagAndSourceOrDropsWithoutLogger() {
        List<Object> logged = new ArrayList<>();
        Throwable failure = new IllegalStateException();
        // The lambda records its four arguments in call order, so the assertion checks tag,
        // throwable, source and a non-fatal flag.
        new ThrowableLogger((tag, throwable, source, fatal) -> logged.addAll(Arrays.asList(tag, throwable, source, fatal)),
                LogSources.Source.LOCATION, "tag").onThrowable(failure);
        assertEquals(Arrays.<Object>asList("tag", failure, LogSources.Source.LOCATION, false), logged);
        // With no logger the throwable is dropped; the test passes as long as this call does not
        // throw.
        new ThrowableLogger(null, LogSources.Source.LOCATION, "tag").onThrowable(failure);
    }

    @Test
    public void scanResultCacheTellsNullEmptyAndReorderedListsApart() {
        ScanResult a = ShadowScanResult.newInstance("net", "aa", "", -50, 2412);
        ScanResult b = ShadowScanResult.newInstance("net", "bb", "", -60, 2412);
        ScanResultCache cache = new ScanResultCache();
        // An empty cache counts null as the same and an empty list as different.
        assertTrue(cache.hasSameResults(null));
        assertFalse(cache.hasSameResults(Collections.<ScanResult>emptyList()));
        cache.setScanResults(Arrays.asList(a, b));
        // A distinct but equal ScanResult matches, so results are compared by value; a reordered
        // list does not match.
        assertTrue(cache.hasSameResults(Arrays.asList(ShadowScanResult.newInstance("net", "aa", "", -50, 2412), b)));
        assertFalse(cache.hasSameResults(Arrays.asList(b, a)));
        // Once results are stored, null is no longer the same.
        assertFalse(cache.hasSameResults(null));
    }

    @Test
    public void locationHolderComparesPositionAccuracyTimeAndProvider() {
        LocationHolder holder = new LocationHolder();
        // With no location stored, null counts as the same location.
        assertTrue(holder.isSameLocation(null));
        Location location = new Location("gps");
        location.setLatitude(52.5);
        location.setTime(1000);
        holder.setLastLocation(location);
        Location copy = new Location(location);
        copy.setAltitude(30);
        // An altitude change is ignored, while a provider change makes the location differ.
        assertTrue(holder.isSameLocation(copy));
        copy.setProvider("network");
        assertFalse(holder.isSameLocation(copy));
        assertFalse(holder.isSameLocation(null));
    }
}
