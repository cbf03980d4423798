/*
 * JSON form of a GpsFix, with latitude under lat and longitude under lon. The constructors and
 * toGpsFix convert in both directions.
 */
package com.nornera.android.location.private_;

import com.nornera.android.core.private_.JsonModel;

public class GpsFixRecord extends JsonModel
{

	@JsonModel.JsonKey(key = "lat") private double latitude;
	@JsonModel.JsonKey(key = "lon") private double longitude;

	public GpsFixRecord()
	{
	}

	public GpsFixRecord( GpsFix gpsFix )
	{
		this.latitude = gpsFix.getLatitude();
		this.longitude = gpsFix.getLongitude();
	}

	public GpsFix toGpsFix()
	{
		return new GpsFix( latitude, longitude );
	}
}
