/*
 * Static helpers that pick the representative access point of a scan and turn it into a PlaceKey.
 */
package com.nornera.android.location.private_;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class ScanUtils
{

	private ScanUtils()
	{
	}

	/**
	 * The access point with the highest level, or null when there is none.
	 */
	public static AccessPoint findStrongest( Collection<AccessPoint> accessPoints )
	{
		AccessPoint strongest = null;
		for( AccessPoint accessPoint : accessPoints )
		{
			// The strict comparison keeps the first of several equal levels; with dBm values, -45
			// beats -70.
			if( strongest == null || accessPoint.getLevel() > strongest.getLevel() )
			{
				strongest = accessPoint;
			}
		}
		return strongest;
	}

	/**
	 * The key of the connected access point among the items, else of the strongest one; null when
	 * the items hold no access point.
	 */
	public static PlaceKey findPlaceKey( Collection<LabeledItem> items )
	{
		List<AccessPoint> accessPoints = new ArrayList<>();
		for( LabeledItem item : items )
		{
			if( item instanceof AccessPoint )
			{
				AccessPoint accessPoint = (AccessPoint) item;
				// A connected access point wins at once, even over a stronger one seen before or
				// after it. Items that are not AccessPoint are skipped.
				if( accessPoint.isConnected() )
				{
					return new PlaceKey( accessPoint.getBssid(), accessPoint.getSsid() );
				}
				accessPoints.add( accessPoint );
			}
		}
		AccessPoint strongest = findStrongest( accessPoints );
		// Example: levels -60 and -50 with neither connected give the key of the -50 one, and an
		// empty collection gives null.
		return strongest != null ? new PlaceKey( strongest.getBssid(), strongest.getSsid() ) : null;
	}
}
