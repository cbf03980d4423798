/*
 * Drives Task through its builder. Steps run in order, each getting the previous step's result,
 * and the final result or the first error reaches the success or failure step. Every test starts
 * from builder(), which sends successes and failures into results and exceptions that reach the
 * handler into uncaught. next() waits at most five seconds, so a hung task fails an assertion
 * instead of blocking the run. Tests cover delay against timeout, timeouts, expected against
 * unexpected errors, interval repeats and cancellation, plus the background pool's error wrapping.
 */
package com.nornera.android.core.private_;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TaskTest {

    /**
     * Shared sink for "success …" strings and failure throwables; a blocking queue so worker
     * threads can add while the test thread waits in poll.
     */
    private final BlockingQueue<Object> results = new LinkedBlockingQueue<>();
    /**
     * Gets only what the task passes to its exception handler, which lets tests tell an expected
     * DataError from an unexpected exception.
     */
    private final BlockingQueue<Throwable> uncaught = new LinkedBlockingQueue<>();

    private Task.Builder builder() {
        return Task.newBuilder()
                .setSuccessStep(input -> results.add("success " + input))
                .setFailureStep(new FailureBlock() {
                    @Override
                    public void onError(Throwable error) {
                        results.add(error);
                    }
                })
                .setExceptionHandler((thread, e) -> uncaught.add(e));
    }

    private Object next() throws InterruptedException {
        // Returns null when nothing arrives within five seconds, which then fails the following
        // equality or instanceof check.
        return results.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void stepsPassResultsOnAfterTheDelay() throws Exception {
        long start = System.nanoTime();
        // The callable's 2 is handed to the next step and multiplied by 3, giving the "success 6"
        // expected below; the nanoTime check proves the 200 ms delay came first.
        builder().addCallableStep(() -> 2)
                .addStep(input -> (Integer) input * 3)
                .setDelay(200)
                .buildAndStart();
        assertEquals("success 6", next());
        assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(200));
    }

    @Test
    public void delayDoesNotUseUpTheTimeout() throws Exception {
        // A 500 ms delay with a 100 ms timeout still succeeds, so the timeout is expected to count
        // only from when the steps start, not from buildAndStart.
        builder().addCallableStep(() -> 1).setDelay(500).setTimeout(100).buildAndStart();
        ShadowSystemClock.advanceBy(Duration.ofMillis(500));
        assertEquals("success 1", next());
    }

    @Test
    public void callableStepBuilderPassesItsResultOn() throws Exception {
        builder().addStepBuilder(TaskStep.builder().setBlock((Callable<Object>) () -> 4)).buildAndStart();
        assertEquals("success 4", next());
    }

    @Test
    public void slowStepFailsWithTimeout() throws Exception {
        final CountDownLatch release = new CountDownLatch(1);
        // The step blocks until release is counted down, far past the 100 ms timeout;
        // buildAndExecute is used here instead of buildAndStart.
        builder().addRunnableStep(() -> await(release)).setTimeout(100).buildAndExecute();
        assertTrue(next() instanceof TaskTimeoutException);
        assertTrue(uncaught.isEmpty());
        release.countDown();
        // After freeing the blocked step, waits long enough for any late success to arrive; the
        // empty queue shows a timed-out task reports nothing further.
        Thread.sleep(800);
        assertTrue(results.isEmpty());
    }

    @Test
    public void failingStepStopsTaskAndOnlyUnexpectedErrorsAreUncaught() throws Exception {
        final AtomicInteger later = new AtomicInteger();
        // A DataError reaches the failure step but not the exception handler, and the following
        // step is never run.
        builder().addRunnableStep(() -> { throw new DataError("expected"); })
                .addRunnableStep(later::incrementAndGet).buildAndStart();
        assertEquals("expected", ((DataError) next()).getMessage());
        assertTrue(uncaught.isEmpty());

        IllegalStateException bug = new IllegalStateException("bug");
        // An unexpected IllegalStateException goes to both the failure step and the exception
        // handler.
        builder().addRunnableStep(() -> { throw bug; }).buildAndStart();
        assertEquals(bug, next());
        assertEquals(bug, uncaught.poll(5, TimeUnit.SECONDS));
        // Still zero, so the first task stopped at its failing step and never ran the increment.
        assertEquals(0, later.get());
    }

    @Test
    public void taskWithoutStepsFailsAsInvalid() throws Exception {
        builder().buildAndStart();
        // With no steps added, the failure step receives a DataError with exactly this message.
        assertEquals("Invalid Task", ((DataError) next()).getMessage());
    }

    @Test
    public void intervalRepeatsUntilCancelled() throws Exception {
        final AtomicInteger runs = new AtomicInteger();
        Task task = builder().addRunnableStep(runs::incrementAndGet).setInterval(50).buildAndStart();
        // Waits at most 50 × 50 ms, i.e. 2.5 s, for three runs before cancelling.
        for (int i = 0; i < 50 && runs.get() < 3; i++) {
            Thread.sleep(50);
        }
        task.cancel();
        // A runnable step passes null on, so a finished run reports "success null".
        assertEquals("success null", next());
        // The first 200 ms lets a run already under way finish; equal counts across the next 200
        // ms show no run started after cancel.
        Thread.sleep(200);
        int count = runs.get();
        Thread.sleep(200);
        assertEquals(count, runs.get());
    }

    @Test
    public void repeatedRunsReportUnexpectedErrors() throws Exception {
        IllegalStateException bug = new IllegalStateException("bug");
        // With an interval the task keeps repeating, and the unexpected error is still expected at
        // the exception handler.
        Task task = builder().addRunnableStep(() -> { throw bug; }).setInterval(50).buildAndStart();
        assertEquals(bug, uncaught.poll(5, TimeUnit.SECONDS));
        task.cancel();
    }

    @Test
    public void cancelStopsTheStepWaitingForItsThread() throws Exception {
        final List<Runnable> queued = new ArrayList<>();
        final AtomicInteger runs = new AtomicInteger();
        // An executor that only queues commands, so the first step stays pending until the test
        // runs it by hand after cancelling.
        TaskExecutor busy = new TaskExecutor() {
            public void execute(Runnable command) { queued.add(command); }
            public void execute(Runnable command, ExecutionOptions options) { queued.add(command); }
        };
        Task task = builder().addStepBuilder(TaskStep.builder().setExecutor(busy).setBlock((Runnable) runs::incrementAndGet))
                .addRunnableStep(runs::incrementAndGet).buildAndStart();
        task.cancel();
        // Runs the queued step only after cancel; the zero count shows neither its block nor the
        // following step ran.
        queued.get(0).run();
        assertEquals(0, runs.get());
    }

    @Test
    public void executorWrapsUnexpectedCommandErrors() throws Exception {
        // Uses the background pool directly. The error callback is expected to get a
        // WrappedTaskException whose cause is the thrown exception, not the exception itself.
        ExecutionOptions options = new ExecutionOptions();
        options.setTimeout(1000);
        options.setErrorCallback(results::add);
        final RuntimeException boom = new RuntimeException("boom");
        ThreadPools.getBackground().execute(() -> { throw boom; }, options);
        Object error = next();
        assertTrue(error instanceof WrappedTaskException);
        assertEquals(boom, ((Throwable) error).getCause());
    }

    private static void await(CountDownLatch latch) {
        try {
            latch.await();
        } catch (InterruptedException e) {
            // Turns interruption into an unchecked exception, because a Runnable step cannot throw
            // a checked one.
            throw new RuntimeException(e);
        }
    }
}
