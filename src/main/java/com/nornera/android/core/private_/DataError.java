/*
 * Base unchecked error of the library; shouldReportUncaught() separates expected errors from the
 * ones to escalate.
 */
package com.nornera.android.core.private_;

/**
 * The library's error, delivered to callbacks.
 */
public class DataError extends RuntimeException {

    public DataError(String message) {
        super(message);
    }

    public DataError(Throwable cause) {
        super(cause);
    }

    public DataError(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Expected errors (DataErrors such as timeouts or rejections) stay with the callbacks;
     * anything else, also when wrapped, is passed on to the uncaught exception handler.
     */
    public static boolean shouldReportUncaught(Throwable t) {
        // For example, an IllegalStateException gives true, a TaskTimeoutException gives false,
        // and a WrappedTaskException gives true even though it is a DataError.
        return !(t instanceof DataError) || t instanceof WrappedTaskException;
    }
}
