/*
 * Describes a place and can be built only through PlaceBuilder, since the constructor is private.
 * It carries an id, name, label set, user-context set and reliability. Only the two sets have
 * getters, yet all five fields take part in equality, hashing and toString. The builder passes its
 * sets by reference, so later changes to a set given to the builder show through the built place.
 */
package com.nornera.android.location.private_;

import java.util.Set;

public class Place
{

	private String id;
	private String name;
	private Set<String> labelSet;
	private Set<String> userContextSet;
	/**
	 * Stays 0 when the builder never sets it.
	 */
	private int reliability;

	private Place( PlaceBuilder builder )
	{
		id = builder.id;
		name = builder.name;
		labelSet = builder.labelSet;
		reliability = builder.reliability;
		userContextSet = builder.userContextSet;
	}

	/**
	 * Returns the stored set itself, which is null when the builder never set it.
	 */
	public Set<String> getLabelSet()
	{
		return labelSet;
	}

	/**
	 * Read for "home" and "work" labels. It is null when the builder never set it.
	 */
	public Set<String> getUserContextSet()
	{
		return userContextSet;
	}

	@Override
	public boolean equals( Object o )
	{
		if( this == o )
		{
			return true;
		}
		if( o == null || getClass() != o.getClass() )
		{
			return false;
		}

		Place place = (Place) o;

		if( reliability != place.reliability )
		{
			return false;
		}
		// Each field check treats null as equal only to null.
		if( id != null ? !id.equals( place.id ) : place.id != null )
		{
			return false;
		}
		if( name != null ? !name.equals( place.name ) : place.name != null )
		{
			return false;
		}
		if( labelSet != null ? !labelSet.equals( place.labelSet ) : place.labelSet != null )
		{
			return false;
		}
		return userContextSet != null ? userContextSet.equals( place.userContextSet ) : place.userContextSet == null;

	}

	@Override
	public int hashCode()
	{
		// Combines all five fields with the 31 multiplier, and each null field contributes 0.
		int result = id != null ? id.hashCode() : 0;
		result = 31 * result + ( name != null ? name.hashCode() : 0 );
		result = 31 * result + ( labelSet != null ? labelSet.hashCode() : 0 );
		result = 31 * result + ( userContextSet != null ? userContextSet.hashCode() : 0 );
		result = 31 * result + reliability;
		return result;
	}

	@Override
	public String toString()
	{
		return "Place{" +
				"id='" + id + '\'' +
				", name='" + name + '\'' +
				", labelSet=" + labelSet +
				", userContextSet=" + userContextSet +
				", reliability=" + reliability +
				'}';
	}

	/**
	 * Each setter returns the builder so calls chain. build may be called more than once, and
	 * every Place it makes shares the builder's sets.
	 */
	public static class PlaceBuilder
	{
		private String id;
		private String name;
		private Set<String> labelSet;
		private Set<String> userContextSet;
		private int reliability = 0;

		public PlaceBuilder setId( String id )
		{
			this.id = id;
			return this;
		}

		public PlaceBuilder setName( String name )
		{
			this.name = name;
			return this;
		}

		public PlaceBuilder setLabelSet( Set<String> labelSet )
		{
			this.labelSet = labelSet;
			return this;
		}

		public PlaceBuilder setUserContextSet( Set<String> userContextSet )
		{
			this.userContextSet = userContextSet;
			return this;
		}

		public PlaceBuilder setReliability( int reliability )
		{
			this.reliability = reliability;
			return this;
		}

		/**
		 * Unset fields stay null, or 0 for reliability, and nothing is validated.
		 */
		public Place build()
		{
			return new Place( this );
		}
	}
}
