/*
 * Computes a 32-bit CRC with polynomial 0x04c11db7 from a 256-entry lookup table, one 4-byte word
 * at a time. InitializeCRCTable must fill the shared static table before CRC32 is called.
 */
package com.zenvinor.cipher;

import com.zenvinor.utils.DataOp;

public class CRC32Cipher {

	
	private static int [] CRCTable=new int[256]; 
	private static int ByteSwap4(int Data)
	{
		int TempData;

		// The masks are needed because >> is signed. This swaps the bytes inside each 16-bit half,
		// and the next line swaps the halves: 0x11223344 becomes 0x22114433, then 0x44332211.
		TempData =
        ((Data & 0x00FF00FF) << 8) | (((Data & 0xFF00FF00) >> 8) & 0x00FFFFFF);
		TempData = (TempData << 16) | ((TempData >> 16) & 0x0000FFFF);

		return TempData;
		
	}
	public static void InitializeCRCTable()
	{
		int i,j;
		int value;
		for(i=0;i<256;i++)
		{
			value=i<<24;
			for(j=0;j<8;j++)
			{
				if ((value & 0x80000000)!=0)
				{
					value=(value<<1)^0x04c11db7;
				}
				else
				{
					value=value<<1;
				}
				
			}
			CRCTable[i]=ByteSwap4(value);
			
		}
		
	}
	public static int CRC32(byte []Data,int Offset,int Length)
	{
		int Result;
		int p = 0;

		Result = ~DataOp.byteToInt(Data,Offset+p);
		p+=4;
		while (p<Length)
		{
			// Four table steps shift the register one byte each across the whole word, and then
			// the next word is XORed in.
			Result=CRCTable[Result&0xff]^((Result>>8)&0xffffff);
			Result=CRCTable[Result&0xff]^((Result>>8)&0xffffff);
			Result=CRCTable[Result&0xff]^((Result>>8)&0xffffff);
			Result=CRCTable[Result&0xff]^((Result>>8)&0xffffff);
			Result^=DataOp.byteToInt(Data,Offset+p);
			p+=4;

		}
		return ~Result;

	}
}
