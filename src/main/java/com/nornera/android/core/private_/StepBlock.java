/*
 * Chains task steps by passing each step's return value as the next step's input.
 */
package com.nornera.android.core.private_;

/**
 * One unit of work of a Task: gets the previous step's result (null for the first step, the
 * Throwable for a failure step) and returns its own.
 */
public interface StepBlock {

    Object execute(Object input) throws Throwable;
}
