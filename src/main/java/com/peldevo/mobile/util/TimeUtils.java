/*
 * Turns a Unix-seconds timestamp into a relative Chinese label, or into a plain date, by comparing
 * it with the device clock at the moment of the call.
 */
package com.peldevo.mobile.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Display text for item and comment times, which are Unix seconds.
 */
public class TimeUtils {

    /**
     * Under a minute (or in the future) gives "刚刚", under an hour "n分钟前", under a day
     * "n小时前", and anything older the date as "yyyy-MM-dd". A time of 0 or less gives "".
     */
    public static String getTimeDisplay(long time) {
        if (time <= 0) {
            return "";
        }
        long millis = time * 1000;
        // Worked case: a time 90 seconds ago gives diffSeconds 90, which is past the first branch
        // and gives 90 / 60 = 1, so "1分钟前". A future time gives a negative value and lands in the
        // first branch.
        long diffSeconds = (System.currentTimeMillis() - millis) / 1000;
        if (diffSeconds < 60) {
            return "刚刚";
        } else if (diffSeconds < 60 * 60) {
            return (diffSeconds / 60) + "分钟前";
        } else if (diffSeconds < 24 * 60 * 60) {
            return (diffSeconds / (60 * 60)) + "小时前";
        }
        // A new SimpleDateFormat per call is never shared between threads, which matters because
        // the class is not thread-safe. It uses the default zone and locale.
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(millis));
    }
}
