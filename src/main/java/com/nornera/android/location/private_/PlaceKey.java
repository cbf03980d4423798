/*
 * Immutable BSSID and SSID pair that ScanUtils builds from a scan and a PlaceStore keeps.
 */
package com.nornera.android.location.private_;

import java.util.Objects;

/**
 * Identifies a place by an access point's BSSID and SSID.
 */
public class PlaceKey
{

	private String bssid;
	private String ssid;

	public PlaceKey( String bssid, String ssid )
	{
		this.bssid = bssid;
		this.ssid = ssid;
	}

	public boolean isValid()
	{
		// Only the BSSID decides validity, so a null SSID is accepted but a null or empty BSSID is
		// not.
		return bssid != null && !bssid.isEmpty();
	}

	@Override
	public boolean equals( Object o )
	{
		if( this == o ) return true;
		if( o == null || getClass() != o.getClass() ) return false;

		PlaceKey that = (PlaceKey) o;

		// The SSID also takes part in equality, so one BSSID under two SSIDs gives two different
		// keys.
		return Objects.equals( bssid, that.bssid ) && Objects.equals( ssid, that.ssid );
	}

	@Override
	public int hashCode()
	{
		return Objects.hash( bssid, ssid );
	}

	@Override
	public String toString()
	{
		return "PlaceKey{bssid='" + bssid + "', ssid='" + ssid + "'}";
	}
}
