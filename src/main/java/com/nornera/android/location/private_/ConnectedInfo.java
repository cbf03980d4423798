/*
 * Immutable reading of the associated network: its BSSID, its signal level and the clock time of
 * the reading.
 */
package com.nornera.android.location.private_;

import java.util.Objects;

/**
 * The Wi-Fi network the device is associated with, as read at the given time.
 */
public class ConnectedInfo
{

	private String bssid;
	/**
	 * WifiHelper fills this with the RSSI in dBm and stamps the reading with the library clock.
	 */
	private int level;
	private long timestamp;

	public ConnectedInfo( String bssid, int level, long timestamp )
	{
		this.bssid = bssid;
		this.level = level;
		this.timestamp = timestamp;
	}

	public String getBssid()
	{
		return bssid;
	}

	public int getLevel()
	{
		return level;
	}

	public long getTimestamp()
	{
		return timestamp;
	}

	@Override
	public boolean equals( Object o )
	{
		if( this == o ) return true;
		if( o == null || getClass() != o.getClass() ) return false;

		ConnectedInfo that = (ConnectedInfo) o;

		// The timestamp takes part in equality, so two readings of the same BSSID at the same
		// level but at different times are unequal.
		return level == that.level && timestamp == that.timestamp && Objects.equals( bssid, that.bssid );
	}

	@Override
	public int hashCode()
	{
		return Objects.hash( bssid, level, timestamp );
	}

	@Override
	public String toString()
	{
		return "ConnectedInfo{bssid='" + bssid + "', level=" + level + ", timestamp=" + timestamp + '}';
	}
}
