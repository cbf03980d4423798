/*
 * Adapts a call() that takes no input to the step interface; exceptions thrown by call() pass
 * straight through execute().
 */
package com.nornera.android.core.private_;

/**
 * A step that ignores its input and returns a value.
 */
public abstract class CallableBlock<T> implements StepBlock {

    public abstract T call() throws Exception;

    @Override
    public Object execute(Object input) throws Throwable {
        return call();
    }
}
