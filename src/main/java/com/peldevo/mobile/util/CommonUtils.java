/*
 * Converts a "HH:mm" setting into epoch milliseconds for that minute on the current local date.
 */
package com.peldevo.mobile.util;

import java.util.Calendar;

public class CommonUtils {

    /**
     * Today's local wall-clock time at the given "HH:mm", in milliseconds since the epoch, with
     * seconds and milliseconds at zero. The result may already be in the past.
     */
    public static long getMilliSeconds(String time) {
        String[] parts = time.trim().split(":");
        int hour = Integer.parseInt(parts[0].trim());
        // A bare "7" has no minute part and gives 07:00. A non-numeric part makes parseInt throw
        // NumberFormatException.
        int minute = parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 0;

        // getInstance starts from now in the default time zone, so only the time of day changes
        // and the date stays today.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }
}
