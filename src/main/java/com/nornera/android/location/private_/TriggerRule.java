/*
 * Generic contract that turns a previous sample and a current sample into a TriggerResult.
 */
package com.nornera.android.location.private_;

/**
 * Decides from the previous and the current sample whether something happened.
 */
public interface TriggerRule<T>
{

	TriggerResult evaluateTrigger( T previous, T current );
}
