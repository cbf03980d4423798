/*
 * Immutable scan entry holding a BSSID, level, timestamp and connected flag, made through its
 * Builder. fromScanResult converts a system ScanResult into one.
 */
package com.nornera.android.location.private_;

import android.net.wifi.ScanResult;
import android.os.SystemClock;

/**
 * One access point of a published scan. The timestamp is wall-clock ms.
 */
public class WifiScanResult
{
  private final String bssid;
  private final int level;
  private final long timestamp;
  private final boolean connected;

  private WifiScanResult(Builder builder)
  {
    bssid = builder.bssid;
    level = builder.level;
    timestamp = builder.timestamp;
    connected = builder.connected;
  }

  /**
   * ScanResult.timestamp counts microseconds since boot; it is turned into the library clock's
   * time, which WifiScanner compares it with.
   */
  public static WifiScanResult fromScanResult(ScanResult scanResult, boolean connected)
  {
    // Boot time on the library clock is its current time minus the milliseconds elapsed since
    // boot, so the two clocks are read together here.
    long bootTime = StateController.getClock().currentTime() - SystemClock.elapsedRealtime();
    // Example: a clock time of 1,000,000 ms and 400,000 ms since boot give a boot time of 600,000.
    // A timestamp of 350,000,000 µs is 350,000 ms, so the entry carries 950,000.
    return new Builder()
        .setBssid(scanResult.BSSID)
        .setLevel(scanResult.level)
        .setTimestamp(bootTime + scanResult.timestamp / 1000)
        .setConnected(connected)
        .build();
  }

  public long getTimestamp()
  {
    return timestamp;
  }

  public boolean isConnected()
  {
    return connected;
  }

  @Override
  public String toString()
  {
    return "WifiScanResult{bssid='" + bssid + "', level=" + level + ", timestamp=" + timestamp + ", connected=" + connected + '}';
  }

  /**
   * Unset fields default to null, 0 and false, so a Builder with no setters gives an entry with no
   * BSSID, level 0 and timestamp 0.
   */
  public static class Builder
  {
    private String bssid;
    private int level;
    private long timestamp;
    private boolean connected;

    public Builder setBssid(String bssid)
    {
      this.bssid = bssid;
      return this;
    }

    public Builder setLevel(int level)
    {
      this.level = level;
      return this;
    }

    public Builder setTimestamp(long timestamp)
    {
      this.timestamp = timestamp;
      return this;
    }

    public Builder setConnected(boolean connected)
    {
      this.connected = connected;
      return this;
    }

    public WifiScanResult build()
    {
      return new WifiScanResult(this);
    }
  }
}
