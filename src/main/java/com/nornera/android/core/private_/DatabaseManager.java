/*
 * Shares one DatabaseHelper among callers by counting open and release pairs, and closes the
 * database once it has gone unused for a while. Each open raises the count, opens the database
 * when the count reaches one, and restarts a timer that runs closeTask after getTimeoutSeconds.
 * closeTask and closeIfIdle close the database only when the count is back to zero, so an open
 * without a matching release keeps it open. Calls must come from a background thread, and every
 * failure goes to the handler given at construction instead of being thrown.
 */
package com.nornera.android.core.private_;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.nornera.android.core.util.ScheduledTask;
import com.nornera.android.core.util.Validator;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 *
 * In charge of serialising access to a database,
 * auto-closing it when it is idle,
 * and informing integrators of any error.
 *
 */
public class DatabaseManager
{

    /**
     * Idle seconds after the latest open before the scheduled close runs.
     */
    private static final int DEFAULT_TIMEOUT_SECONDS = 60;

    /**
     * Opens not yet released; it is read and changed only while this object's lock is held.
     */
    private final AtomicInteger refCount = new AtomicInteger();
    private DatabaseHelper helper;
    private ScheduledTask timer;
    /**
     * Rechecks the count under the same lock that open and release use, so a database that was
     * opened again during the wait stays open.
     */
    private Runnable closeTask = new Runnable()
    {
        @Override
        public void run()
        {
            try
            {
                synchronized (DatabaseManager.this)
                {
                    Validator.notMainThread("Database methods should not be called on the main thread");

                    if (refCount.intValue() == 0 && helper != null && helper.isOpen())
                    {
                        helper.closeDatabase();
                    }
                }
            }
            catch(Throwable e)
            {
                handleError(e);
            }
        }
    };

    /**
     * Held weakly so this manager does not keep the handler alive; once the handler is collected,
     * errors are no longer reported.
     */
    private WeakReference<Thread.UncaughtExceptionHandler> exceptionHandler;

    public DatabaseManager(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, Thread.UncaughtExceptionHandler handler)
    {
        this.helper = new DatabaseHelper(context, name, factory, version);
        if(handler != null)
        {
            this.exceptionHandler = new WeakReference<>(handler);
        }
    }

    public void setListener(DatabaseListener listener)
    {
        this.helper.setListener(listener);
    }

    /**
     * Overridable; for example, returning 5 closes an unused database five seconds after its last
     * open.
     */
    protected int getTimeoutSeconds()
    {
        return DEFAULT_TIMEOUT_SECONDS;
    }

    /**
     * Returns the shared helper, or null when the thread check or the open fails; every call
     * restarts the idle timer, so the close is measured from the most recent open, not from the
     * last release.
     */
    public synchronized DatabaseHelper open()
    {
        DatabaseHelper result = null;
        try
        {
            Validator.notMainThread("Database methods should not be called on the main thread");

            if(refCount.incrementAndGet() == 1)
            {
                // Opening new database. A failed open returns null, which is never released, so
                // it is not counted and the next open tries again.
                try
                {
                    this.helper.open();
                }
                catch(Throwable e)
                {
                    refCount.decrementAndGet();
                    throw e;
                }
            }

            // Cancels close task
            if(timer != null)
            {
                // Only the newest close stays pending: with a 60s timeout, opens at 0s and 50s
                // give a close attempt at 110s, not at 60s.
                timer.cancel();
            }

            // Creates new close task
            timer = new ScheduledTask();
            timer.schedule(closeTask, getTimeoutSeconds(), TimeUnit.SECONDS);

            result = this.helper;
        }
        catch(Throwable e)
        {
            handleError(e);
        }

        return result;
    }

    /**
     * Only lowers the count; the actual close is left to the timer or to closeIfIdle.
     */
    public synchronized void release()
    {
        try
        {
            Validator.notMainThread("Database methods should not be called on the main thread");
            refCount.decrementAndGet();
        }
        catch(Throwable e)
        {
            handleError(e);
        }
    }

    /**
     * Closes at once when nothing is open and cancels the pending timer, so callers need not wait
     * for the timeout.
     */
    public void closeIfIdle()
    {
        synchronized (this)
        {
            try
            {
                Validator.notMainThread("Database methods should not be called on the main thread");

                if (refCount.intValue() == 0 && helper != null && helper.isOpen())
                {
                    helper.closeDatabase();

                    synchronized (this)
                    {
                        if (timer != null)
                        {
                            timer.cancel();
                        }
                    }
                }
            }
            catch (Throwable e)
            {
                handleError(e);
            }
        }
    }

    /**
     * Reports under the current thread; does nothing when no handler was given.
     */
    public final void handleError(Throwable e)
    {
        if(exceptionHandler != null)
        {
            Thread.UncaughtExceptionHandler handler = exceptionHandler.get();
            if(handler != null)
            {
                handler.uncaughtException(Thread.currentThread(), e);
            }
        }
    }


}
