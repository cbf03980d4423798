/*
 * Writes published errors, activity records and scan snapshots to the Android log. Each goes at
 * info level under one tag, with its line prefixed by an event name.
 */
package com.nornera.android.location.private_;

import android.util.Log;

import com.nornera.android.core.log.LogFactory;
import com.nornera.android.location.LocationError;

/**
 * Records what the providers publish as analytics events in the log.
 */
public class EventLogger
{
  private static final String TAG = LogFactory.getTag(EventLogger.class);

  public void log(LocationError error)
  {
    // Errors are formatted through ErrorRequestParams.toParams, while records and snapshots use
    // their toString.
    Log.i(TAG, "location_error " + ErrorRequestParams.toParams(error));
  }

  public void log(ActivityRecord record)
  {
    Log.i(TAG, "activity " + record);
  }

  public void log(ScanSnapshot snapshot)
  {
    Log.i(TAG, "wifi_scan " + snapshot);
  }
}
