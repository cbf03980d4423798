/*
 * Formats dates as ISO-8601 timestamps in the default time zone and as ten-digit UTC hour keys.
 * All formatting goes through formatDate, which picks one of two copies of each formatter by
 * thread, so the main thread never waits on the lock that other threads take.
 */
package com.nornera.android.core.private_;

import android.annotation.SuppressLint;

import com.nornera.android.core.util.Validator;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateFormatter {

    /**
     * The non-main-thread copies are shared by every background caller, so formatDate guards them
     * with the class lock, because SimpleDateFormat keeps mutable state and is not thread-safe.
     */
    public static final SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", Locale.ENGLISH);
    private static final SimpleDateFormat isoFormatMainThread = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", Locale.ENGLISH);

    private static final SimpleDateFormat hourFormat = new SimpleDateFormat("yyyyMMddHH", Locale.ENGLISH);
    private static final SimpleDateFormat hourFormatMainThread = new SimpleDateFormat("yyyyMMddHH", Locale.ENGLISH);

    static {
        hourFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        hourFormatMainThread.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @SuppressLint("ObsoleteSdkInt")
    public static String formatIso(Date date) {
        String formatted = formatDate(date, isoFormat, isoFormatMainThread);
        // On older platforms the pattern yields an offset such as +0530, and the regex splits its
        // last four digits into +05:30.
        return !Validator.isAboveOrEqualsAndroid18() ?
                formatted.replaceAll("(\\d\\d)(\\d\\d)$", "$1:$2") : // inserts the colon into the zone offset on older platforms
                formatted;
    }

    public static String formatHour(long millis) {
        return formatDate(new Date(millis), hourFormat, hourFormatMainThread);
    }

    public long currentTime() {
        return System.currentTimeMillis();
    }

    /**
     * Built from currentTime, so a subclass that overrides currentTime changes both.
     */
    public Date currentDate() {
        return new Date(currentTime());
    }

    public static String formatDate(Date date, DateFormat formatter, DateFormat mainThreadFormatter) {
        String result;
        if (Validator.isMainThread()) {
            result = mainThreadFormatter.format(date);
        } else {
            synchronized (DateFormatter.class) {
                result = formatter.format(date);
            }
        }
        return result;
    }
}
