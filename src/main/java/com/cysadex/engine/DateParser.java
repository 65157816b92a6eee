/*
 * Turns text of the form Year.Month.Day Hour:Minute:Second into epoch milliseconds in the time
 * zone given at construction, reusing one Calendar per instance.
 */
package com.cysadex.engine;

import com.cysadex.log.Logger;

import java.util.Calendar;
import java.util.TimeZone;

public class DateParser
{
    private static final Logger log = new Logger(DateParser.class);
    /**
     * This Calendar keeps its fields between calls, so a failed parse leaves earlier values in
     * place.
     */
    private final Calendar calendar;

    // Calendar is not thread-safe, so a DateParser must not be shared between threads.
    DateParser(String timezone)
    {
        calendar = Calendar.getInstance(TimeZone.getTimeZone(timezone));
    }

    // Date text is normally supplied as Year.Month.Day Hour:Minute:Second
    long parse(String text)
    {
        int start = 0;
        int end = 0;
        try
        {
            // Each field is read from start up to the next separator, and start then moves one
            // past it.
            end = text.indexOf('.', 0);
            calendar.set(Calendar.YEAR, Integer.parseInt(text.substring(0, end)));
            start = end + 1;

            // NB Java months are zero-based, not 1-based
            end = text.indexOf('.', start);
            calendar.set(Calendar.MONTH, Integer.parseInt(text.substring(start, end)) - 1);
            start = end + 1;

            end = text.indexOf(' ', start);
            calendar.set(Calendar.DATE, Integer.parseInt(text.substring(start, end)));
            start = end + 1;

            end = text.indexOf(':', start);
            calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(text.substring(start, end)));
            start = end + 1;

            end = text.indexOf(':', start);
            calendar.set(Calendar.MINUTE, Integer.parseInt(text.substring(start, end)));
            start = end + 1;

            end = text.length();
            calendar.set(Calendar.SECOND, Integer.parseInt(text.substring(start, end)));
            // Clearing milliseconds stops the creation time's millisecond value leaking into the
            // result, so equal text gives equal times.
            calendar.set(Calendar.MILLISECOND, 0);

        }
        catch(Throwable t)
        {
            // A missing separator makes indexOf return -1 and substring throw, which is caught
            // here; start and end show where parsing stopped.
            log.exception("Exception parsing date: start " + start + " end " + end + " <" + text + ">", t);
        }
        // This still runs after a failure, returning a mix of newly set and earlier fields.
        return calendar.getTime().getTime();
    }
}
