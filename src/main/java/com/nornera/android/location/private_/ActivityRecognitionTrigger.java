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
	private int minConfidence;

	public ActivityRecognitionTrigger( int minConfidence )
	{
		this.minConfidence = minConfidence;

	}

	@Override
	public TriggerResult evaluateTrigger( DetectedActivityInfo previous, DetectedActivityInfo current )
	{
		// Only the current, latest sample is read. The previous argument is ignored.
		if( current == null )
		{
			return new TriggerResult( "activity_recognition_trigger", 0 );
		}

		int type = current.getActivityType();
		int confidence = current.getConfidence();

		// Confidence equal to minConfidence still triggers. A triggered result carries 2, and every
		// other path carries 0.
		if( ( type == 0 || type == 1 )
				&& confidence >= minConfidence )
		{
			return new TriggerResult( "activity_recognition_trigger", 2 );
		}
		else
		{
			return new TriggerResult( "activity_recognition_trigger", 0 );
		}
	}
}
