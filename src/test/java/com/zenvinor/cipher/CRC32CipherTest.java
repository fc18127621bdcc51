/*
 * Checks CRC32Cipher's checksum of a 16-byte buffer ending in four zero bytes against a fixed
 * value.
 */
package com.zenvinor.cipher;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CRC32CipherTest {

	@Test
	public void checksumsABuffer() {
		CRC32Cipher.InitializeCRCTable();
		byte[] data = "123456789abc\0\0\0\0".getBytes();
		assertEquals(0xEE26CC7D, CRC32Cipher.CRC32(data, 0, data.length));
	}
}
