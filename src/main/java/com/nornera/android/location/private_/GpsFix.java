/*
 * Immutable latitude and longitude pair, compared by exact value.
 */
package com.nornera.android.location.private_;

import java.util.Objects;

public class GpsFix
{

	private double latitude;
	private double longitude;

	public GpsFix( double latitude, double longitude )
	{
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude()
	{
		return latitude;
	}

	public double getLongitude()
	{
		return longitude;
	}

	@Override
	public boolean equals( Object o )
	{
		if( this == o ) return true;
		if( o == null || getClass() != o.getClass() ) return false;

		GpsFix that = (GpsFix) o;

		// Double.compare treats NaN as equal to itself and 0.0 as different from -0.0, so
		// coordinates that differ by any rounding are unequal.
		return Double.compare( latitude, that.latitude ) == 0 && Double.compare( longitude, that.longitude ) == 0;
	}

	@Override
	public int hashCode()
	{
		return Objects.hash( latitude, longitude );
	}

	@Override
	public String toString()
	{
		return "GpsFix{" + latitude + ", " + longitude + '}';
	}
}
