/*
 * A fixed ScanCallback that passes every result, batch and failure on to a replaceable delegate.
 */
package com.nornera.android.location.private_;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import java.util.List;

/**
 * The callback handed to the system scanner; it forwards everything to the delegate that the
 * BluetoothScanner sets.
 */
public class BluetoothScanCallback extends ScanCallback
{
  /**
   * Must be set before the scanner delivers anything, because the three forwarders call it without
   * a null check. Replacing it redirects later callbacks without registering anything new with the
   * system.
   */
  private ScanCallback delegate;

  public void setDelegate(ScanCallback delegate)
  {
    this.delegate = delegate;
  }

  @Override
  public void onScanResult(int callbackType, ScanResult result)
  {
    delegate.onScanResult(callbackType, result);
  }

  @Override
  public void onBatchScanResults(List<ScanResult> results)
  {
    delegate.onBatchScanResults(results);
  }

  @Override
  public void onScanFailed(int errorCode)
  {
    delegate.onScanFailed(errorCode);
  }
}
