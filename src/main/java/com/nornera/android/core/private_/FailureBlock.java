/*
 * Adapts an error handler to the step interface by casting the input to Throwable and always
 * returning null.
 */
package com.nornera.android.core.private_;

/**
 * The failure step of a Task: receives the error that ended it.
 */
public abstract class FailureBlock implements StepBlock {

    public abstract void onError(Throwable error) throws Throwable;

    @Override
    public Object execute(Object input) throws Throwable {
        onError((Throwable) input);
        return null;
    }
}
