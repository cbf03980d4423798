/*
 * Runs a low-power Bluetooth LE scan and gathers every reported device into a set that callers
 * empty with drainScanResults. setup must run first to find the adapter and build the scan
 * settings. startScan then starts an unfiltered scan only when none is running and the adapter is
 * on, and otherwise reports a failure through the error handler. The delegate installed on the
 * scan callback adds single and batch results to the shared set and clears the scanning flag when
 * a scan fails for any reason other than already being started.
 */
package com.nornera.android.location.private_;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;

import com.nornera.android.core.CoreSdk;
import com.nornera.android.core.log.LogFactory;
import com.nornera.android.location.LocationError;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BluetoothScanner
{

  private static final String TAG = LogFactory.getTag(BluetoothScanner.class);
  protected BluetoothAdapter adapter;
  protected BluetoothLeScanner scanner;
  private ErrorHandler errorHandler;
  protected boolean scanning;
  protected ScanSettings scanSettings;
  private BluetoothScanCallback scanCallback;

  /**
   * Holds one entry per address, following BluetoothScanResult equality; it is cleared when a scan
   * starts and when it is drained.
   */
  protected Set<BluetoothScanResult> scanResults;

  public BluetoothScanner(BluetoothScanCallback scanCallback, ErrorHandler handler)
  {
    this.scanCallback = scanCallback;
    scanResults = new HashSet<>();

    this.errorHandler = handler;

    scanCallback.setDelegate(new ScanCallback()
    {
      @Override
      public void onBatchScanResults(List<ScanResult> results)
      {
        for (ScanResult scanResult : results) {
          BluetoothScanResult bluetoothScanResult =
              new BluetoothScanResult(scanResult.getDevice().getAddress(), scanResult.getRssi());
          scanResults.add(bluetoothScanResult);
        }
      }

      @Override
      public void onScanResult(int callbackType, ScanResult scanResult)
      {
        BluetoothScanResult bluetoothScanResult =
            new BluetoothScanResult(scanResult.getDevice().getAddress(), scanResult.getRssi());
        scanResults.add(bluetoothScanResult);
      }

      @Override
      public void onScanFailed(int errorCode)
      {
        switch (errorCode) {
          // A scan that is already running keeps going, so scanning stays true and no error is
          // reported.
          case SCAN_FAILED_ALREADY_STARTED:
            break;
          default:
            handler.report(LocationError.failure(7));
            scanning = false;
        }
      }
    });
  }

  /**
   * If the Bluetooth service or adapter is missing, only a log line is written and scanner stays
   * null, so startScan later reports a failure.
   */
  public void setup()
  {
    BluetoothManager bluetoothManager =
        (BluetoothManager) CoreSdk.getContext().getSystemService(Context.BLUETOOTH_SERVICE);

    if (bluetoothManager != null) {
      adapter = bluetoothManager.getAdapter();
    }

    if (adapter == null) {
      LogFactory.log(CoreSdk.getContext(), TAG, "Setup failed. Bluetooth not supported");
    } else {
      scanSettings = new ScanSettings.Builder()
          .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build();

      scanner = adapter.getBluetoothLeScanner();
    }
  }

  public void stopScan()
  {
    if (scanning) {
      try {
        scanner.stopScan(scanCallback);
      } catch (IllegalStateException e) {
        // Thrown while Bluetooth is off, which has already ended the scan.
      }
      scanning = false;
    }
  }

  public boolean startScan()
  {
    boolean started = false;
    // Calling this while a scan runs returns false without reporting anything.
    if (!scanning) {
      if (scanner == null) {
        if (adapter == null) {
          errorHandler.report(LocationError.failure(7));
          return started;
        } else {
          // getBluetoothLeScanner returns null while Bluetooth is off, so the lookup is tried
          // again here.
          scanner = adapter.getBluetoothLeScanner();
        }
      }
      if (scanner != null && adapter.getState() == BluetoothAdapter.STATE_ON) {
        // Results are cleared before starting so the set holds only devices from this scan.
        scanResults.clear();
        scanning = true;
        // An empty filter list matches every device in range.
        scanner.startScan(new ArrayList<ScanFilter>(), scanSettings, scanCallback);
        started = true;
      } else {
        errorHandler.report(LocationError.failure(7));
      }
    }
    return started;
  }

  public void stopScanning()
  {
    if (scanning) {
      try {
        scanner.stopScan(scanCallback);
      } catch (IllegalStateException e) {
        // Thrown while Bluetooth is off, which has already ended the scan.
      }
      scanning = false;
    }
  }

  public Set<BluetoothScanResult> drainScanResults()
  {
    // Copies and then clears, so each drain returns only results gathered since the previous drain
    // or the last scan start.
    Set<BluetoothScanResult> drained = new HashSet<>(this.scanResults);
    this.scanResults.clear();
    return drained;
  }
}
