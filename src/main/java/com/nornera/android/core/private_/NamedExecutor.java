/*
 * Runs commands for one named pool in one of three ways: on the pool's scheduled executor when
 * there is a positive delay, inline on the caller's thread, or by submitting to the pool's
 * executor service. When a positive timeout is set, a watcher on the timeout pool blocks on the
 * resulting future and reports any failure. Every problem reaches the caller only through the
 * options' error callback, after toTaskException turns it into a DataError.
 */
package com.nornera.android.core.private_;

import com.nornera.android.core.util.Validator;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class NamedExecutor implements TaskExecutor {

    private ExecutorService executorService;

    private ScheduledExecutorService scheduledExecutor;

    private String name;

    /**
     * A pool-wide switch; an inline run also needs the per-call option and a calling thread that
     * is not the main thread.
     */
    private boolean allowInline;

    public NamedExecutor(String name,
                         ExecutorService executorService,
                         ScheduledExecutorService scheduledExecutorService,
                         boolean allowInline) {
        this.executorService = executorService;
        this.name = name;
        this.scheduledExecutor = scheduledExecutorService;
        this.allowInline = allowInline;
    }

    public ExecutorService getExecutorService() {
        return executorService;
    }

    public ScheduledExecutorService getScheduledExecutor() {
        return scheduledExecutor;
    }

    @Override
    public void execute(Runnable command) {
        execute(command, new ExecutionOptions());
    }

    @Override
    public void execute(final Runnable command, final ExecutionOptions options) {
        final ExecutionOptions.ErrorCallback errorCallback = options.getErrorCallback();
        // A negative timeout only reports an error; the command is never run.
        if (options.getTimeout() < 0L) {
            notifyError(errorCallback, new TaskTimeoutException("Negative timeout."));
        } else {
            try {
                Future<?> futureTask;
                if (options.getDelay() > 0L) {
                    futureTask = scheduledExecutor.schedule(command,
                            options.getDelay(),
                            TimeUnit.MILLISECONDS);
                } else {
                    // Inline needs the per-call allowInline option plus one of two things: the
                    // caller is already on a thread whose name starts with this executor's name,
                    // or this executor allows inline and the caller is not the main thread.
                    boolean isFromRunningPool = Thread.currentThread().getName().startsWith(name);
                    boolean canBeInline = allowInline && !Validator.isMainThread();
                    if (options.isAllowInline() && (isFromRunningPool || canBeInline)) {
                        command.run();
                        // An inline run returns before the timeout watcher is set up, so no
                        // timeout is enforced for it.
                        return;
                    }
                    futureTask = executorService.submit(command);
                }

                if (options.getTimeout() > 0L) {
                    final Future<?> pending = futureTask;
                    // The watcher holds a timeout-pool thread for up to the timeout. Any Throwable
                    // from get is reported, including a TimeoutException, the ExecutionException
                    // of a failed command and a CancellationException. For example, with a timeout
                    // of 2000 ms and a command still running at 2000 ms, the callback receives a
                    // TaskTimeoutException.
                    ThreadPools.getTimeout()
                            .execute(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        pending.get(options.getTimeout(), TimeUnit.MILLISECONDS);
                                    } catch (Throwable e) {
                                        notifyError(errorCallback, e);
                                    }
                                }
                            });
                }
            }
            catch (RejectedExecutionException e) {
                notifyError(errorCallback, e);
            }
        }
    }

    public ScheduledFuture<?> scheduleAtFixedRate(final Runnable command) {
        return scheduleAtFixedRate(command, new ExecutionOptions());
    }

    public ScheduledFuture<?> scheduleAtFixedRate(final Runnable command,
                                                  final ExecutionOptions options) {
        ScheduledFuture<?> scheduledFuture = null;
        try {
            // The JDK throws IllegalArgumentException for a non-positive interval; that is
            // reported through the callback and null is returned.
            scheduledFuture = scheduledExecutor.scheduleAtFixedRate(command,
                    options.getDelay(),
                    options.getInterval(),
                    TimeUnit.MILLISECONDS);
        } catch (Throwable t) {
            notifyError(options.getErrorCallback(), t);
        }
        return scheduledFuture;
    }

    /**
     * With a null callback, errors are dropped silently.
     */
    private static void notifyError(ExecutionOptions.ErrorCallback errorCallback, Throwable t) {
        if (errorCallback != null) {
            errorCallback.onError(toTaskException(t));
        }
    }

    /**
     * Rejection becomes a DataError that carries it. A timeout or interruption becomes a new
     * TaskTimeoutException with no cause. An ExecutionException is unwrapped to its cause, and
     * anything that is not already a DataError is wrapped in WrappedTaskException.
     */
    private static DataError toTaskException(Throwable t) {
        if (t instanceof RejectedExecutionException) {
            return new DataError("ThreadPool rejected request", t);
        } else if (t instanceof TimeoutException | t instanceof InterruptedException) {
            return new TaskTimeoutException("Request reached timeout");
        } else if (t instanceof DataError) {
            return (DataError) t;
        } else if (t instanceof ExecutionException) {
            Throwable cause = t.getCause() != null ? t.getCause() : t;
            return cause instanceof DataError ? (DataError)cause : new WrappedTaskException(cause);
        } else {
            return new WrappedTaskException(t);
        }
    }
}
