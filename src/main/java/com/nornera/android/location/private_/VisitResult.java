/*
 * Describes a visit with an event id, a place set, an event type and an Android Location, all
 * taken from VisitResultBuilder. Only the place set and event type have getters, but equality,
 * hashing and toString use all four fields. The builder's set and Location are stored by
 * reference.
 */
package com.nornera.android.location.private_;

import android.location.Location;

import com.nornera.android.location.LocationResult;

import java.util.Set;

public class VisitResult implements LocationResult
{

	private String eventId;
	private Set<Place> placeSet;
	private String eventType;
	private Location location;

	/**
	 * Fields are read once here, so setting builder fields afterwards does not change this result.
	 */
	public VisitResult( VisitResultBuilder builder )
	{
		eventId = builder.eventId;
		placeSet = builder.placeSet;
		eventType = builder.eventType;
		location = builder.location;
	}

	/**
	 * Returns the stored set itself, so changing it changes this result.
	 */
	public Set<Place> getPlaceSet()
	{
		return placeSet;
	}

	public String getEventType()
	{
		return eventType;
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

		VisitResult that = (VisitResult) o;

		if( eventId != null ? !eventId.equals( that.eventId ) : that.eventId != null )
		{
			return false;
		}
		if( placeSet != null ? !placeSet.equals( that.placeSet ) : that.placeSet != null )
		{
			return false;
		}
		if( eventType != null ? !eventType.equals( that.eventType ) : that.eventType != null )
		{
			return false;
		}
		return location != null ? location.equals( that.location ) : that.location == null;

	}

	@Override
	public int hashCode()
	{
		// Combines the four fields with the 31 multiplier, and each null field contributes 0.
		int result = eventId != null ? eventId.hashCode() : 0;
		result = 31 * result + ( placeSet != null ? placeSet.hashCode() : 0 );
		result = 31 * result + ( eventType != null ? eventType.hashCode() : 0 );
		result = 31 * result + ( location != null ? location.hashCode() : 0 );
		return result;
	}

	@Override
	public String toString()
	{
		return "VisitResult{" +
				"eventId='" + eventId + '\'' +
				", placeSet=" + placeSet +
				", eventType='" + eventType + '\'' +
				", location=" + location +
				'}';
	}

	/**
	 * Every field is optional and unset ones stay null. Each build call makes a new VisitResult
	 * that shares the builder's set and Location.
	 */
	public static class VisitResultBuilder
	{
		private String eventId;
		private Set<Place> placeSet;
		private String eventType;
		private Location location;

		public VisitResultBuilder setEventId( String eventId )
		{
			this.eventId = eventId;
			return this;
		}

		public VisitResultBuilder setPlaceSet( Set<Place> placeSet )
		{
			this.placeSet = placeSet;
			return this;
		}

		public VisitResultBuilder setEventType( String eventType )
		{
			this.eventType = eventType;
			return this;
		}

		public VisitResultBuilder setLocation( Location location )
		{
			this.location = location;
			return this;
		}

		public VisitResult build()
		{
			return new VisitResult( this );
		}
	}

}
