/*
 * Immutable settings for the activity and Wi-Fi scan providers, each with an enabled flag and an
 * interval.
 */
package com.nornera.android.location.private_;

import java.util.concurrent.TimeUnit;

/**
 * Which providers may run and their intervals in ms; an interval is also how long a request waits
 * for its answer.
 */
public class ProviderSettings
{
  /**
   * The fallbacks are 5 minutes, which is 300,000 ms, for activity and 30 seconds, which is 30,000
   * ms, for scans.
   */
  public static final long DEFAULT_ACTIVITY_INTERVAL = TimeUnit.MINUTES.toMillis(5);
  public static final long DEFAULT_SCAN_INTERVAL = TimeUnit.SECONDS.toMillis(30);

  private final boolean activityEnabled;
  private final long activityInterval;
  private final boolean wifiScanEnabled;
  private final long scanInterval;

  /**
   * Intervals are stored as given with no check, so zero or negative values pass through
   * unchanged.
   */
  public ProviderSettings(boolean activityEnabled, long activityInterval, boolean wifiScanEnabled, long scanInterval)
  {
    this.activityEnabled = activityEnabled;
    this.activityInterval = activityInterval;
    this.wifiScanEnabled = wifiScanEnabled;
    this.scanInterval = scanInterval;
  }

  public boolean isActivityEnabled()
  {
    return activityEnabled;
  }

  public long getActivityInterval()
  {
    return activityInterval;
  }

  public boolean isWifiScanEnabled()
  {
    return wifiScanEnabled;
  }

  public long getScanInterval()
  {
    return scanInterval;
  }
}
