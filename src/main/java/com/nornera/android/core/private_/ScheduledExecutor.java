/*
 * A scheduled pool that rethrows task failures from afterExecute in the same way as PoolExecutor,
 * so a failing scheduled task's exception escapes the worker thread.
 */
package com.nornera.android.core.private_;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class ScheduledExecutor extends ScheduledThreadPoolExecutor {
    public ScheduledExecutor(int corePoolSize,
                             ThreadFactory threadFactory,
                             RejectedExecutionHandler handler) {
        super(corePoolSize, threadFactory, handler);
        setKeepAliveTime(60L, TimeUnit.SECONDS);
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        super.afterExecute(r, t);
        if ((t == null) && (r instanceof Future<?>)) {
            try {
                ((Future<?>) r).get(0, TimeUnit.MILLISECONDS);
            } catch (ExecutionException ee) {
                t = ee.getCause();
            } catch (InterruptedException ie) {
                // Restores the interrupt status that get consumed.
                Thread.currentThread().interrupt();
            } catch (TimeoutException te) {
                //IGNORED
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
                throw new RuntimeException(t);
            }
        }
    }
}
