/*
 * Immutable pairing of a detected activity with the time it was recognised, published as a
 * LocationResult. Both fields are set only by the constructor, and EventLogger writes the record
 * through toString.
 */
package com.nornera.android.location.private_;

import com.nornera.android.location.LocationResult;

/**
 * A recognised activity and the time it was recognised.
 */
public class ActivityRecord implements LocationResult
{
  private final DetectedActivityInfo activity;
  private final long timestamp;

  public ActivityRecord(DetectedActivityInfo activity, long timestamp)
  {
    this.activity = activity;
    this.timestamp = timestamp;
  }

  public DetectedActivityInfo getActivity()
  {
    return activity;
  }

  public long getTimestamp()
  {
    return timestamp;
  }

  @Override
  public String toString()
  {
    return "ActivityRecord{" + activity + ", timestamp=" + timestamp + '}';
  }
}
