/*
 * Robolectric tests for DataController's storing and sending path. Each test builds a controller
 * over a real EventStore. The processor joins the events' "type" values into one string, and the
 * requestor records that string or rejects it depending on a switch. The tests check periodic
 * flushes in size-limited groups, how events are split into groups, that a rejected or unreadable
 * group stays stored, and that later sends still work.
 */
package com.nornera.android.core.private_;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DataControllerTest {

    /**
     * Synchronized because the requestor appends from the controller's sending thread while the
     * test thread reads.
     */
    private final List<String> sent = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Volatile so flipping it on the test thread is seen by the requestor on another thread.
     */
    private volatile boolean accept = true;
    private EventStore storage;

    /**
     * Builds a fresh store and controller with the given flush interval, grouping switch and group
     * size limit. The store holds up to 100 events with no size limit.
     */
    private DataController controller(final long interval, final boolean grouping, final long maxGroupSize) {
        storage = new EventStore.Builder().setMaxCount(100).setMaxSize(Long.MAX_VALUE)
                .setDatabaseManager(new DatabaseManager(RuntimeEnvironment.getApplication(), "dc.db", null, 1, null)).build();
        DataControllerConfig config = new DataControllerConfig() {
            public String getId() { return "test"; }
            public boolean isEnabled() { return true; }
            public long getInterval() { return interval; }
            public boolean isGroupingEnabled() { return grouping; }
            public long getMaxGroupSize() { return maxGroupSize; }
            public long getMaxMobileSize() { return 1 << 20; }
            public long getRequestTimeout() { return 1000; }
        };
        return new DataController.Builder().setContext(RuntimeEnvironment.getApplication()).setConfig(config)
                .setStorage(storage)
                .setProcessor(entries -> {
                    StringBuilder types = new StringBuilder();
                    for (EventEntry e : entries) {
                        types.append(e.getValues().get("type"));
                    }
                    return new ProcessedData(types.toString().getBytes());
                })
                .setRequestor((data, timeout, callback) -> {
                    if (accept) {
                        sent.add(new String(data.getData()));
                        callback.onSuccess(data.getData());
                    } else {
                        callback.onError(new DataError("rejected"));
                    }
                })
                .setErrorHandler((t, e) -> { })
                .build();
    }

    /**
     * Builds an event with no values and an explicit size. The tests read its id back as the time,
     * so time doubles as id.
     */
    private static EventEntry sized(long time, String type, long size) {
        return new EventEntry(time, null, type, (int) time, size);
    }

    /**
     * Stores one event of type "z" with a callback, and returns a latch that opens on success or
     * error. The tests show that this call triggers a send whose outcome reaches the callback.
     */
    private static CountDownLatch storeQuiet(DataController dc, final List<DataError> errors) {
        final CountDownLatch done = new CountDownLatch(1);
        dc.store(EventStoreTest.event(9, "z"), true, new ResultCallback2<byte[]>() {
            public void onSuccess(byte[] result) { done.countDown(); }
            public void onError(DataError error) { errors.add(error); done.countDown(); }
        });
        return done;
    }

    @Test
    public void storedEventsAreFlushedPeriodicallyInGroups() throws Exception {
        // The limit is twice one serialized event's size, so exactly two events fit in a group.
        DataController dc = controller(100, true, 2 * Serializer.serialize(EventStoreTest.event(1, "a").getValues()).length);
        String[] types = {"a", "b", "c", "d", "e"};
        for (int i = 0; i < types.length; i++) {
            dc.store(EventStoreTest.event(i, types[i]));
        }
        // Polls for up to five seconds until all five events are stored, reading the store off the
        // main thread.
        for (int i = 0; i < 50 && EventStoreTest.offMain(() -> storage.getEvents(false).size()) < types.length; i++) {
            Thread.sleep(100);
        }
        // Waits three intervals while sending is still off, to show that nothing goes out before
        // setSendingEnabled(true).
        Thread.sleep(300);
        assertTrue(sent.isEmpty());
        dc.setSendingEnabled(true);
        for (int i = 0; i < 50 && sent.size() < 3; i++) {
            Thread.sleep(100);
        }
        dc.setSendingEnabled(false);
        // Five events with room for two per group give "ab", "cd", "e", sent in storage order.
        assertEquals(Arrays.asList("ab", "cd", "e"), sent);
        // Every group succeeded, so every event was removed from storage.
        assertEquals(0, (int) EventStoreTest.offMain(() -> storage.getEvents(false).size()));
    }

    @Test
    public void groupsCloseBeforeTheSizeIsExceeded() {
        List<EventEntry> entries = Arrays.asList(sized(1, "a", 60), sized(2, "b", 50), sized(3, "c", 30));
        // With a limit of 100: 60 + 50 = 110 is over the limit, so the first group closes after
        // event 1, and 50 + 30 = 80 fits. Event 1 alone at 60 over a limit of 10 still forms its
        // own group. With grouping off, all events go in one group whatever their sizes.
        assertEquals("[[1], [2, 3]]", controller(0, true, 100).groupEventIds(entries).toString());
        assertEquals("[[1]]", controller(0, true, 10).groupEventIds(entries.subList(0, 1)).toString());
        assertEquals("[[1, 2, 3]]", controller(0, false, 100).groupEventIds(entries).toString());
    }

    @Test
    public void rejectedGroupStaysStoredAndErrorReachesCaller() throws Exception {
        // With grouping off and no interval, only storeQuiet's explicit sends run.
        DataController dc = controller(0, false, 0);
        accept = false;
        List<DataError> errors = new ArrayList<>();
        assertTrue(storeQuiet(dc, errors).await(5, TimeUnit.SECONDS));
        assertEquals("rejected", errors.get(0).getMessage());
        // The rejected event is still stored.
        assertEquals(1, (int) EventStoreTest.offMain(() -> storage.getEvents(false).size()));

        accept = true;
        errors.clear();
        assertTrue(storeQuiet(dc, errors).await(5, TimeUnit.SECONDS));
        assertTrue(errors.isEmpty());
        // The retry sends the kept event and the new one together as "zz", then empties the store.
        assertEquals(Collections.singletonList("zz"), sent);
        assertEquals(0, (int) EventStoreTest.offMain(() -> storage.getEvents(false).size()));
    }

    @Test
    public void unreadableGroupFailsTheSendAndLaterSendsStillRun() throws Exception {
        DataController dc = controller(0, false, 0);
        // The proxy answers getEventsByIds with null and passes every other call to the real
        // store, so the group can be found but not read.
        dc.storage = (EventStorage) Proxy.newProxyInstance(EventStorage.class.getClassLoader(), new Class<?>[]{EventStorage.class},
                (proxy, method, args) -> method.getName().equals("getEventsByIds") ? null : method.invoke(storage, args));
        List<DataError> errors = new ArrayList<>();
        assertTrue(storeQuiet(dc, errors).await(5, TimeUnit.SECONDS));
        // The unreadable group reaches the caller as exactly one error.
        assertEquals(1, errors.size());

        dc.storage = storage;
        errors.clear();
        assertTrue(storeQuiet(dc, errors).await(5, TimeUnit.SECONDS));
        // "zz" shows that the first event stayed stored through the failure and went out with the
        // second.
        assertEquals(Collections.singletonList("zz"), sent);
    }
}
