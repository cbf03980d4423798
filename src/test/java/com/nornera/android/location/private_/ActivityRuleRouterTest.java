/*
 * Checks how ActivityRuleRouter changes EnterState and ExitState configs from visible signals and
 * from visit events. A PlaceStore backed by a two-slot array holds home and work, so tests can
 * preset them and read what the router stores. The StateController snapshot is cleared after each
 * test, since the router falls back to it. Tests cover home signals, shopping signals or a mall
 * place, and saving the last signal place as work when a visit is labelled Work.
 */
package com.nornera.android.location.private_;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ActivityRuleRouterTest {

    /**
     * Slot 0 is home and slot 1 is work; both start null.
     */
    private final PlaceKey[] homeAndWork = new PlaceKey[2];
    private final ActivityRuleRouter router = new ActivityRuleRouter(RuntimeEnvironment.getApplication(), new PlaceStore() {
        public PlaceKey getHome() { return homeAndWork[0]; }
        public PlaceKey getWork() { return homeAndWork[1]; }
        public void setHome(PlaceKey placeKey) { homeAndWork[0] = placeKey; }
        public void setWork(PlaceKey placeKey) { homeAndWork[1] = placeKey; }
    });

    @After
    public void clearSnapshot() {
        // Cleared because one test installs a snapshot that would otherwise leak into the others.
        StateController.instance().setSnapshot(null);
    }

    private static Collection<LabeledItem> signals(String bssid, String ssid) {
        // The labelled access point comes first, followed by a fixed unrelated one.
        return Arrays.<LabeledItem>asList(new AccessPoint(bssid, ssid, -50, true), new AccessPoint("zz", "Other", -40, false));
    }

    private static VisitResult visit(String type, Place place) {
        return new VisitResult.VisitResultBuilder().setEventType(type).setPlaceSet(Collections.singleton(place)).build();
    }

    @Test
    public void homeSignalsRaiseSampleBoundsUntilTheyAreGone() {
        homeAndWork[0] = new PlaceKey("aa", "Home");
        EnterState enter = new EnterState();
        // Entering at home returns the same EnterState object unchanged.
        assertSame(enter, router.enterState(enter, signals("aa", "Home")));
        ExitState exit = router.exitState(new ExitState(), signals("aa", "Home"));
        // At home, exit sampling is expected to be bounded by 500 and 4000, with a 30-minute long
        // dwell and an 11:30 meaningful time.
        assertEquals(500, exit.getMinSamples());
        assertEquals(4000, exit.getMaxSamples());
        assertEquals(TimeUnit.MINUTES.toMillis(30), exit.getLongDwellMillis());
        assertTrue(exit.getMeaningfulTimes().contains(new MeaningfulTime(11, 30)));
        // Elsewhere the rule is stale and the config falls back to the snapshot.
        ExitState baseline = new ExitState();
        StateController.instance().setSnapshot(new StateSnapshot(enter, baseline));
        // Away from home, the snapshot's own ExitState instance comes back, not the changed exit
        // passed in.
        assertSame(baseline, router.exitState(exit, signals("cc", "Cafe")));
    }

    @Test
    public void shoppingSignalsOrMallPlaceSetDwellUntilExit() {
        // The SSID holds "MALL" in capitals, so the shopping check is expected to ignore case;
        // this gives a 10-minute short dwell and a minimum of 100 samples.
        ExitState exit = router.exitState(new ExitState(), signals("mm", "City MALL guest"));
        assertEquals(TimeUnit.MINUTES.toMillis(10), exit.getShortDwellMillis());
        assertEquals(100, exit.getMinSamples());
        Place mall = new Place.PlaceBuilder().setLabelSet(Collections.singleton("shopping_mall")).build();
        // Entering a place labelled shopping_mall gives a 30-minute long dwell, and leaving it
        // then gives a 5-minute short dwell.
        ExitState byPlace = router.exitByEvent(new ExitState(), visit("enter", mall));
        assertEquals(TimeUnit.MINUTES.toMillis(30), byPlace.getLongDwellMillis());
        assertEquals(TimeUnit.MINUTES.toMillis(5), router.exitByEvent(byPlace, visit("exit", mall)).getShortDwellMillis());
    }

    @Test
    public void visitLabelledWorkStoresTheLastSignalPlace() {
        // The signal place dd/Office is recorded first, so the later Work visit can store it as
        // the work key.
        router.enterState(new EnterState(), signals("dd", "Office"));
        Place work = new Place.PlaceBuilder().setUserContextSet(Collections.singleton("Work")).build();
        router.enterByEvent(new EnterState(), visit("enter", work));
        assertEquals(new PlaceKey("dd", "Office"), homeAndWork[1]);
    }
}
