/*
 * Immutable holder of the Wi-Fi enter-detection settings, with a default set and a full
 * constructor. ActivityRule.adjustConfig takes one of these and returns one.
 */
package com.nornera.android.location.private_;

/**
 * Config for detecting that the user entered a place by Wi-Fi: the similarity a scan must exceed,
 * whether access points are weighted by level (the strongest by weightScale), and the union sizes
 * up to which two scans count as the same or similar.
 */
public class EnterState
{

	private float similarityThreshold;
	private boolean useWeighting;
	private int weightScale;
	private int sameApsLimit;
	private int similarApsLimit;

	public EnterState()
	{
		// Defaults: threshold 0.5, weighting on, weightScale 2, and union limits of 5 for the same
		// scan and 10 for a similar one.
		this( 0.5f, true, 2, 5, 10 );
	}

	/**
	 * Values are stored as given with no range checks, so callers must keep the threshold and
	 * limits sensible.
	 */
	public EnterState( float similarityThreshold, boolean useWeighting, int weightScale, int sameApsLimit, int similarApsLimit )
	{
		this.similarityThreshold = similarityThreshold;
		this.useWeighting = useWeighting;
		this.weightScale = weightScale;
		this.sameApsLimit = sameApsLimit;
		this.similarApsLimit = similarApsLimit;
	}

	public float getSimilarityThreshold()
	{
		return similarityThreshold;
	}

	public boolean isUseWeighting()
	{
		return useWeighting;
	}

	public int getWeightScale()
	{
		return weightScale;
	}

	public int getSameApsLimit()
	{
		return sameApsLimit;
	}

	public int getSimilarApsLimit()
	{
		return similarApsLimit;
	}
}
