/*
 * Pairs a Location with a boolean flag as a ResultKey; two results are equal only if both flags
 * and both locations are equal, and two null locations count as equal.
 */
package com.nornera.android.location.private_;

import android.location.Location;

import com.nornera.android.location.ResultKey;

public class LocationResult implements ResultKey
{

  private Location location;
  private boolean flag;

  public LocationResult(Location location, boolean flag)
  {
    this.location = location;
    this.flag = flag;
  }

  public Location getLocation()
  {
    return location;
  }

  public boolean getFlag()
  {
    return flag;
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    LocationResult that = (LocationResult) o;

    if (flag != that.flag) return false;
    if (location != null ? !location.equals(that.location) : that.location != null) return false;

    return true;
  }

  @Override
  public int hashCode()
  {
    // Built from the same two fields as equals, so equal results hash alike.
    int result = location != null ? location.hashCode() : 0;
    result = 31 * result + (flag ? 1 : 0);
    return result;
  }
}
