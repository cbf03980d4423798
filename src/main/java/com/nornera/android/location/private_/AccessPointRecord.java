/*
 * JSON form of an AccessPoint, storing its fields under the keys bssid, ssid, level and connected.
 * The copying constructor and toAccessPoint convert in both directions and keep all four values.
 */
package com.nornera.android.location.private_;

import com.nornera.android.core.private_.JsonModel;

public class AccessPointRecord extends JsonModel
{

	@JsonModel.JsonKey(key = "bssid") private String bssid;
	@JsonModel.JsonKey(key = "ssid") private String ssid;
	@JsonModel.JsonKey(key = "level") private int level;
	@JsonModel.JsonKey(key = "connected") private boolean connected;

	/**
	 * Leaves every field at its Java default (null, 0, false) until it is filled.
	 */
	public AccessPointRecord()
	{
	}

	public AccessPointRecord( AccessPoint accessPoint )
	{
		this.bssid = accessPoint.getBssid();
		this.ssid = accessPoint.getSsid();
		this.level = accessPoint.getLevel();
		this.connected = accessPoint.isConnected();
	}

	public AccessPoint toAccessPoint()
	{
		return new AccessPoint( bssid, ssid, level, connected );
	}
}
