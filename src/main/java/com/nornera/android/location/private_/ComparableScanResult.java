/*
 * Copies the fields of an Android Wi-Fi ScanResult into a value object whose equals and hashCode
 * compare every field, so whole scan lists can be compared by content. fromScanResult fills a
 * private Builder. It copies the timestamp only on API 17 and above and the venue name only on 23
 * and above, leaving them null on older releases. Two readings of the same access point therefore
 * differ when any field differs, including signal level or timestamp.
 */
package com.nornera.android.location.private_;

import android.net.wifi.ScanResult;

import com.nornera.android.core.util.Validator;

public class ComparableScanResult
{

  private String ssid;
  private String bssid;
  private String capabilities;
  private int level;
  private int frequency;
  private CharSequence venueName;
  private Long timestamp;

  public static ComparableScanResult fromScanResult(ScanResult scanResult)
  {
    ComparableScanResult.Builder builder = new ComparableScanResult.Builder()
        .setSsid(scanResult.SSID)
        .setBssid(scanResult.BSSID)
        .setCapabilities(scanResult.capabilities)
        .setLevel(scanResult.level)
        .setFrequency(scanResult.frequency);

    // ScanResult.timestamp exists only from API 17 and venueName only from API 23, so on older
    // releases these fields stay null.
    if (Validator.isAboveOrEqualsAndroid17()) {
      builder.setTimestamp(scanResult.timestamp);
    }
    if (Validator.isAboveOrEqualsAndroid23()) {
      builder.setVenueName(scanResult.venueName);
    }
    return builder.build();
  }

  private ComparableScanResult(Builder builder)
  {
    ssid = builder.ssid;
    bssid = builder.bssid;
    capabilities = builder.capabilities;
    level = builder.level;
    frequency = builder.frequency;
    venueName = builder.venueName;
    timestamp = builder.timestamp;
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    ComparableScanResult that = (ComparableScanResult) o;

    // Level is compared too, so the same network seen at -60 and then -61 counts as a different
    // result.
    if (level != that.level) {
      return false;
    }
    if (frequency != that.frequency) {
      return false;
    }
    if (ssid != null ? !ssid.equals(that.ssid) : that.ssid != null) {
      return false;
    }
    if (bssid != null ? !bssid.equals(that.bssid) : that.bssid != null) {
      return false;
    }
    if (capabilities != null ? !capabilities.equals(that.capabilities) : that.capabilities != null) {
      return false;
    }
    if (venueName != null ? !venueName.equals(that.venueName) : that.venueName != null) {
      return false;
    }
    // Null timestamps on both sides count as equal, so on releases before API 17 timestamps never
    // tell results apart.
    return timestamp != null ? timestamp.equals(that.timestamp) : that.timestamp == null;
  }

  @Override
  public int hashCode()
  {
    // Uses the same fields as equals, with null counting as 0, so equal objects always get equal
    // hashes.
    int result = ssid != null ? ssid.hashCode() : 0;
    result = 31 * result + (bssid != null ? bssid.hashCode() : 0);
    result = 31 * result + (capabilities != null ? capabilities.hashCode() : 0);
    result = 31 * result + level;
    result = 31 * result + frequency;
    result = 31 * result + (venueName != null ? venueName.hashCode() : 0);
    result = 31 * result + (timestamp != null ? timestamp.hashCode() : 0);
    return result;
  }

  @Override
  public String toString()
  {
    return "ComparableScanResult{" +
        "ssid='" + ssid + '\'' +
        ", bssid='" + bssid + '\'' +
        ", capabilities='" + capabilities + '\'' +
        ", level=" + level +
        ", frequency=" + frequency +
        ", venueName='" + venueName + '\'' +
        ", timestamp=" + timestamp +
        '}';
  }

  /**
   * The Builder and its setters are private, so fromScanResult is the only way to create an
   * instance.
   */
  private static class Builder
  {
    private String ssid;
    private String bssid;
    private String capabilities;
    private int level;
    private int frequency;
    private CharSequence venueName;
    private Long timestamp;

    Builder()
    {
    }

    private Builder setSsid(String ssid)
    {
      this.ssid = ssid;
      return this;
    }

    private Builder setBssid(String bssid)
    {
      this.bssid = bssid;
      return this;
    }

    private Builder setCapabilities(String capabilities)
    {
      this.capabilities = capabilities;
      return this;
    }

    private Builder setLevel(int level)
    {
      this.level = level;
      return this;
    }

    private Builder setFrequency(int frequency)
    {
      this.frequency = frequency;
      return this;
    }

    private Builder setVenueName(CharSequence venueName)
    {
      this.venueName = venueName;
      return this;
    }

    private Builder setTimestamp(Long timestamp)
    {
      this.timestamp = timestamp;
      return this;
    }

    private ComparableScanResult build()
    {
      return new ComparableScanResult(this);
    }
  }
}
