/*
 * Callback interface with one method that takes each LocationError a scanner reports.
 */
package com.nornera.android.location.private_;

import com.nornera.android.location.LocationError;

/**
 * Supplied by the library's caller: receives the errors of a scanner.
 */
public interface ErrorHandler
{
  void report(LocationError error);
}
