/*
 * Robolectric tests for EventStore. They cover the status returned when an event is stored,
 * trimming the oldest events first (with or without type groups), and a DatabaseManager whose
 * first table creation fails. Store calls run through offMain, and a stats listener records what
 * each trim reports.
 */
package com.nornera.android.core.private_;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class EventStoreTest {

    /**
     * Filled by the store's listener, once per report.
     */
    private final List<DatabaseStats> stats = new ArrayList<>();

    /**
     * Runs the call on a fresh single-thread executor and blocks for its result. Exceptions come
     * back wrapped in ExecutionException.
     */
    static <T> T offMain(Callable<T> call) throws Exception {
        return Executors.newSingleThreadExecutor().submit(call).get();
    }

    /**
     * Builds a store over events.db with a count limit, no size limit and optional type groups,
     * reporting stats into the list above.
     */
    private EventStore store(int maxCount, List<List<String>> groups) {
        DatabaseManager manager = new DatabaseManager(RuntimeEnvironment.getApplication(), "events.db", null, 1, null);
        return new EventStore.Builder().setMaxCount(maxCount).setMaxSize(Long.MAX_VALUE)
                .setEventTypeGroups(groups).setDatabaseManager(manager).setListener(stats::add).build();
    }

    /**
     * Builds an event whose values map holds its type under "type".
     */
    static EventEntry event(long time, String type) {
        return new EventEntry(time, Collections.<String, Serializable>singletonMap("type", type), type);
    }

    /**
     * Lists the stored events as timestamp plus type, for example "3a". The list is sorted so
     * order of storage doesn't matter. String sorting matches number order only for single-digit
     * times.
     */
    private static List<String> remaining(EventStore store) {
        List<String> result = new ArrayList<>();
        for (EventEntry e : store.getEvents(true)) {
            result.add(e.getTimestamp() + e.getEventType());
        }
        Collections.sort(result);
        return result;
    }

    @Test
    public void statusIsOneBelowLimitTwoAtLimitThreeWhenNotStored() throws Exception {
        final EventStore store = store(2, null);
        assertEquals(Arrays.asList(1, 2, 3), offMain(() -> {
            // The first event leaves the store below its limit of 2 and gives 1. The second
            // reaches the limit and gives 2.
            int first = store.getEventStatus(event(1, "a"));
            int second = store.getEventStatus(event(2, "a"));
            // Dropping the table makes the next insert fail, which yields status 3.
            store.databaseManager.open().execSql(EventStore.DROP_TABLE_SQL);
            return Arrays.asList(first, second, store.getEventStatus(event(3, "a")));
        }));
    }

    @Test
    public void trimDropsHalfOldestFirstAndReportsStats() throws Exception {
        final EventStore store = store(4, null);
        assertEquals(Arrays.asList("3a", "4a", "5a"), offMain(() -> {
            // Five events go over the limit of 4, inserted out of time order.
            for (long t : new long[]{3, 1, 5, 2, 4}) {
                store.getEventStatus(event(t, "a"));
            }
            store.trimEvents();
            // Events 1 and 2 are dropped although they were inserted second and fourth, so
            // trimming goes by timestamp.
            return remaining(store);
        }));
        // The listener fires once in this sequence, with status 2 and counts 5 before and 3 after.
        assertEquals(1, stats.size());
        assertEquals(2, stats.get(0).getStatus());
        assertEquals(5, stats.get(0).getEventCountBefore());
        assertEquals(3, stats.get(0).getEventCountAfter());
    }

    @Test
    public void trimByTypeGroupsDropsUngroupedThenLaterGroups() throws Exception {
        final EventStore store = store(4, Arrays.asList(Collections.singletonList("a"), Collections.singletonList("b")));
        // Times 1 to 5 carry types a, a, b, c, a. Two events are removed: first the ungrouped c,
        // then the b of the later group. The a events of the first group all stay.
        assertEquals(Arrays.asList("1a", "2a", "5a"), offMain(() -> {
            String[] types = {"a", "a", "b", "c", "a"};
            for (int i = 0; i < types.length; i++) {
                store.getEventStatus(event(i + 1, types[i]));
            }
            store.trimEvents();
            return remaining(store);
        }));
    }

    @Test
    public void trimBelowLimitKeepsEverything() throws Exception {
        final EventStore store = store(4, null);
        // Two events under a limit of 4 are not trimmed.
        assertEquals(2, (int) offMain(() -> {
            store.getEventStatus(event(1, "a"));
            store.getEventStatus(event(2, "a"));
            store.trimEvents();
            return store.getEvents(false).size();
        }));
    }

    @Test
    public void failedFirstOpenIsRetriedByTheNextOpen() throws Exception {
        final DatabaseManager manager = new DatabaseManager(RuntimeEnvironment.getApplication(), "retry.db", null, 1, null);
        final AtomicInteger creates = new AtomicInteger();
        manager.setListener(new DatabaseListener() {
            public void onCreate(DatabaseHelper db) {
                // Only the first onCreate fails. Later calls create the table.
                if (creates.getAndIncrement() == 0) {
                    throw new IllegalStateException("create failed");
                }
                db.execSql(EventStore.CREATE_TABLE_SQL);
            }
            public void onUpgrade(DatabaseHelper db, int oldVersion, int newVersion) { }
            public void onDowngrade(DatabaseHelper db, int oldVersion, int newVersion) { }
        });
        // A failed open returns null instead of throwing.
        assertNull(offMain(manager::open));
        // The next open runs onCreate again, and this time it succeeds.
        assertTrue(offMain(() -> manager.open().isOpen()));
    }
}
