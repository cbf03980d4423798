/*
 * Holds an optional GPS scan, an optional Wi-Fi scan and an elapsed timestamp. The four
 * constructors differ only in which scans they set, leaving the rest null. Equality and hashing
 * compare all three fields with null-aware checks. Two fingerprints with identical scans but
 * different timestamps are therefore never equal.
 */
package com.nornera.android.location.private_;

public class OutdoorFingerprint
{

	private GpsFingerprint gpsScan;
	private WifiFingerprint wifiScan;
	/**
	 * The only field that every constructor sets.
	 */
	private long elapsedTimestamp;

	public OutdoorFingerprint( WifiFingerprint wifiScan, GpsFingerprint gpsScan, long elapsedTimestamp )
	{
		this.gpsScan = gpsScan;
		this.wifiScan = wifiScan;
		this.elapsedTimestamp = elapsedTimestamp;
	}

	public OutdoorFingerprint( WifiFingerprint wifiScan, long elapsedTimestamp )
	{
		this.wifiScan = wifiScan;
		this.elapsedTimestamp = elapsedTimestamp;
	}

	public OutdoorFingerprint( GpsFingerprint gpsScan, long elapsedTimestamp )
	{
		this.gpsScan = gpsScan;
		this.elapsedTimestamp = elapsedTimestamp;
	}

	/**
	 * Sets neither scan, so both scan getters return null.
	 */
	public OutdoorFingerprint( long elapsedTimestamp )
	{
		this.elapsedTimestamp = elapsedTimestamp;
	}

	public GpsFingerprint getGpsScan()
	{
		return gpsScan;
	}

	public WifiFingerprint getWifiScan()
	{
		return wifiScan;
	}

	public long getElapsedTimestamp()
	{
		return elapsedTimestamp;
	}

	@Override
	public boolean equals( Object o )
	{
		if( this == o )
		{
			return true;
		}
		if( o == null || getClass() != o.getClass() )
		{
			return false;
		}

		OutdoorFingerprint that = (OutdoorFingerprint) o;

		if( elapsedTimestamp != that.elapsedTimestamp )
		{
			return false;
		}
		// Two null scans count as equal, while a null and a non-null scan do not.
		if( gpsScan != null ? !gpsScan.equals( that.gpsScan ) : that.gpsScan != null )
		{
			return false;
		}
		return wifiScan != null ? wifiScan.equals( that.wifiScan ) : that.wifiScan == null;

	}

	@Override
	public int hashCode()
	{
		int result = gpsScan != null ? gpsScan.hashCode() : 0;
		result = 31 * result + ( wifiScan != null ? wifiScan.hashCode() : 0 );
		// Folds the 64-bit timestamp into 32 bits by XOR of its two halves, as Long.hashCode does.
		result = 31 * result + (int) ( elapsedTimestamp ^ ( elapsedTimestamp >>> 32 ) );
		return result;
	}

	@Override
	public String toString()
	{
		return "OutdoorFingerprint{" +
				"gpsScan=" + ( gpsScan != null ? gpsScan.toString() : "null" ) +
				", wifiScan=" + ( wifiScan != null ? wifiScan.toString() : "null" ) +
				", elapsedTimestamp=" + elapsedTimestamp +
				'}';
	}
}
