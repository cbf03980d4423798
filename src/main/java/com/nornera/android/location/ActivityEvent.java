/*
 * Immutable pair of a broadcast's action and extras, built by the host and handed on to the
 * providers.
 */
package com.nornera.android.location;

import android.os.Bundle;

/**
 * A received broadcast (action and extras) that the host forwards to the providers.
 */
public class ActivityEvent
{
  private final String action;
  private final Bundle extras;

  public ActivityEvent(String action, Bundle extras)
  {
    this.action = action;
    this.extras = extras;
  }

  public String getAction()
  {
    return action;
  }

  public Bundle getExtras()
  {
    return extras;
  }
}
