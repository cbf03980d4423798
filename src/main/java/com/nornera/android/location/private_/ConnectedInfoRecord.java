/*
 * JSON form of ConnectedInfo, with the keys bssid, level and ts. The copying constructor and
 * toConnectedInfo convert in both directions and keep all three stored values.
 */
package com.nornera.android.location.private_;

import com.nornera.android.core.private_.JsonModel;

public class ConnectedInfoRecord extends JsonModel
{

	@JsonModel.JsonKey(key = "bssid") private String bssid;
	@JsonModel.JsonKey(key = "level") private int level;
	@JsonModel.JsonKey(key = "ts") private long timestamp;

	public ConnectedInfoRecord()
	{
	}

	public ConnectedInfoRecord( ConnectedInfo connectedInfo )
	{
		this.bssid = connectedInfo.getBssid();
		this.level = connectedInfo.getLevel();
		this.timestamp = connectedInfo.getTimestamp();
	}

	public ConnectedInfo toConnectedInfo()
	{
		return new ConnectedInfo( bssid, level, timestamp );
	}
}
