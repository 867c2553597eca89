/*
 * Static date helpers: pattern formatters and an end-of-day shift.
 */
package com.evtavan.opencms.modules.subscription.util;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class FormatUtils {

    public static final String DEF_DATE_TIME_FORMAT = "dd.MM.yyyy HH:mm";
    public static final String DEF_DATE_FORMAT = "dd.MM.yyyy";
    
    /**
     * Returns a new SimpleDateFormat on each call, so callers never share one mutable instance.
     */
    public static Format getDateFormat(String format) {
        return new SimpleDateFormat(format);
    }

    /**
     * Adds one millisecond short of a full day, so a midnight input becomes 23:59:59.999 of that
     * same day.
     */
    public static Date incDay(Date date){
        GregorianCalendar dateHandler = new GregorianCalendar();
        dateHandler.setTime(date);
        dateHandler.add(Calendar.HOUR, 23);
        dateHandler.add(Calendar.MINUTE, 59);
        dateHandler.add(Calendar.SECOND, 59);
        dateHandler.add(Calendar.MILLISECOND, 999);
        return dateHandler.getTime();
    }
}
