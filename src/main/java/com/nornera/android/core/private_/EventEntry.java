/*
 * Holds one event (its timestamp, type and value map) plus the row id and stored byte size that
 * the store supplies when it reads rows back. Events built with the short constructor have row id
 * -1 and size 0, so in DataController's grouping they add nothing to a group's size. equals and
 * hashCode cover all five fields, so an event compares unequal to the same event read back from
 * storage.
 */
package com.nornera.android.core.private_;

import java.io.Serializable;
import java.util.Map;

public class EventEntry
{

    private long timestamp;
    private Map<String, Serializable> values;
    private String eventType;

    /*
     * Row id and binary size as read from the event store
     */
    private int rowId;
    private long binarySize;

    /**
     * The boxed Long is unboxed into a primitive field, so a null timestamp throws
     * NullPointerException here.
     */
    public EventEntry(Long timestamp, Map<String, Serializable> values, String eventType)
    {
        this.timestamp = timestamp;
        this.values = values;
        this.eventType = eventType;
        this.rowId = -1;
    }

    /**
     * The extended constructor should be used when the row id and the size are known before
     * hand.
     */

    public EventEntry(Long timestamp, Map<String, Serializable> values, String eventType, int rowId, long binarySize)
    {
        // Delegates first so the short constructor's defaults are in place, then overwrites the
        // row id and size.
        this(timestamp, values, eventType);
        this.rowId = rowId;
        this.binarySize  = binarySize;
    }


    public long getTimestamp()
    {
        return timestamp;
    }

    public String getEventType()
    {
        return eventType;
    }

    public Map<String, Serializable> getValues()
    {
        return values;
    }

    public int getRowId()
    {
        return rowId;
    }

    /**
     * Bytes of the serialized values as reported by the store; DataController sums these against
     * the max group size.
     */
    public long getBinarySize()
    {
        return binarySize;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        EventEntry that = (EventEntry) o;

        if (timestamp != that.timestamp)
        {
            return false;
        }
        if (rowId != that.rowId)
        {
            return false;
        }
        if (binarySize != that.binarySize)
        {
            return false;
        }
        if (values != null ? !values.equals(that.values) : that.values != null)
        {
            return false;
        }
        return eventType != null ? eventType.equals(that.eventType) : that.eventType == null;
    }

    @Override
    public int hashCode()
    {
        // Standard 31-multiplier hash over the fields that equals compares, folding the high and
        // low halves of each long together.
        int result = (int) (timestamp ^ (timestamp >>> 32));
        result = 31 * result + (int) (rowId ^ (rowId >>> 32));
        result = 31 * result + (int) (binarySize ^ (binarySize >>> 32));
        result = 31 * result + (values != null ? values.hashCode() : 0);
        result = 31 * result + (eventType != null ? eventType.hashCode() : 0);
        return result;
    }

    @Override
    public String toString()
    {
        return "EventEntry{" +
                "timestamp=" + timestamp +
                ", event=" + values +
                ", eventType='" + eventType + '\'' +
                ", rowId=" + rowId +
                ", binarySize=" + binarySize +
                '}';
    }
}
