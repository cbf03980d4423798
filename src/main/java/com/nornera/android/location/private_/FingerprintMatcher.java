/*
 * Runs a set of match rules and a set of trigger rules over a pair of samples. findBestMatch keeps
 * the matched result of the highest-weight rule and stores that weight in a field read by
 * getMaxWeight, so getMaxWeight reflects only the last findBestMatch call. findTrigger returns the
 * first triggered result. Rules are visited in HashSet iteration order, which is not fixed.
 */
package com.nornera.android.location.private_;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class FingerprintMatcher<T>
{

	private Set<MatchRule<T>> matchRules;
	private Set<TriggerRule<T>> triggerRules;
	private int maxWeight;

	public FingerprintMatcher( Collection<MatchRule<T>> matchRules, Collection<TriggerRule<T>> triggerRules )
	{
		// Copying into HashSets drops rules that are equal by equals and hashCode, such as two
		// GpsMatchRules with the same maxDistance.
		this.matchRules = new HashSet<MatchRule<T>>( matchRules );
		this.triggerRules = new HashSet<TriggerRule<T>>( triggerRules );
	}

	public MatchResult findBestMatch( T first, T second )
	{
		MatchResult bestMatch = new MatchResult( "cached_fp", 0 );
		maxWeight = 0;

		for( MatchRule<T> matchRule : matchRules )
		{
			MatchResult matchResult = matchRule.match( first, second );
			// The weight is read after match, which matters for rules that reset their weight
			// inside match. Because the comparison is strict, the first rule in iteration order
			// wins a tie, and a rule of weight 0 or less never wins, leaving the "cached_fp"
			// result with state 0.
			if( ( !matchResult.isUnmatched() ) && matchRule.getWeight() > maxWeight )
			{
				maxWeight = matchRule.getWeight();
				bestMatch = matchResult;
			}
		}

		return bestMatch;
	}

	public TriggerResult findTrigger( T first, T second )
	{
		TriggerResult triggerResult = null;

		for( TriggerRule<T> triggerRule : triggerRules )
		{
			triggerResult = triggerRule.evaluateTrigger( first, second );
			if( triggerResult.isTriggered() )
			{
				return triggerResult;
			}
		}

		// Reached when no rule triggers or when the trigger set is empty.
		return new TriggerResult( "unknown", 0 );
	}

	public int getMaxWeight()
	{
		return maxWeight;
	}

}
