/*
 * Lets the host app receive the errors the library reports, with their source and whether they
 * were fatal.
 */
package com.nornera.android.core.log;

/**
 * Supplied by the library's caller: receives the throwables the library reports.
 */
public interface Logger {

    void log(String tag, Throwable throwable, Enum<?> source, boolean fatal);
}
