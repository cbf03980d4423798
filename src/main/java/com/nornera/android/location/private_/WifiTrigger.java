package com.nornera.android.location.private_;

import java.util.Collection;

/**
 * A simple {@link TriggerRule} implementation that identifies a trigger event based on
 * {@link WifiFingerprint}s. More specifically, this class triggers an event when the most recent
 * {@link WifiFingerprint} contains at least one {@link AccessPoint} with flag
 * {@link AccessPoint#isConnected()} being <code>true</code>, meaning that there is an active
 * connection with this {@link AccessPoint}, while the previous one contains none.
 */
public class WifiTrigger implements TriggerRule<WifiFingerprint>
{

	@Override
	public TriggerResult evaluateTrigger( WifiFingerprint previousFp, WifiFingerprint currentFp )
	{
		TriggerResult triggerResult;
		// A missing fingerprint or a missing access point list never triggers.
		if( previousFp == null || currentFp == null )
		{
			triggerResult = new TriggerResult( "wifi_trigger", 0 );
			return triggerResult;
		}

		Collection<AccessPoint> previousAccessPoints = previousFp.getAccessPoints();
		Collection<AccessPoint> currentAccessPoints = currentFp.getAccessPoints();

		if( previousAccessPoints == null || currentAccessPoints == null )
		{
			triggerResult = new TriggerResult( "wifi_trigger", 0 );
			return triggerResult;
		}

		// This fires only on the change from no connected AP to at least one. Staying connected,
		// or an empty current list, yields 0.
		if( containsConnectedAp( previousAccessPoints )
				|| !containsConnectedAp( currentAccessPoints ) )
		{
			triggerResult = new TriggerResult( "wifi_trigger", 0 );
		}
		else
		{
			triggerResult = new TriggerResult( "wifi_trigger", 1 );
		}
		return triggerResult;
	}

	/**
	 * Stops at the first connected AP. An empty collection gives false.
	 */
	private boolean containsConnectedAp( Collection<AccessPoint> accessPoints )
	{
		for( AccessPoint accessPoint : accessPoints )
		{
			if( accessPoint.isConnected() )
			{
				return true;
			}
		}

		return false;
	}
}
