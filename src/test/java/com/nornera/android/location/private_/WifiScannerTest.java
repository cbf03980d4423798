/*
 * Drives WifiScanner through LocationHost. A dispatched ScanRequestEvent starts a WiFi scan, and
 * the scanner stores a ScanSnapshot or a LocationError in host.results for that request once the
 * SCAN_RESULTS broadcast arrives or the scan times out. start() fixes the connection info, makes
 * scans succeed and sets provider settings whose last value, 10_000 ms, is the timeout seen below.
 * Time moves only with the main looper, so each test advances it explicitly.
 */
package com.nornera.android.location.private_;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.nornera.android.example.LocationHost;
import com.nornera.android.location.LocationError;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WifiScannerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow WifiManager used to set scan results, connection info and whether starting a scan
     * succeeds.
     */
    private final ShadowWifiManager wifi = shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE));
    private final LocationHost host = new LocationHost(app);
    private WifiScanner scanner;

    @Before
    public void start() {
        // The system sends SCAN_RESULTS holding every permission; here the app sends it, and the
        // scanner's receiver asks for permission "".
        shadowOf(app).grantPermissions("");
        // The connection info names BSSID "aa" in a completed state; the snapshot test expects the
        // AP with that BSSID to be marked connected.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setBSSID("aa");
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        wifi.setConnectionInfo(info);
        wifi.setStartScanSucceeds(true);
        // The final 10_000 matches the timeout test: no answer at 9,999 ms, an error at 10,000 ms.
        StateController.getConfigProvider().setSettings(new ProviderSettings(false, 0, true, 10_000));
        scanner = new WifiScanner(app, host);
        scanner.onStart();
        // Time is moved with the looper from here: the clock follows a server time an hour ahead.
        StateController.getClock().syncWithServer(System.currentTimeMillis() + 3_600_000);
        // One millisecond of looper time lets the scanner's start-up work run.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
    }

    @After
    public void stop() {
        // The clock comes from static StateController state, so the server sync set in start is
        // reset after each test.
        StateController.getClock().syncWithServer(0);
    }

    private ScanRequest request() {
        ScanRequest request = new ScanRequest();
        host.dispatch(new ScanRequestEvent(request));
        // Idling runs the dispatch, so the scan starts and any broadcast it causes is delivered
        // before the result is read.
        shadowOf(getMainLooper()).idle();
        return request;
    }

    private Object resultOf(ScanRequest request) {
        return host.results.get(request);
    }

    private static ScanResult ap(String bssid, int level) {
        return ShadowScanResult.newInstance("net", bssid, "", level, 2412);
    }

    @Test
    public void scanRequestIsAnsweredWithSnapshotOfNewScan() {
        wifi.setScanResults(Arrays.asList(ap("aa", -50), ap("bb", -70)));
        ScanSnapshot snapshot = (ScanSnapshot) resultOf(request());
        assertEquals(2, snapshot.getResults().size());
        // The first AP has BSSID "aa", the one in the connection info.
        assertEquals(true, snapshot.getResults().iterator().next().isConnected());
    }

    @Test
    public void snapshotServesRequestsForTwoSecondsThenUnchangedScanIsEmptyError() {
        wifi.setScanResults(Collections.singletonList(ap("aa", -50)));
        Object first = resultOf(request());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2000));
        // A second request within 2000 ms gets the very same snapshot object.
        assertSame(first, resultOf(request()));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
        // At 2001 ms the snapshot has expired and an unchanged scan is reported as error type 0.
        assertError(0, resultOf(request()));
    }

    @Test
    public void scanWithoutBroadcastTimesOutAfterScanInterval() {
        // Robolectric broadcasts SCAN_RESULTS only for a non-empty list.
        ScanRequest first = request();
        // Both requests wait on the same scan because an empty result list brings no broadcast.
        ScanRequest second = request();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(9_999));
        assertEquals(null, resultOf(first));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
        assertError(1, resultOf(first));
        // Both waiting requests receive the same error object, type 1, at exactly 10,000 ms.
        assertSame(resultOf(first), resultOf(second));
    }

    @Test
    public void requestFailsAtOnceWhenNoScanCanStart() {
        wifi.setStartScanSucceeds(false);
        // When no scan can start, the request fails at once with error type 2, without waiting for
        // the timeout.
        assertError(2, resultOf(request()));
    }

    static void assertError(int errorType, Object result) {
        assertEquals(errorType, ((LocationError) result).getErrorType());
        // Every WiFi scanner error in these tests carries request type 4.
        assertEquals(4, ((LocationError) result).getRequestType());
    }
}
