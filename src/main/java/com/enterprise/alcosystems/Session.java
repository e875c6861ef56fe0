/*
 * Holds app-wide mutable state as static fields that any code can read or change; nothing here
 * synchronizes access or persists the values.
 */
package com.enterprise.alcosystems;

import java.util.Calendar;

public class Session {
	public static String PHONE_NUMBER;
	public static String HTTPS_COOKIE;

	public static boolean IS_CAP2_MESSAGE_AVAILABLE = false;
	public static boolean IS_SHOW_BLUETOOTH_MESSAGE_LOGS = false;

	/**
	 * Both start unset, as -1 and null, until they are assigned.
	 */
	public static int CALIBRATION_COUNT = -1;
	public static Calendar CALIBRATION_DATE = null;

	public static boolean isFacingCamera = false;

	public static boolean isFullyExit = false;

	public static boolean isKeepRunning = false;

	public static String REQUEST_DATE;
	public static String MOBILE_OS;
	public static String IBAC_VERSION;
}
