/*
 * Turns a LocationError into a two-entry map that holds readable names for its error type and
 * request type. Each numeric code is looked up in a switch, and any code that is not listed, 0
 * included, becomes "unknown" or "unknown_error".
 */
package com.nornera.android.location.private_;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import com.nornera.android.location.LocationError;

public class ErrorRequestParams
{

  public static Map<String, Serializable> toParams(LocationError error)
  {
    Map<String, Serializable> params = new HashMap<>();
    // The names are Strings, which are Serializable, so they fit the map's value type as they are.
    params.put("error_type", errorTypeName(error.getErrorType()));
    params.put("request_type", requestTypeName(error.getRequestType()));
    return params;
  }

  private static Serializable requestTypeName(int requestType)
  {
    String type;
    // For example, 9 gives "activity_recognition", while an unlisted value such as 11 gives
    // "unknown".
    switch (requestType) {
      case 5:
        type = "gps";
        break;
      case 4:
        type = "wifi";
        break;
      case 6:
        type = "geofencing";
        break;
      case 7:
        type = "bluetooth";
        break;
      case 9:
        type = "activity_recognition";
        break;
      case 0:
      default:
        type = "unknown";
    }
    return type;
  }

  private static Serializable errorTypeName(int errorType)
  {
    String type;
    switch (errorType) {
      case 3:
        type = "external_api_error";
        break;
      case 2:
        type = "service_unavailable";
        break;
      case 8:
        type = "system_service_error";
        break;
      case 10:
        type = "system_policy_error";
        break;
      case 1:
        type = "timeout";
        break;
      case 0:
      default:
        type = "unknown_error";
    }
    return type;
  }
}
