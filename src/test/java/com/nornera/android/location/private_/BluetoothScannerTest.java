/*
 * Checks, under Robolectric, that the BLE scanner stores at most one reading per device address,
 * reports scan failures as location errors except the already-started code, and refuses to start
 * while the adapter is off. Each test gets a fresh callback, scanner and error list from the field
 * initialisers. setUp must initialise the core SDK, switch the shadow adapter on and call
 * scanner.setup() before any startScan. The scanner reports errors only through the errors::add
 * sink handed to its constructor, so assertions read that list.
 */
package com.nornera.android.location.private_;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;

import com.nornera.android.core.CoreSdk;
import com.nornera.android.location.LocationError;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BluetoothScannerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    /**
     * Collects every LocationError the scanner reports, in order, so tests can assert on its size
     * and first entry.
     */
    private final List<LocationError> errors = new ArrayList<>();
    /**
     * The same callback object is passed to the scanner and also driven directly by
     * scanFailureIsReportedUnlessAlreadyStarted to fake system failures.
     */
    private final BluetoothScanCallback callback = new BluetoothScanCallback();
    private final BluetoothScanner scanner = new BluetoothScanner(callback, errors::add);

    @Before
    public void setUp() {
        CoreSdk.init(app);
        // The adapter must report STATE_ON before setup and startScan;
        // startFailsWhileBluetoothIsOff sets it off afterwards to reach the refused path.
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        scanner.setup();
    }

    @Test
    public void scanCollectsDevicesOncePerAddress() {
        assertTrue(scanner.startScan());
        // Robolectric's scanner hands its stored results to no scan without filters, so the
        // readings go to the callbacks it holds, as the system would.
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        // Each ScanCallback registered with the shadow LE scanner gets one single result at -60
        // and one batch result at -40, both for the same address.
        for (ScanCallback system : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            system.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -60, 0));
            system.onBatchScanResults(Collections.singletonList(new ScanResult(device, null, -40, 0)));
        }
        // Only the first reading for an address is kept, so -60 comes back and the -40 batch
        // reading is dropped; draining also empties the store, which makes the second drain empty.
        assertEquals(-60, scanner.drainScanResults().iterator().next().getRssi());
        assertTrue(scanner.drainScanResults().isEmpty());
        assertTrue(errors.isEmpty());
    }

    @Test
    public void scanFailureIsReportedUnlessAlreadyStarted() {
        scanner.startScan();
        // ALREADY_STARTED adds no error and leaves the scan counted as running, so the next
        // startScan returns false.
        callback.onScanFailed(ScanCallback.SCAN_FAILED_ALREADY_STARTED);
        assertFalse(scanner.startScan());
        // Any other failure code is reported; here it arrives as error type 8 for request type 7,
        // and it clears the running state so startScan succeeds again.
        callback.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        assertEquals(8, errors.get(0).getErrorType());
        assertEquals(7, errors.get(0).getRequestType());
        assertTrue(scanner.startScan());
    }

    @Test
    public void startFailsWhileBluetoothIsOff() {
        shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF);
        assertFalse(scanner.startScan());
        // The refused start reports exactly one error.
        assertEquals(1, errors.size());
    }
}
