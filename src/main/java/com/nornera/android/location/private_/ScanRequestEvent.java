/*
 * Wraps one ScanRequest so it can be sent as an event; the request is fixed at construction.
 */
package com.nornera.android.location.private_;

/**
 * Asks the WifiScanner to answer the request.
 */
public class ScanRequestEvent
{
  private final ScanRequest request;

  public ScanRequestEvent(ScanRequest request)
  {
    this.request = request;
  }

  public ScanRequest getRequest()
  {
    return request;
  }
}
