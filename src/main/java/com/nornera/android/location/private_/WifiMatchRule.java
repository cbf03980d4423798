/*
 * Matches two Wi-Fi fingerprints by their access points. When the strongest access point of each
 * scan has the same valid key, the result is an immediate match with weight 4. Otherwise
 * similarity is either a key-set similarity or a level-weighted score, and the scans match only
 * when it exceeds the threshold. Each comparison of two non-empty scans also resets the weight
 * returned by getWeight. Settings come from EnterState once, and equality and hashing use only the
 * threshold.
 */
package com.nornera.android.location.private_;

import com.nornera.android.core.util.SetUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class WifiMatchRule implements MatchRule<WifiFingerprint>
{

	/**
	 * Must be strictly exceeded to match. With a threshold of 0.5, a similarity of 0.5 gives state
	 * 2 and 0.51 gives 1.
	 */
	private float similarityThreshold;
	private boolean useWeighting;
	/**
	 * Multiplies the score of each scan's strongest access point in weighted mode.
	 */
	private int weightScale;
	/**
	 * These limits apply to the size of the union of both scans' keys. A size up to sameApsLimit
	 * gives weight 2, up to similarApsLimit gives 3, and above that gives 4.
	 */
	private int sameApsLimit;
	private int similarApsLimit;
	private int weight;

	public WifiMatchRule( EnterState enterState )
	{
		similarityThreshold = enterState.getSimilarityThreshold();
		useWeighting = enterState.isUseWeighting();
		weightScale = enterState.getWeightScale();
		sameApsLimit = enterState.getSameApsLimit();
		similarApsLimit = enterState.getSimilarApsLimit();
		// This is the weight until a comparison of two non-empty scans. Null or empty inputs leave
		// the weight unchanged.
		weight = 3;
	}

	@Override
	public int getWeight()
	{
		return weight;
	}

	@Override
	public MatchResult match( WifiFingerprint currentFp, WifiFingerprint savedFp )
	{
		MatchResult result;

		// Null fingerprints, null lists and empty lists all give state 0 with no history data.
		if( currentFp == null || savedFp == null )
		{
			result = new MatchResult( "wifi_match", 0 );
		}
		else
		{
			Set<KeyValue> historyData = new HashSet<>();
			Collection<AccessPoint> savedWifiScan = savedFp.getAccessPoints();
			Collection<AccessPoint> currentWifiScan = currentFp.getAccessPoints();

			if( savedWifiScan == null || currentWifiScan == null )
			{
				result = new MatchResult( "wifi_match", 0 );
			}
			else if( savedWifiScan.isEmpty() || currentWifiScan.isEmpty() )
			{
				result = new MatchResult( "wifi_match", 0 );
			}
			else
			{
				boolean isStrongestApEqual = isStrongestApEqual( currentWifiScan, savedWifiScan );
				// Updates the field that getWeight returns, and FingerprintMatcher reads it right
				// after match.
				weight = isStrongestApEqual ? 4 : classifyOverlap( currentWifiScan, savedWifiScan );
				historyData.add( new KeyValue( "confidence", new ConfidenceValue( weight ).getValue() ) );

				if( isStrongestApEqual )
				{
					// This entry depends only on the two strongest keys agreeing; no connection
					// flag is read.
					historyData.add( new KeyValue( "wifi_connected", Boolean.toString( true ) ) );
					result = new MatchResult( "wifi_match", 1, historyData );
				}
				else
				{
					float similarity = useWeighting ?
							weightedSimilarity( currentWifiScan, savedWifiScan ) :
							jaccardSimilarity( currentWifiScan, savedWifiScan );

					historyData.add( new KeyValue( "wifi_similarity", Float.toString( similarity ) ) );

					boolean aboveThreshold = similarity > similarityThreshold;
					int matchState = aboveThreshold ? 1 : 2;
					result = new MatchResult( "wifi_match", matchState, historyData );
				}
			}
		}
		return result;
	}

	@Override
	public boolean equals( Object o )
	{
		if( this == o ) return true;
		if( o == null || getClass() != o.getClass() ) return false;

		WifiMatchRule that = (WifiMatchRule) o;

		return Float.compare( that.similarityThreshold, similarityThreshold ) == 0;

	}

	@Override
	public int hashCode()
	{
		return ( similarityThreshold != +0.0f ? Float.floatToIntBits( similarityThreshold ) : 0 );
	}

	private boolean isStrongestApEqual( Collection<AccessPoint> firstWifiScan, Collection<AccessPoint> secondWifiScan )
	{
		PlaceKey strongestFirstApKey = findStrongestAp( firstWifiScan );
		PlaceKey strongestSecondApKey = findStrongestAp( secondWifiScan );

		// A null or invalid strongest key on the first scan means no match, whatever the second
		// scan holds.
		return ( strongestFirstApKey != null && strongestFirstApKey.isValid() && strongestFirstApKey.equals( strongestSecondApKey ) );
	}

	private PlaceKey findStrongestAp( Collection<AccessPoint> accessPoints )
	{
		PlaceKey apKey;
		AccessPoint strongestAp = ScanUtils.findStrongest( accessPoints );

		if( strongestAp != null )
		{
			apKey = new PlaceKey( strongestAp.getBssid(), strongestAp.getSsid() );
		}
		else
		{
			apKey = null;
		}

		return apKey;
	}

	/**
	 * Keys are BSSID plus SSID, so repeated entries for one access point in a scan collapse into
	 * one key.
	 */
	private Set<PlaceKey> toApSet( Collection<AccessPoint> accessPoints )
	{
		Set<PlaceKey> apSet = new HashSet<>();
		for( AccessPoint ap : accessPoints )
		{
			apSet.add( new PlaceKey( ap.getBssid(), ap.getSsid() ) );
		}
		return apSet;
	}

	private Map<PlaceKey, Integer> toApLevelMap( Collection<AccessPoint> accessPoints )
	{
		Map<PlaceKey, Integer> apLevelMap = new HashMap<>();
		for( AccessPoint ap : accessPoints )
		{
			// A repeated key overwrites the earlier entry, so the last level listed for an access
			// point is used.
			apLevelMap.put( new PlaceKey( ap.getBssid(), ap.getSsid() ), ap.getLevel() );
		}
		return apLevelMap;
	}

	/**
	 * The score is 3 + level / 30: a level of -30 gives 2, -60 gives 1, and -90 gives 0, while
	 * anything lower is clamped to 0. Scaling applies only to a non-negative score, so with
	 * weightScale 2 a strongest access point at -30 scores 4.
	 */
	private float scoreOf( int level, boolean isStrongest )
	{
		float apScore = 3 + ( level / 30.0f );
		if( apScore < 0 )
		{
			apScore = 0;
		}
		else if( isStrongest )
		{
			apScore *= weightScale;
		}
		return apScore;
	}

	private float sumSharedScores(
			Map<PlaceKey, Integer> firstApLevelMap, Map<PlaceKey, Integer> secondApLevelMap,
			PlaceKey strongestFirstApKey, PlaceKey strongestSecondApKey )
	{
		float sum = 0;

		for( PlaceKey firstWifiKey : firstApLevelMap.keySet() )
		{
			if( secondApLevelMap.containsKey( firstWifiKey ) )
			{
				// The score is taken in each scan separately, so an access point can be boosted as
				// strongest in one scan and not the other.
				boolean isStrongestFirstAp = strongestFirstApKey != null && strongestFirstApKey.isValid() && firstWifiKey.equals( strongestFirstApKey );
				boolean isStrongestSecondAp = strongestSecondApKey != null && strongestSecondApKey.isValid() && firstWifiKey.equals( strongestSecondApKey );
				float firstApScore = scoreOf( firstApLevelMap.get( firstWifiKey ), isStrongestFirstAp );
				float secondApScore = scoreOf( secondApLevelMap.get( firstWifiKey ), isStrongestSecondAp );
				sum += firstApScore + secondApScore;
			}
		}

		return sum;
	}

	/**
	 * Adds every access point's score from both scans. A shared access point is counted once per
	 * scan, just as the shared sum counts it.
	 */
	private float sumAllScores(
			Map<PlaceKey, Integer> firstApLevelMap, Map<PlaceKey, Integer> secondApLevelMap,
			PlaceKey strongestFirstApKey, PlaceKey strongestSecondApKey )
	{
		float sum = 0;

		for( PlaceKey firstWifiKey : firstApLevelMap.keySet() )
		{
			boolean isStrongestFirstAp = strongestFirstApKey != null && strongestFirstApKey.isValid() && firstWifiKey.equals( strongestFirstApKey );
			sum += scoreOf( firstApLevelMap.get( firstWifiKey ), isStrongestFirstAp );
		}

		for( PlaceKey secondWifiKey : secondApLevelMap.keySet() )
		{
			boolean isStrongestSecondAp = strongestSecondApKey != null && strongestSecondApKey.isValid() && secondWifiKey.equals( strongestSecondApKey );
			sum += scoreOf( secondApLevelMap.get( secondWifiKey ), isStrongestSecondAp );
		}

		return sum;
	}

	private float jaccardSimilarity( Collection<AccessPoint> firstApScan, Collection<AccessPoint> secondApScan )
	{
		Set<PlaceKey> firstApScanSet = toApSet( firstApScan );
		Set<PlaceKey> secondApScanSet = toApSet( secondApScan );

		// Compares only the two key sets and ignores signal levels.
		return SetUtils.similarity( firstApScanSet, secondApScanSet );
	}

	private float weightedSimilarity(
			Collection<AccessPoint> firstApScan,
			Collection<AccessPoint> secondApScan )
	{
		PlaceKey strongestFirstApKey = findStrongestAp( firstApScan );
		PlaceKey strongestSecondApKey = findStrongestAp( secondApScan );
		Map<PlaceKey, Integer> firstApLevelMap = toApLevelMap( firstApScan );
		Map<PlaceKey, Integer> secondApLevelMap = toApLevelMap( secondApScan );

		float sharedScores =
				sumSharedScores( firstApLevelMap, secondApLevelMap, strongestFirstApKey, strongestSecondApKey );
		float allScores =
				sumAllScores( firstApLevelMap, secondApLevelMap, strongestFirstApKey, strongestSecondApKey );

		// Example with weightScale 1: scan A holds X at -30 and Y at -60, and scan B holds X at
		// -30. The shared sum is 2 + 2 = 4 and the total is 2 + 1 + 2 = 5, giving 0.8. A total of
		// 0, when every level is -90 or lower, returns 0 instead of dividing by zero.
		return allScores != 0 ? sharedScores / allScores : 0;
	}

	private int classifyOverlap( Collection<AccessPoint> firstApScan, Collection<AccessPoint> secondApScan )
	{
		// Counts the union of both scans' keys; for example, {A, B} and {B, C} give 3.
		Set<PlaceKey> totalWifiScan = toApSet( firstApScan );
		totalWifiScan.addAll( toApSet( secondApScan ) );
		int totalWifis = totalWifiScan.size();
		int level;

		// With sameApsLimit 3 and similarApsLimit 6, a union of 3 gives 2, 5 gives 3, and 7 gives
		// 4.
		if( totalWifis <= sameApsLimit )
		{
			level = 2;
		}
		else if( totalWifis <= similarApsLimit )
		{
			level = 3;
		}
		else
		{
			level = 4;
		}

		return level;
	}
}
