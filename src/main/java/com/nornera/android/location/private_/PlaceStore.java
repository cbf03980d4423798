/*
 * Get and set pairs for two place keys, home and work.
 */
package com.nornera.android.location.private_;

/**
 * Supplied by the library's caller: keeps the user's home and work place keys.
 */
public interface PlaceStore
{

	PlaceKey getHome();

	PlaceKey getWork();

	void setHome( PlaceKey placeKey );

	void setWork( PlaceKey placeKey );
}
