/*
 * Keeps a few last-used values in one private SharedPreferences file behind a lazily created
 * singleton. Strings go through ALEncryption before storage and are decrypted on read, while the
 * boolean and int settings are stored as they are. Each public setter writes one key and commits
 * synchronously. Each getter reads the same key and falls back to null, false or 0 when nothing
 * was stored.
 */
package com.enterprise.alcosystems.utility;

import android.content.Context;
import android.content.SharedPreferences;

import com.enterprise.alcosystems.ALApp;

/**
 * 
 * Description: Save/get data for fast startup
 * 
 */
public class ALSharedPreferences
{
	private static ALSharedPreferences sInstance = null;
	private static final String SHARED_PREFERENCES = "SharedPreferences";
	private static final String SAVE_LAST_COMPANY_TOKEN_BASE64 = "SaveLastCompanyTokenBase64";
	private static final String SAVE_LAST_PHONE_NUMBER = "SaveLastPhoneNumber";
	private static final String SAVE_LAST_USER_CONFIG_DISPLAY_UNIT = "SaveDisplayUnit";
	private static final String SAVE_LAST_USER_CONFIG_IS_SHOW_ALCOHOL_RESULT = "SaveIsShowAlcoholResult";

	/**
	 * The instance, and with it the preferences handle, is created on the first call, so
	 * ALApp.getInstance() must already be usable by then.
	 */
	public static ALSharedPreferences getsInstance()
	{
		if (sInstance == null)
			sInstance = new ALSharedPreferences();
		return sInstance;
	}

	private SharedPreferences mSharedPreferences;

	private ALSharedPreferences()
	{
		this.mSharedPreferences = ALApp.getInstance().getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
	}

	private void saveLastEncryptedString(String savedKey, String originalValue)
	{
		String encryptedValue = null;
		// A null value passes through as null, and putString with null removes the key, so the
		// getter returns null afterwards.
		if (originalValue != null)
			encryptedValue = ALEncryption.encryptString(originalValue);
		SharedPreferences.Editor editor = this.mSharedPreferences.edit();
		editor.putString(savedKey, encryptedValue);
		// commit writes to disk before returning, and its success flag is ignored.
		editor.commit();
	}

	private String getLastEncryptedString(String savedKey)
	{
		String encryptedValue = this.mSharedPreferences.getString(savedKey, null);
		String originalValue = null;
		if (encryptedValue != null)
			originalValue = ALEncryption.decryptString(encryptedValue);
		return originalValue;
	}

	private void saveLastInteger(String savedKey, int value)
	{
		SharedPreferences.Editor editor = this.mSharedPreferences.edit();
		editor.putInt(savedKey, value);
		editor.commit();
	}

	private int getLastInteger(String savedKey)
	{
		return this.mSharedPreferences.getInt(savedKey, 0);
	}

	private void saveLastBoolean(String savedKey, boolean value)
	{
		SharedPreferences.Editor editor = this.mSharedPreferences.edit();
		editor.putBoolean(savedKey, value);
		editor.commit();
	}

	private boolean getLastBoolean(String savedKey)
	{
		return this.mSharedPreferences.getBoolean(savedKey, false);
	}

	private void saveLastLong(String savedKey, long value)
	{
		SharedPreferences.Editor editor = this.mSharedPreferences.edit();
		editor.putLong(savedKey, value);
		editor.commit();
	}

	private long getLastLong(String savedKey)
	{
		return this.mSharedPreferences.getLong(savedKey, 0L);
	}

	public void saveLastCompanyTokenBase64(String companyTokenBase64)
	{
		this.saveLastEncryptedString(SAVE_LAST_COMPANY_TOKEN_BASE64, companyTokenBase64);
	}

	public String getLastCompanyTokenBase64()
	{
		return this.getLastEncryptedString(SAVE_LAST_COMPANY_TOKEN_BASE64);
	}

	public void setSaveLastPhoneNumber(String phoneNumber)
	{
		this.saveLastEncryptedString(SAVE_LAST_PHONE_NUMBER, phoneNumber);
	}

	public String getLastPhoneNumber()
	{
		return this.getLastEncryptedString(SAVE_LAST_PHONE_NUMBER);
	}
	public void setSaveLastUserConfigIsShowAlcoholResult(boolean isNeedShowingAlcoholResult)
	{
		this.saveLastBoolean(SAVE_LAST_USER_CONFIG_IS_SHOW_ALCOHOL_RESULT, isNeedShowingAlcoholResult);
	}

	public boolean getLastUserConfigIsShowAlcoholResult()
	{
		return this.getLastBoolean(SAVE_LAST_USER_CONFIG_IS_SHOW_ALCOHOL_RESULT);
	}
	
	public void setSaveLastUserConfigurationDisplayUnit(int displayUnit)
	{
		this.saveLastInteger(SAVE_LAST_USER_CONFIG_DISPLAY_UNIT, displayUnit);
	}

	/**
	 * Returns 0 until a unit has been saved.
	 */
	public int getLastUserConfigurationDisplayUnit()
	{
		return this.getLastInteger(SAVE_LAST_USER_CONFIG_DISPLAY_UNIT);
	}
}
