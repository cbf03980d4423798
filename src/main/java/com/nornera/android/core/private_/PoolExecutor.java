/*
 * A ThreadPoolExecutor whose idle threads above the core size time out after 60 seconds. It
 * rethrows task failures from afterExecute, including failures captured inside futures created by
 * submit, so they escape the worker thread instead of staying stored in the future.
 */
package com.nornera.android.core.private_;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PoolExecutor extends ThreadPoolExecutor {
    public PoolExecutor(int corePoolSize, int maximumPoolSize,
                        BlockingQueue<Runnable> workQueue,
                        ThreadFactory threadFactory,
                        RejectedExecutionHandler handler) {
        super(corePoolSize, maximumPoolSize,
                60, TimeUnit.SECONDS,
                workQueue, threadFactory, handler);
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        super.afterExecute(r, t);
        // afterExecute runs after the task's run has returned, so get on the future does not wait;
        // a failure inside it arrives as an ExecutionException, whose cause is rethrown.
        if ((t == null) && (r instanceof Future<?>)) {
            try {
                ((Future<?>) r).get();
            } catch (ExecutionException ee) {
                t = ee.getCause();
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
            } catch (CancellationException ce) {
                //IGNORED
            }
        }
        if (t != null) {
            if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            } else if (t instanceof Error) {
                throw (Error) t;
            } else {
                // Checked throwables are wrapped because afterExecute cannot declare them.
                throw new RuntimeException(t);
            }
        }
    }
}
