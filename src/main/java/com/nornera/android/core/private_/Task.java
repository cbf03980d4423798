/*
 * Runs a chain of TaskSteps in order, passing each step's result to the next one. At the end it
 * runs a success step with the last result, or a failure step with the first error. execute
 * dispatches only once per instance: with a positive interval it schedules fresh copies of the
 * task on the background pool at a fixed rate, and otherwise it runs once, optionally after a
 * delay on the first step's executor. steps holds the steps that have not yet finished, finished
 * stops any further progress, and startTime is the origin of the overall timeout.
 */
package com.nornera.android.core.private_;

import android.os.SystemClock;

import com.nornera.android.core.log.LogFactory;
import com.nornera.android.core.util.Validator;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Class responsible for the execution of tasks
 * <p>
 * <p>A TaskSteps can also be configured with an timeout
 * interval, and a TaskTimeoutException will be reported whenever
 * a timeout occurs within a step.
 * <p>
 * <br>These are the objects available for configuration:
 * <ul>
 * <li>Steps: The list of TaskStep that will be executed, each one receiving the result of the previous one</li>
 * <li>Success Step: The Last step that is going to run, if every other step
 * finishes successfully</li>
 * <li>Failure Step: The Last step if the TaskSteps ran into an exception being thrown</li>
 * <li>Timeout: The timeout in milliseconds between the unfolding of all the TaskSteps</li>
 * <li>Delay: The delay in milliseconds before the TaskSteps start to run</li>
 * <li>Interval: The period in milliseconds between the start of each TaskSteps run when repeating;
 * every run works on a fresh copy of the task</li>
 * </ul>
 * </p>
 * <p>
 * <br><br>e.g. If the properties was set as follows:
 * <ul>
 * <li> <b>steps</b>: => [a, b, c, d]</li>
 * <li> <b>successStep</b>: e</li>
 * <li> <b>failureStep</b>: f</li>
 * <li> <b>timeout</b>: 0</li>
 * <li> <b>delay</b>: 0</li>
 * <li> <b>interval</b>: 0</li>
 * </ul>
 * <p>
 * <br/>After the Task#start method the execution would happen as follows:
 * <br/>Task#execute => (a,b,c,d) ==> e
 * <br/>if a failure occurred: (a) ==> f
 */
public class Task {

    public static final String TAG = LogFactory.getTag(Task.class);

    private final LinkedList<TaskStep> steps;
    private final TaskStep successStep;
    private final TaskStep failureStep;
    /**
     * Set by Builder.build when validation fails; execute then goes straight to fail with this
     * error and runs no step.
     */
    private final DataError failure;
    private final long timeout;
    private final long delay;
    private final long interval;
    private final Thread.UncaughtExceptionHandler exceptionHandler;

    /**
     * Kept so that copy can build a new instance for each repeating run.
     */
    private final Builder builder;

    private AtomicBoolean finished;
    /**
     * Only start sets this flag, and its value is passed to every step as allowInline, so a task
     * begun with execute passes allowInline false to all its steps.
     */
    private AtomicBoolean started;
    /**
     * 0 means not yet dispatched; the compareAndSet in execute makes any later execute or start
     * call on the same instance do nothing.
     */
    private AtomicLong startTime;
    private AtomicReference<ScheduledFuture> scheduledFuture;

    private Task(Builder builder) {
        this.builder = builder;
        this.failure = builder.failure;
        this.steps = new LinkedList<TaskStep>(builder.steps);
        this.successStep = builder.successStep;
        this.failureStep = builder.failureStep;
        this.timeout = builder.timeout;
        this.delay = builder.delay;
        this.interval = builder.interval;
        this.exceptionHandler = builder.exceptionHandler;
        this.finished = new AtomicBoolean(false);
        this.startTime = new AtomicLong(0L);
        this.scheduledFuture = new AtomicReference<>(null);
        this.started = new AtomicBoolean(false);
    }

    public void start() {
        // Set before execute so that the first step already sees allowInline true.
        started.compareAndSet(false, true);
        execute();
    }

    public void execute() {
        if (failure != null) {
            fail(failure);
        } else if (startTime.compareAndSet(0L, SystemClock.elapsedRealtime())) {
            if (interval > 0) {
                scheduleRepeating();
            } else {
                runAfterDelay();
            }
        }
    }

    private void runAfterDelay() {
        if (delay > 0) {
            final ExecutionOptions options = new ExecutionOptions();
            options.setDelay(delay);
            // The delayed runnable is posted to the first step's executor, which applyExecutor
            // filled in if the step had none.
            steps.peek().getExecutor()
                    .execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The timeout counts from the end of the delay.
                                startTime.set(SystemClock.elapsedRealtime());
                                runSteps();
                            }
                            catch (Throwable e) {
                                // An exception thrown while starting the steps becomes the task's
                                // failure.
                                fail(e);
                            }
                        }
                    }, options);
        } else {
            runSteps();
        }
    }

    private void scheduleRepeating() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Each run gets a new Task built from copied steps, so the finished flag,
                // completed steps and shrinking list of one run do not stop the next. cancel on
                // this instance stops the schedule but does not stop a copy that is already
                // running.
                Task copy = copy();
                copy.startTime.set(SystemClock.elapsedRealtime());
                copy.runSteps();
            }
        };
        ExecutionOptions executionOptions = new ExecutionOptions();
        executionOptions.setDelay(delay);
        executionOptions.setInterval(interval);
        ScheduledFuture future = ThreadPools.getBackground().scheduleAtFixedRate(runnable, executionOptions);
        scheduledFuture.compareAndSet(null, future);
    }

    private void runSteps() {
        runStep(null);
    }

    private void runStep(final Object previousResult) {
        // Once cancel, fail or success has set finished, any result arriving later is dropped.
        if (!finished.get()) {
            // An empty list means every step has produced a result, and previousResult is the final one. The
            // current step stays at the head until it has, so cancel() finds it there.
            final TaskStep current = steps.peek();
            if (current == null) {
                notifySuccess(previousResult);
            } else {
                // Each step gets what is left of the task timeout. Its onResult removes it from
                // the list and recurses with the result, so results flow a to b to c. Its onError
                // cancels the step and fails the whole task, skipping the remaining steps.
                current.execute(previousResult, started.get(), remainingTimeout(), new TaskStep.Callback() {
                    @Override
                    public void onResult(Object result) {
                        steps.remove(current);
                        runStep(result);
                    }

                    @Override
                    public void onError(Throwable e) {
                        current.cancel();
                        fail(e);
                    }
                });
            }
        }
    }

    private void notifySuccess(Object lastResult) {
        // finished is set before the success step runs, so a cancel arriving afterwards no longer
        // touches the steps.
        finished.set(true);
        if (successStep != null) {
            // The success step's own result is ignored, and its errors go to the exception handler
            // only when DataError.shouldReportUncaught accepts them.
            successStep.execute(lastResult, started.get(), new TaskStep.Callback() {
                @Override
                public void onResult(Object result) {
                    //IGNORE
                }

                @Override
                public void onError(Throwable cause) {
                    if(DataError.shouldReportUncaught(cause)) {
                        reportUncaught(cause);
                    }
                }
            });
        }
    }

    private void fail(Throwable t) {
        finished.set(true);

        if (failureStep != null) {
            // The failure step receives the Throwable itself as its input.
            failureStep.execute(t, started.get(), new TaskStep.Callback() {
                @Override
                public void onResult(Object result) {
                    // Ignored
                }

                @Override
                public void onError(Throwable cause) {
                    if(DataError.shouldReportUncaught(cause)) {
                        reportUncaught(cause);
                    }
                }
            });
        }

        // The original error is also reported to the handler, whether or not a failure step
        // exists.
        if (DataError.shouldReportUncaught(t)) {
            reportUncaught(t);
        }
    }

    private void reportUncaught(Throwable thrown) {
        // Runs on the thread that reported the error and passes that thread to the handler.
        if (exceptionHandler != null) {
            exceptionHandler.uncaughtException(Thread.currentThread(), thrown);
        }
    }

    private long remainingTimeout() {
        // A timeout of 0 passes 0 on, meaning the task has no limit of its own and each step uses
        // its own timeout. Otherwise the time already spent is subtracted: a timeout of 5000 with
        // startTime 1200 ms ago gives 3800. Past the limit the value is negative; NamedExecutor
        // reports a negative timeout as a TaskTimeoutException and does not run the step.
        return timeout == 0 ?
                timeout :
                timeout - (startTime.get() != 0L ? SystemClock.elapsedRealtime() - startTime.get() : 0L);
    }

    public void cancel() {
        // Only the first cancel, and only before success or failure, cancels the head step, which
        // is the running one because finished steps are removed from the list.
        if (finished.compareAndSet(false, true)) {
            TaskStep current = steps.peek();
            if (current != null) {
                current.cancel();
            }
        }

        ScheduledFuture future = scheduledFuture.get();
        if (future != null) {
            // Stops the periodic schedule without interrupting a run already in progress, and
            // clears the reference so a second cancel skips this.
            future.cancel(false);
            scheduledFuture.set(null);
        }
    }

    private Task copy() {
        return new Task(builder.copy());
    }

    public long getStartTime() {
        return startTime.get();
    }

    /**
     * Returns the live list, which shrinks as steps finish and is empty after success.
     */
    public List<TaskStep> getSteps() {
        return steps;
    }

    public TaskStep getSuccessStep() {
        return successStep;
    }

    public TaskStep getFailureStep() {
        return failureStep;
    }

    public boolean isFinished() {
        return finished.get();
    }

    public long getTimeout() {
        return timeout;
    }

    public long getDelay() {
        return delay;
    }

    public long getInterval() {
        return interval;
    }

    public Thread.UncaughtExceptionHandler getExceptionHandler() {
        return exceptionHandler;
    }


    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Collects steps and settings. build does not throw for an invalid setup; it stores the error
     * in failure, so the problem shows up when the task is executed.
     */
    public static class Builder {
        private List<TaskStep> steps;
        private TaskStep successStep;
        private TaskStep failureStep;
        private long timeout;
        private long delay;
        private long interval;
        private Thread.UncaughtExceptionHandler exceptionHandler;

        private DataError failure;

        /**
         * The default executor for steps that have none; build falls back to the background pool
         * when this is null.
         */
        private TaskExecutor executor;
        /**
         * Used only for the success and failure steps, where it takes precedence over executor.
         */
        private TaskExecutor stepExecutor;

        public Builder() {
            this.steps = new ArrayList<TaskStep>();
            this.timeout = 0L;
            this.delay = 0L;
            this.interval = 0L;
            this.exceptionHandler = null;
        }

        public Builder setStepExecutor(TaskExecutor stepExecutor) {
            this.stepExecutor = stepExecutor;
            return this;
        }

        public Builder setExecutor(TaskExecutor executor) {
            this.executor = executor;
            return this;
        }

        public Builder setSuccessStep(StepBlock success) {
            this.successStep = TaskStep.builder().setBlock(success).build();
            return this;
        }

        public Builder setFailureStep(FailureBlock failure) {
            this.failureStep = TaskStep.builder().setBlock(failure).build();
            return this;
        }

        public Builder addStep(StepBlock step) {
            TaskStep taskStep = TaskStep.builder().setBlock(step).build();
            this.steps.add(taskStep);
            return this;
        }

        public Builder addStepBuilder(TaskStep.Builder step) {
            this.steps.add(step.build());
            return this;
        }

        public Builder addRunnableStep(final Runnable runnable) {
            // A null runnable still adds a step, with a null block, which validateStep then
            // checks.
            return runnable == null ? addStep((StepBlock) null) : addStep(new RunnableBlock() {
                @Override
                public void run() {
                    runnable.run();
                }
            });
        }

        public <T> Builder addCallableStep(final Callable<T> callable) {
            return callable == null ? addStep((StepBlock) null) : addStep(new CallableBlock<T>() {
                @Override
                public T call() throws Exception {
                    return callable.call();
                }
            });
        }

        public Builder appendStep(StepBlock step) {
            return addStep(step);
        }

        public Builder appendRunnableStep(Runnable runnable) {
            return addRunnableStep(runnable);
        }

        public Builder appendCallableStep(Callable callable) {
            return addCallableStep(callable);
        }

        public Builder appendStepBuilder(TaskStep.Builder step) {
            return addStepBuilder(step);
        }

        public Builder setTimeout(long timeout) {
            this.timeout = timeout;
            return this;
        }

        public Builder setDelay(long delay) {
            this.delay = delay;
            return this;
        }

        public Builder setInterval(long interval) {
            this.interval = interval;
            return this;
        }

        public Builder setExceptionHandler(Thread.UncaughtExceptionHandler handler) {
            this.exceptionHandler = handler;
            return this;
        }

        public Task build() {
            try {
                if (executor == null) {
                    executor = ThreadPools.getBackground();
                }

                // Executors are filled in before validation, so steps added without one pass the
                // executor check.
                applyExecutor(executor);

                Validator.notNullNorEmpty(steps, "TaskSteps");
                for (TaskStep step : steps) {
                    validateStep("TaskStep", step);
                }

                validateStep("onSuccess", successStep);
                validateStep("onFailure", failureStep);

                Validator.notNull(timeout, "Task Timeout");
                Validator.notNull(this.delay, "Task Delay");
                Validator.notNull(interval, "Task Interval");
                Validator.isNotNegative(timeout, "Task Timeout");
                Validator.isNotNegative(this.delay, "Task Delay");
                Validator.isNotNegative(interval, "Task Interval");
            } catch (Exception e) {
                this.failure = new DataError("Invalid Task", e);
            }
            return new Task(this);
        }

        private void applyExecutor(TaskExecutor executor) {
            for (TaskStep step : steps) {
                if (step.getExecutor() == null) {
                    step.setExecutor(executor);
                }
            }
            if (successStep != null && successStep.getExecutor() == null) {
                // setExecutor writes through to the step's builder, so the copies made for
                // repeating runs keep this executor.
                successStep.setExecutor(stepExecutor != null ? stepExecutor : executor);
            }
            if (failureStep != null && failureStep.getExecutor() == null) {
                failureStep.setExecutor(stepExecutor != null ? stepExecutor : executor);
            }
        }

        private void validateStep(String tag, TaskStep step) {
            if (step != null) {
                Validator.notNull(step.getExecutor(), tag + "thread");
                Validator.notNull(step.getBlock(), tag + "block");
                Validator.isNotNegative(step.getTimeout(), tag + "timeout");
            }
        }

        /**
         * Differs from buildAndStart only in leaving started false, so every step gets allowInline
         * false.
         */
        public Task buildAndExecute() {
            Task task = build();
            task.execute();
            return task;
        }

        public Task buildAndStart() {
            Task task = build();
            task.start();
            return task;
        }

        /**
         * Copies each step through its builder to give it fresh state, while the success and
         * failure steps are shared with the original. failure and both executors are not copied,
         * so a copy runs without any failure recorded at build time.
         */
        private Builder copy() {
            Builder builder = new Builder();

            LinkedList<TaskStep> copy = new LinkedList<TaskStep>();
            for (TaskStep step : steps) {
                copy.add(step.copy());
            }
            builder.steps = copy;
            builder.successStep = successStep;
            builder.failureStep = failureStep;
            builder.timeout = timeout;
            builder.delay = delay;
            builder.interval = interval;
            builder.exceptionHandler = exceptionHandler;
            return builder;
        }
    }
}
