/*
 * Three ways of rounding millisecond call durations, all in integer arithmetic.
 */
package zenlano.androidapps.calltimerop.utils;

/**
 * Rounding of call durations given in milliseconds.
 */
public class DurationUtils {

    /**
     * Truncates to the second and adds one second: 61250 and 61000 both give 62000.
     */
    public static long toBillableDuration(long ms) {
        // Java's remainder keeps the sign of ms, so negative input truncates toward zero: -1500
        // gives 0.
        return ms - (ms % 1000) + 1000;
    }

    /**
     * Minutes used, a started minute counting as whole: 60000 gives 1, 60001 gives 2.
     */
    public static long toWholeMinutes(long ms) {
        // 0 gives 0. Values within 59999 of Long.MAX_VALUE overflow.
        return (ms + 59999) / 60000;
    }

    /**
     * Milliseconds rounded to the nearest whole second, still in milliseconds: 9499 gives 9000.
     */
    public static long roundToSecond(long ms) {
        // Halves round up: 9500 gives 10000.
        return (ms + 500) / 1000 * 1000;
    }
}
