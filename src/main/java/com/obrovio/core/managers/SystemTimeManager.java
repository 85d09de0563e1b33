package com.obrovio.core.managers;

import android.content.Context;
import android.os.SystemClock;
import android.provider.Settings;

import com.obrovio.core.exceptions.TokenException;
import com.obrovio.webservice.objects.SoapException;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * <p>This class manages the system time stamped.</p>
 */
public class SystemTimeManager {

    private static final String PREFERENCE_TIME_DIF = "timeDif";
    private static final String PREFERENCE_TIME_DIF_BOOT = "timeDifBoot";
    private static final String DEFAULT_DATE_FORMAT = "dd/MM/yyyy HH:mm:ss";

    private static WeakReference<SystemTimeManager> INSTANCE;

    private Context mContext;

    public static SystemTimeManager getInstance(Context context) {
        if (INSTANCE == null || INSTANCE.get() == null) {
            INSTANCE = new WeakReference<>(new SystemTimeManager(context));
        }
        return INSTANCE.get();
    }

    SystemTimeManager(Context context) {
        mContext = context;
    }

    /**
     * Fetch the remote system date and save utc date time stamped based on local system clock.
     *
     * @param dateFormat Utc date format pattern to parse the string to date.
     * @return A string date in utc time stamped based on system clock of server.
     */
    public String fetchAndStoreSystemUtcDate(String dateFormat) throws SoapException, IOException, TokenException, ParseException {
        String date = fetchSystemUtcDate();
        setSystemUtcDate(date, dateFormat);

        return date;
    }

    /**
     * Fetch the remote system date and save utc date time stamped based on local system clock.
     *
     * @return A string date in utc time stamped based on system clock of server.
     */
    public String fetchAndStoreSystemUtcDate() throws SoapException, IOException, TokenException, ParseException {
        String date = fetchSystemUtcDate();
        setSystemUtcDate(date);

        return date;
    }

    public String fetchSystemUtcDate() throws SoapException, IOException, TokenException {
        String utcSystemDate =  ServiceManager.getSystemUtcDate();

        return utcSystemDate;
    }

    /**
     * Save utc time according local system clock.
     *
     * @param date Utc system date time stamped.
     * @param dateFormat Utc system date format pattern for parsing to Date entity.
     * @throws ParseException
     */
    public void setSystemUtcDate(String date, String dateFormat) throws ParseException {
        SimpleDateFormat dateFormatter = new SimpleDateFormat(dateFormat, Locale.ENGLISH);

        Date utcSystemDate = dateFormatter.parse(date);

        Date localSystemDate = convertFromUtcDate(utcSystemDate);
        long timeDiffference = localSystemDate.getTime() - SystemClock.elapsedRealtime();

        saveTimeDifference(timeDiffference);
    }

    /**
     * Save utc time according local system clock.
     *
     * @param date Utc system date time stamped.
     * @throws ParseException
     */
    public void setSystemUtcDate(String date) throws ParseException {
        setSystemUtcDate(date, DEFAULT_DATE_FORMAT);
    }

    /**
     * Obtain a string representation of the current system date,
     * expressed as the system root utc date.
     *
     * @param dateFormat Utc date format pattern to parse the string to date.
     * @return A string date in utc time stamped based on system clock of server.
     */
    public String getSystemUtcDate(String dateFormat) {
        SimpleDateFormat dateFormatter = new SimpleDateFormat(dateFormat, Locale.ENGLISH);
        Date date;

        // is the system date has been defined, use it...
        long timeDifference = getTimeDiffference();
        if (timeDifference > 0) {
            long systemTime = SystemClock.elapsedRealtime() + timeDifference;
            date = new Date(systemTime);
        }
        // ...otherwise use the default system timestamp
        else {
            date = Calendar.getInstance().getTime();
        }

        Date utcDate = convertToUtcDate(date);
        String systemDateStr = dateFormatter.format(utcDate);

        return systemDateStr;
    }

    /**
     * Obtain a string representation of the current system utc date,
     * expressed as the system root utc date.
     *
     * @return A string date in utc time stamped based on system clock.
     */
    public String getSystemUtcDate() {
        return getSystemUtcDate(DEFAULT_DATE_FORMAT);

    }

    /**
     * Obtain a numeric representation (long number) of the
     * current system utc date expressed in milliseconds unit.
     *
     * @return Time in millis (milliseconds).
     */
    public long getSystemUtcDateInMillis() {
        long timeDiffference = 0;

        timeDiffference = getTimeDiffference();

        if (timeDiffference > 0) {
            return (SystemClock.elapsedRealtime() + timeDiffference);
        } else {
            Calendar cal = Calendar.getInstance();
            Date date = cal.getTime();
            return date.getTime();
        }
    }

    /**
     * Reset system time to local system clock.
     */
    public void reset() {
        saveTimeDifference(0);
    }

    private void saveTimeDifference(long timeDifference) {
        PreferencesManager.putLongPreference(mContext, PREFERENCE_TIME_DIF, timeDifference);
        PreferencesManager.putLongPreference(mContext, PREFERENCE_TIME_DIF_BOOT, getBootCount());
    }

    // The difference is taken against the clock since boot, so it only holds until the device restarts
    private long getTimeDiffference() {
        if (PreferencesManager.getLongPreference(mContext, PREFERENCE_TIME_DIF_BOOT, -1) != getBootCount())
            return 0;
        return PreferencesManager.getLongPreference(mContext, PREFERENCE_TIME_DIF, 0);
    }

    private long getBootCount() {
        return Settings.Global.getInt(mContext.getContentResolver(), Settings.Global.BOOT_COUNT, 0);
    }

    private static Date convertToUtcDate(Date date) {
        Calendar cal = Calendar.getInstance();
        long milliSecondsInGmt = date.getTime();
        TimeZone tz = cal.getTimeZone();

        long milliSeconds = tz.getOffset(cal.getTimeInMillis());
        long milliSecondsUTC = milliSecondsInGmt;
        milliSecondsUTC -= milliSeconds;

        Date utcDate = new Date(milliSecondsUTC);
        return utcDate;
    }

    private static Date convertFromUtcDate(Date date) {
        Calendar cal = Calendar.getInstance();
        long milliSecondsUTC = date.getTime();
        TimeZone tz = cal.getTimeZone();

        long milliSeconds = tz.getOffset(cal.getTimeInMillis());
        long milliSecondsInLocal = milliSecondsUTC;
        milliSecondsInLocal += milliSeconds;

        Date localDate = new Date(milliSecondsInLocal);
        return localDate;
    }
}
