/*
 * Remembers the last Location and reports whether a new one matches it by latitude, longitude,
 * accuracy, time and provider name.
 */
package com.nornera.android.location.private_;

import android.location.Location;

public class LocationHolder
{

  private Location lastLocation;

  public void setLastLocation(Location location)
  {
    this.lastLocation = location;
  }

  public boolean isSameLocation(Location newLocation)
  {

    // When exactly one side is null the answer is false; when both are null, the identity check
    // below returns true.
    if (lastLocation == null && newLocation != null) {
      return false;
    } else if (newLocation == null && lastLocation != null) {
      return false;
    } else if (lastLocation == newLocation) {
      return true;
    } else if (lastLocation.getLatitude() != newLocation.getLatitude() ||
        lastLocation.getLongitude() != newLocation.getLongitude() ||
        lastLocation.getAccuracy() != newLocation.getAccuracy() ||
        lastLocation.getTime() != newLocation.getTime()) {
      return false;
    } else if (lastLocation.getProvider() != null) {
      if (!lastLocation.getProvider().equals(newLocation.getProvider())) {
        return false;
      }
    } else if (newLocation.getProvider() != null) {
      return false;
    }

    return true;
  }
}
