/*
 * Delivers a payload within the timeout and reports the outcome through the callback; it may also
 * throw IOException.
 */
package com.nornera.android.core.private_;

import java.io.IOException;

/**
 * Sends one payload to the endpoint; handed in by the caller.
 */
public interface Requestor<T> {

    void send(ProcessedData data, long timeout, ResultCallback2<T> callback) throws IOException;
}
