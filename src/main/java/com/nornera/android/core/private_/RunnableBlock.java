/*
 * Adapts a run() without input or result to the step interface; execute() always returns null.
 */
package com.nornera.android.core.private_;

/**
 * A step without input or result.
 */
public abstract class RunnableBlock implements StepBlock {

    public abstract void run() throws Throwable;

    @Override
    public Object execute(Object input) throws Throwable {
        run();
        return null;
    }
}
