/*
 * Checks that the JSON record wrappers turn domain objects into JSON through toJson and back
 * through JsonModel.fromJson without loss. WiFi scans, GPS fingerprints with or without a fix and
 * address, and key-value pairs are each round-tripped and compared field by field or with equals.
 */
package com.nornera.android.location.private_;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.location.Address;

import com.nornera.android.core.private_.JsonModel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class JsonRecordsTest {

    @Test
    public void wifiScanRecordRoundTrips() throws Exception {
        // Two access points, one connected, plus connected info and timestamp 2000, so every field
        // of the fingerprint is exercised.
        WifiFingerprint fingerprint = new WifiFingerprint(Arrays.asList(new AccessPoint("aa", "Home", -50, true),
                new AccessPoint("bb", "Cafe", -70, false)), new ConnectedInfo("aa", -50, 1000), 2000);
        String json = new WifiScanRecord(fingerprint).toJson();
        // Access points are written as the "ap_measures" array, one element per AP.
        assertEquals(2, new JSONObject(json).getJSONArray("ap_measures").length());
        // The rebuilt fingerprint must equal the original, including its connected info and
        // timestamp.
        assertEquals(fingerprint, JsonModel.fromJson(json, WifiScanRecord.class).toWifiFingerprint());
    }

    @Test
    public void gpsFingerprintRecordRoundTripsFixAndAddressOrTheirAbsence() throws Exception {
        Address address = new Address(Locale.US);
        address.setAddressLine(0, "1 Main St");
        address.setCountryCode("US");
        // An Address with a line and a country code, so both address fields survive serialisation.
        GpsFingerprint fingerprint = new GpsFingerprint.GpsFingerprintBuilder().setAccuracy(12.5f).setTimestamp(3000)
                .setGpsFix(new GpsFix(52.52, 13.405)).setAddress(address).build();
        GpsFingerprint read = JsonModel.fromJson(new GpsFingerprintRecord(fingerprint).toJson(), GpsFingerprintRecord.class).toFingerprint();
        assertEquals(12.5f, read.getAccuracy(), 0);
        assertEquals(3000, read.getTimestamp());
        assertEquals(new GpsFix(52.52, 13.405), read.getGpsFix());
        assertEquals("1 Main St", read.getAddress().getAddressLine(0));
        assertEquals("US", read.getAddress().getCountryCode());
        // A fingerprint carrying only accuracy: the absent fix and address must come back absent
        // for equals to hold.
        GpsFingerprint bare = new GpsFingerprint.GpsFingerprintBuilder().setAccuracy(5).build();
        assertEquals(bare, JsonModel.fromJson(new GpsFingerprintRecord(bare).toJson(), GpsFingerprintRecord.class).toFingerprint());
    }

    @Test
    public void keyValueRecordRoundTripsAndNeedsBothFields() throws Exception {
        KeyValue keyValue = new KeyValue("confidence", "3");
        assertEquals(keyValue, JsonModel.fromJson(new KeyValueRecord(keyValue).toJson(), KeyValueRecord.class).toKeyValue());
        // JSON with a key but no value yields null from toKeyValue, not a KeyValue with a missing
        // field.
        assertNull(JsonModel.fromJson("{\"key\":\"confidence\"}", KeyValueRecord.class).toKeyValue());
    }
}
