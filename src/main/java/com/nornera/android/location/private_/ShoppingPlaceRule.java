/*
 * Handles shopping places. It matches scan items whose label contains "shopping", "mall" or
 * "outlet", and places whose label set holds exactly "shopping_mall". It builds an exit
 * configuration with a 10-minute short dwell and a 30-minute long dwell. No state is kept between
 * calls.
 */
package com.nornera.android.location.private_;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class ShoppingPlaceRule implements ActivityRule
{

	private final static List<String> shoppingKeywords = Arrays.asList( "shopping", "mall", "outlet" );

	/**
	 * The two dwells are 600000 ms for 10 minutes and 1800000 ms for 30 minutes.
	 */
	static final long shortDwellMillis = TimeUnit.MINUTES.toMillis( 10 );
	static final long longDwellMillis = TimeUnit.MINUTES.toMillis( 30 );

	@Override
	public boolean matchesLabeledItems( Collection<LabeledItem> placeItems )
	{

		if( placeItems != null )
		{
			for( LabeledItem placeItem : placeItems )
			{
				// Items with a null label are skipped and the scan goes on.
				String placeItemLabel = placeItem.getLabel();

				if( placeItemLabel != null )
				{
					if( containsShoppingKeyword( placeItemLabel ) )
					{
						return true;
					}
				}
			}
		}

		return false;
	}

	@Override
	public boolean matchesPlaces( Set<Place> places )
	{
		if( places != null )
		{
			for( Place place : places )
			{
				if( hasShoppingMallLabel( place ) )
				{
					return true;
				}
			}
		}

		return false;
	}

	@Override
	public EnterState adjustConfig( EnterState configuration )
	{
		return configuration;
	}

	@Override
	public ExitState buildVisitConfig( ExitState configuration )
	{

		ExitState.VisitConfigBuilder builder = new ExitState.VisitConfigBuilder( configuration )
				.setShortDwellMillis( shortDwellMillis )
				.setLongDwellMillis( longDwellMillis );

		return builder.build();
	}

	private boolean containsShoppingKeyword( String placeItemLabel )
	{
		for( String shoppingTypeKeyword : shoppingKeywords )
		{
			// Matches substrings after lower-casing in the default locale, so "Outlet Center" and
			// "Supermall" both match. For some letters the result can depend on the device locale.
			if( placeItemLabel.toLowerCase( Locale.getDefault() ).contains( shoppingTypeKeyword ) )
			{
				return true;
			}
		}

		return false;
	}

	private boolean hasShoppingMallLabel( Place place )
	{
		Set<String> labels = place.getLabelSet();

		if( labels != null )
		{
			for( String label : labels )
			{
				// Exact and case-sensitive, unlike the keyword check on scan labels, so
				// "Shopping_Mall" does not match.
				if( "shopping_mall".equals( label ) )
				{
					return true;
				}
			}
		}

		return false;
	}
}
