/*
 * Immutable GPS reading of a place, made only through GpsFingerprintBuilder, whose values the
 * private constructor copies once. The fix and the address may be null. Equality and hashing cover
 * all four values, and accuracy is compared with Float.compare, so NaN equals NaN.
 */
package com.nornera.android.location.private_;

import android.location.Address;

import java.util.Objects;

/**
 * A GPS reading of a place: accuracy in metres, time, and an optional fix and address.
 */
public class GpsFingerprint
{

	private float accuracy;
	private long timestamp;
	private GpsFix gpsFix;
	private Address address;

	private GpsFingerprint( GpsFingerprintBuilder builder )
	{
		// Because the values are copied at build time, later setter calls on the builder affect
		// only fingerprints built afterwards.
		accuracy = builder.accuracy;
		timestamp = builder.timestamp;
		gpsFix = builder.gpsFix;
		address = builder.address;
	}

	public float getAccuracy()
	{
		return accuracy;
	}

	public long getTimestamp()
	{
		return timestamp;
	}

	public GpsFix getGpsFix()
	{
		return gpsFix;
	}

	public Address getAddress()
	{
		return address;
	}

	@Override
	public boolean equals( Object o )
	{
		if( this == o ) return true;
		if( o == null || getClass() != o.getClass() ) return false;

		GpsFingerprint that = (GpsFingerprint) o;

		// Address has no value equality of its own, so addresses compare by reference.
		return Float.compare( accuracy, that.accuracy ) == 0 && timestamp == that.timestamp
				&& Objects.equals( gpsFix, that.gpsFix ) && Objects.equals( address, that.address );
	}

	@Override
	public int hashCode()
	{
		// The hash takes the Address's identity hash, which stays consistent with the reference
		// comparison in equals.
		return Objects.hash( accuracy, timestamp, gpsFix, address );
	}

	@Override
	public String toString()
	{
		return "GpsFingerprint{accuracy=" + accuracy + ", timestamp=" + timestamp + ", gpsFix=" + gpsFix + ", address=" + address + '}';
	}

	/**
	 * Unset values keep their defaults, so a fingerprint built with no setters has accuracy 0,
	 * timestamp 0, and a null fix and address.
	 */
	public static class GpsFingerprintBuilder
	{
		private float accuracy;
		private long timestamp;
		private GpsFix gpsFix;
		private Address address;

		public GpsFingerprintBuilder setAccuracy( float accuracy )
		{
			this.accuracy = accuracy;
			return this;
		}

		public GpsFingerprintBuilder setTimestamp( long timestamp )
		{
			this.timestamp = timestamp;
			return this;
		}

		public GpsFingerprintBuilder setGpsFix( GpsFix gpsFix )
		{
			this.gpsFix = gpsFix;
			return this;
		}

		public GpsFingerprintBuilder setAddress( Address address )
		{
			this.address = address;
			return this;
		}

		public GpsFingerprint build()
		{
			return new GpsFingerprint( this );
		}
	}
}
