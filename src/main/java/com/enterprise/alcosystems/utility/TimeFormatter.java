package com.enterprise.alcosystems.utility;

import android.content.Context;
import android.os.Build;

import com.enterprise.alcosystems.ALApp;
import com.enterprise.alcosystems.R;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Static helpers that format times as "yyyy-MM-dd HH:mm:ss" strings and turn a remaining period
 * into a day, hour or minute text.
 */
public class TimeFormatter {

    private static final long ONE_MINUTE = 60 * 1000;
    private static final long ONE_HOUR = 60 * ONE_MINUTE;
    private static final long ONE_DAY = 24 * ONE_HOUR;

    private static final String dateStart = "/Date(";
    private static final String dateEnd = "+";
    private static final String timeFormat = "yyyy-MM-dd HH:mm:ss";

    public static String getUTCTime() {
        Calendar utcTimeCalendar = Calendar.getInstance();
        int zoneOffset = utcTimeCalendar.get(java.util.Calendar.ZONE_OFFSET);
        int dstOffset = utcTimeCalendar.get(java.util.Calendar.DST_OFFSET);
        // Subtracting zone and DST offsets shifts the wall clock so the default-zone formatter
        // prints UTC, e.g. at UTC+2 the local 14:00 comes out as 12:00.
        utcTimeCalendar.add(java.util.Calendar.MILLISECOND, -(zoneOffset + dstOffset));
        Timestamp currentTimestamp = new Timestamp(utcTimeCalendar.getTimeInMillis());
        SimpleDateFormat utcSimpleDateFormat = new SimpleDateFormat(timeFormat);
        return utcSimpleDateFormat.format(currentTimestamp);
    }

    public static String getCurrentTime() {
        java.util.Date currentDate = new java.util.Date(System.currentTimeMillis());
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(timeFormat);
        return simpleDateFormat.format(currentDate);
    }

    /**
     * By default, all of the records are saved as UTC or say GMT time, we need to change it
     * to local time.
     *
     * @param utcTime, the time to be changed.
     * @return the local time corresponding to given utc time.
     */
    public static String getLocalTime(final String utcTime) {

        // Input must hold "/Date(" followed by the milliseconds and a "+"; without either marker
        // the substring or parseLong throws.
        int startIndex = utcTime.indexOf(dateStart);
        int endIndex = utcTime.indexOf(dateEnd);
        // For "/Date(1000+0000)/" this takes "1000", and any offset after "+" is ignored.
        String timeStamp = utcTime.substring((startIndex + dateStart.length()), endIndex);
        long timeInMilliSecond = Long.parseLong(timeStamp);
        Calendar localTimeCalendar = Calendar.getInstance();
        localTimeCalendar.setTimeInMillis(timeInMilliSecond);
        int zoneOffset = localTimeCalendar.get(java.util.Calendar.ZONE_OFFSET);
        int dstOffset = localTimeCalendar.get(java.util.Calendar.DST_OFFSET);
        // Adding the offsets here mirrors getUTCTime, moving the instant by the zone and DST
        // offsets of the parsed time; it is then printed in UTC, so the offset applies once.
        localTimeCalendar.add(java.util.Calendar.MILLISECOND, (zoneOffset + dstOffset));
        Date localDate = new Date(localTimeCalendar.getTimeInMillis());
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(timeFormat);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return simpleDateFormat.format(localDate);
    }

    /**
     * This method is used to return the left time in proper format.
     * When left time is at least one day, days are used to represent the left time,
     * otherwise hours, otherwise minutes.
     *
     * @param timePeriodLong, the left time in long.
     * @return the left time in proper format
     */
    public static String getPeriodLeft(final long timePeriodLong) {

        String timeFormatted;

        // Days and hours round down, so 25 hours shows as 1 day and 119 minutes shows as 1 hour.
        int daysLeft = (int) (timePeriodLong / ONE_DAY);
        int hourLeft = (int) (timePeriodLong / ONE_HOUR);
        // Minutes round up by one, so 0 to 59999 ms shows as 1 minute and exactly 60000 ms shows
        // as 2.
        int minuteLeft = (int) ((timePeriodLong / ONE_MINUTE) + 1);

        ALApp app = ALApp.getInstance();

        if (daysLeft > 0) {
            if (daysLeft == 1) {
                timeFormatted = app.getString(R.string.item_time_text_day, daysLeft);
            } else {
                timeFormatted = app.getString(R.string.item_time_text_days, daysLeft);
            }
        } else if (hourLeft > 0) {
            if (hourLeft == 1) {
                timeFormatted = app.getString(R.string.item_time_text_hour, hourLeft);
            } else {
                timeFormatted = app.getString(R.string.item_time_text_hours, hourLeft);
            }
        } else if (minuteLeft > 0) {
            if (minuteLeft == 1) {
                timeFormatted = app.getString(R.string.item_time_text_minute, minuteLeft);
            } else {
                timeFormatted = app.getString(R.string.item_time_text_minutes, minuteLeft);
            }
        } else {
            timeFormatted = app.getResources().getString(R.string.place_holder);
        }

        return timeFormatted;
    }

    /**
     * Use this method to check whether android settings auto time is on or not
     *
     * @param context, the context.
     * @return true when auto time setting is on, false otherwise.
     */
    public static boolean getTimeSettingAuto(Context context) {

        boolean isAutoTimeOn;
        int result;

        // Before API 17 the auto-time flag is read from Settings.System, and from API 17 on from
        // Settings.Global.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            result = android.provider.Settings.System.getInt(context.getContentResolver(),
                    android.provider.Settings.System.AUTO_TIME, 1);
        } else {
            result = android.provider.Settings.Global.getInt(context.getContentResolver(),
                    android.provider.Settings.Global.AUTO_TIME, 1);
        }

        // A missing setting falls back to 1, so it counts as auto time on.
        isAutoTimeOn = (result == 1);

        return isAutoTimeOn;
    }
}
