/*
 * Formats a Date as "yyyy-MM-dd'T'HH:mm:ss" plus a numeric zone offset, always in GMT, using one
 * formatter built at class load.
 */
package com.fenvevo.readerlib.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimeUtils {

    private final static SimpleDateFormat mGMTFormatFull;

    static {
        mGMTFormatFull = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZ", Locale.US);
        mGMTFormatFull.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    public static String getGMTFormatFullDate(Date date) {
        return mGMTFormatFull.format(date);
    }
}
