/*
 * Interface for a persistent queue of entries: insert with a status, trim, delete or fetch by id,
 * read all, or clear.
 */
package com.nornera.android.core.private_;

import java.util.List;

/**
 * A persistent event queue.
 */
public interface EventStorage {

    /**
     * Inserts the entry: 1 stored, 2 stored but a limit was reached, 3 not stored.
     */
    int getEventStatus(EventEntry entry);

    void trimEvents();

    void clear();

    void deleteEvents(List<String> ids);

    List<EventEntry> getEventsByIds(List<String> ids);

    List<EventEntry> getEvents(boolean includeValues);
}
