package com.belratro.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ApplicationUtils {

    /**
     * The date as SQLite reads it ("yyyy-MM-dd HH:mm:ss", UTC like julianday('now')).
     */
    public static String date4Sql(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }
}
