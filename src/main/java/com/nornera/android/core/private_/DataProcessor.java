/*
 * Converts a batch of stored entries into one byte payload; I/O failures surface as IOException.
 */
package com.nornera.android.core.private_;

import java.io.IOException;
import java.util.List;

/**
 * Turns a group of stored events into one payload; handed in by the caller.
 */
public interface DataProcessor {

    ProcessedData process(List<EventEntry> entries) throws IOException;
}
