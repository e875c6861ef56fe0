package com.enterprise.alcosystems.utility;

import java.util.Locale;

/**
 * 
 * Description: A class contain calculations when convert breath value to
 *              some other units: %, permille
 * 
 */
public class AlcoholicValue
{
	// BrAC:     Breath alcohol content
	// BAC:   	 Blood alcohol content
	// %:     	 grams (of alcohol) per 100 mL (of blood)
	// permille: grams (of alcohol) per 1,000 mL (of blood)
	//
	// BrAC -> BAC: uses a nominal ratio of 2100.

	private static final double HIGH_LIMIT = 14.238;
	private static final double SOBER_MASK = 0.03;
	public static final int WAITING_TO_GET_SOBER = 2;
	public static final int YOU_ARE_SOBER = 3;

	private static final double DISSIPATION_FACTOR_BRAC_PER_HR = 0.0762; // BrAC dissipated per hour

	// Gives an idea of accuracy, but does not limit it
	private static final double ACCURACY_LIMIT = 2.0;

	private static final double DEFAULT_BRAC_TO_BAC_RATIO = 2100.0;

	private double mBracValue;

	public AlcoholicValue(double bracValue)
	{
		if (bracValue < 0)
			bracValue = 0;
		mBracValue = ((bracValue > HIGH_LIMIT) ? HIGH_LIMIT : bracValue);
	}

	private double getBreathValForView()
	{
		return (mBracValue < SOBER_MASK ? 0 : mBracValue);
	}

	public double getBreathValRaw()
	{
		return mBracValue;
	}

	private Locale getLocaleUsed()
	{
		return Locale.getDefault();
	}

	private double ratioBrACtoBAC()
	{
		return DEFAULT_BRAC_TO_BAC_RATIO;
	}

	public double getBloodValByUserConfiguration(int value)
	{
		double displayValue;
		switch (value)
		{
			case 1: // permille
				displayValue = getBloodValPromille();
				break;
			case 2: // %BAC
				displayValue = getBloodValBACPercentage();
				break;
			default: // BrAC
				displayValue = mBracValue;
				break;
		}
		return displayValue;
	}

	public String getBloodValShortUnitByUserConfiguration(int value)
	{
		String units;
		switch (value)
		{
			case 1: // permille
				units = "‰";
				break;
			case 2: // %BAC
				units = "%BAC";
				break;
			default: // BrAC
				units = "";
				break;
		}
		return units;
	}

	// Return BAC by locale
	public double getBloodValByLocale()
	{
		return (getLocaleUsed().getCountry().equals("US")) ? getBloodValBACPercentage() : getBloodValPromille();
	}

	// Return Promille or %BAC by locale
	public String getBloodValShortUnit()
	{
		return (getLocaleUsed().getCountry().equals("US")) ? "%BAC" : "‰";
	}

	public String GetBloodValLongUnit()
	{
		return (getLocaleUsed().getCountry().equals("US")) ? "%BAC, 1 g/dL" : "‰, 1 mg/g";
	}

	public double getBloodValBACPercentage()
	{
		return getBreathValForView() * ratioBrACtoBAC() / 10000.0;
	}

	// Cast that value into a promille unit
	public double getBloodValPromille()
	{
		return getBreathValForView() * 9.43 * ratioBrACtoBAC() / 10000.0;
	}

	// Uncertainty increases above ACCURACY_LIMIT
	public boolean isHigherThanAccurateLimit()
	{
		return (mBracValue >= ACCURACY_LIMIT);
	}

	public boolean isInvalid()
	{
		return (mBracValue >= HIGH_LIMIT);
	}

	public int getSoberStatus()
	{
		return (getBloodValBACPercentage() > 0.0) ? WAITING_TO_GET_SOBER : YOU_ARE_SOBER;
	}

	public long getTimeToSober() // 0 if nothing left (sober)
	{
		return (long) ((getBreathValForView() * 3600.0 * 1000.0) / DISSIPATION_FACTOR_BRAC_PER_HR);
	}
}
