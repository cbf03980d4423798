/*
 * Checks ActivityRecognitionProvider through a LocationHost on the main looper. A request
 * dispatched as an ActivityRequestEvent is answered once a result arrives through the library's
 * PendingIntent. A recognised activity keeps answering new requests for three minutes, and after
 * that a request fails when its timeout runs out. Disabled settings or a denied permission fail
 * requests without a result. Setup installs a fake Play services package and grants the
 * permission, and each step idles the looper so posted work has run before anything is asserted.
 */
package com.nornera.android.location.private_;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.nornera.android.example.LocationHost;
import com.nornera.android.location.LocationError;
import com.nornera.android.location.geofencing.GeofenceIntents;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ActivityRecognitionProviderTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationHost host = new LocationHost(app);

    @Before
    public void installPlayServices() {
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(gms);
        shadowOf(app).grantPermissions("com.google.android.gms.permission.ACTIVITY_RECOGNITION");
        // Default settings for every test; tests that need different ones set them again before
        // start().
        StateController.getConfigProvider().setSettings(new ProviderSettings(true, 60_000, false, 0));
    }

    @After
    public void resetClock() {
        // The StateController clock is shared across tests, and some tests sync it an hour ahead,
        // so it is synced to 0 after each one.
        StateController.getClock().syncWithServer(0);
    }

    private ActivityRecognitionProvider start() {
        ActivityRecognitionProvider provider = new ActivityRecognitionProvider(app, host);
        provider.onStart();
        // Idling lets the provider's posted start-up work, including its listener registration,
        // run before any request is dispatched.
        shadowOf(getMainLooper()).idle();
        return provider;
    }

    private ActivityRequest request() {
        ActivityRequest request = new ActivityRequest();
        host.dispatch(new ActivityRequestEvent(request));
        shadowOf(getMainLooper()).idle();
        return request;
    }

    /** What Play services does once it has recognised an activity. */
    private void recognise(int type, int confidence) throws Exception {
        Intent result = new Intent().putExtra(ActivityRecognitionResult.EXTRA_ACTIVITY_RESULT,
                new ActivityRecognitionResult(new DetectedActivity(type, confidence), 0, 0));
        // Sends through the same PendingIntent the library creates, as Play services would, then
        // idles so the result is handled.
        GeofenceIntents.createPendingIntent(app).send(app, 0, result);
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void activityRequestIsAnsweredWithRecognisedActivity() throws Exception {
        start();
        ActivityRequest request = request();
        recognise(DetectedActivity.ON_BICYCLE, 80);
        // The expected info carries the confidence of 80 as reported.
        assertEquals(new DetectedActivityInfo(1, 80), ((ActivityRecord) host.results.get(request)).getActivity());
    }

    @Test
    public void resultServesRequestsForThreeMinutesThenRequestTimesOut() throws Exception {
        start();
        // The shared clock is synced an hour ahead of system time, then the looper runs 1 ms,
        // before the request and its result.
        StateController.getClock().syncWithServer(System.currentTimeMillis() + 3_600_000);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
        request();
        recognise(DetectedActivity.STILL, 90);
        Object record = host.results.values().iterator().next();
        // Exactly three minutes after the result, a new request still gets the very same record
        // object.
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(3));
        assertSame(record, host.results.get(request()));
        // One more millisecond puts the result past three minutes, so this request is left
        // waiting.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
        ActivityRequest late = request();
        // At 59 999 ms nothing has been published for it; the next millisecond, 60 000 in total,
        // publishes a LocationError.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(59_999));
        assertNull(host.results.get(late));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(1, ((LocationError) host.results.get(late)).getErrorType());
    }

    @Test
    public void onlyTheNewestTimeoutFires() throws Exception {
        // A 600 000 ms setting for this test only, so a timeout from the first requests would fall
        // inside the 13 minutes idled below.
        StateController.getConfigProvider().setSettings(new ProviderSettings(true, 600_000, false, 0));
        start();
        StateController.getClock().syncWithServer(System.currentTimeMillis() + 3_600_000);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
        // An extra request whose object the test doesn't keep, sent without idling, alongside the
        // one below.
        host.dispatch(new ActivityRequestEvent(new ActivityRequest()));
        request();
        recognise(DetectedActivity.STILL, 90);
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(4));
        ActivityRequest late = request();
        // Nine minutes more makes 13 minutes since the first requests but fewer than 10 since
        // late, so late stays empty only if the earlier timeout no longer fires.
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(9));
        assertNull(host.results.get(late));
    }

    @Test
    public void requestFailsWhenRecognitionIsDisabled() {
        // Recognition disabled in the settings; the request is expected to fail with no
        // recognition result involved.
        StateController.getConfigProvider().setSettings(new ProviderSettings(false, 60_000, false, 0));
        start();
        LocationError error = (LocationError) host.results.get(request());
        assertEquals(2, error.getErrorType());
        assertEquals(9, error.getRequestType());
    }

    @Test
    public void requestFailsWithoutPermission() {
        // Withdraws the permission granted in setup, before the provider starts.
        shadowOf(app).denyPermissions("com.google.android.gms.permission.ACTIVITY_RECOGNITION");
        start();
        assertEquals(2, ((LocationError) host.results.get(request())).getErrorType());
    }
}
