/*
 * Contract for a place kind: two tests decide whether it applies, one on labeled signals and one
 * on places, and two methods return adjusted enter and exit configs.
 */
package com.nornera.android.location.private_;

import java.util.Collection;
import java.util.Set;

/**
 * A kind of place, recognised from signals or from visit places, that adjusts the visit detection
 * config while the user is there.
 */
public interface ActivityRule
{

	boolean matchesLabeledItems( Collection<LabeledItem> items );

	boolean matchesPlaces( Set<Place> places );

	EnterState adjustConfig( EnterState configuration );

	ExitState buildVisitConfig( ExitState configuration );
}
