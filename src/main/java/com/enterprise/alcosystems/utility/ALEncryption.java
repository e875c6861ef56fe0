/*
 * Encrypts and decrypts strings with DESede using a fixed key built from KEY, and wraps the
 * ciphertext in Base64 so it can be stored as text. encryptString and decryptString are the public
 * path. They convert between text and bytes with the platform default charset and pass the bytes
 * to encryptMode or decryptMode. They then Base64-encode or Base64-decode the result. Cipher
 * failures are logged and become null.
 */
package com.enterprise.alcosystems.utility;

import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * 
 * Description: Using 3DES algorithm to encrypt/decrypt string.
 * 
 */
public class ALEncryption
{
	private static final String TAG = "Encryption";
	private static final String ALGORITHM = "DESede"; //3des
	private static final String KEY = "<3DES_KEY_PLACEHOLDER>"; // encrypt key, cut or zero-padded to 24 bytes

	private static byte[] encryptMode(byte[] src)
	{
		try
		{
			// The key is rebuilt from KEY on every call. Because only "DESede" is named, the
			// provider's default mode and padding apply in both directions.
			SecretKey deskey = new SecretKeySpec(build3DesKey(KEY), ALGORITHM); //generate key
			Cipher c1 = Cipher.getInstance(ALGORITHM); //create encrypt object
			c1.init(Cipher.ENCRYPT_MODE, deskey); //initiate encrypt mode
			return c1.doFinal(src);
		}
		catch (java.security.NoSuchAlgorithmException e1)
		{
			Log.d(TAG, "encryptMode Error: " + "\n" + e1.toString());
		}
		catch (javax.crypto.NoSuchPaddingException e2)
		{
			Log.d(TAG, "encryptMode Error: " + "\n" + e2.toString());
		}
		catch (java.lang.Exception e3)
		{
			Log.d(TAG, "encryptMode Error: " + "\n" + e3.toString());
		}
		return null;
	}

	private static byte[] decryptMode(byte[] src)
	{
		try
		{
			SecretKey deskey = new SecretKeySpec(build3DesKey(KEY), ALGORITHM);
			Cipher c1 = Cipher.getInstance(ALGORITHM);
			c1.init(Cipher.DECRYPT_MODE, deskey); //initiate decrypt mode
			// A wrong key or corrupted input makes doFinal throw, which lands in the generic catch
			// and yields null.
			return c1.doFinal(src);
		}
		catch (java.security.NoSuchAlgorithmException e1)
		{
			Log.d(TAG, "decryptMode Error: " + "\n" + e1.toString());
		}
		catch (javax.crypto.NoSuchPaddingException e2)
		{
			Log.d(TAG, "decryptMode Error: " + "\n" + e2.toString());
		}
		catch (java.lang.Exception e3)
		{
			Log.d(TAG, "decryptMode Error: " + "\n" + e3.toString());
		}
		return null;
	}

	private static byte[] build3DesKey(String keyStr) throws UnsupportedEncodingException
	{
		// The new array starts zero-filled, so a 10-byte key gets 14 zero bytes at the tail, while
		// a 30-byte key keeps only its first 24.
		byte[] key = new byte[24]; //create 24 bytes length byte array
		byte[] temp = keyStr.getBytes("UTF-8"); //return byte array 
		if (key.length > temp.length)
		{ //if less than 24 bytes, add zero to tail
			System.arraycopy(temp, 0, key, 0, temp.length);
		}
		else
		{ //if over than 24 bytes, get left 24 bytes
			System.arraycopy(temp, 0, key, 0, key.length);
		}
		return key;
	}

	private static String convertToHexString(byte b[])
	{
		StringBuffer strBuffer = new StringBuffer();
		for (int i = 0; i < b.length; i++)
		{
			strBuffer.append(Integer.toHexString(0xff & b[i]));
		}
		return strBuffer.toString();
	}

	public static String encryptString(String originalValue)
	{
		byte[] originalArray = originalValue.getBytes();
		return android.util.Base64.encodeToString(ALEncryption.encryptMode(originalArray), Base64.DEFAULT);
	}

	public static String decryptString(String encryptedValue)
	{
		byte[] decryptedArray = android.util.Base64.decode(encryptedValue, Base64.DEFAULT);
		byte[] originalArray = ALEncryption.decryptMode(decryptedArray);
		// A null result here means decryption failed, and callers receive it unchanged.
		return originalArray != null ? new String(originalArray) : null;
	}
}
