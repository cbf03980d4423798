/*
 * Holds a GpsFingerprint in JSON-mapped form under the JsonKey names. The constructor copies
 * accuracy, timestamp and the optional fix and address into nested records. toFingerprint rebuilds
 * a fingerprint through its builder, and a null fix or address stays null in both directions.
 */
package com.nornera.android.location.private_;

import com.nornera.android.core.private_.JsonModel;

public class GpsFingerprintRecord extends JsonModel
{

	@JsonModel.JsonKey(key = "gps_acc") private float gpsAccuracy;
	@JsonModel.JsonKey(key = "gps_ts") private long gpsTimestamp;
	@JsonModel.JsonKey(key = "gps_fix") private GpsFixRecord gpsFix;
	@JsonModel.JsonKey(key = "address") private AddressRecord address;

	/**
	 * Leaves accuracy and timestamp at 0 and fix and address at null until fields are filled.
	 */
	public GpsFingerprintRecord()
	{
	}

	public GpsFingerprintRecord( GpsFingerprint gpsFingerprint )
	{
		this.gpsAccuracy = gpsFingerprint.getAccuracy();
		this.gpsTimestamp = gpsFingerprint.getTimestamp();
		if( gpsFingerprint.getGpsFix() != null )
		{
			this.gpsFix = new GpsFixRecord( gpsFingerprint.getGpsFix() );
		}
		if( gpsFingerprint.getAddress() != null )
		{
			this.address = new AddressRecord( gpsFingerprint.getAddress() );
		}
	}

	public GpsFingerprint toFingerprint()
	{
		GpsFingerprint.GpsFingerprintBuilder builder = new GpsFingerprint.GpsFingerprintBuilder()
				.setAccuracy( this.gpsAccuracy )
				.setTimestamp( this.gpsTimestamp );

		// Builder fields that are not set here are left at whatever the builder uses by default.
		if( this.gpsFix != null )
		{
			builder.setGpsFix( this.gpsFix.toGpsFix() );
		}

		if( this.address != null )
		{
			builder.setAddress( this.address.toAddress() );
		}

		return builder.build();
	}
}
