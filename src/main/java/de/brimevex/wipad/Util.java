/*
 * Appends a millisecond timestamp to the given buffer as "HH:MM:SS, DD.MM.YYYY" in the default
 * time zone and returns its year.
 */
package de.brimevex.wipad;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Util - Utility Functions
 *
 */
public class Util {

    public static int convertToSimpleDate(long millis, StringBuffer sb) {
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTimeInMillis(millis);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        int second = cal.get(Calendar.SECOND);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        // Calendar months start at 0, so January becomes 01 here.
        int month = cal.get(Calendar.MONTH) + 1;
        int year = cal.get(Calendar.YEAR);
        sb.append(String.format("%02d:%02d:%02d, %02d.%02d.%d", hour, minute, second, day, month,
                year));
        return year;
    }
}
