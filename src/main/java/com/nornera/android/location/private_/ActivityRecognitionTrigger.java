package com.nornera.android.location.private_;

/**
 * A simple {@link TriggerRule} implementation that identifies a trigger event based on
 * {@link DetectedActivityInfo}. More specifically, this class triggers an event when the received
 * {@link DetectedActivityInfo} has its current {@link DetectedActivityInfo#getActivityType()} equal
 * to 0 or 1 and its {@link DetectedActivityInfo#getConfidence()} is at least the configured minimum
 * value.
 */
public class ActivityRecognitionTrigger implements TriggerRule<DetectedActivityInfo>
{
	private int minLevel;

	public ActivityRecognitionTrigger( int minLevel )
	{
		this.minLevel = minLevel;

	}

	@Override
	public TriggerResult evaluateTrigger( DetectedActivityInfo first, DetectedActivityInfo second )
	{
		// Only the second, latest sample is read. The first argument is ignored.
		if( second == null )
		{
			return new TriggerResult( "activity_recognition_trigger", 0 );
		}

		int type = second.getActivityType();
		int confidence = second.getConfidence();

		// Confidence equal to minLevel still triggers. A triggered result carries 2, and every
		// other path carries 0.
		if( ( type == 0 || type == 1 )
				&& confidence >= minLevel )
		{
			return new TriggerResult( "activity_recognition_trigger", 2 );
		}
		else
		{
			return new TriggerResult( "activity_recognition_trigger", 0 );
		}
	}
}
