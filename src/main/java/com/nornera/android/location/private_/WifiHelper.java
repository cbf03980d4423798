/*
 * Wraps the system WifiManager, obtained from the application context, together with the library
 * clock that stamps connection readings.
 */
package com.nornera.android.location.private_;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.nornera.android.core.private_.Clock;

import java.util.List;

/**
 * Reads Wi-Fi state and scans through the system WifiManager.
 */
public class WifiHelper
{
  private final WifiManager wifiManager;
  private final Clock clock;

  public WifiHelper(Context context, Clock clock)
  {
    wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    this.clock = clock;
  }

  public boolean isEnabled()
  {
    return wifiManager.isWifiEnabled();
  }

  /**
   * Fully connected, not only associated with an access point.
   */
  public boolean isConnected()
  {
    WifiInfo info = wifiManager.getConnectionInfo();
    // Checks the supplicant state, so a device that is still authenticating or obtaining its link
    // counts as not connected.
    return info != null && info.getSupplicantState() == SupplicantState.COMPLETED;
  }

  /**
   * The access point the device is associated with, or null when there is none.
   */
  public ConnectedInfo getConnectedInfo()
  {
    WifiInfo info = wifiManager.getConnectionInfo();
    // Only a non-null BSSID is required, so this can return a reading while isConnected is still
    // false; the level is the RSSI in dBm.
    return info != null && info.getBSSID() != null
        ? new ConnectedInfo(info.getBSSID(), info.getRssi(), clock.currentTime())
        : null;
  }

  public List<ScanResult> getScanResults()
  {
    return wifiManager.getScanResults();
  }

  /**
   * Starts a scan; true when one started and its SCAN_RESULTS broadcast is worth waiting for.
   */
  public boolean startScan()
  {
    // The short-circuit skips the startScan call entirely when Wi-Fi is off.
    return wifiManager.isWifiEnabled() && wifiManager.startScan();
  }
}
