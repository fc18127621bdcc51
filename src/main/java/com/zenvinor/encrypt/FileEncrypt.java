/*
 * Encrypts or decrypts a whole file in memory with AESCipher and FileHeader, writing the result to
 * a temporary file whose name comes from Model.RTRenameFile. The constructor opens both files and
 * creates a .Flag marker. EncryptFile reads the source, processes it and closes both streams. On
 * encryption it also deletes the source and renames the temporary file over it. The flag is
 * deleted only when no exception occurred. IsEncrptFile reads through the same stream, so it must
 * be called before EncryptFile.
 */
package com.zenvinor.encrypt;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.zenvinor.cipher.AESCipher;
import com.zenvinor.model.Model;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

public class FileEncrypt {
	private static final String TAG ="RtFileEncrypt";
	private RandomAccessFile eIOStream; 
	private RandomAccessFile dIOStream;
	private boolean bEncrypt;
	private byte[] CipherKey;
	private int  CipherKeyLen;
	private int FileSize;
	private String FileName;
	private String newName;
	private File SyncFile;
	private Context context;
	/**
	 * Opens the source and a temporary output file, and creates FileName+".Flag", which
	 * EncryptFile deletes once it has processed the file.
	 */
	public FileEncrypt(String FileName,Context Ctx)
	{
		this.FileName=FileName;
		context=Ctx;
		try{
			
			this.eIOStream=new RandomAccessFile(FileName,"rw");
			//临时存储新加密得文件
			this.newName=Model.RTRenameFile(FileName);
			this.dIOStream=new RandomAccessFile(newName,"rw");
			SyncFile=new File(FileName+".Flag");
			SyncFile.createNewFile();
			// The size is cast to int, and the whole file is read into a buffer sized from it.
			this.FileSize=(int)this.eIOStream.length();
		}catch(Exception e)
		{
			Log.e(TAG,"加密文件失败"+e.toString());
		}
		
		
	}
	public boolean  EncryptFile(boolean bencrypt,byte[] cipherKey,int cipherKeyLen)
	{
		this.bEncrypt=bencrypt;
		this.CipherKey=cipherKey;
		this.CipherKeyLen=cipherKeyLen;
		try{
			int size=0;
			// room for the padding to 64K and the 4096-byte header
			byte []inputBuffer=new byte[FileSize+65536+4096];
			byte []outputBuffer=new byte[FileSize+65536+4096];
			
			AESCipher Aes=new AESCipher(CipherKey,CipherKeyLen);
			FileHeader Header=new FileHeader();
			eIOStream.seek(0);
			eIOStream.read(inputBuffer,0,this.FileSize);
			if(bEncrypt)
			{
				//先加密文件内容，再写文件头，在删除源文件，改变加密后文件名,删除旧文件，加密后文件重命名
				//加密文件内容，长度按64K对齐
				size=FileSize;
				if(FileSize%65536!=0)
				{
					// This rounds up to the next multiple of 65536. For example, 70000 + 65536 =
					// 135536, and masking gives 131072. Exact multiples skip this step.
					size=(FileSize+65536)&(~0xffff);
				}
				
				Aes.RijndaelEncrypt(inputBuffer, outputBuffer, size);
				// Header.DataFileSize, read after this call, gives how many bytes of outputBuffer
				// are written.
				Header.EncryptFile(bEncrypt, CipherKey, CipherKeyLen, outputBuffer, FileSize);
				//关闭流写入新文件
				eIOStream.close();
				// Truncating the temporary file means a shorter output leaves no stale bytes from
				// earlier content.
				dIOStream.setLength(0);
				
				//写入文件头
				dIOStream.write(outputBuffer,0,Header.DataFileSize);
				dIOStream.close();
				
				
			}else
			{
				
				//读取文件头
				Header.EncryptFile(bEncrypt, CipherKey, CipherKeyLen, inputBuffer,FileSize);
				// The header fields DataSizeMiWen and DataSizeMingWen set the decrypt length and
				// the number of plain bytes written.
				Header.GetDataMiWen(outputBuffer);
				Aes.RijndaelDecrypt(outputBuffer,inputBuffer, Header.DataSizeMiWen);
				
				
				eIOStream.close();
				dIOStream.setLength(0);
				dIOStream.write(inputBuffer,0,Header.DataSizeMingWen );
				dIOStream.close();
				
				
				
			}
			/* 删除源文件 修改加密文件的名字*/
			if(bEncrypt)
			{
				// Only encryption replaces the source. A decrypted result stays under newName, and
				// the source is left as is.
				File ESourceFile=new File(FileName);
				if(!ESourceFile.delete())
				{
					//删除原始文件失败
					Toast.makeText(context, "删除原文件失败:"+this.FileName, Toast.LENGTH_SHORT).show();
					Log.e(TAG,"删除文件失败"+this.FileName);
					
				}
				File DestinationFile=new File(this.newName);
				if(!DestinationFile.renameTo(ESourceFile))
				{
					Log.e(TAG,"改名失败"+this.FileName);
					Toast.makeText(context, "改名文件失败:"+FileName, Toast.LENGTH_SHORT).show();
				}
					
					
				
				
			}
		}catch(Exception e)
		{
			Log.e(TAG,"加密文件失败"+e.toString());
			Toast.makeText(context, "加解密文件异常:"+e.toString(), Toast.LENGTH_SHORT).show();
			try {
				eIOStream.close();
				dIOStream.close();
			} catch (Exception ce) {
				Log.e(TAG,"关闭文件失败"+ce.toString());
			}
			// The flag stays: the file was not processed.
			return false;
		}
		this.SyncFile.delete();
		
		return true; 
	}
	public boolean IsEncrptFile()
	{
		byte []FileFlag=new byte[8];
		// An encrypted file's length is a multiple of 4096, so other sizes are rejected without
		// reading. The tag is the first 8 bytes of the last 4096-byte block.
		if(this.FileSize%4096!=0)
		{
			return false;
		}
		try {
			this.eIOStream.seek(FileSize-4096);
			this.eIOStream.read(FileFlag,0,8);
		} catch (IOException e) {
		
			Log.e(TAG, "读取文件头失败:"+e.toString());
			
		}
		// If the read failed, the buffer still holds zeros, which do not match the tag, so false
		// is returned.
		if(Arrays.equals(FileFlag, "rtFsEncR".getBytes()))
		{
			return true;
		}else
		{
			return false;
		}
				
	}

}
