/*
 * Creates the broadcast PendingIntent for activity recognition updates, restricted to this app's
 * package.
 */
package com.nornera.android.location.geofencing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Builds the PendingIntent that Play services fires with activity recognition results. The
 * caller's receiver for {@link #ACTION} hands the broadcast to the providers as an ActivityEvent.
 */
public final class GeofenceIntents
{
  public static final String ACTION = "com.nornera.android.R5QZEM0C1IBORY9IJJVG";

  private GeofenceIntents()
  {
  }

  public static PendingIntent createPendingIntent(Context context)
  {
    // setPackage keeps the broadcast inside the app; with request code 0 and FLAG_UPDATE_CURRENT,
    // every call returns the same PendingIntent with its extras updated.
    Intent intent = new Intent(ACTION).setPackage(context.getPackageName());
    // Mutable, so that Play services can add the result extras.
    return PendingIntent.getBroadcast(
        context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
  }
}
