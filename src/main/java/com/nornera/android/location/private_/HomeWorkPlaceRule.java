/*
 * Handles home and work places. matchesLabeledItems takes the place key from the scan items,
 * remembers it in lastPlace and reports whether it equals the stored home or work key.
 * matchesPlaces looks for a "home" or "work" user-context label and, when it finds one, stores
 * lastPlace as the new home or work. The store is therefore updated only after matchesLabeledItems
 * has recorded a valid key. buildVisitConfig adds sample limits, a 30-minute long dwell and
 * meaningful times.
 */
package com.nornera.android.location.private_;

import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class HomeWorkPlaceRule implements ActivityRule
{

	/**
	 * Holds the shared default times 11:30 and 14:00, built once when the class loads and merged
	 * into every visit config.
	 */
	static final Set<MeaningfulTime> defaultMeaningfulTimes = buildDefaultTimes();

	static final long dwellMillis = TimeUnit.MINUTES.toMillis( 30 );

	private PlaceStore placeStore;
	/**
	 * Package-visible state shared by the two match methods. It keeps the last valid key even when
	 * later calls find none.
	 */
	PlaceKey lastPlace;

	public HomeWorkPlaceRule( PlaceStore placeStore )
	{
		this.placeStore = placeStore;
	}

	@Override
	public EnterState adjustConfig( EnterState configuration )
	{
		return configuration;
	}

	@Override
	public ExitState buildVisitConfig( ExitState configuration )
	{

		// Merge local meaningful times with the default
		Set<MeaningfulTime> mergedMeaningfulTimes = new HashSet<>( defaultMeaningfulTimes );
		// The configuration's own times; null leaves only the defaults.
		Set<MeaningfulTime> configuredTimes = configuration.getMeaningfulTimes();

		// A null set of configured times leaves only the defaults.
		if( configuredTimes != null )
		{
			mergedMeaningfulTimes.addAll( configuredTimes );
		}

		// Sets sample bounds of 500 and 4000, the 30-minute long dwell and the merged times on a
		// builder started from the given configuration.
		ExitState.VisitConfigBuilder builder = new ExitState.VisitConfigBuilder( configuration )
				.setMinSamples( 500 )
				.setMaxSamples( 4000 )
				.setLongDwellMillis( dwellMillis )
				.setMeaningfulTimes( mergedMeaningfulTimes );

		return builder.build();
	}

	@Override
	public boolean matchesLabeledItems( Collection<LabeledItem> placeItems )
	{
		boolean isKnownPlace = false;

		if( placeItems != null )
		{
			final PlaceKey lastPlaceKey = ScanUtils.findPlaceKey( placeItems );

			if( lastPlaceKey != null && lastPlaceKey.isValid() )
			{
				// Stored before the comparison, so a valid key is remembered even when it is
				// neither home nor work.
				lastPlace = lastPlaceKey;
				PlaceKey storedHomePlaceKey = placeStore.getHome();
				PlaceKey storedWorkPlaceKey = placeStore.getWork();

				if( lastPlaceKey.equals( storedHomePlaceKey ) ||
						lastPlaceKey.equals( storedWorkPlaceKey ) )
				{
					isKnownPlace = true;
				}

			}
		}

		return isKnownPlace;
	}

	@Override
	public boolean matchesPlaces( Set<Place> places )
	{
		if( places != null )
		{
			// Only the first place with a home or work label counts. Home is checked first, so a
			// place labelled both sets only home.
			for( Place place : places )
			{
				Set<String> placeLabels = place.getUserContextSet();

				if( hasHomeLabel( placeLabels ) )
				{
					PlaceKey storedHomePlaceKey = placeStore.getHome();

					// Writes only when the key differs. It still returns true when lastPlace is
					// null and nothing is stored.
					if( lastPlace != null && !lastPlace.equals( storedHomePlaceKey ) )
					{
						placeStore.setHome( lastPlace );
					}

					return true;
				}
				else if( hasWorkLabel( placeLabels ) )
				{
					PlaceKey storedWorkPlaceKey = placeStore.getWork();

					if( lastPlace != null && !lastPlace.equals( storedWorkPlaceKey ) )
					{
						placeStore.setWork( lastPlace );
					}

					return true;
				}

			}
		}

		return false;
	}

	private static Set<MeaningfulTime> buildDefaultTimes()
	{
		Set<MeaningfulTime> defaultMeaningfulTimes = new HashSet<>();
		defaultMeaningfulTimes.add( new MeaningfulTime( 11, 30 ) );
		defaultMeaningfulTimes.add( new MeaningfulTime( 14, 0 ) );

		return defaultMeaningfulTimes;
	}

	private boolean hasHomeLabel( Set<String> labels )
	{
		return labels != null && toLowerCaseSet( labels ).contains( "home" );
	}

	private boolean hasWorkLabel( Set<String> labels )
	{
		return labels != null && toLowerCaseSet( labels ).contains( "work" );
	}

	/**
	 * Lower-casing with Locale.US keeps the "home" and "work" checks independent of the device
	 * locale. Null labels are skipped.
	 */
	private Set<String> toLowerCaseSet( Set<String> labels )
	{
		Set<String> lowerCaseSet = new HashSet<>();

		for( String label : labels )
		{
			if( label != null )
			{
				lowerCaseSet.add( label.toLowerCase( Locale.US ) );
			}
		}

		return lowerCaseSet;
	}

}
