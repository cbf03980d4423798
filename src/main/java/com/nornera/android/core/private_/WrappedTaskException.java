/*
 * Although it is a DataError, shouldReportUncaught() still returns true for it, so wrapped
 * failures escalate.
 */
package com.nornera.android.core.private_;

/**
 * Carries a throwable that is not a DataError out of a command.
 */
public class WrappedTaskException extends DataError {

    public WrappedTaskException(Throwable cause) {
        super(cause);
    }
}
