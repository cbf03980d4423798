/*
 * Matches two GPS fingerprints by the distance between their fixes. The state is 1 within
 * maxDistance, 2 beyond it, and 0 when either fingerprint or fix is missing. Each full comparison
 * also resets the weight returned by getWeight from the two accuracies, so the weight reflects the
 * last such call. Equality and hashing use maxDistance only.
 */
package com.nornera.android.location.private_;

import java.util.HashSet;
import java.util.Set;

public class GpsMatchRule implements MatchRule<GpsFingerprint>
{

	private float maxDistance;
	private int confidenceLevel;

	public GpsMatchRule( float maxDistance )
	{
		this.maxDistance = maxDistance;
		// This is the weight until a comparison with both fixes present resets it.
		confidenceLevel = 1;
	}

	@Override
	public int getWeight()
	{
		return confidenceLevel;
	}

	@Override
	public MatchResult match( GpsFingerprint currentFp, GpsFingerprint savedFp )
	{
		MatchResult result;

		if( currentFp == null || savedFp == null )
		{
			result = new MatchResult( "gps_match", 0 );
		}
		else
		{
			Set<KeyValue> historyData = new HashSet<>();
			GpsFix currentFix = currentFp.getGpsFix();
			GpsFix savedFix = savedFp.getGpsFix();

			if( currentFix == null || savedFix == null )
			{
				result = new MatchResult( "gps_match", 0 );
			}
			else
			{
				// Updates the field that getWeight returns, and FingerprintMatcher reads it right
				// after match.
				confidenceLevel = confidenceOf( currentFp.getAccuracy(), savedFp.getAccuracy() );

				float distance = GeoUtils.distance( currentFix.getLatitude(), currentFix.getLongitude(),
						savedFix.getLatitude(), savedFix.getLongitude() );
				historyData.add( new KeyValue( "gps_distance", Float.toString( distance ) ) );
				historyData.add( new KeyValue( "confidence", new ConfidenceValue( confidenceLevel ).getValue() ) );
				// A distance exactly equal to maxDistance still counts as a match.
				int matchState = distance <= maxDistance ? 1 : 2;
				result = new MatchResult( "gps_match", matchState, historyData );
			}
		}

		return result;
	}

	@Override
	public boolean equals( Object o )
	{
		if( this == o ) return true;
		if( o == null || getClass() != o.getClass() ) return false;

		GpsMatchRule that = (GpsMatchRule) o;

		return Float.compare( that.maxDistance, maxDistance ) == 0;

	}

	@Override
	public int hashCode()
	{
		return ( maxDistance != +0.0f ? Float.floatToIntBits( maxDistance ) : 0 );
	}

	/**
	 * A larger accuracy value gives lower confidence, and the worse side decides. For example, 20
	 * and 40 give 3, 30 and 80 give 2, and 30 and 600 give 1.
	 */
	private int confidenceOf( float currentAccuracy, float savedAccuracy )
	{
		if( currentAccuracy >= 500 || savedAccuracy >= 500 )
		{
			return 1;
		}
		else if( ( currentAccuracy >= 50 ) || ( savedAccuracy >= 50 ) )
		{
			return 2;
		}
		else
		{
			return 3;
		}
	}
}
