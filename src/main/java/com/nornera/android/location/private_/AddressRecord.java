/*
 * Converts an Address to and from a JSON record that holds four of its values.
 */
package com.nornera.android.location.private_;

import android.location.Address;

import com.nornera.android.core.private_.JsonModel;

import java.util.Locale;

/**
 * JSON form of an Address: its first line, locality, postal code and country code.
 */
public class AddressRecord extends JsonModel
{

	@JsonModel.JsonKey(key = "line") private String line;
	@JsonModel.JsonKey(key = "locality") private String locality;
	@JsonModel.JsonKey(key = "postal_code") private String postalCode;
	@JsonModel.JsonKey(key = "country_code") private String countryCode;

	public AddressRecord()
	{
	}

	public AddressRecord( Address address )
	{
		// Only the first address line is kept, so any further lines are lost in the round trip.
		this.line = address.getAddressLine( 0 );
		this.locality = address.getLocality();
		this.postalCode = address.getPostalCode();
		this.countryCode = address.getCountryCode();
	}

	public Address toAddress()
	{
		// The rebuilt Address takes the device's current default locale, not the locale of the
		// Address it was made from.
		Address address = new Address( Locale.getDefault() );
		address.setAddressLine( 0, line );
		address.setLocality( locality );
		address.setPostalCode( postalCode );
		address.setCountryCode( countryCode );
		return address;
	}
}
