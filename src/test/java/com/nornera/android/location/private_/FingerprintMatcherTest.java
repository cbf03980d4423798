/*
 * Tests the fingerprint matching rules and the matcher that combines them. WiFi rules compare
 * BSSID sets by Jaccard similarity, optionally weighted by signal strength, and set a weight from
 * the size of the union; the GPS rule compares distance against a maximum and sets a weight from
 * the worse accuracy. FingerprintMatcher.findBestMatch tries its match rules and findTrigger tries
 * its trigger rules, and getMaxWeight reads back the weight that won. The state values asserted
 * are 1 for a match, 2 for a compared non-match and 0 for nothing to compare.
 */
package com.nornera.android.location.private_;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FingerprintMatcherTest {

    /**
     * Builds an unconnected access point with the given BSSID and level; every helper AP shares
     * the SSID "net".
     */
    private static AccessPoint ap(String bssid, int level) {
        return new AccessPoint(bssid, "net", level, false);
    }

    private static WifiFingerprint wifi(AccessPoint... aps) {
        // No connected info and timestamp 0, so only the access point list varies between
        // fingerprints.
        return new WifiFingerprint(Arrays.asList(aps), null, 0);
    }

    private static GpsFingerprint gps(double lat, float accuracy) {
        // Longitude is fixed at 13.4, so two helper fingerprints differ only in latitude and
        // accuracy.
        return new GpsFingerprint.GpsFingerprintBuilder().setAccuracy(accuracy).setGpsFix(new GpsFix(lat, 13.4)).build();
    }

    private static WifiMatchRule rule(float threshold, boolean weighting, int weightScale, int sameLimit, int similarLimit) {
        // The arguments are passed to EnterState in the order threshold, weighting, weightScale,
        // sameLimit, similarLimit.
        return new WifiMatchRule(new EnterState(threshold, weighting, weightScale, sameLimit, similarLimit));
    }

    @Test
    public void matcherPicksPositiveMatchAndConnectTrigger() {
        // The 0.9 rule is listed first, so the matcher must go on to the 0.5 rule when the first
        // one fails.
        FingerprintMatcher<WifiFingerprint> matcher = new FingerprintMatcher<>(
                Arrays.<MatchRule<WifiFingerprint>>asList(rule(0.9f, false, 1, 5, 10), rule(0.5f, false, 1, 5, 10)),
                Collections.<TriggerRule<WifiFingerprint>>singletonList(new WifiTrigger()));
        WifiFingerprint saved = wifi(ap("a", -40), ap("b", -70));
        WifiFingerprint current = wifi(ap("b", -50), ap("a", -60), ap("c", -80));
        // Jaccard 2/3 passes only the 0.5 rule; a union of 3 APs gives weight 2.
        assertEquals(1, matcher.findBestMatch(current, saved).getState());
        // The matcher remembers the weight of the rule that matched: a union of 3 APs is within
        // sameLimit 5, which gives weight 2.
        assertEquals(2, matcher.getMaxWeight());
        // A current fingerprint sharing no BSSID with the saved one yields the result named
        // "cached_fp".
        assertEquals("cached_fp", matcher.findBestMatch(current, wifi(ap("z", -40))).getName());

        WifiFingerprint connected = wifi(new AccessPoint("a", "net", -40, true));
        // The second fingerprint shows "a" as connected while the first does not, so the WiFi
        // trigger fires; identical fingerprints give the "unknown" result.
        assertEquals("wifi_trigger", matcher.findTrigger(saved, connected).getName());
        assertEquals("unknown", matcher.findTrigger(connected, connected).getName());
    }

    @Test
    public void similarityMustExceedThresholdAndWeightGrowsWithUnion() {
        WifiFingerprint saved = wifi(ap("a", -40), ap("b", -70));
        // Only "a" is shared and the union is {a, b, c}, so the similarity is exactly 1/3.
        WifiFingerprint current = wifi(ap("c", -40), ap("a", -60));
        WifiMatchRule atThreshold = rule(1f / 3, false, 1, 2, 3);
        // Similarity equal to the threshold is not a match (state 2); the threshold must be
        // exceeded, as the 0.33 rule below shows.
        assertEquals(2, atThreshold.match(current, saved).getState());
        // Union 3 is above sameLimit 2 but within similarLimit 3, giving weight 3; with limits 1
        // and 2 it exceeds both and gives weight 4.
        assertEquals(3, atThreshold.getWeight());
        assertEquals(1, rule(0.33f, false, 1, 2, 3).match(current, saved).getState());
        WifiMatchRule small = rule(0.33f, false, 1, 1, 2);
        small.match(current, saved);
        assertEquals(4, small.getWeight());
        // An equal strongest AP matches with the top weight whatever the threshold.
        WifiMatchRule strict = rule(1f, false, 1, 5, 10);
        // "a" is the strongest AP in both fingerprints, so even a threshold of 1 matches, with
        // weight 4.
        assertEquals(1, strict.match(wifi(ap("a", -30), ap("x", -90)), saved).getState());
        assertEquals(4, strict.getWeight());
        // An empty current fingerprint gives state 0 rather than a non-match.
        assertEquals(0, strict.match(wifi(), saved).getState());
    }

    @Test
    public void weightedSimilarityScalesStrongestAps() {
        WifiFingerprint first = wifi(ap("x", -60), ap("y", -30));
        WifiFingerprint second = wifi(ap("x", -60));
        // The similarity appears in the history data under "wifi_similarity" as Float.toString of
        // the value; with scale 1 it is 0.5.
        assertTrue(rule(0.4f, true, 1, 5, 10).match(first, second).getHistoryData()
                .contains(new KeyValue("wifi_similarity", "0.5")));
        // A 0.5 threshold with similarity 0.5 is not exceeded, so the result is state 2.
        assertEquals(2, rule(0.5f, true, 1, 5, 10).match(first, second).getState());
        // With scale 2 the strongest APs count double: 3 / 7.
        assertTrue(rule(0.4f, true, 2, 5, 10).match(first, second).getHistoryData()
                .contains(new KeyValue("wifi_similarity", Float.toString(3f / 7))));
    }

    @Test
    public void gpsMatchesUpToMaxDistanceWithConfidenceFromWorseAccuracy() {
        GpsFingerprint here = gps(52.5, 20);
        // The maximum distance is exactly the distance between the two test points, 0.001 degrees
        // of latitude apart.
        float distance = GeoUtils.distance(52.5, 13.4, 52.501, 13.4);
        GpsMatchRule rule = new GpsMatchRule(distance);
        // A distance equal to the maximum still matches; accuracies 20 and 40 give weight 3.
        assertEquals(1, rule.match(here, gps(52.501, 40)).getState());
        assertEquals(3, rule.getWeight());
        // Shrinking the maximum by 0.01 m puts the same pair out of range, giving state 2.
        assertEquals(2, new GpsMatchRule(distance - 0.01f).match(here, gps(52.501, 80)).getState());
        // The weight follows the worse of the two accuracies: 80 gives weight 2 and 600 gives
        // weight 1.
        rule.match(gps(52.5, 30), gps(52.5, 80));
        assertEquals(2, rule.getWeight());
        rule.match(gps(52.5, 30), gps(52.5, 600));
        assertEquals(1, rule.getWeight());
        GpsFingerprint noFix = new GpsFingerprint.GpsFingerprintBuilder().build();
        // A fingerprint built without a fix gives state 0.
        assertEquals(0, rule.match(here, noFix).getState());
    }

    @Test
    public void activityTriggersForVehicleOrBicycleFromMinLevel() {
        List<TriggerRule<DetectedActivityInfo>> triggers = new ArrayList<>();
        triggers.add(new ActivityRecognitionTrigger(70));
        // No match rules are given, so only the trigger rule is exercised.
        FingerprintMatcher<DetectedActivityInfo> matcher =
                new FingerprintMatcher<>(new ArrayList<MatchRule<DetectedActivityInfo>>(), triggers);
        // Types 0 and 1 trigger at level 2 from confidence 70 upward; 69 falls below the minimum,
        // and type 3 never triggers even at 100.
        assertEquals(2, matcher.findTrigger(null, new DetectedActivityInfo(0, 70)).getLevel());
        assertEquals(2, matcher.findTrigger(null, new DetectedActivityInfo(1, 90)).getLevel());
        assertEquals(0, matcher.findTrigger(null, new DetectedActivityInfo(1, 69)).getLevel());
        assertEquals(0, matcher.findTrigger(null, new DetectedActivityInfo(3, 100)).getLevel());
    }
}
