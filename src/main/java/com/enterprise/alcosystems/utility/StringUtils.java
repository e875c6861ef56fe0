package com.enterprise.alcosystems.utility;

import java.util.Arrays;

/**
 * String related operations.
 */
public final class StringUtils
{
    private StringUtils()
    {
        // private constuctor
    }

    // Pads [str] with [c] on the left or right up to a total length of [len].
    // Ex: padString("12", 4, '0', true) returns "0012"
    public static String padString(String str, int len, char c, boolean paddingLeft)
    {
        if (str != null)
        {
            int add = len - str.length();
            if (add > 0)
            {
                StringBuilder builder = new StringBuilder(str);
                char[] chars = new char[add];
                Arrays.fill(chars, c);
                if (paddingLeft)
				{
					builder.insert(0, chars);                	
                }
				else
				{
					builder.append(chars);
                }
                str = builder.toString();
            }
        }
        return str;
    }
}
