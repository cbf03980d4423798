/*
 * Stores events in one SQLite table and keeps them within a row-count and file-size budget. Each
 * write, read and delete opens the database through DatabaseManager, runs its SQL through
 * DatabaseHelper, and releases it; most public methods are synchronized on the store, so these
 * steps do not interleave within it. getEventStatus inserts an event and reports 1 while both
 * limits hold, 2 once either limit is reached, and 3 when the insert fails. trimEvents then
 * deletes half the rows, either oldest first or by type-group priority, and reports
 * before-and-after statistics to the listener. SQL text is assembled by the builder methods at the
 * end.
 */
package com.nornera.android.core.private_;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.nornera.android.core.log.LogFactory;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EventStore implements EventStorage, DatabaseListener
{
    public static final String TABLE_NAME = "events";

    static final String ID_COLUMN = "_id";
    static final String TIMESTAMP_COLUMN = "timestamp";
    static final String VALUES_COLUMN = "event_values";
    static final String TYPE_COLUMN = "event_type";
    static final String SIZE_COLUMN = "byte_size";

    /**
     * Created on the first open and after every version change; byte_size is not a stored column,
     * because the summary query computes it as length(event_values).
     */
    static final String CREATE_TABLE_SQL =
            "CREATE TABLE "
            + TABLE_NAME
            + "("
            + ID_COLUMN + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + TIMESTAMP_COLUMN + " INTEGER, "
            + VALUES_COLUMN +" BLOB, " +
            TYPE_COLUMN +" TEXT);";

    static final String DROP_TABLE_SQL = "DROP TABLE IF EXISTS " + TABLE_NAME;

    private static final String TAG = LogFactory.getTag(EventStore.class);


    /**
     * Checked after each insert: maxCount against the number of rows, maxSize against the bytes of
     * the database file.
     */
    private int maxCount;
    private long maxSize;
    /**
     * Ordered lists of event types used by trimming; when set, events in earlier groups are kept
     * longest.
     */
    private List<List<String>> eventTypeGroups;
    private Listener listener;

    public DatabaseManager databaseManager;

    private Clock clock;

    private EventStore(Builder builder)
    {
        this.eventTypeGroups = builder.eventTypeGroups;
        this.maxCount = builder.maxCount;
        this.maxSize = builder.maxSize;
        this.databaseManager = builder.databaseManager;
        // Registers for the helper's create, upgrade and downgrade callbacks before any open, so
        // the first open creates the table.
        this.databaseManager.setListener(this);
        this.clock = builder.clock;
        this.listener = builder.listener;
    }

    @Override
    public synchronized int getEventStatus(EventEntry entry)
    {
        // The insert happens first, so the status includes this event; with maxCount 100, the
        // insert that makes 100 rows already returns 2.
        boolean success = insertEvent(entry);

        if (!success)
        {
            return 3;
        }

        return (getEventCount() < maxCount && getTotalSize() < maxSize) ?
                1 : 2;
    }

    @Override
    public synchronized void trimEvents()
    {
        // Status 2 is reported unless the trim throws, in which case it becomes 5.
        DatabaseStats.Builder statsBuilder = new DatabaseStats.Builder()
                .setStatus(2);

        if(listener != null)
        {
            collectStats(statsBuilder);
        }
        try
        {
            DatabaseHelper helper = databaseManager.open();
            if(helper == null)
            {
                return;
            }

            long count = helper.countRows(TABLE_NAME);
            long bytes = helper.getDatabaseSize();

            // Trims only when a limit is exceeded, not merely reached, and deletes half the
            // current rows in one statement; 201 rows against a max of 200 deletes 100.
            if(count > maxCount || bytes > maxSize)
            {
                long halfCount = count/2;
                String trimQuery;

                // Type-group priority is used whenever a non-empty group list is set; otherwise
                // the oldest events go first.
                if (eventTypeGroups != null && eventTypeGroups.size() > 0)
                {
                    trimQuery = buildTrimByTypeQuery(halfCount);
                }
                else
                {
                    trimQuery = buildTrimQuery(halfCount);
                }

                helper.execSql(trimQuery);
            }

            databaseManager.release();
        }
        catch(Throwable t)
        {
            if(listener != null)
            {
                statsBuilder.setStatus(5);
            }
            databaseManager.handleError(t);
        }
        finally
        {
            if(listener != null)
            {
                // Finally block is being used to guarantee that the trim stats are collected
                // even if there's a return statement or exception in the try block.
                collectPostStats(statsBuilder);
                listener.onStats(statsBuilder.build());
            }
        }

    }

    @Override
    public synchronized void clear()
    {
        try
        {
            deleteAllEvents();
        }
        catch(Throwable e)
        {
            databaseManager.handleError(e);
        }
    }

    /**
     * Called after a group is sent successfully, so it removes the rows that were just sent.
     */
    @Override
    public synchronized void deleteEvents(List<String> ids)
    {
        try
        {
            DatabaseHelper helper = databaseManager.open();
            if(helper != null)
            {
                // Ids are joined directly into the IN list, so they must be numeric row ids like
                // those groupEventIds produces.
                helper.execSql(buildDeleteByIdsQuery(ids));
            }
            databaseManager.release();

        }
        catch(Throwable e)
        {
            Log.e(TAG, e.getLocalizedMessage());
            databaseManager.handleError(e);
        }
    }

    /**
     * Reads the full rows of one group, values included, in timestamp order.
     */
    @Override
    public synchronized List<EventEntry> getEventsByIds(List<String> ids)
    {
        return readEvents(queryEventsByIds(ids));
    }

    @Override
    public synchronized List<EventEntry> getEvents(boolean includeValues)
    {
        // Without values, only the timestamp, id and blob length are read, which is enough for
        // grouping; the full rows are read later, group by group, by id.
        return readEvents(includeValues ? queryAllEvents() : querySummaries());
    }

    /**
     * Turns each cursor row into an EventEntry from whichever columns the query returned, and
     * always closes the cursor. A null cursor gives an empty list, while a failure on any row
     * gives null instead of a partial list; sendGroup reports null as an unreadable group.
     */
    private List<EventEntry> readEvents(Cursor cursor)
    {
        List<EventEntry> result = new ArrayList<>();
        try
        {
            if(cursor != null)
            {
                int timestampIndex = cursor.getColumnIndex(TIMESTAMP_COLUMN);
                int valuesIndex = cursor.getColumnIndex(VALUES_COLUMN);
                int typeIndex = cursor.getColumnIndex(TYPE_COLUMN);
                int idIndex = cursor.getColumnIndex(ID_COLUMN);
                int sizeIndex = cursor.getColumnIndex(SIZE_COLUMN);

                while (cursor.moveToNext())
                {
                    String eventType = typeIndex > -1 ? cursor.getString(typeIndex) : null;
                    long timestamp = timestampIndex > -1 ? cursor.getLong(timestampIndex) : 0;

                    byte[] values = valuesIndex > -1 ? cursor.getBlob(valuesIndex) : null;
                    int eventId = idIndex > -1 ? cursor.getInt(idIndex) : -1;
                    // Summary rows carry no blob, so their size comes from the byte_size column;
                    // full rows use the length of the blob itself.
                    int byteSize = sizeIndex > -1 && values == null ? cursor.getInt(sizeIndex) : values.length;

                    Map<String, Serializable> valueMap = null;
                    Object decoded = null;
                    if (values != null)
                    {
                        // Values were written by Serializer.serialize in toContentValues; anything
                        // that does not decode to a Map leaves the entry with null values.
                        decoded = Serializer.deserialize(values);
                    }
                    if (decoded instanceof Map)
                    {
                        valueMap = (Map<String, Serializable>) decoded;
                    }

                    result.add(
                            new EventEntry(
                                    timestamp,
                                    valueMap,
                                    eventType,
                                    eventId,
                                    byteSize
                            )
                    );

                }
            }

        }
        catch(Throwable e)
        {
            result = null;
            databaseManager.handleError(e);
        }
        finally
        {
            if(cursor != null)
                cursor.close();
        }


        return result;
    }

    /**
     * Runs inside the helper's first open, and again after recreateTable drops the table. A
     * failure is reported rather than thrown, so the open still succeeds even when no table was
     * created.
     */
    @Override
    public synchronized void onCreate(DatabaseHelper database)
    {
        try
        {
            database.execSql(CREATE_TABLE_SQL);
        }
        catch(Throwable e)
        {
            databaseManager.handleError(e);
        }
    }

    @Override
    public synchronized void onUpgrade(DatabaseHelper db, int oldVersion, int newVersion)
    {
        recreateTable(db);
    }

    /**
     * We treat an upgrade and a downgrade in the same way.
     */
    @Override
    public synchronized void onDowngrade(DatabaseHelper db, int oldVersion, int newVersion)
    {
        recreateTable(db);
    }

    /**
     * Drops and recreates the table, discarding every stored event, so no data is migrated on a
     * version change in either direction.
     */
    private void recreateTable(DatabaseHelper db)
    {
        try
        {
            db.execSql(DROP_TABLE_SQL);
            onCreate(db);
        }
        catch(Throwable e)
        {
            databaseManager.handleError(e);
        }
    }

    private void deleteAllEvents()
    {
        DatabaseHelper helper = databaseManager.open();
        if(helper != null)
        {
            helper.execSql(buildDeleteAllQuery());
        }
        databaseManager.release();
    }

    /**
     * Succeeds only when SQLite returns a positive row id; a failed open or insert gives false,
     * which getEventStatus maps to 3.
     */
    private boolean insertEvent(EventEntry event)
    {
        boolean successful = false;
        try
        {
            DatabaseHelper helper = databaseManager.open();
            if(helper != null)
            {
                long id = helper.insertRow(TABLE_NAME, toContentValues(event));
                databaseManager.release();

                successful = id > 0;

            }

        }
        catch(Throwable e)
        {
            databaseManager.handleError(e);
        }

        return successful;
    }

    /**
     * Returns -1 when the database cannot be opened or counted.
     */
    private long getEventCount()
    {
        long count = -1;
        try
        {
            DatabaseHelper helper = databaseManager.open();
            if(helper != null)
            {
                count = helper.countRows(TABLE_NAME);
                databaseManager.release();
            }
        }
        catch (Throwable e)
        {
            databaseManager.handleError(e);
        }

        return count;
    }

    /**
     * File size in bytes, or -1 on failure; this is the figure getEventStatus compares with
     * maxSize.
     */
    long getTotalSize()
    {
        long size = -1;
        try
        {
            DatabaseHelper helper = this.databaseManager.open();
            if(helper != null)
            {
                size = helper.getDatabaseSize();
                this.databaseManager.release();
            }
        }
        catch (Throwable e)
        {
            this.databaseManager.handleError(e);
        }

        return size;
    }


    private ContentValues toContentValues(EventEntry event) throws IOException
    {
        ContentValues values = new ContentValues();
        values.put(TIMESTAMP_COLUMN, event.getTimestamp());
        values.put(TYPE_COLUMN, event.getEventType());
        // All values are stored as one serialized blob, and its length later becomes the entry's
        // binary size.
        values.put(VALUES_COLUMN, Serializer.serialize(event.getValues()));
        return values;
    }

    /**
     * Returns null when the open fails, which readEvents treats as no events.
     */
    private Cursor queryAllEvents()
    {
        Cursor cursor = null;
        DatabaseHelper helper = this.databaseManager.open();

        if(helper != null)
        {

            cursor = helper.queryTable(EventStore.TABLE_NAME);
            this.databaseManager.release();
        }

        return cursor;
    }

    private Cursor queryEventsByIds(List<String> ids)
    {
        Cursor cursor = null;
        DatabaseHelper helper = this.databaseManager.open();

        if(helper != null)
        {
            cursor = helper.rawQuery(buildQueryByIds(ids));
            this.databaseManager.release();
        }

        return cursor;
    }

    private Cursor querySummaries()
    {
        Cursor c = null;
        DatabaseHelper helper = this.databaseManager.open();

        if(helper != null)
        {
            c = helper.rawQuery(buildSummaryQuery());
            this.databaseManager.release();
        }
        return c;
    }

    /**
     * Fills the before-trim half of the statistics; it runs only when a listener is set.
     */
    private void collectStats(DatabaseStats.Builder builder)
    {
        try
        {
            DatabaseHelper helper = databaseManager.open();
            if(helper != null)
            {
                builder
                        .setDatabaseName(helper.getDatabaseName())
                        .setVersion(helper.getVersion())
                        .setEventCountBefore(helper.countRows(TABLE_NAME))
                        .setSizeBefore(helper.getDatabaseSize());

                databaseManager.release();
            }
        }
        catch(Throwable t)
        {
            // stats collection failures are ignored
        }
    }

    /**
     * Changes the priority used by later trims; a null or empty list makes trims fall back to
     * oldest first.
     */
    public void setEventTypeGroups(List<List<String>> eventTypeGroups)
    {
        this.eventTypeGroups = eventTypeGroups;
    }

    private void collectPostStats(DatabaseStats.Builder builder)
    {
        try
        {
            DatabaseHelper helper = databaseManager.open();
            if(helper != null)
            {
                builder
                        .setEventCountAfter(helper.countRows(TABLE_NAME))
                        .setSizeAfter(helper.getDatabaseSize());

                databaseManager.release();
            }
        }
        catch(Throwable t)
        {
            // stats collection failures are ignored
        }
    }

    /**
     * Ordered by timestamp so that groups built from the result keep their events in time order;
     * the blob itself is not read, only its length.
     */
    String buildSummaryQuery()
    {
        return "SELECT " +
                TIMESTAMP_COLUMN + ", " +
                ID_COLUMN + ", " +
                "length(" +VALUES_COLUMN + ") as " + SIZE_COLUMN +
                " from " + TABLE_NAME +
                " ORDER BY " + TIMESTAMP_COLUMN + ";";
    }

    String buildQueryByIds(List<String> ids)
    {
        return "SELECT * FROM " +
                TABLE_NAME +
                " WHERE " + ID_COLUMN + " IN (" +
                join(ids, ",") + ")" +
                " ORDER BY " + TIMESTAMP_COLUMN + ";";
    }

    /**
     * Deletes the count rows with the smallest timestamps; count 100 removes the 100 oldest
     * events.
     */
    String buildTrimQuery(long count)
    {
        String subQuery = "SELECT ROWID FROM " + TABLE_NAME + " ORDER BY " + TIMESTAMP_COLUMN + " ASC LIMIT " + count;
        return "DELETE FROM " + TABLE_NAME + " WHERE ROWID IN (" + subQuery + ");";
    }

    /**
     * Returns a query that deletes up to count events, removing first the events that match
     * no type group and then the events of the later groups before the earlier ones.
     *
     * @param count the maximum number of rows to delete
     * @return the delete query
     */
    String buildTrimByTypeQuery(long count)
    {
        // With groups [[a],[b]] the order is CASE WHEN event_type='a' THEN 0 WHEN event_type='b'
        // THEN 1 ELSE 2 END DESC, so rows of other types (rank 2) are deleted first, then b rows,
        // and a rows last; rows with equal rank have no set order.
        String subQuery = "SELECT ROWID FROM " + TABLE_NAME + " ORDER BY CASE";
        for (int i = 0; i < eventTypeGroups.size(); i++)
        {
            subQuery += " WHEN " + buildTypeClause(eventTypeGroups.get(i), false) + " THEN " + i;
        }
        subQuery += " ELSE " + eventTypeGroups.size() + " END DESC LIMIT " + count;
        return "DELETE FROM " + TABLE_NAME + " WHERE ROWID IN (" + subQuery + ");";
    }

    String buildTypeClause(List<String> types, boolean useNot)
    {
        return buildClause(types, TYPE_COLUMN, useNot, true);
    }

    /**
     * Builds an OR of equality tests: keys [a, b] on event_type give event_type='a' OR
     * event_type='b'; an empty list gives an empty string.
     */
    String buildClause(List<String> keys, String column, boolean useNot, boolean escapeStrings)
    {
        String clause = "";
        for (int i = 0; i < keys.size(); i++)
        {
            String key = keys.get(i);
            if (i != 0)
            {
                clause += " OR ";
            }
            clause += (column + "=" + quoteIf(key, escapeStrings));
        }

        if (useNot)
        {
            clause = "!(" + clause + ")";
        }
        return clause;
    }

    String quoteIf(String key, boolean escapeStrings)
    {
        if (escapeStrings)
        {
            // single quotes inside the literal are doubled so they cannot end it
            String escaped = key != null ? key.replace("'", "''") : null;
            return "'"+ escaped + "'";
        }
        return key;
    }

    /**
     * Puts glue only between elements: [3, 7, 9] with "," gives 3,7,9, and an empty list gives an
     * empty string.
     */
    String join(List<String> list, String glue)
    {
        String result = "";
        for(int i = 0; i < list.size(); i++)
        {
            result += list.get(i);
            if(i < list.size() -1) result += glue;
        }

        return result;
    }

    String buildDeleteAllQuery()
    {
        return "DELETE FROM " + TABLE_NAME + ";";
    }

    String buildDeleteByIdsQuery(List<String> ids)
    {
        return "DELETE FROM " + EventStore.TABLE_NAME + " WHERE " + ID_COLUMN + " IN (" +
                join(ids, ",") + ");";
    }

    public static class Builder
    {

        private int maxCount;
        private long maxSize;
        private List<List<String>> eventTypeGroups;
        private DatabaseManager databaseManager;
        private Clock clock;
        private Listener listener;

        public Builder setMaxCount(int maxCount)
        {
            this.maxCount = maxCount;
            return this;
        }

        public Builder setMaxSize(long maxSize)
        {
            this.maxSize = maxSize;
            return this;
        }

        public Builder setEventTypeGroups(List<List<String>> eventTypeGroups)
        {
            this.eventTypeGroups = eventTypeGroups;
            return this;
        }


        public Builder setDatabaseManager(DatabaseManager databaseManager)
        {
            this.databaseManager = databaseManager;
            return this;
        }

        public Builder setClock(Clock clock)
        {
            this.clock = clock;
            return this;
        }


        public Builder setListener(Listener listener)
        {
            this.listener = listener;
            return this;
        }


        /**
         * Performs no checks. The database manager must be set, because the constructor calls
         * setListener on it. Limits left unset stay 0, which makes every successful insert report
         * 2.
         */
        public EventStore build()
        {
            return new EventStore(this);
        }
    }

    /**
     * Receives one DatabaseStats per trimEvents call, whether that call trimmed, returned early or
     * failed.
     */
    public interface Listener
    {
        void onStats(DatabaseStats stats);
    }

    public void setListener(Listener listener)
    {
        this.listener = listener;
    }
}
