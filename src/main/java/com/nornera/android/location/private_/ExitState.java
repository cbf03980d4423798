/*
 * Mutable visit-detection config whose fields are set only by the default constructor or by
 * VisitConfigBuilder. The builder copies a base config and overrides chosen values, and
 * ActivityRule.buildVisitConfig takes and returns one.
 */
package com.nornera.android.location.private_;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Config for detecting a visit and its end: the short and long dwell times, the bounds on the
 * number of samples, and the times of day that make a visit meaningful.
 */
public class ExitState
{

	private long shortDwellMillis;
	private long longDwellMillis;
	private int minSamples;
	private int maxSamples;
	private Set<MeaningfulTime> meaningfulTimes;

	public ExitState()
	{
		// Defaults: 5 minutes is 300,000 ms and 15 minutes is 900,000 ms, samples range from 100
		// to 2000, and no time of day is meaningful yet.
		shortDwellMillis = TimeUnit.MINUTES.toMillis( 5 );
		longDwellMillis = TimeUnit.MINUTES.toMillis( 15 );
		minSamples = 100;
		maxSamples = 2000;
		meaningfulTimes = new HashSet<>();
	}

	public long getShortDwellMillis()
	{
		return shortDwellMillis;
	}

	public long getLongDwellMillis()
	{
		return longDwellMillis;
	}

	public int getMinSamples()
	{
		return minSamples;
	}

	public int getMaxSamples()
	{
		return maxSamples;
	}

	/**
	 * Returns the live set, so changes made through it affect this config and every config built
	 * from it.
	 */
	public Set<MeaningfulTime> getMeaningfulTimes()
	{
		return meaningfulTimes;
	}

	/**
	 * Starts from a copy of the given config; the setters then override single values.
	 */
	public static class VisitConfigBuilder
	{
		/**
		 * build hands out this same instance, so setters called after build change the config
		 * already returned.
		 */
		private ExitState state = new ExitState();

		public VisitConfigBuilder( ExitState base )
		{
			state.shortDwellMillis = base.shortDwellMillis;
			state.longDwellMillis = base.longDwellMillis;
			state.minSamples = base.minSamples;
			state.maxSamples = base.maxSamples;
			// The set is shared, not copied, so the built config points at the base's set until
			// setMeaningfulTimes replaces it.
			state.meaningfulTimes = base.meaningfulTimes;
		}

		public VisitConfigBuilder setShortDwellMillis( long shortDwellMillis )
		{
			state.shortDwellMillis = shortDwellMillis;
			return this;
		}

		public VisitConfigBuilder setLongDwellMillis( long longDwellMillis )
		{
			state.longDwellMillis = longDwellMillis;
			return this;
		}

		public VisitConfigBuilder setMinSamples( int minSamples )
		{
			state.minSamples = minSamples;
			return this;
		}

		public VisitConfigBuilder setMaxSamples( int maxSamples )
		{
			state.maxSamples = maxSamples;
			return this;
		}

		public VisitConfigBuilder setMeaningfulTimes( Set<MeaningfulTime> meaningfulTimes )
		{
			state.meaningfulTimes = meaningfulTimes;
			return this;
		}

		public ExitState build()
		{
			return state;
		}
	}
}
