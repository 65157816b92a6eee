/*
 * Converts password timestamps between Date and a text form whose zone offset has a colon (shape
 * yyyy-MM-ddTHH:mm:ss.SSS+hh:mm, 29 characters) and does the day arithmetic the expiry logic
 * needs. SimpleDateFormat's Z pattern reads and writes the offset without the colon, so parse
 * removes the character at index 26 and format inserts one there.
 */
package com.cysadex.login.expiration;

import android.text.format.DateUtils;

import com.cysadex.log.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class PasswordExpirationDateHelper {

    private static final Logger log = new Logger(PasswordExpirationDateHelper.class);

    /**
     * One formatter instance is shared by parse and format.
     */
    private final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);

    PasswordExpirationDateHelper() {

    }

    /**
     * Returns null, after logging, for null, empty, too-short or unparsable input, so callers
     * treat every bad value as "no change date".
     */
    public Date parse(final String value) {
        Date date = null;

        if (value == null) {
            log.i("Can not parse null date");
        } else if (value.isEmpty()) {
            log.i("Can not parse empty date");
        } else if (value.length() < 27) {
            log.i("Parsing date is not properly formatted: ", value);
        } else {
            // Drop the colon in the timezone offset so that the 'Z' pattern can parse it
            String passwordExpiresDateString = value.substring(0, 26) + value.substring(27);

            try {
                date = simpleDateFormat.parse(passwordExpiresDateString);
            } catch (ParseException ex) {
                log.i("Parsing date is not properly formatted: ", passwordExpiresDateString);
            }
        }

        return date;
    }

    /**
     * The formatter writes +hhmm at indexes 23 to 27, so inserting ':' at 26 gives +hh:mm, the
     * form parse accepts back.
     */
    public String format(final Date date) {
        StringBuilder timezoneDate = new StringBuilder(simpleDateFormat.format(date));
        timezoneDate.insert(26, ':');

        return timezoneDate.toString();
    }

    public Date addDays(final Date date, final int days){
        // Adds fixed 24-hour blocks in long arithmetic: 90 days adds 7,776,000,000 ms.
        return new Date(date.getTime() + (DateUtils.DAY_IN_MILLIS * days));
    }

    /**
     * Compares calendar day only, ignoring time of day, in each Calendar's own zone.
     */
    public boolean areDatesTheSame(final Calendar left, final Calendar right) {
        return left.get(Calendar.YEAR) == right.get(Calendar.YEAR) &&
                left.get(Calendar.MONTH) == right.get(Calendar.MONTH) &&
                left.get(Calendar.DAY_OF_MONTH) == right.get(Calendar.DAY_OF_MONTH);
    }

    public boolean datePassed(final Date date) {
        Date today = new Date();

        // A null date counts as not passed, and a date equal to now is not yet passed.
        return date != null && today.after(date);
    }

    public long getDateAtMidnight(final Date date) {
        Calendar calendar = Calendar.getInstance();

        calendar.setTimeInMillis(date.getTime());
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // The zone is switched to UTC after the time fields are cleared. Callers only subtract two
        // values produced by this method.
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));

        return calendar.getTimeInMillis();
    }

}
