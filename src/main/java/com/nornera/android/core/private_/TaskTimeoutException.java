/*
 * Because it is a DataError, shouldReportUncaught() keeps it with the callbacks.
 */
package com.nornera.android.core.private_;

/**
 * A step ran past its time budget.
 */
public class TaskTimeoutException extends DataError {

    public TaskTimeoutException(String message) {
        super(message);
    }
}
