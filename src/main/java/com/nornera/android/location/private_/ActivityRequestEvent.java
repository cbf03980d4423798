/*
 * Wraps one ActivityRequest so it can be sent as an event; the request is fixed at construction.
 */
package com.nornera.android.location.private_;

/**
 * Asks the ActivityRecognitionProvider to answer the request.
 */
public class ActivityRequestEvent
{
  private final ActivityRequest request;

  public ActivityRequestEvent(ActivityRequest request)
  {
    this.request = request;
  }

  public ActivityRequest getRequest()
  {
    return request;
  }
}
