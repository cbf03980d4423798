/*
 * Holds the process-wide executors: a DefaultExecutor and three NamedExecutors, background,
 * limitedBackground and timeout. Each NamedExecutor pairs a PoolExecutor with core size 0 and a
 * one-thread ScheduledExecutor. The pools are built in the static initializer and rebuilt by
 * shutdownAll.
 */
package com.nornera.android.core.private_;

import com.nornera.android.core.util.NamedThreadFactory;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPools {
    private static TaskExecutor executor;
    private static NamedExecutor background;
    private static NamedExecutor timeout;
    private static NamedExecutor limitedBackground;
    /**
     * The thread factories are given this prefix plus the pool name, with _Scheduled added for the
     * scheduled executor.
     */
    private static String threadPrefix = "NorneRaThreadPools";
    private static List<NamedExecutor> pools;

    private static final long SHUTDOWN_TIMEOUT_MS = 1000;

    static {
        initPools();
    }

    private ThreadPools() {
    }

    private static void initPools() {
        executor = new DefaultExecutor();
        // A SynchronousQueue holds no tasks, so when no thread is idle each submit starts a new
        // thread, with no practical upper bound.
        background = createPool("_Background",
                Integer.MAX_VALUE,
                new SynchronousQueue<Runnable>(),
                true);
        // With core size 0, ThreadPoolExecutor offers each task to the queue first and adds a
        // thread only when the queue refuses it or no worker exists. LimitedQueue refuses once two
        // tasks are waiting, so a second and further threads appear only under that backlog, up to
        // 6.
        limitedBackground = createPool("_LimitedBackground",
                6,
                new LimitedQueue<Runnable>(),
                true);
        // allowInline is false here, so this flag never lets the blocking timeout watchers run on
        // the thread that submits them.
        timeout = createPool("_Timeout",
                Integer.MAX_VALUE,
                new SynchronousQueue<Runnable>(),
                false);
        pools = Arrays.asList(background, limitedBackground, timeout);
    }

    private static NamedExecutor createPool(String name,
                                            int maxPoolSize,
                                            BlockingQueue<Runnable> queue,
                                            boolean allowInline) {
        PoolExecutor pool = new PoolExecutor(
                0,
                maxPoolSize,
                queue,
                new NamedThreadFactory(threadPrefix + name),
                new BlockingRejectionHandler());

        ScheduledExecutor scheduledExecutor = new ScheduledExecutor(1,
                new NamedThreadFactory(threadPrefix + name + "_Scheduled"),
                new BlockingRejectionHandler());

        return new NamedExecutor(name, pool, scheduledExecutor, allowInline);
    }

    /**
     * Each executor is stopped with shutdownNow and awaited for up to one second, then new pools
     * replace the old ones. References obtained earlier still point at the stopped executors.
     */
    public static void shutdownAll() throws InterruptedException {
        for (NamedExecutor pool : pools) {
            ExecutorService executorService = pool.getExecutorService();
            executorService.shutdownNow();
            executorService.awaitTermination(SHUTDOWN_TIMEOUT_MS, TimeUnit.MILLISECONDS);

            ScheduledExecutorService scheduledExecutorService = pool.getScheduledExecutor();
            scheduledExecutorService.shutdownNow();
            scheduledExecutorService.awaitTermination(SHUTDOWN_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        }
        initPools();
    }

    public static NamedExecutor getBackground() {
        return background;
    }

    public static NamedExecutor getTimeout() {
        return timeout;
    }

    public static NamedExecutor getLimitedBackground() {
        return limitedBackground;
    }

    public static TaskExecutor getExecutor() {
        return executor;
    }

    private static class BlockingRejectionHandler implements RejectedExecutionHandler {
        @Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
            try {
                // Instead of throwing, a rejected task is put into the pool's queue; for a
                // SynchronousQueue this waits until a worker takes it. If the wait is interrupted,
                // the task is dropped and the interrupt status is restored.
                executor.getQueue().put(r);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private static class LimitedQueue<T> extends LinkedBlockingQueue<T> {
        private static final long serialVersionUID = -6903933921423432194L;

        @Override
        public boolean offer(T e) {
            // Accepts a task only while at most one is waiting, so offer lets the queue hold at
            // most two.
            return size() <= 1 && super.offer(e);
        }
    }
}
