/*
 * Read-only settings for one event channel: whether it runs, how often, grouping, and the size and
 * timeout limits.
 */
package com.nornera.android.core.private_;

/**
 * Settings of one event channel, handed in by the caller. Sizes are in bytes, times in ms.
 */
public interface DataControllerConfig {

    String getId();

    boolean isEnabled();

    long getInterval();

    boolean isGroupingEnabled();

    long getMaxGroupSize();

    long getMaxMobileSize();

    long getRequestTimeout();
}
