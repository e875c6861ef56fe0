/*
 * Converts between text and Base64 through android.util.Base64 with DEFAULT flags, treating text
 * as UTF-8 in both directions. Each method returns null for null or empty input. It also returns
 * null when the charset step throws, after logging the exception for server reporting.
 */
package com.enterprise.alcosystems.utility;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

public class ALBase64
{
	public static String encryptBASE64(String key)
	{
		if (key == null || key.length() == 0)
			return null;
		String result = null;
		try
		{
			// DEFAULT flags wrap long output into lines and end it with a newline, so the result
			// is not a single-line token.
			result = android.util.Base64.encodeToString(key.getBytes("UTF-8"), Base64.DEFAULT);
		}
		catch (UnsupportedEncodingException e)
		{
			ALLogging.e("encryptBASE64 Error: ", e, true);
		}
		return result;
	}

	public static String decryptBASE64(String key)
	{
		String result = null;
		if (key == null || key.length() == 0)
			return null;
		try
		{
			// Malformed Base64 makes decode throw IllegalArgumentException, which the catch below
			// does not handle.
			byte[] bytes = android.util.Base64.decode(key, Base64.DEFAULT);
			result = new String(bytes, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			ALLogging.e("decryptBASE64 Error: ", e, true);
		}
		return result;
	}

	public static String encryptBASE64(byte[] key)
	{
		if (key == null || key.length == 0)
			return null;
		String result = null;
		try
		{
			result = new String(android.util.Base64.encode(key, 0, key.length, Base64.DEFAULT), "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			ALLogging.e("encryptBASE64 Error: ", e, true);
		}
		return result;
	}

	public static String decryptBASE64(byte[] key)
	{
		String result = null;
		if (key == null || key.length == 0)
			return null;
		try
		{
			result = new String(android.util.Base64.decode(key, 0, key.length, Base64.DEFAULT), "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			ALLogging.e("decryptBASE64 Error: ", e, true);
		}
		return result;
	}
}
