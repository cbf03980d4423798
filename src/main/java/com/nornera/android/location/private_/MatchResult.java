/*
 * Immutable outcome of one match rule: the rule's name, an integer state and supporting key-value
 * history data.
 */
package com.nornera.android.location.private_;

import java.util.Collections;
import java.util.Set;

/**
 * The outcome of a match rule: state 1 matched, 2 compared but not close enough, 0 missing data.
 */
public class MatchResult
{

	private String name;
	private int state;
	private Set<KeyValue> historyData;

	public MatchResult( String name, int state )
	{
		// Uses Collections.emptySet, which is immutable, so callers must not add to the history of
		// such a result.
		this( name, state, Collections.<KeyValue>emptySet() );
	}

	public MatchResult( String name, int state, Set<KeyValue> historyData )
	{
		this.name = name;
		this.state = state;
		this.historyData = historyData;
	}

	public String getName()
	{
		return name;
	}

	public int getState()
	{
		return state;
	}

	public Set<KeyValue> getHistoryData()
	{
		return historyData;
	}

	/**
	 * Anything but a match, so FingerprintMatcher only picks positive matches.
	 */
	public boolean isUnmatched()
	{
		// States 0 and 2 both count as unmatched, as does any value other than 1.
		return state != 1;
	}

	@Override
	public String toString()
	{
		return "MatchResult{name='" + name + "', state=" + state + ", historyData=" + historyData + '}';
	}
}
