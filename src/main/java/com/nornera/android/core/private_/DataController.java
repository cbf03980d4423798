package com.nornera.android.core.private_;

import android.content.Context;

import com.nornera.android.core.log.LogFactory;
import com.nornera.android.core.util.Validator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Coordinates the event storage, processor and requestor.
 * This class is responsible for:
 * - Storing events according with the controller config;
 * - Processing the stored events;
 * - Sending the stored events according to the controller config.
 */

public class DataController implements DataControllerListener
{

    private static final String TAG = LogFactory.getTag(DataController.class);

    private static final String NAME = "DataController";


    private Context context;
    public DataControllerConfig config;
    public EventStorage storage;
    public DataProcessor processor;
    public Requestor<byte[]> requestor;
    private Thread.UncaughtExceptionHandler errorHandler;

    /**
     * Set while a send is in progress, so only one send runs at a time.
     */
    private AtomicBoolean sending;
    /**
     * Holds true while the scheduler is running: it is set on start and cleared on stop.
     */
    private boolean running;
    private Scheduler scheduler;

    // --------------------------------------------

    protected DataController(Builder builder)
    {

        this.context = builder.context;
        this.config = builder.config;
        this.storage = builder.storage;
        this.processor = builder.processor;
        this.requestor = builder.requestor;
        this.errorHandler = builder.errorHandler;

        this.running = false;
        this.sending = new AtomicBoolean(false);

        // The scheduler name is the config id plus "DataController", e.g. id "x" gives
        // "xDataController".
        this.scheduler = new DefaultScheduler(
                builder.context,
                config.getInterval(),
                config.getId() + NAME,
                this);
    }

    /**
     * Starts or stops the scheduled sending. Stored events are cleared
     * while the config is disabled.
     *
     * @param enable will enable or disable all events sending
     */
    public void setSendingEnabled(boolean enable)
    {
        // Starting needs the config enabled. Stopping happens on any disable request while
        // running.
        if (!running && enable && config.isEnabled())
        {
            this.running = true;
            this.scheduler.start();
        }
        else if (running && !enable)
        {
            this.running = false;
            this.scheduler.stop();
        }

        if (!config.isEnabled())
        {
            storage.clear();
        }
    }

    /**
     * Stores an event
     * @param event the event entry to be stored
     */
    public void store(EventEntry event)
    {
        this.store(event, false, null);
    }

    /**
     *
     * @param entry the entry to be stored
     * @param quiet when false the callback gets an immediate success; when true the stored events are sent right away
     * @param callback the callback to be notified
     */
    public void store(final EventEntry entry, final boolean quiet, final ResultCallback2<byte[]> callback)
    {
        // Nothing is stored while the config is disabled, and the callback is not called.
        if (!config.isEnabled())
        {
            return;
        }

        Task.newBuilder()
                .setExecutor(ThreadPools.getBackground())
                .addStep(new RunnableBlock()
                {
                    @Override
                    public void run()
                    {

                        // Sends when the insert was not status 1 (it failed or a limit was
                        // reached), or when quiet asks for an immediate send.
                        boolean sendNow = !(storage.getEventStatus(entry) == 1 && !quiet);

                        if(sendNow)
                        {
                            // The storage is not in its normal state or sending was requested,
                            // so we are going to try to send its contents right away
                            sendIfNotBusy(new ResultCallback2<byte[]>()
                            {
                                @Override
                                public void onSuccess(byte[] result)
                                {
                                    if(callback != null)
                                    {
                                        callback.onSuccess(result);
                                    }
                                }

                                @Override
                                public void onError(DataError error)
                                {
                                    // trim the database
                                    storage.trimEvents();

                                    if(callback != null)
                                    {
                                        callback.onError(error);
                                    }
                                }
                            });
                        }

                        // Sends the immediate success to the user
                        if(!quiet && callback != null)
                        {
                            callback.onSuccess(null);
                        }
                    }
                })
                .setFailureStep(new FailureBlock()
                {
                    @Override
                    public void onError(Throwable error)
                    {
                        // The error is delivered first; non-quiet callers then still get their
                        // immediate success.
                        if(callback != null)
                        {
                            callback.onError(new DataError(error));

                            if(!quiet)
                            {
                                callback.onSuccess(null);
                            }
                        }
                    }
                })
                .setExceptionHandler(this.errorHandler)
                .buildAndStart();

    }

    /**
     * Sends via network connection all stored data, unless a send is already running:
     * Retrieves data from storage and send them to the endpoint configured in the DataController then cleans them from storage.
     */
    private void sendIfNotBusy(final ResultCallback2<byte[]> callback)
    {
        // When a send is already running, this call does nothing and its callback is never called.
        if (sending.compareAndSet(false, true))
        {
            sendStoredEvents(new ResultCallback2<byte[]>()
            {
                @Override
                public void onSuccess(byte[] result)
                {
                    sending.set(false);
                    callback.onSuccess(result);
                }

                @Override
                public void onError(DataError error)
                {
                    sending.set(false);
                    callback.onError(error);
                }
            });
        }
    }

    private void sendStoredEvents(final ResultCallback2<byte[]> callback)
    {

        Task.newBuilder()
                .setExecutor(ThreadPools.getBackground())
                .addStep(new RunnableBlock()
                {
                    @Override
                    public void run() throws Throwable
                    {

                        // Offline sends fail at once, and the stored events stay.
                        if(!NetworkUtils.isConnected(context))
                        {
                            callback.onError(new DataError("Error: Please check internet connection!"));
                            return;
                        }

                        // Summaries only, so grouping works on sizes without loading the payloads.
                        List<EventEntry> entries = storage.getEvents(false);

                        if(entries != null && entries.size() != 0)
                        {
                            LinkedList<List<String>> groups = groupEventIds(entries);
                            sendGroups(groups, callback);
                        }
                        else
                        {
                            callback.onSuccess(null);
                        }
                    }
                })
                .setFailureStep(new FailureBlock()
                {
                    @Override
                    public void onError(Throwable error) throws Throwable
                    {
                        callback.onError(new DataError(error));
                    }
                })
                .setExceptionHandler(errorHandler)
                .buildAndStart();

    }

    /**
     * Groups the event ids according with the max group size configuration and the size
     * of each row
     */
    LinkedList<List<String>> groupEventIds(List<EventEntry> entries)
    {
        List<String> ids = new ArrayList<>();
        LinkedList<List<String>> result = new LinkedList<>();

        long accumulatedSize = 0;

        for (EventEntry entry : entries)
        {
            // With max group size 100 and sizes 60, 50, 30: 60 starts the first group; 50 would
            // make 110, so it starts a second; 30 joins that one (80). The result is [[60], [50,
            // 30]]. An entry over the max while the current group is empty stays in that group, so
            // no group is empty. With grouping disabled, everything lands in one group.
            if ( config.isGroupingEnabled() && !ids.isEmpty()
                    && (entry.getBinarySize() + accumulatedSize) >
                    config.getMaxGroupSize())
            {
                result.add(ids);
                ids = new ArrayList<>();
                accumulatedSize = 0;
            }

            accumulatedSize += entry.getBinarySize();
            ids.add(Integer.toString(entry.getRowId()));
        }

        // The last group is always added, so the result holds at least one list.
        result.add(ids);

        return result;
    }

    /**
     * Sends each group and deletes it from the database
     */
    void sendGroups(LinkedList<List<String>> groups, ResultCallback2<byte[]> callback)
    {
        // Groups are sent one at a time, each only after the previous one succeeded. An error
        // stops the chain and leaves the unsent rows stored.
        if(groups.isEmpty())
        {
            callback.onSuccess(new byte[]{});
        }
        else
        {
            try
            {
                final List<String> group = groups.pop();
                sendGroup(group, new ResultCallback2<byte[]>()
                {
                    @Override
                    public void onSuccess(byte[] result)
                    {
                        // Rows are deleted only after the requestor accepted their group.
                        storage.deleteEvents(group);
                        sendGroups(groups, callback);
                    }

                    @Override
                    public void onError(DataError error)
                    {
                        callback.onError(error);
                    }
                });
            }
            catch (Throwable throwable)
            {
                callback.onError(new DataError(throwable));
            }
        }
    }

    /**
     * Sends only one group of event entries
     */
    private void sendGroup(List<String> ids, ResultCallback2<byte[]> callback) throws IOException
    {
        List<EventEntry> entries = storage.getEventsByIds(ids);

        if (entries != null)
        {
            ProcessedData data = processor.process(entries);

            if (data == null)
            {
                callback.onError(new DataError("Error: Could not process storage dump data!"));
            }
            else if (data.getData().length > config.getMaxMobileSize() && !NetworkUtils.isWifiConnected(context))
            {
                callback.onError(new DataError("Error: Data is too big to be sent through mobile networks, try to connect to wifi!"));
            }
            else
            {
                requestor.send(data, config.getRequestTimeout(), callback);
            }
        }
        else
        {
            callback.onError(new DataError("Error: Could not read the group from storage!"));
        }
    }

    // Scheduler Listener

    @Override
    public void flush()
    {
        // Runs on each scheduler tick, and only while the scheduler is running.
        if (running)
        {
            sendIfNotBusy(new ResultCallback2<byte[]>()
            {
                @Override
                public void onSuccess(byte[] result)
                {

                }

                @Override
                public void onError(DataError error)
                {
                }
            });

            // A config disabled since the last tick stops the scheduler and clears storage.
            if (!config.isEnabled())
            {
                setSendingEnabled(false);
            }
        }
    }

    @Override
    public void onError(Throwable t)
    {
    }

    public void dispatchUncaughtException(Thread thread, Throwable e)
    {
        if (errorHandler != null)
        {
            errorHandler.uncaughtException(thread, e);
        }
    }

    // --------------------------------------------

    public static class Builder
    {

        private Context context;
        private DataControllerConfig config;

        private EventStorage storage;
        private DataProcessor processor;
        private Requestor<byte[]> requestor;

        private Thread.UncaughtExceptionHandler errorHandler;

        public Builder setContext(Context context)
        {
            this.context = context;
            return this;
        }

        public Builder setConfig(DataControllerConfig config)
        {
            this.config = config;
            return this;
        }

        public Builder setStorage(EventStorage storage)
        {
            this.storage = storage;
            return this;
        }

        public Builder setProcessor(DataProcessor processor)
        {
            this.processor = processor;
            return this;
        }

        public Builder setRequestor(Requestor<byte[]> requestor)
        {
            this.requestor = requestor;
            return this;
        }

        public Builder setErrorHandler(Thread.UncaughtExceptionHandler errorHandler)
        {
            this.errorHandler = errorHandler;
            return this;
        }

        public DataController build()
        {

            // All collaborators, including the exception handler, are required.
            Validator.notNull(context, "Context");
            Validator.notNull(config, "Data Controller Config");
            Validator.notNull(config.getId(), "Id");
            Validator.notNull(storage, "Storage");
            Validator.notNull(processor, "Processor");
            Validator.notNull(requestor, "Requestor");
            Validator.notNull(errorHandler, "Uncaught Exception Handler");

            return new DataController(this);
        }
    }
}
