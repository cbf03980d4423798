/*
 * Runs the library end to end under Robolectric, the way an app would. runCore builds a loopback
 * HTTP endpoint, a DataControllerConfig, a processor that turns stored events into a JSON array,
 * and a requestor that posts those bytes. It then stores five events and waits for the fifth one's
 * callback. runLocation fakes the device's Wi-Fi, Bluetooth, permissions and Play services, then
 * drives each location job once and prints what it returns. Those jobs are the Wi-Fi scanner,
 * activity recognition, the Bluetooth scanner, the fingerprint matcher, the activity rule router,
 * and a few JSON and logging helpers.
 */
package com.nornera.android.example;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.nornera.android.core.CoreSdk;
import com.nornera.android.core.private_.DataController;
import com.nornera.android.core.private_.DataControllerConfig;
import com.nornera.android.core.private_.DataError;
import com.nornera.android.core.private_.DataProcessor;
import com.nornera.android.core.private_.DatabaseManager;
import com.nornera.android.core.private_.EventEntry;
import com.nornera.android.core.private_.EventStore;
import com.nornera.android.core.private_.JsonModel;
import com.nornera.android.core.private_.ProcessedData;
import com.nornera.android.core.private_.Clock;
import com.nornera.android.core.private_.Requestor;
import com.nornera.android.core.private_.ResultCallback2;
import com.nornera.android.core.private_.ServerTimeProvider;
import com.nornera.android.location.LocationError;
import com.nornera.android.location.geofencing.GeofenceIntents;
import com.nornera.android.location.private_.AccessPoint;
import com.nornera.android.location.private_.ActivityRecognitionProvider;
import com.nornera.android.location.private_.ActivityRequest;
import com.nornera.android.location.private_.ActivityRequestEvent;
import com.nornera.android.location.private_.ActivityRuleRouter;
import com.nornera.android.location.private_.BluetoothScanCallback;
import com.nornera.android.location.private_.BluetoothScanner;
import com.nornera.android.location.private_.EnterState;
import com.nornera.android.location.private_.ErrorRequestParams;
import com.nornera.android.location.private_.ExitState;
import com.nornera.android.location.private_.FingerprintMatcher;
import com.nornera.android.location.private_.LabeledItem;
import com.nornera.android.location.private_.LogSources;
import com.nornera.android.location.private_.MatchRule;
import com.nornera.android.location.private_.PlaceKey;
import com.nornera.android.location.private_.PlaceStore;
import com.nornera.android.location.private_.ProviderSettings;
import com.nornera.android.location.private_.ScanRequest;
import com.nornera.android.location.private_.ScanRequestEvent;
import com.nornera.android.location.private_.StateController;
import com.nornera.android.location.private_.ThrowableLogger;
import com.nornera.android.location.private_.TriggerRule;
import com.nornera.android.location.private_.WifiFingerprint;
import com.nornera.android.location.private_.WifiMatchRule;
import com.nornera.android.location.private_.WifiScanRecord;
import com.nornera.android.location.private_.WifiScanner;
import com.nornera.android.location.private_.WifiTrigger;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The library's caller: run with
 * mvn -o -q -B -Dtest=LibraryExample -Dsurefire.failIfNoSpecifiedTests=false test
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {

    @Test
    public void run() throws Exception {
        // Both halves run in one test method and so share the same Robolectric application and its
        // state.
        runCore();
        runLocation();
    }

    /**
     * Stores a few events and sends them, in groups of at most 500 stored bytes, to a loopback endpoint.
     */
    void runCore() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Port 0 lets the system choose a free port, read back when building the endpoint URL; a
        // backlog of 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/events", exchange -> {
            System.out.println("endpoint received: " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 means no response body, so closing the exchange completes the reply.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        final URL endpoint = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/events");

        // Fixed values for the controller. Grouping is on with groups of at most 500 bytes, the
        // interval is 60 000 ms, the mobile size is capped at 64 KiB, and the request timeout is 5
        // 000 ms.
        DataControllerConfig config = new DataControllerConfig() {
            public String getId() { return "example"; }
            public boolean isEnabled() { return true; }
            public long getInterval() { return 60_000; }
            public boolean isGroupingEnabled() { return true; }
            public long getMaxGroupSize() { return 500; }
            public long getMaxMobileSize() { return 64 * 1024; }
            public long getRequestTimeout() { return 5_000; }
        };
        // One JSON object per entry, built from its value map; when grouping splits the five
        // events, each group becomes its own array and its own request.
        DataProcessor processor = entries -> {
            JSONArray events = new JSONArray();
            for (EventEntry entry : entries) {
                events.put(new JSONObject(entry.getValues()));
            }
            return new ProcessedData(events.toString().getBytes(StandardCharsets.UTF_8));
        };
        // Posts the processed bytes synchronously on whichever thread calls it, and reports
        // success only for HTTP 200; the timeout is cast to int for both connect and read.
        Requestor<byte[]> requestor = (data, timeout, callback) -> {
            HttpURLConnection connection = (HttpURLConnection) endpoint.openConnection();
            connection.setConnectTimeout((int) timeout);
            connection.setReadTimeout((int) timeout);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(data.getData());
            }
            // getResponseCode sends the request and waits for the reply, so the post actually
            // completes here rather than at write.
            int code = connection.getResponseCode();
            connection.disconnect();
            if (code == 200) {
                // Success hands back the bytes that were sent, matching the byte[] type of the
                // callback.
                callback.onSuccess(data.getData());
            } else {
                // Any other status becomes a DataError carrying the code, e.g. "HTTP 500".
                callback.onError(new DataError("HTTP " + code));
            }
        };

        // One clock both stamps the events and is given to the store, so their times agree.
        Clock clock = new ServerTimeProvider(context);
        // The store keeps at most 100 events or 1 MiB, in its own database file; the listener
        // prints whatever stats the store reports when it trims.
        EventStore storage = new EventStore.Builder()
                .setMaxCount(100)
                .setMaxSize(1024 * 1024)
                .setDatabaseManager(new DatabaseManager(context, "example-events.db", null, 1, null))
                .setClock(clock)
                .setListener(stats -> System.out.println("trimmed: " + stats))
                .build();
        // Uncaught errors from the controller's work are only printed, so a failure shows up in
        // the output instead of ending the run.
        DataController controller = new DataController.Builder()
                .setContext(context)
                .setConfig(config)
                .setStorage(storage)
                .setProcessor(processor)
                .setRequestor(requestor)
                .setErrorHandler((thread, e) -> System.out.println("uncaught: " + e))
                .build();

        // Counted down by either callback of the fifth event, so the wait below ends as soon as
        // the send finishes or fails.
        final CountDownLatch done = new CountDownLatch(1);
        for (int i = 1; i <= 5; i++) {
            // Event i holds screen "screen" + i and i × 10 seconds, e.g. event 3 holds screen3 and
            // 30; its time is the clock time plus i ms so the five entries differ.
            Map<String, Serializable> values = new HashMap<>();
            values.put("screen", "screen" + i);
            values.put("seconds", i * 10);
            // the last event asks for the stored events to be sent right away
            controller.store(new EventEntry(clock.currentTime() + i, values, "view"), i == 5, i < 5 ? null : new ResultCallback2<byte[]>() {
                public void onSuccess(byte[] result) {
                    System.out.println("all groups sent");
                    done.countDown();
                }

                public void onError(DataError error) {
                    System.out.println("send failed: " + error.getMessage());
                    done.countDown();
                }
            });
        }
        // false means neither callback ran within 20 s; the run still goes on to stop the server.
        if (!done.await(20, TimeUnit.SECONDS)) {
            System.out.println("timed out");
        }
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    /**
     * Runs the location jobs once each. The device's Wi-Fi, Bluetooth and Play services are set up
     * through Robolectric first.
     */
    void runLocation() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The connected access point has BSSID aa:aa and RSSI -45, the same as the Home scan
        // result set below.
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setBSSID("aa:aa");
        shadowOf(wifiInfo).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifiInfo).setRssi(-45);
        ShadowWifiManager wifi = shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE));
        wifi.setConnectionInfo(wifiInfo);
        // Makes startScan on the fake manager return true.
        wifi.setStartScanSucceeds(true);
        // The scanner's receiver asks for permission "", which the system holds when it broadcasts.
        shadowOf(app).grantPermissions("", "com.google.android.gms.permission.ACTIVITY_RECOGNITION");
        // Installing a package under the Play services name makes it appear present on the fake
        // device.
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(playServices);
        BluetoothAdapter bluetooth = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Turns the fake adapter on before the Bluetooth scanner is set up.
        shadowOf(bluetooth).setState(BluetoothAdapter.STATE_ON);

        CoreSdk.init(app);
        // Provider settings go to the shared config provider before any provider is created, so
        // the providers see them from the start.
        StateController.getConfigProvider().setSettings(new ProviderSettings(true, 60_000, true, 10_000));
        LocationHost host = new LocationHost(app);

        WifiScanner wifiScanner = new WifiScanner(app, host);
        // The scanner starts before the request is dispatched, because LocationHost.dispatch only
        // reaches listeners that are already registered.
        wifiScanner.onStart();
        wifi.setScanResults(Arrays.asList(ShadowScanResult.newInstance("Home", "aa:aa", "", -45, 2412),
                ShadowScanResult.newInstance("Cafe", "bb:bb", "", -80, 2437)));
        ScanRequest scanRequest = new ScanRequest();
        // dispatch only posts to the main looper; idling it runs the scanner's handling, after
        // which the result is looked up by the request object.
        host.dispatch(new ScanRequestEvent(scanRequest));
        shadowOf(getMainLooper()).idle();
        System.out.println("wifi scan: " + host.results.get(scanRequest));

        ActivityRecognitionProvider activityProvider = new ActivityRecognitionProvider(app, host);
        activityProvider.onStart();
        ActivityRequest activityRequest = new ActivityRequest();
        host.dispatch(new ActivityRequestEvent(activityRequest));
        shadowOf(getMainLooper()).idle();
        // Play services reports an activity through the PendingIntent the library gave it.
        GeofenceIntents.createPendingIntent(app).send(app, 0, new Intent().putExtra(ActivityRecognitionResult.EXTRA_ACTIVITY_RESULT,
                new ActivityRecognitionResult(new DetectedActivity(DetectedActivity.WALKING, 85), 0, 0)));
        // Idling delivers the sent intent and lets the provider handle it before the result is
        // read.
        shadowOf(getMainLooper()).idle();
        System.out.println("activity: " + host.results.get(activityRequest));

        // The callback is built first and given to the scanner; the test then calls it directly in
        // place of the system.
        BluetoothScanCallback bleCallback = new BluetoothScanCallback();
        BluetoothScanner bleScanner = new BluetoothScanner(bleCallback, error -> System.out.println("bluetooth error: " + error));
        bleScanner.setup();
        bleScanner.startScan();
        // One advertisement from a fixed device address with RSSI -62, no scan record and
        // timestamp 0, then drained from the scanner.
        bleCallback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                new ScanResult(bluetooth.getRemoteDevice("00:11:22:33:44:55"), null, -62, 0));
        System.out.println("bluetooth devices: " + bleScanner.drainScanResults());
        // Reports a failed scan last, after draining; any error the scanner raises goes to the
        // printing lambda given to its constructor.
        bleCallback.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);

        AccessPoint home = new AccessPoint("aa:aa", "Home", -45, true);
        AccessPoint cafe = new AccessPoint("bb:bb", "Cafe", -80, false);
        // The saved fingerprint holds both access points; the current one sees Home weaker, at -60
        // instead of -45, and Cafe unchanged.
        WifiFingerprint saved = new WifiFingerprint(Arrays.asList(home, cafe), null, 0);
        WifiFingerprint current = new WifiFingerprint(Arrays.asList(new AccessPoint("aa:aa", "Home", -60, false), cafe), null, 0);
        // One match rule and one trigger rule, each applied to the current fingerprint against the
        // saved one.
        FingerprintMatcher<WifiFingerprint> matcher = new FingerprintMatcher<>(
                Collections.<MatchRule<WifiFingerprint>>singletonList(new WifiMatchRule(new EnterState())),
                Collections.<TriggerRule<WifiFingerprint>>singletonList(new WifiTrigger()));
        System.out.println("best match: " + matcher.findBestMatch(current, saved) + ", trigger: " + matcher.findTrigger(current, saved));

        // A two-slot array gives the anonymous PlaceStore somewhere to write: slot 0 is home,
        // preset to aa:aa/Home, and slot 1 is work, empty.
        final PlaceKey[] places = {new PlaceKey("aa:aa", "Home"), null};
        ActivityRuleRouter router = new ActivityRuleRouter(app, new PlaceStore() {
            public PlaceKey getHome() { return places[0]; }
            public PlaceKey getWork() { return places[1]; }
            public void setHome(PlaceKey key) { places[0] = key; }
            public void setWork(PlaceKey key) { places[1] = key; }
        });
        // Home's access point aa:aa is in the signals here; the second call sees only a network
        // named "Mall guest", the kind of name the router test treats as a shopping signal.
        ExitState atHome = router.exitState(new ExitState(), Arrays.<LabeledItem>asList(home, cafe));
        ExitState atMall = router.exitState(new ExitState(), Collections.<LabeledItem>singletonList(new AccessPoint("cc:cc", "Mall guest", -50, true)));
        System.out.println("exit config at home: samples " + atHome.getMinSamples() + "-" + atHome.getMaxSamples()
                + ", at the mall: dwell " + atMall.getShortDwellMillis() + "/" + atMall.getLongDwellMillis() + " ms");

        String json = new WifiScanRecord(saved).toJson();
        // Round trip: the record is written to JSON, read back through JsonModel and turned into a
        // fingerprint again.
        System.out.println("wifi record: " + json + " -> " + JsonModel.fromJson(json, WifiScanRecord.class).toWifiFingerprint());
        System.out.println("error params: " + ErrorRequestParams.toParams(LocationError.timeout(4)));
        // The logger's lambda receives tag, throwable, source and a fatal flag, and here only
        // prints the first three.
        new ThrowableLogger((tag, throwable, source, fatal) -> System.out.println("logged: " + tag + " " + source + " " + throwable),
                LogSources.Source.LOCATION, "example").onThrowable(new IllegalStateException("example"));
    }
}
