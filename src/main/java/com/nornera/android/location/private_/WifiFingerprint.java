/*
 * Value object for one Wi-Fi scan of a place. It combines the access points, optional connected
 * info and a timestamp, with equality and hashing over all three.
 */
package com.nornera.android.location.private_;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;

/**
 * One Wi-Fi scan of a place: the access points seen, the connected network (may be null) and the
 * time.
 */
public class WifiFingerprint
{

	/**
	 * Held as passed, so the caller and the fingerprint share one collection.
	 */
	private Collection<AccessPoint> accessPoints;
	private ConnectedInfo connectedInfo;
	private long timestamp;

	public WifiFingerprint( Collection<AccessPoint> accessPoints, ConnectedInfo connectedInfo, long timestamp )
	{
		// Never null, so callers can iterate the access points directly.
		this.accessPoints = accessPoints != null ? accessPoints : new ArrayList<AccessPoint>();
		this.connectedInfo = connectedInfo;
		this.timestamp = timestamp;
	}

	public Collection<AccessPoint> getAccessPoints()
	{
		return accessPoints;
	}

	public ConnectedInfo getConnectedInfo()
	{
		return connectedInfo;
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

		WifiFingerprint that = (WifiFingerprint) o;

		// Collection equality follows the collection type: two lists must hold the access points
		// in the same order, while two sets need not.
		return timestamp == that.timestamp && accessPoints.equals( that.accessPoints ) && Objects.equals( connectedInfo, that.connectedInfo );
	}

	@Override
	public int hashCode()
	{
		// The hash uses the collection's own hashCode, which matches equals; the access points
		// inside hash by all four of their fields.
		return Objects.hash( accessPoints, connectedInfo, timestamp );
	}

	@Override
	public String toString()
	{
		return "WifiFingerprint{accessPoints=" + accessPoints + ", connectedInfo=" + connectedInfo + ", timestamp=" + timestamp + '}';
	}
}
