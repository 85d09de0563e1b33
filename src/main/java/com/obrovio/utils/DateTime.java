/*
 * Converts date-time strings between a day-first dd/MM/yyyy layout and an ISO-style yyyy-MM-dd'T'
 * layout, with optional milliseconds and a +hh:mm offset. getDateTimeFormatType first sorts each
 * string by regex into Normal, Milisecond or Other. That kind then picks matching formatters from
 * getNetFormat and getAMPlusFormat, so millisecond precision carries across a conversion. On
 * unrecognised or unparseable input, the two string converters print the stack trace and return a
 * fixed epoch string instead of throwing. Every formatter is built per call with Locale.ENGLISH
 * and the JVM default time zone.
 */
package com.obrovio.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateTime {

    /**
     * Each *_FORMAT feeds a SimpleDateFormat, and the matching *_REGEX is what
     * getDateTimeFormatType uses to choose it; the regexes are anchored with ^ and $, so they must
     * match the whole string.
     */
    public static final String AMPLUS_DATETIME_FORMAT = "dd/MM/yyyy HH:mm:ss";
    public static final String AMPLUS_DATETIME_FORMAT_MS = "dd/MM/yyyy HH:mm:ss.SSS";
    public static final String AMPLUS_DATE_FORMAT = "dd/MM/yyyy";
    public static final String AMPLUS_DATETIME_REGEX = "^\\d{2}/\\d{2}/\\d{4} \\d{2}:\\d{2}:\\d{2}$";
    public static final String AMPLUS_DATETIME_REGEX_MS = "^\\d{2}/\\d{2}/\\d{4} \\d{2}:\\d{2}:\\d{2}\\.\\d{1,3}$";
    public static final String AMPLUS_DATE_REGEX = "^\\d{2}/\\d{2}/\\d{4}$";
    public static final String AMPLUS_TIME_FORMAT = "HH:mm:ss";
    public static final String AMPLUS_TIME_REGEX = "^\\d{2}:\\d{2}:\\d{2}$";
    public static final String NET_DATETIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    public static final String NET_DATETIME_FORMAT_MS = "yyyy-MM-dd'T'HH:mm:ss.SSS";
    public static final String NET_DATETIME_FORMAT_MS_TZ = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
    public static final String NET_DATETIME_FORMAT_TZ = "yyyy-MM-dd'T'HH:mm:ssZ";
    public static final String NET_DATETIME_REGEX = "^\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}$";
    public static final String NET_DATETIME_REGEX_TZ = "^\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}\\+\\d{2}:\\d{2}$";
    public static final String NET_DATETIME_REGEX_MS = "^\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}\\.\\d{1,3}$";
    public static final String NET_DATETIME_REGEX_MS_TZ = "^\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}\\.\\d{1,3}\\+\\d{2}:\\d{2}$";

    //amplus miliseconds should be 3 (ex.:[12:00:00.500])
    static final int TOTAL_MS = 3;

    public static String getAMPlusDateTime(String dateTime) {
        return getAMPlusDateTime(dateTime, false);
    }

    /**
     * Parses an ISO-style string and reformats it day-first at the same precision; keepTimezone
     * only picks whether the parse pattern ends with the Z offset field.
     */
    public static String getAMPlusDateTime(String dateTime, boolean keepTimezone) {

        DateTimeFormatType type = getDateTimeFormatType(DateTimeType.NET, dateTime);
        SimpleDateFormat format = getNetFormat(type, keepTimezone);

        if (format != null) {
            try {
                Date date;
                if (type == DateTimeFormatType.Milisecond) {
                    // SSS reads the fraction as a count of milliseconds, so .5 alone would become
                    // 5 ms; padding first turns 2020-01-02T03:04:05.5 into 05.500, which is then
                    // printed back as 05.500.
                    date = format.parse(getDateTimeWithTotalMiliseconds(TOTAL_MS, dateTime));
                }
                else {
                    date = format.parse(dateTime);
                }

                return getAMPlusFormat(type).format(date);

            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // Reached when no ISO-style regex matched (format is null) or parsing failed.
        return "01/01/1970 00:00:00";
    }

    /**
     * The pattern is any SimpleDateFormat pattern; text is produced in the JVM default time zone
     * with English names.
     */
    public static String getAMPlusDateTime(Date date, String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.ENGLISH);

        return sdf.format(date);
    }

    public static String getAMPlusDateTime(Date date) {
        return getAMPlusDateTime(date, AMPLUS_DATETIME_FORMAT);
    }

    public static String getAMPlusDateTime() {
        Date date =  Calendar.getInstance().getTime();

        return getAMPlusDateTime(date, AMPLUS_DATETIME_FORMAT);
    }

    public static String getAMPlusDateTimeWithMillis() {
        Date date =  Calendar.getInstance().getTime();

        return getAMPlusDateTime(date, AMPLUS_DATETIME_FORMAT_MS);
    }


    /**
     * Reverse of getAMPlusDateTime: parses a day-first string and prints it ISO-style at the same
     * precision; the default string is returned for Other input or a parse failure.
     */
    public static String getNETDateTime(String amPlusDateTime, boolean formatTimeZone) {
        DateTimeFormatType type = getDateTimeFormatType(DateTimeType.AMPlus, amPlusDateTime);
        SimpleDateFormat simpleDateFormat =  getAMPlusFormat(type);
        String result = "1970-01-01T00:00:00.000+00:00";

        if (simpleDateFormat != null) {
            try {

                Date date = simpleDateFormat.parse(amPlusDateTime);
                result = getNetFormat(type, formatTimeZone).format(date);

                if (formatTimeZone) {
                    StringBuilder stringBuilder = new StringBuilder(result);
                    // Z prints the offset as +hhmm, always five characters, so a colon before the
                    // last two gives +hh:mm; for example 03:04:05+0100 becomes 03:04:05+01:00, the
                    // shape NET_DATETIME_REGEX_TZ accepts.
                    result = stringBuilder.insert(result.length() - 2, ":").toString();
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public static String getNETDateTime(String amPlusDateTime) {
        return getNETDateTime(amPlusDateTime, true);
    }

    public static String getNETDateTime() {
        return getNETDateTime(Calendar.getInstance().getTime());
    }

    /**
     * Goes through the day-first seconds pattern, so milliseconds in the Date are dropped, and the
     * one-argument overload always adds the offset.
     */
    public static String getNETDateTime(Date date) {

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(AMPLUS_DATETIME_FORMAT, Locale.ENGLISH);
        String amPlusDateTime = simpleDateFormat.format(date);

        return getNETDateTime(amPlusDateTime);
    }


    /**
     * Reuses one formatter, parsing with pattern1 and then applying pattern2 as a localized
     * pattern; returns an empty string when parsing fails.
     */
    public static String convertDateTime(String date, String pattern1, String pattern2) {
        String newDate = "";

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern1, Locale.ENGLISH);
        try {
            Date dateTime = simpleDateFormat.parse(date);
            simpleDateFormat.applyLocalizedPattern(pattern2);
            newDate = simpleDateFormat.format(dateTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return newDate;
    }

    /**
     * Both strings must use the day-first seconds layout. If either fails to parse the result is
     * false, and equal instants also give false, so false does not prove that date1 is later.
     */
    public static boolean isDateBefore(String date1, String date2) {
        SimpleDateFormat format = new SimpleDateFormat(AMPLUS_DATETIME_FORMAT, Locale.ENGLISH);

        try {
            Date result1 = format.parse(date1);
            Date result2 = format.parse(date2);

            return result1.before(result2);

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return  false;
    }

    /**
     * Same parsing and false-on-failure rule as isDateBefore; equal instants give false.
     */
    public static boolean isDateAfter(String date1, String date2) {
        SimpleDateFormat format = new SimpleDateFormat(AMPLUS_DATETIME_FORMAT, Locale.ENGLISH);

        try {
            Date result1 = format.parse(date1);
            Date result2 = format.parse(date2);

            return result1.after(result2);

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return  false;
    }

    public static Date getCurrentDate() {
        return Calendar.getInstance().getTime();
    }

    /**
     * AMPlus and NET are checked against separate regex sets. Null input fails every
     * Regex.validate call, and it, like any unmatched string, yields Other. The NET offset regexes
     * accept only a + sign.
     */
    private static DateTimeFormatType getDateTimeFormatType(DateTimeType type, String dateTime) {
        if (type == DateTimeType.AMPlus) {
            if (Regex.validate(DateTime.AMPLUS_DATETIME_REGEX, dateTime)) {
                return DateTimeFormatType.Normal;
            }
            if (Regex.validate(DateTime.AMPLUS_DATETIME_REGEX_MS, dateTime)) {
                return DateTimeFormatType.Milisecond;
            }
        } else if (type == DateTimeType.NET) {
            if (Regex.validate(DateTime.NET_DATETIME_REGEX, dateTime)) {
                return DateTimeFormatType.Normal;
            }
            if (Regex.validate(DateTime.NET_DATETIME_REGEX_TZ, dateTime)) {
                return DateTimeFormatType.Normal;
            }
            if (Regex.validate(DateTime.NET_DATETIME_REGEX_MS, dateTime)) {
                return DateTimeFormatType.Milisecond;
            }
            else if (Regex.validate(DateTime.NET_DATETIME_REGEX_MS_TZ, dateTime)) {
                return DateTimeFormatType.Milisecond;
            }
        }

        return DateTimeFormatType.Other;
    }

    /**
     * keepTimezone adds the Z offset field to the pattern; null for Other tells callers the input
     * was not recognised.
     */
    private static SimpleDateFormat getNetFormat(DateTimeFormatType type, boolean keepTimezone) {
        if (type == DateTimeFormatType.Normal) {
            String format = keepTimezone ? DateTime.NET_DATETIME_FORMAT_TZ : DateTime.NET_DATETIME_FORMAT;
            return new SimpleDateFormat(format, Locale.ENGLISH);
        } else if (type == DateTimeFormatType.Milisecond) {
            String format = keepTimezone ? DateTime.NET_DATETIME_FORMAT_MS_TZ : DateTime.NET_DATETIME_FORMAT_MS;
            return new SimpleDateFormat(format, Locale.ENGLISH);
        }

        return null;
    }

    /**
     * Day-first counterpart of getNetFormat; null for Other.
     */
    private static SimpleDateFormat getAMPlusFormat(DateTimeFormatType type) {
        if (type == DateTimeFormatType.Normal) {
            return new SimpleDateFormat(DateTime.AMPLUS_DATETIME_FORMAT, Locale.ENGLISH);
        }
        else if (type == DateTimeFormatType.Milisecond) {
            return new SimpleDateFormat(DateTime.AMPLUS_DATETIME_FORMAT_MS, Locale.ENGLISH);
        }

        return null;
    }

    /**
     * Right-pads the digits after the first '.' with zeros up to totalMS. For 03:04:05.5+01:00
     * with totalMS 3, lengthMS is 1. The loop tries nMS 2 with "0" (no match), then nMS 1 with
     * "00" (match), and inserts after the digit, giving 03:04:05.500+01:00. Two digits get one
     * zero; three or more are left as they are.
     */
    private static String getDateTimeWithTotalMiliseconds(int totalMS, String dateTime) {

        int startMS = dateTime.indexOf(".") + 1;
        int endMS = startMS;
        while (endMS < dateTime.length() && Character.isDigit(dateTime.charAt(endMS))) {
            endMS++;
        }
        String dateTimeMS = dateTime.substring(startMS, endMS);
        int lengthMS = dateTimeMS.length();

        if (lengthMS < totalMS) {
            String miliseconds = "0";
            int nMS = totalMS - 1;
            boolean end = false;
            while (nMS > 0 && !end) {
                if (lengthMS == nMS) {
                    dateTime = dateTime.substring(0, endMS) + miliseconds + dateTime.substring(endMS);
                    end = true;
                }
                miliseconds += "0";
                nMS--;
            }
        }

        return dateTime;
    }

    enum DateTimeType {
        AMPlus, NET
    }

    enum DateTimeFormatType {
        Normal, Milisecond, Other
    }
}
