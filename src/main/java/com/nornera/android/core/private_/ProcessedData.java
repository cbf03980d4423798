/*
 * Holds the payload bytes; the array is stored and returned as the same reference, without
 * copying.
 */
package com.nornera.android.core.private_;

/**
 * The payload a DataProcessor made for a Requestor.
 */
public class ProcessedData {

    private final byte[] data;

    public ProcessedData(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
