/*
 * An Executor that also accepts per-call options for delay, timeout and error reporting.
 */
package com.nornera.android.core.private_;

import java.util.concurrent.Executor;

/**
 * Runs commands according to ExecutionOptions.
 */
public interface TaskExecutor extends Executor {

    void execute(Runnable command, ExecutionOptions options);
}
