/*
 * Holds a WifiFingerprint in JSON-mapped form. The constructor copies the timestamp, each non-null
 * access point as an AccessPointRecord, and an optional connected-info record. toWifiFingerprint
 * rebuilds a fingerprint from these. Null access points are dropped on the way in, so a round trip
 * can return fewer entries.
 */
package com.nornera.android.location.private_;

import com.nornera.android.core.private_.JsonModel;

import java.util.ArrayList;
import java.util.Collection;

public class WifiScanRecord extends JsonModel
{

	@JsonModel.JsonKey(key = "ts") private long timestamp;
	@JsonModel.JsonKey(key = "ap_measures") private Collection<AccessPointRecord> apMeasures;
	@JsonModel.JsonKey(key = "connected_info") private ConnectedInfoRecord connectedInfo;

	public WifiScanRecord()
	{
	}

	public WifiScanRecord( WifiFingerprint wifiFingerprint )
	{
		this.apMeasures = new ArrayList<AccessPointRecord>();

		// The fingerprint's access point collection must be non-null; null entries in it are
		// skipped.
		for( AccessPoint accessPoint : wifiFingerprint.getAccessPoints() )
		{
			if( accessPoint != null )
			{
				apMeasures.add( new AccessPointRecord( accessPoint ) );
			}
		}

		this.timestamp = wifiFingerprint.getTimestamp();

		if( wifiFingerprint.getConnectedInfo() != null )
		{
			connectedInfo = new ConnectedInfoRecord( wifiFingerprint.getConnectedInfo() );
		}

	}

	public WifiFingerprint toWifiFingerprint()
	{
		// A record with no "ap_measures" entry gets an empty list stored in the field. The rebuilt
		// fingerprint then has an empty, non-null collection.
		if( apMeasures == null )
		{
			apMeasures = new ArrayList<AccessPointRecord>();
		}

		Collection<AccessPoint> accessPoints = new ArrayList<AccessPoint>();
		for( AccessPointRecord ap : apMeasures )
		{
			accessPoints.add( ap.toAccessPoint() );
		}

		ConnectedInfo ci = null;
		if( connectedInfo != null )
		{
			ci = connectedInfo.toConnectedInfo();
		}

		return new WifiFingerprint( accessPoints, ci, timestamp );
	}

}
