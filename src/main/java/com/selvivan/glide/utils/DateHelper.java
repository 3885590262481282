/*
 * Formats and parses Joda-Time dates for display and input, using shared formatters for full
 * dates, short times and ISO date-hour-minute strings. The pretty methods replace today's date
 * with a localized word and join the date and time with a localized preposition.
 * getDateSetToNextTimeInterval rounds a time up to a minute grid. Most parsers throw on bad text,
 * but one swallows the failure and returns null.
 */
package com.selvivan.glide.utils;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.selvivan.glide.R;

import java.util.Calendar;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.Minutes;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public final class DateHelper
{

    public static final String HH_H_MM_FORMAT = "H'H'mm";

    public static final String SEARCH_NO_TIME_ZONE_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm";

    public static final DateTimeFormatter ISO_DATEHOURMINUTE_FORMATTER = ISODateTimeFormat.dateHourMinute();

    public static final DateTimeFormatter FULL_DATE_FORMATTER = DateTimeFormat.fullDate();

    public static final DateTimeFormatter SHORT_TIME_FORMATTER = DateTimeFormat.shortTime();

    /**
     * Minutes ahead of now below which isImmediate reports true.
     */
    public static final int TIME_IMMEDIATE = 15;

    public static String formatCalendarToFullDate(@NonNull Calendar calendar)
    {
        // Only the calendar's instant is used; its own time zone is ignored in favor of the
        // formatter's default zone.
        return FULL_DATE_FORMATTER.print(calendar.getTimeInMillis());
    }

    public static String formatCalendarToHourMin(@NonNull Calendar calendar)
    {
        return SHORT_TIME_FORMATTER.print(calendar.getTimeInMillis());

    }

    /**
     * @param dateTime a {@link DateTime}
     * @param minuteInterval the minute interval we want from the start time.
     * @return returns a DateTime with a minute following the specified interval
     * from {@code dateTime}
     */
    public static DateTime getDateSetToNextTimeInterval(final DateTime dateTime, final int minuteInterval) {

        DateTime date = dateTime;
        // Any seconds push the time a full minute later before truncation, so 10:07:30 becomes
        // 10:08. With an interval of 15 the offset is 8, so 7 minutes are added, giving 10:15. An
        // exact 10:15:00 is returned unchanged, and an interval of 0 throws ArithmeticException at
        // the modulo.
        if (date.getSecondOfMinute() > 0) {
            date = date.plusSeconds(Constants.DELAY_MILLIS / 1000);
        }
        date = date.withSecondOfMinute(0).withMillisOfSecond(0);

        final int offset = date.getMinuteOfHour() % minuteInterval;
        final int minutes = offset != 0 ? minuteInterval - offset : 0;
        return date.plusMinutes(minutes);
    }

    public static boolean isImmediate(DateTime dateTime) {
        // minutesBetween truncates toward zero and is negative for past times. So a time 14
        // minutes 59 seconds ahead and any past time both count as immediate.
        final int minutes = Minutes.minutesBetween(DateTime.now(), dateTime).getMinutes();

        return minutes < TIME_IMMEDIATE;
    }

    /**
     * Formats as "dd MMMM YYYY", the time preposition, then "HH:mm".
     */
    public static String mediumDateTimeString(final Context context, final DateTime dateTime) {
        // Returns null for a null dateTime, unlike the pretty methods, which return an empty
        // string.
        String result = null;
        if (dateTime != null) {
            result = dateTime.toString("dd MMMM YYYY") + " " + context.getString(R.string.preposition_for_time) + " " + dateTime.toString("HH:mm");
        }
        return result;
    }

    public static DateTime parseDateAndTimeStringsToDateTime(
            @NonNull final String dateString,
            @NonNull final String timeString){
        // "FS" means full date style and short time style in the default locale. The two strings
        // must therefore join as a full date, a space, then a short time, and any parse failure
        // yields null.
        final DateTimeFormatter dtf = DateTimeFormat.forStyle("FS");
        DateTime localDatetime = null;
        try {
            localDatetime = dtf.parseDateTime(dateString + " " + timeString);
        } catch (Exception e) {
            //Ignore
        }
        return localDatetime;
    }

    public static DateTime parseFullDateStringToDateTime(@NonNull final String dateString) {
        // Unlike parseDateAndTimeStringsToDateTime, this parser and the next two throw
        // IllegalArgumentException on text that does not match.
        return FULL_DATE_FORMATTER.parseDateTime(dateString);
    }

    public static DateTime parseHourMinStringToDateTime(@NonNull final String dateString) {
        return SHORT_TIME_FORMATTER.parseDateTime(dateString);
    }

    public static DateTime parseISODateHourMinuteToLocalDateTime(@NonNull final String isoTimeString) {
        return ISO_DATEHOURMINUTE_FORMATTER.parseDateTime(isoTimeString);
    }

    public static String prettyDate(final Context context, final LocalDate date) {
        return prettyDate(context, date, false);
    }

    public static String prettyDateTime(final Context context, final DateTime dateTime) {

        String result = "";

        if (dateTime != null) {

            // Compares dateTime's calendar day with today's date in the default zone, so the time
            // of day plays no part.
            if (dateTime.toLocalDate().equals(new LocalDate())) {
                result = context.getString(R.string.to_day) + " " + context.getString(R.string.preposition_for_time) + " " + dateTime.toString("HH:mm");
            }
            else {
                result = dateTime.toString("dd MMMM YYYY") + " " + context.getString(R.string.preposition_for_time) + " " + dateTime.toString("HH:mm");
            }
        }
        return result;
    }

    public static String prettyFullDateTime(final Context context, final DateTime dateTime) {

        String result = "";

        if (dateTime != null) {

            if (dateTime.toLocalDate().equals(new LocalDate())) {
                result = context.getString(R.string.to_day) + " " + context.getString(R.string.preposition_for_time) + " " + dateTime.toString("HH:mm");
            }
            else {
                result = dateTime.toString("EEEE dd MMMM YYYY") + " " + context.getString(R.string.preposition_for_time) + " " + dateTime.toString("HH:mm");
                // Upper-cases only the first character, which is the first letter of the weekday
                // name printed by EEEE.
                if (!TextUtils.isEmpty(result) && result.length() > 1) {
                    result = result.substring(0, 1).toUpperCase() + result.substring(1);
                }
            }
        }
        return result;
    }

    public static String prettyDate(final Context context, final LocalDate date, final boolean upperCaseFirst)
    {
        String result = "";

        if (date != null) {
            if (date.equals(new LocalDate())) {
                // Today becomes the lowercased localized word, so it stays lowercase unless
                // upperCaseFirst is set. An empty or one-character result is never capitalized.
                result = context.getString(R.string.to_day).toLowerCase();
            }
            else {
                result = date.toString("EEEE dd MMMM YYYY");
            }
        }
        if (upperCaseFirst && result.length() > 1) {
            result = result.substring(0, 1).toUpperCase() + result.substring(1);
        }
        return result;
    }
}
