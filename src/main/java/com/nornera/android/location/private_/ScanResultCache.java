/*
 * Keeps the last Wi-Fi scan list as ComparableScanResult values and tells whether a new list has
 * the same content. The comparison is ordered list equality, so the same access points in a
 * different order count as a change.
 */
package com.nornera.android.location.private_;

import android.net.wifi.ScanResult;

import java.util.ArrayList;
import java.util.List;

public class ScanResultCache
{

  private List<ComparableScanResult> scanResults;

  public void setScanResults(List<ScanResult> scanResultList)
  {
    // A null list is stored as null, not as an empty list, so a later empty list does not match
    // it.
    this.scanResults = scanResultList != null ? toComparableResults(scanResultList) : null;
  }

  public boolean hasSameResults(List<ScanResult> scanResultList)
  {
    // Two null lists match, and a null list never matches a non-null one; otherwise every result
    // is converted and the lists are compared item by item.
    if (scanResults == null && scanResultList == null) {
      return true;
    } else if (scanResultList == null && scanResults != null) {
      return false;
    } else if (scanResults == null) {
      return false;
    } else {
      List<ComparableScanResult> comparableResults = toComparableResults(scanResultList);
      return scanResults.equals(comparableResults);
    }
  }

  private List<ComparableScanResult> toComparableResults(List<ScanResult> scanResultList)
  {
    List<ComparableScanResult> comparableScanResults = new ArrayList<>();
    for (ScanResult scanResult : scanResultList) {
      comparableScanResults.add(ComparableScanResult.fromScanResult(scanResult));
    }
    return comparableScanResults;
  }
}
