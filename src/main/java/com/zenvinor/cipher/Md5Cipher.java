package com.zenvinor.cipher;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Cipher {

	/**
	 * Returns the 16-byte MD5 digest of Data.
	 */
	public static byte[] getMD5Byte(byte []Data) throws NoSuchAlgorithmException
	{
		return MessageDigest.getInstance("MD5").digest(Data);
	}
}
