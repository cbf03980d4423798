/*
 * Immutable value for one scanned access point, built from its BSSID, SSID, signal level and
 * connected flag. Its label for matching is the SSID, and equality and hashing cover all four
 * fields.
 */
package com.nornera.android.location.private_;

import java.util.Objects;

/**
 * One access point as measured in a scan; the level is in dBm and the label is the SSID.
 */
public class AccessPoint implements LabeledItem
{

	private String bssid;
	private String ssid;
	private int level;
	private boolean connected;

	public AccessPoint( String bssid, String ssid, int level, boolean connected )
	{
		this.bssid = bssid;
		this.ssid = ssid;
		this.level = level;
		this.connected = connected;
	}

	public String getBssid()
	{
		return bssid;
	}

	public String getSsid()
	{
		return ssid;
	}

	public int getLevel()
	{
		return level;
	}

	public boolean isConnected()
	{
		return connected;
	}

	@Override
	public String getLabel()
	{
		// Access points that share an SSID share one label, whatever their BSSID.
		return ssid;
	}

	@Override
	public boolean equals( Object o )
	{
		if( this == o ) return true;
		if( o == null || getClass() != o.getClass() ) return false;

		AccessPoint that = (AccessPoint) o;

		// Level and connection state are part of equality, so the same BSSID seen at -50 dBm and
		// at -60 dBm gives two unequal objects, which a set keeps apart.
		return level == that.level && connected == that.connected && Objects.equals( bssid, that.bssid ) && Objects.equals( ssid, that.ssid );
	}

	@Override
	public int hashCode()
	{
		return Objects.hash( bssid, ssid, level, connected );
	}

	@Override
	public String toString()
	{
		return "AccessPoint{bssid='" + bssid + "', ssid='" + ssid + "', level=" + level + ", connected=" + connected + '}';
	}
}
