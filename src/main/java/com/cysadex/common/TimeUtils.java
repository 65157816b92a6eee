package com.cysadex.common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.res.Resources;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.widget.TextView;

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.log.Logger;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date and time utilities.
 */
public class TimeUtils
{
    private static final Logger log = new Logger(TimeUtils.class);
    private final Context context;
    private final Resources resources;

    private static final int FMT_TIME_ONLY =
            DateUtils.FORMAT_SHOW_TIME;
    private static final int FMT_DATE_ONLY =
            DateUtils.FORMAT_SHOW_DATE |
            DateUtils.FORMAT_ABBREV_ALL;
    private static final int FMT_DATE_THEN_TIME =
            FMT_DATE_ONLY |
            DateUtils.FORMAT_SHOW_TIME;
    /**
     * 86,400,000 ms. This is a fixed length, so 23-hour and 25-hour daylight saving days are not
     * accounted for.
     */
    private static final long MILLIS_PER_DAY = 24 * 60 * 60 * 1000;

    public TimeUtils(Context context)
    {
        this.context = context;
        this.resources = context.getResources();
    }

    /**
     * Start of the current day in the default time zone.
     */
    private Calendar getMidnight()
    {
        Calendar midnightCal = Calendar.getInstance();
        midnightCal.set(Calendar.HOUR_OF_DAY, 0);
        midnightCal.set(Calendar.MINUTE, 0);
        midnightCal.set(Calendar.SECOND, 0);
        midnightCal.set(Calendar.MILLISECOND, 0);
        return midnightCal;
    }

   /**
    * Returns the time if due today, or the date if not.  The date is
    * followed by the time if showTime is set.
    */
    private String getDateFromLong(long timeMsFromEpoch, boolean showTime, boolean isDetails)
    {
        final Calendar midnightCal = getMidnight();

        String display;
        // Is it due later today?
        if ((timeMsFromEpoch > midnightCal.getTimeInMillis()) &&
            (timeMsFromEpoch - midnightCal.getTimeInMillis() <= MILLIS_PER_DAY))
        {
            // Return just the hour and minute.
            display = DateUtils.formatDateTime(context, timeMsFromEpoch, DateUtils.FORMAT_SHOW_TIME);
            if (isDetails)
            {
            	display = resources.getString(R.string.time_today, display);
            }
        }
        else
        {
        	// The date branch never includes the year.
        	int dateflags = DateUtils.FORMAT_SHOW_DATE |
        				DateUtils.FORMAT_ABBREV_MONTH;

        	if (showTime)
        	{
        		dateflags = dateflags | DateUtils.FORMAT_SHOW_TIME;
        	}

            // Return the month and day.
            display = DateUtils.formatDateTime(context, timeMsFromEpoch, dateflags);
        }

        return display;
    }

    public String getDateFromLongForDetails (long timeMsFromEpoch)
    {
    	return getDateFromLong(timeMsFromEpoch, true, true);
    }

    public String getDateFromLongForList (long timeMsFromEpoch)
    {
    	return getDateFromLong(timeMsFromEpoch, false, false);
    }

    public String getDateFromLongForNotification (long timeMsFromEpoch)
    {
        return getDateFromLong(timeMsFromEpoch, true, false);
    }

    /**
     * Example: 3725 s gives 1 h, 2 min, 5 s and uses the HMS string. 125 s gives 2 min, 5 s and
     * uses the MS string.
     */
    public String formatSecondsAsProgress(int seconds)
    {
        String progress;
        int hours = seconds / 3600;
        seconds %= 3600;
        int minutes = seconds / 60;
        seconds %= 60;

        if (hours > 0)
        {
            progress = resources.getString(
                    R.string.LOCALE_PROGRESS_HMS, hours, minutes, seconds);
        }
        else
        {
            progress = resources.getString(
                    R.string.LOCALE_PROGRESS_MS, minutes, seconds);
        }
        log.d("Return progress: ", progress);
        return progress;
    }

    /**
     * Example: "1:02:03" gives 3723 s, which is 3,723,000 ms. More than three parts returns 0, and
     * non-numeric parts throw NumberFormatException. The int result overflows above 2,147,483
     * seconds.
     */
    public static int convertHHMMSSToMillis(String time)
    {
        String[] timeSplit = time.split(":");
        int seconds = 0;

        if (timeSplit.length == 3)
        {
            seconds =
                Integer.parseInt(timeSplit[0]) * 3600 +
                Integer.parseInt(timeSplit[1]) * 60 +
                Integer.parseInt(timeSplit[2]);
        }
        else if (timeSplit.length == 2)
        {
            seconds =
                Integer.parseInt(timeSplit[0]) * 60 +
                Integer.parseInt(timeSplit[1]);
        }
        else if (timeSplit.length == 1)
        {
            seconds = Integer.parseInt(timeSplit[0]);
        }

        return seconds * 1000;
    }

    /**
     * Format a timestamp and set it to a text view, and return the amount of
     * time in milliseconds that should pass before the timestamp needs to be
     * re-rendered.  Once a timestamp is 'just now' it should refresh in a
     * minute, and after it enters the next day it should refresh the next day.
     *
     * @param context The current application's context
     * @param timeStampMs The time stamp to display
     * @param textView The text view in which to display the time stamp
     * @return The amount of time in milliseconds after which the time/day
     *         display needs to be updated, *or -1 if no need to update*
     */
    public static long formatChatTimeAndSetText(
            Context context,
            long timeStampMs,
            TextView textView)
    {
        // A timestamp in the future gives a negative delta, which counts as "just now" with a
        // refresh delay longer than a minute.
        final long currentTimeMs = currentTimeMillis();
        final long deltaMs = currentTimeMs - timeStampMs;
        final boolean isJustNow = deltaMs < DateUtils.MINUTE_IN_MILLIS;
        long whenToUpdateMs = -1;
        String text;
        if (isJustNow)
        {
            text = context.getString(R.string.im_just_now);
            // Example: 20,000 ms old refreshes in 40,000 ms, when it stops being "just now".
            whenToUpdateMs = DateUtils.MINUTE_IN_MILLIS - deltaMs;
        }
        else
        {
            final boolean isToday =
                DateUtils.isToday(timeStampMs);
            if (isToday)
            {
                // The refresh falls at the next local midnight, measured from now. Timestamps
                // before today return -1.
                final Calendar nextMidnightCal = Calendar.getInstance();
                nextMidnightCal.setTimeInMillis(currentTimeMs);
                nextMidnightCal.set(Calendar.HOUR_OF_DAY, 0);
                nextMidnightCal.set(Calendar.MINUTE, 0);
                nextMidnightCal.set(Calendar.SECOND, 0);
                nextMidnightCal.set(Calendar.MILLISECOND, 0);
                nextMidnightCal.add(Calendar.DAY_OF_MONTH, 1);
                whenToUpdateMs =
                    nextMidnightCal.getTimeInMillis() - currentTimeMs;
            }
            text =
                DateUtils.formatDateTime(context,
                                         timeStampMs,
                                         isToday ? FMT_TIME_ONLY : FMT_DATE_ONLY);

        }
        textView.setText(text);
        return whenToUpdateMs;
    }

    /**
     * Format a timestamp for display next to an SMS or MMS in the messages
     * fragment.
     *
     * @return A representation of the timestamp
     */
    public static String formatSmsMmsTimestamp(Context context, long timeStampMs)
    {
        boolean isToday = DateUtils.isToday(timeStampMs);
        String text = DateUtils.formatDateTime(
                context,
                timeStampMs,
                isToday ? FMT_TIME_ONLY : FMT_DATE_THEN_TIME);
        return text;
    }

    /**
    * Formats the time for display in IM export online sharing.
    */
    public String formatImExportDate(long timeStampMs)
    {
        // Uses the default locale and the default time zone.
        return DateFormat.getDateTimeInstance().format(new Date(timeStampMs));
    }

    /**
     * Schedule an alarm to trigger after a number of milliseconds.
     *
     * @param intent The PendingIntent to trigger
     * @param delayMs The delay in milliseconds
     */
    public static void scheduleAlarm(AlarmManager alarmManager, PendingIntent intent, long delayMs)
    {
        // Elapsed real time counts from boot and ignores wall-clock changes. WAKEUP wakes the
        // device, and the "allow while idle" variant still fires in Doze.
        alarmManager.setExactAndAllowWhileIdle(
            AlarmManager.ELAPSED_REALTIME_WAKEUP,
            SystemClock.elapsedRealtime() + delayMs,
            intent);
    }

    /**
     * Formats a UTC timestamp in "date" format using this Activity's Locale and the given TimeZone
     * @param context - Context object to get i18n values
     * @param timeZone - TimeZone to format the time in
     * @param utcTimestamp - UTC timestamp to convert and format
     * @return date (and year if outside of current year) as String in a format based on the current Locale
     */
    public static String formatDateOnly(Context context, TimeZone timeZone, long utcTimestamp) {
        // "Today" and "tomorrow" are judged in the given zone, not the device zone.
        if (isToday(utcTimestamp, timeZone)) {
            return context.getString(R.string.today);
        } else if (isTomorrow(utcTimestamp, timeZone)) {
            return context.getString(R.string.tomorrow);
        } else {
            return formatDateTime(context, timeZone, utcTimestamp, false, DateUtils.FORMAT_SHOW_DATE);
        }
    }

    /**
     * Formats a UTC timestamp using this Activity's Locale and the given TimeZone
     * @param context - Context object to get i18n values
     * @param timeZone - TimeZone to format the time in
     * @param utcTimestamp - UTC timestamp to convert and format
     * @param showTimeZone - true to append the short time zone name, false otherwise
     * @return date, time and year, followed by the time zone if showTimeZone is true, as String in a format based on the current Locale
     */
    public static String formatDateTime(Context context, TimeZone timeZone, long utcTimestamp, boolean showTimeZone)
    {
        return formatDateTime(context, timeZone, utcTimestamp, showTimeZone, DateUtils.FORMAT_SHOW_TIME|DateUtils.FORMAT_SHOW_YEAR|DateUtils.FORMAT_SHOW_DATE);
    }

    /**
     * Formats a UTC timestamp in "time" format using this Activity's Locale and the given TimeZone
     * @param context - Context object to get i18n values
     * @param timeZone - TimeZone to format the time in
     * @param utcTimestamp - UTC timestamp to convert and format
     * @return time in a format based on the current Locale
     */
    public static String formatTimeOnly(Context context, TimeZone timeZone, long utcTimestamp)
    {
        return formatDateTime(context, timeZone, utcTimestamp, false, DateUtils.FORMAT_SHOW_TIME);
    }

    /**
     * Formats a UTC timestamp using this Activity's Locale and the given TimeZone
     * @param context - Context object to get i18n values
     * @param timeZone - TimeZone to format the time in
     * @param utcTimestamp - UTC timestamp to convert and format
     * @param showTimeZone - true to append the short time zone name, false otherwise
     * @param formatFlags - formatting flags to be applied
     * @return inputted fields as String in a format based on the current Locale
     */
    private static String formatDateTime(Context context, TimeZone timeZone, long utcTimestamp, boolean showTimeZone, int formatFlags)
    {
        Formatter dateFormatter = new Formatter(new StringBuilder(50), Locale.getDefault());
        // Using the same start and end formats a single instant, interpreted in the given zone's
        // ID.
        String returnText = DateUtils.formatDateRange(context, dateFormatter, utcTimestamp, utcTimestamp, formatFlags, timeZone.getID()).toString();
        dateFormatter.close();
        
        if (showTimeZone)
        {
            returnText += " " + getShortTimeZoneDisplayNameAtTime(timeZone, utcTimestamp);
        }
        
        return returnText;
    }
    
    /**
     * Returns the short display name of the TimeZone, adjusted for Daylight Saving Time for the given point in time
     * @param timeZone - TimeZone whose name to return
     * @param utcTimestamp - UTC timestamp for the point in time at which to request the name
     * @return short display name, adjusted for DST at the given time, in a format based on the current Locale
     */
    private static String getShortTimeZoneDisplayNameAtTime(TimeZone timeZone, long utcTimestamp)
    {
        // Passing inDaylightTime for the instant chooses the daylight or the standard abbreviation
        // in effect at that moment.
        return timeZone.getDisplayName(timeZone.inDaylightTime(new Date(utcTimestamp)), TimeZone.SHORT);
    }

    /**
     * Re-roll the time of the calendar to a new time zone, retaining the same
     * date in the new time zone.  That is to say, each field of the calendar
     * is taken to represent the same time, in local time, in the new time zone.
     * @param calendar            calendar to change the TimeZone of
     * @param newTz               timezone to change the calendar to
     */
    public static void rollCalendarTimeZone(Calendar calendar, TimeZone newTz)
    {
        // The fields must be read before setTimeZone, because changing the zone keeps the instant
        // and would shift the fields. Example: 09:00 in London becomes 09:00 in New York, which is
        // a different instant.
        int inYear = calendar.get(Calendar.YEAR);
        int inMonth = calendar.get(Calendar.MONTH);
        int inDay = calendar.get(Calendar.DAY_OF_MONTH);
        int inHour = calendar.get(Calendar.HOUR_OF_DAY);
        int inMinute = calendar.get(Calendar.MINUTE);
        int inSecond = calendar.get(Calendar.SECOND);
        int inMS = calendar.get(Calendar.MILLISECOND);

        calendar.setTimeZone(newTz);

        calendar.set(Calendar.YEAR, inYear);
        calendar.set(Calendar.MONTH, inMonth);
        calendar.set(Calendar.DAY_OF_MONTH, inDay);
        calendar.set(Calendar.HOUR_OF_DAY, inHour);
        calendar.set(Calendar.MINUTE, inMinute);
        calendar.set(Calendar.SECOND, inSecond);
        calendar.set(Calendar.MILLISECOND, inMS);
    }

    /**
     * Checks if the current time is after the supplied timestamp.
     *
     * @param timestamp the UTC timestamp.
     * @param timeZone the TimeZone of the supplied timestamp.
     * @return true if the supplied timestamp is before the current time,
     *         false otherwise.
     */
    public static boolean isBeforeToday(long timestamp, TimeZone timeZone) {
        Calendar timestampCalendar = Calendar.getInstance(timeZone);
        timestampCalendar.setTimeInMillis(timestamp);
        Calendar currentCalendar = Calendar.getInstance(TimeZone.getDefault());
        currentCalendar.setTimeInMillis(currentTimeMillis());
        // Compares instants, so the zones do not affect the result. Any past instant is true,
        // including earlier today.
        return  timestampCalendar.before(currentCalendar);
    }

    /**
     * Checks if the current time is the same day as the supplied timestamp.
     *
     * @param timestamp the UTC timestamp.
     * @param timeZone the TimeZone of the supplied timestamp.
     * @return true if the supplied timestamp is on the same day as the current time,
     *         false otherwise.
     */
    public static boolean isToday(long timestamp, TimeZone timeZone) {
        Calendar timestampCalendar = Calendar.getInstance();
        timestampCalendar.setTimeZone(timeZone);
        timestampCalendar.setTimeInMillis(timestamp);
        int timestampYear = timestampCalendar.get(Calendar.YEAR);
        int timestampMonth = timestampCalendar.get(Calendar.MONTH);
        int timestampDay = timestampCalendar.get(Calendar.DAY_OF_MONTH);

        // Reuses the same calendar, so "now" is read in the same zone as the timestamp.
        timestampCalendar.setTimeInMillis(currentTimeMillis());
        return timestampYear == timestampCalendar.get(Calendar.YEAR) &&
                timestampMonth == timestampCalendar.get(Calendar.MONTH) &&
                timestampDay == timestampCalendar.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Checks if the supplied timestamp is tomorrow.
     *
     * @param timestamp the UTC timestamp.
     * @param timeZone the TimeZone of the supplied timestamp.
     * @return true if the timestamp is tomorrow, false if not.
     */
    private static boolean isTomorrow(long timestamp, TimeZone timeZone) {
        // "Tomorrow" means the instant 24 hours earlier falls on today's date in timeZone.
        return isToday(timestamp - MILLIS_PER_DAY, timeZone);
    }

    /**
     * Returns the current time in UTC, allowing it to be mocked in tests.
     *
     * @return current UTC time.
     */
    public static long currentTimeMillis() {
        // Every "now" in this class goes through this method.
        return System.currentTimeMillis();
    }
}
