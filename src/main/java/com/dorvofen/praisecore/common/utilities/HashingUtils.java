/*
 * Computes the MD5 digest of a string's bytes in the platform default charset and returns it as
 * lowercase hex, or an empty string if MD5 is unavailable.
 */
package com.dorvofen.praisecore.common.utilities;

import com.dorvofen.praisecore.common.PhunLog;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashingUtils
{

	public HashingUtils()
	{
	}

	public static String md5(String in)
	{
		MessageDigest digest;
		String result = "";

		try
		{
			digest = MessageDigest.getInstance("MD5");
			digest.update(in.getBytes());
			byte[] bytes = digest.digest();
			int len = bytes.length;
			StringBuffer sb = new StringBuffer(len << 1);

			for (int i = 0; i < len; i++)
			{
				// Masking with 0xFF drops sign extension and %02x pads to two digits, so byte 0x0A
				// gives "0a" and the result is 32 characters.
				sb.append(String.format("%02x", 0xFF & bytes[i]));
			}

			result = sb.toString();
		}// end try
		catch (NoSuchAlgorithmException ex)
		{
			PhunLog.d("PRAISE_CORE", "HashingUtils[md5]: exception " + ex.toString());
		}

		return result;
	}

}
