/*
 * Immutable summary of one trim run, filled through the Builder and read through getters or
 * toString(). The private constructor copies the Builder's fields once, so later changes to the
 * Builder do not affect an instance already built. Any field that was never set stays 0 or null.
 */
package com.nornera.android.core.private_;

/**
 * Report of one trim run: status 2 when the trim ran, 5 on error; row counts and database file
 * size before and after.
 */
public class DatabaseStats {

    private final int status;
    private final String databaseName;
    private final int version;
    private final long eventCountBefore;
    private final long sizeBefore;
    private final long eventCountAfter;
    private final long sizeAfter;

    private DatabaseStats(Builder b) {
        status = b.status;
        databaseName = b.databaseName;
        version = b.version;
        eventCountBefore = b.eventCountBefore;
        sizeBefore = b.sizeBefore;
        eventCountAfter = b.eventCountAfter;
        sizeAfter = b.sizeAfter;
    }

    public int getStatus() {
        return status;
    }

    public long getEventCountBefore() {
        return eventCountBefore;
    }

    public long getEventCountAfter() {
        return eventCountAfter;
    }

    @Override
    public String toString() {
        // For example, status 2, name events, version 3, 120 to 80 rows and 40960 to 32768 bytes
        // print as DatabaseStats{status=2, database=events v3, events 120 -> 80, bytes 40960 ->
        // 32768}.
        return "DatabaseStats{status=" + status + ", database=" + databaseName + " v" + version
                + ", events " + eventCountBefore + " -> " + eventCountAfter
                + ", bytes " + sizeBefore + " -> " + sizeAfter + '}';
    }

    /**
     * Setters return this so they can be chained; build() may be called more than once, and each
     * call yields a separate snapshot.
     */
    public static class Builder {
        private int status;
        private String databaseName;
        private int version;
        private long eventCountBefore;
        private long sizeBefore;
        private long eventCountAfter;
        private long sizeAfter;

        public Builder setStatus(int status) {
            this.status = status;
            return this;
        }

        public Builder setDatabaseName(String databaseName) {
            this.databaseName = databaseName;
            return this;
        }

        public Builder setVersion(int version) {
            this.version = version;
            return this;
        }

        public Builder setEventCountBefore(long eventCountBefore) {
            this.eventCountBefore = eventCountBefore;
            return this;
        }

        public Builder setSizeBefore(long sizeBefore) {
            this.sizeBefore = sizeBefore;
            return this;
        }

        public Builder setEventCountAfter(long eventCountAfter) {
            this.eventCountAfter = eventCountAfter;
            return this;
        }

        public Builder setSizeAfter(long sizeAfter) {
            this.sizeAfter = sizeAfter;
            return this;
        }

        /**
         * Values never set build as 0 or null, so a status left unset reads as 0, which is neither
         * 2 nor 5.
         */
        public DatabaseStats build() {
            return new DatabaseStats(this);
        }
    }
}
