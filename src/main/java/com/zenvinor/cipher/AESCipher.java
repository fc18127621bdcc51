package com.zenvinor.cipher;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AESCipher {

	private SecretKeySpec Key;

	/**
	 * Keys AES with the first KeyLen bytes of Key.
	 */
	public AESCipher(byte []Key,int KeyLen)
	{
		this.Key=new SecretKeySpec(Key,0,KeyLen,"AES");
	}
	private void Rijndael(int Mode,byte []In,byte []Out,int Size) throws GeneralSecurityException
	{
		Cipher Aes=Cipher.getInstance("AES/ECB/NoPadding");
		Aes.init(Mode,Key);
		Aes.doFinal(In,0,Size,Out,0);
	}
	/**
	 * Encrypts the first Size bytes of In into Out; Size is a multiple of 16.
	 */
	public void RijndaelEncrypt(byte []In,byte []Out,int Size) throws GeneralSecurityException
	{
		Rijndael(Cipher.ENCRYPT_MODE,In,Out,Size);
	}
	public void RijndaelDecrypt(byte []In,byte []Out,int Size) throws GeneralSecurityException
	{
		Rijndael(Cipher.DECRYPT_MODE,In,Out,Size);
	}
}
