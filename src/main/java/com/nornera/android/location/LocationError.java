/*
 * A result that carries an error code and the request type it answers, usually built through the
 * factory methods.
 */
package com.nornera.android.location;

/**
 * An error published instead of a result. Request types: 4 wifi, 5 gps, 6 geofencing, 7 bluetooth,
 * 9 activity recognition. Error types: 0 unknown, 1 timeout, 2 service unavailable, 8 system
 * service error (see ErrorRequestParams).
 */
public class LocationError implements LocationResult
{
  private final int errorType;
  private final int requestType;

  public LocationError(int errorType, int requestType)
  {
    this.errorType = errorType;
    this.requestType = requestType;
  }

  /** A system service (such as the Bluetooth scanner) failed. */
  public static LocationError failure(int requestType)
  {
    return new LocationError(8, requestType);
  }

  /** The service is off, not permitted or cannot serve the request. */
  public static LocationError serviceUnavailable(int requestType)
  {
    return new LocationError(2, requestType);
  }

  /** No update came in time. */
  public static LocationError timeout(int requestType)
  {
    return new LocationError(1, requestType);
  }

  /** The update brought nothing new. */
  public static LocationError empty(int requestType)
  {
    // Uses the same code 0 as an unknown error, so the code alone cannot tell an empty update from
    // an unknown error.
    return new LocationError(0, requestType);
  }

  public int getErrorType()
  {
    return errorType;
  }

  public int getRequestType()
  {
    return requestType;
  }

  @Override
  public String toString()
  {
    // For example, timeout(5) prints LocationError{errorType=1, requestType=5}.
    return "LocationError{errorType=" + errorType + ", requestType=" + requestType + '}';
  }
}
