/*
 * Holder class for the Source enum, whose one value is LOCATION.
 */
package com.nornera.android.location.private_;

public final class LogSources
{
  /**
   * The part of the library a logged throwable comes from.
   */
  public enum Source
  {
    LOCATION
  }
}
