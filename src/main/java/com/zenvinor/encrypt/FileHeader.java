package com.zenvinor.encrypt;

import com.zenvinor.utils.DataOp;

import java.util.Arrays;

/**
 * The 4096-byte block after the cipher text of an encrypted file: the marker "rtFsEncR", then the
 * plain and the cipher length as little-endian ints, the rest zero.
 */
public class FileHeader {
	private static final int HEADER_LEN = 4096;
	private static final byte[] FLAG = "rtFsEncR".getBytes();
	public int DataFileSize;
	public int DataSizeMiWen;
	public int DataSizeMingWen;
	private byte[] Buffer;

	/**
	 * Encrypting: Buffer holds the cipher text of FileSize plain bytes, and the block is written
	 * after it. Decrypting: Buffer holds the whole encrypted file of FileSize bytes, and the
	 * lengths are read from its block.
	 */
	public void EncryptFile(boolean bEncrypt,byte[] CipherKey,int CipherKeyLen,byte[] Buffer,int FileSize)
	{
		this.Buffer=Buffer;
		if(bEncrypt)
		{
			DataSizeMingWen=FileSize;
			DataSizeMiWen=FileSize;
			if(FileSize%65536!=0)
			{
				DataSizeMiWen=(FileSize+65536)&(~0xffff);
			}
			Arrays.fill(Buffer,DataSizeMiWen,DataSizeMiWen+HEADER_LEN,(byte)0);
			System.arraycopy(FLAG,0,Buffer,DataSizeMiWen,FLAG.length);
			DataOp.intToByte(DataSizeMingWen,Buffer,DataSizeMiWen+8);
			DataOp.intToByte(DataSizeMiWen,Buffer,DataSizeMiWen+12);
			DataFileSize=DataSizeMiWen+HEADER_LEN;
		}else
		{
			DataSizeMingWen=DataOp.byteToInt(Buffer,FileSize-HEADER_LEN+8);
			DataSizeMiWen=DataOp.byteToInt(Buffer,FileSize-HEADER_LEN+12);
			DataFileSize=FileSize;
		}
	}
	/**
	 * Copies the cipher text into Out.
	 */
	public void GetDataMiWen(byte[] Out)
	{
		System.arraycopy(Buffer,0,Out,0,DataSizeMiWen);
	}
}
