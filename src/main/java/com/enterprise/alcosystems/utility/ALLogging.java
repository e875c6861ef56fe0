/*
 * Logging helpers where only the three-argument e passes anything on. With isReportToServer true,
 * it sends the exception, not the text, to Crashlytics.
 */
package com.enterprise.alcosystems.utility;

import com.crashlytics.android.Crashlytics;

public class ALLogging
{
	private static final String TAG = "iBac EP/KB";

	public static void v(String text)
	{
	}

	public static void i(String text)
	{
	}

	public static void d(String text)
	{
	}

	public static void e(String text)
	{
	}

	public static void e(String text, Exception e)
	{
	}

	public static void e(String text, Exception e, boolean isReportToServer)
	{
		if (isReportToServer)
			Crashlytics.getInstance().core.logException(e);
	}
}
