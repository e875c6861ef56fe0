/*
 * Parses a number written with either a decimal comma or a decimal point.
 */
package com.enterprise.alcosystems.utility;

public class ALDouble
{
	public static double parseDouble(String stringValue)
	{		
		// Decimal commas become points, so "1,5" parses as 1.5.
		stringValue = stringValue.replaceAll(",", ".");
		return Double.parseDouble(stringValue);
	}
}
