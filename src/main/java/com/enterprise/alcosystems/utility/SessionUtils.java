package com.enterprise.alcosystems.utility;

import android.graphics.Color;

import com.enterprise.alcosystems.Session;

import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public final class SessionUtils
{
	public enum LedLightCode
	{
		UNVALID, RED, GREEN, BLUE, PINK, YELLOW
	}

	public static final int COLOR_IDX_MIN = 1;
	public static final int COLOR_IDX_MAX = 4;

	public static boolean IS_SHOW_CALIBRATION_DAYS_WARNING = false;

	public static Map<String, Integer> colorMap = new HashMap<String, Integer>();
	static
	{
		//assign default value
		colorMap.put("UNVALID", Color.BLACK);
		colorMap.put("RED", Color.RED);
		colorMap.put("GREEN", Color.GREEN);
		colorMap.put("BLUE", Color.BLUE);
		colorMap.put("PINK", Color.rgb(255, 20, 147));
		colorMap.put("YELLOW", Color.YELLOW);
	}
	public static LedLightCode SESSION_LED = LedLightCode.UNVALID;

	private SessionUtils()
	{
		// private constructor
	}

	/**
	 * Get the number of days calibration remaining.
	 * <p>
	 * @return the number of days remaining. 0 when the limit is reached.
	 * @see {@link #getCalibrationBlowingsLeft()}
	 */
	public static int getCalibrationDaysLeft()
	{
		int daysLeft;
		int daysSinceCalibration = getCalibrationDaysSince();
		if (daysSinceCalibration <= 360 && daysSinceCalibration < 2190)
		{
			daysLeft = 360 - daysSinceCalibration;
			// warn when fewer than 20 days are left
			if (daysLeft < 20)
				IS_SHOW_CALIBRATION_DAYS_WARNING = true;
			else
				IS_SHOW_CALIBRATION_DAYS_WARNING = false;
		}
		else
		{
			daysLeft = 0;
			IS_SHOW_CALIBRATION_DAYS_WARNING = false;
		}
		return daysLeft;
	}

	/**
	 * Get the number of days since last calibration.
	 * <p>
	 * One day is counted after 24 hours.
	 * </p>
	 * @return the days count
	 */
	public static int getCalibrationDaysSince()
	{
		long now = (new GregorianCalendar(TimeZone.getTimeZone("GMT"))).getTimeInMillis();
		long cal = Session.CALIBRATION_DATE.getTimeInMillis();
		return (int) ((now - cal) / (24L * 3600L * 1000L));
	}

	/**
	 * Get the number of calibration blowing remaining.
	 * @return the number of blows
	 */
	public static int getCalibrationBlowingsLeft()
	{
		return 360 - Session.CALIBRATION_COUNT;
	}
}
