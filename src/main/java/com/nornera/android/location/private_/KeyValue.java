/*
 * Immutable string pair with value equality, used as an entry of a MatchResult's history data.
 */
package com.nornera.android.location.private_;

import java.util.Objects;

public class KeyValue
{

	private String key;
	private String value;

	public KeyValue( String key, String value )
	{
		this.key = key;
		this.value = value;
	}

	public String getKey()
	{
		return key;
	}

	public String getValue()
	{
		return value;
	}

	@Override
	public boolean equals( Object o )
	{
		if( this == o ) return true;
		if( o == null || getClass() != o.getClass() ) return false;

		KeyValue that = (KeyValue) o;

		return Objects.equals( key, that.key ) && Objects.equals( value, that.value );
	}

	@Override
	public int hashCode()
	{
		return Objects.hash( key, value );
	}

	@Override
	public String toString()
	{
		// Renders as key=value, so a null part prints as the word null, for example "level=null".
		return key + "=" + value;
	}
}
