/*
 * Immutable record of one published Wi-Fi scan, implementing LocationResult; EventLogger writes it
 * through toString.
 */
package com.nornera.android.location.private_;

import com.nornera.android.location.LocationResult;

import java.util.Collection;

/**
 * A Wi-Fi scan as published: the access points, the connected network and the time it was taken.
 */
public class ScanSnapshot implements LocationResult
{
  private final Collection<WifiScanResult> results;
  private final ConnectedInfo connectedInfo;
  private final long timestamp;

  public ScanSnapshot(Collection<WifiScanResult> results, ConnectedInfo connectedInfo, long timestamp)
  {
    // The collection is held as passed, not copied, so later changes to it show through
    // getResults.
    this.results = results;
    this.connectedInfo = connectedInfo;
    this.timestamp = timestamp;
  }

  public Collection<WifiScanResult> getResults()
  {
    return results;
  }

  public long getTimestamp()
  {
    return timestamp;
  }

  @Override
  public String toString()
  {
    // Lists every result and the connected info, so log lines grow with the number of access
    // points.
    return "ScanSnapshot{results=" + results + ", connectedInfo=" + connectedInfo + ", timestamp=" + timestamp + '}';
  }
}
