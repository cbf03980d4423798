/*
 * Wraps one block with its executor and timeout, and lets each execution end in only one outcome.
 * execute builds a cancelable job that passes the block's result or exception to the callback,
 * while the executor's error callback passes timeouts and rejections to the same place. The
 * completed flag lets only the first of these outcomes through. Each step keeps its Builder, and
 * the setters write through to it, so copy produces a fresh step with the same settings.
 */
package com.nornera.android.core.private_;

import com.nornera.android.core.util.CancelableRunnable;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Class responsible for the individual operations of a {@link Task}
 * <p>
 * A TaskStep can be configured by the following params
 * <ul>
 * <li>executor: A TaskExecutor for the operation</li>
 * <li>block: The operation to be executed</li>
 * <li>timeout: the timeout interval in milliseconds</li>
 * <ul/>
 * <p>
 */
public class TaskStep {

    private Builder builder;

    private StepBlock block;
    private TaskExecutor executor;
    private long timeout;
    /**
     * The job created by the most recent execute call; cancel acts on it.
     */
    private CancelableRunnable job;

    private AtomicBoolean completed;

    private TaskStep(Builder builder) {
        this.builder = builder;
        this.block = builder.block;
        this.executor = builder.executor;
        this.timeout = builder.timeout;
        this.job = null;
        this.completed = new AtomicBoolean(false);
    }

    public void execute(final Object input, boolean allowInline, long timeout, final Callback callback) {
        // A step that has completed or been cancelled ignores further execute calls.
        if (!completed.get()) {
            job = new CancelableRunnable() {
                @Override
                public void execute() {
                    try {
                        // An exception from the block becomes onError instead of escaping on the
                        // executor's thread.
                        complete(block.execute(input), callback);
                    } catch (Throwable t) {
                        fail(t, callback);
                    }
                }
            };

            ExecutionOptions options = new ExecutionOptions();
            options.setTimeout(resolveTimeout(timeout));
            // When allowInline is true, the executor may run the block on the calling thread instead
            // of a pool thread.
            options.setAllowInline(allowInline);
            // Timeout and rejection errors from the executor race with the job. For example, a
            // timeout reported at 2000 ms marks the step completed, so a result produced at 2500
            // ms is dropped.
            options.setErrorCallback(new ExecutionOptions.ErrorCallback() {
                @Override
                public void onError(Throwable t) {
                    fail(t, callback);
                }
            });
            executor
                    .execute(job, options);
        }
    }

    public void execute(Object input, boolean allowInline, Callback callback) {
        execute(input, allowInline, 0L, callback);
    }

    /**
     * Combines the given limit with the step's own, where 0 means no limit. A given 0 uses the
     * step's limit, a step limit of 0 keeps the given one, and otherwise the smaller wins: a
     * remaining task time of 3000 and a step limit of 1000 give 1000.
     */
    private long resolveTimeout(long timeout) {
        if (timeout == 0L) {
            timeout = this.timeout;
        } else if (this.timeout != 0L) {
            timeout = Math.min(this.timeout, timeout);
        }

        return timeout;
    }

    private void complete(Object result, Callback callback) {
        // compareAndSet lets only the first completion or failure through; with a null callback
        // the step is still marked completed.
        if (completed.compareAndSet(false, true) && callback != null) {
            callback.onResult(result);
        }
    }

    private void fail(Throwable t, Callback callback) {
        if (completed.compareAndSet(false, true) && callback != null) {
            callback.onError(t);
        }
    }

    public void cancel() {
        if (job != null) {
            // When isCancelable returns false, completed stays unset, so the job's outcome still
            // reaches the callback.
            if (job.isCancelable()) {
                job.cancel();
                completed.set(true);
            }
        }
    }

    public StepBlock getBlock() {
        return block;
    }

    public void setBlock(StepBlock block) {
        this.block = block;
        builder.setBlock(block);
    }

    public TaskExecutor getExecutor() {
        return executor;
    }

    public void setExecutor(TaskExecutor executor) {
        this.executor = executor;
        builder.setExecutor(executor);
    }

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
        builder.setTimeout(timeout);
    }

    public boolean isCompleted() {
        return completed.get();
    }

    /**
     * Built from the shared builder, so it has the same block, executor and timeout, but a new
     * completed flag and no job.
     */
    public TaskStep copy() {
        return new TaskStep(builder);
    }

    interface Callback<T> {
        void onResult(T result);

        void onError(Throwable e);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private StepBlock block;
        private TaskExecutor executor;
        private long timeout;

        public Builder() {
            this.block = null;
            this.executor = null;
            this.timeout = 0L;
        }

        public Builder setBlock(StepBlock block) {
            this.block = block;
            return this;
        }

        /**
         * A null Runnable or Callable gives a null block instead of a wrapper.
         */
        public Builder setBlock(final Runnable runnable) {
            this.block = runnable != null ? new RunnableBlock() {
                @Override
                public void run() throws Throwable {
                    runnable.run();
                }
            } : null;
            return this;
        }

        public Builder setBlock(final Callable callable) {
            this.block = callable != null ? new CallableBlock<Object>() {
                @Override
                public Object call() throws Exception {
                    return callable.call();
                }
            } : null;
            return this;
        }

        public Builder setTimeout(long timeout) {
            this.timeout = timeout;
            return this;
        }

        public Builder setExecutor(TaskExecutor executor) {
            this.executor = executor;
            return this;
        }

        public StepBlock getBlock() {
            return block;
        }

        public long getTimeout() {
            return timeout;
        }

        public TaskStep build() {
            return new TaskStep(this);
        }
    }
}
