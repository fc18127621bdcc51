/*
 * Checks that DataOp writes and reads short, int and long values little-endian at a given offset,
 * and that IsValueValid accepts a phone number but rejects empty and null strings.
 */
package com.zenvinor.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DataOpTest {

	@Test
	public void convertsLittleEndianBothWays() {
		// Nine bytes hold offset 1 plus a full long, and byte 0 staying zero shows that the offset
		// is honoured.
		byte[] bytes = new byte[9];
		DataOp.shortToByte((short) 0xF102, bytes, 1);
		assertArrayEquals(new byte[] { 0, 0x02, (byte) 0xF1, 0, 0, 0, 0, 0, 0 }, bytes);
		assertEquals(0xF102, DataOp.byteToShort(bytes, 1));
		DataOp.intToByte(0xF1020304, bytes, 1);
		assertArrayEquals(new byte[] { 0, 0x04, 0x03, 0x02, (byte) 0xF1, 0, 0, 0, 0 }, bytes);
		assertEquals(0xF1020304, DataOp.byteToInt(bytes, 1));
		DataOp.longToByte(0xF102030405060708L, bytes, 1);
		assertArrayEquals(new byte[] { 0, 0x08, 0x07, 0x06, 0x05, 0x04, 0x03, 0x02, (byte) 0xF1 }, bytes);
		assertEquals(0xF102030405060708L, DataOp.byteToLong(bytes, 1));
	}

	@Test
	public void checksAnInputValue() {
		assertTrue(DataOp.IsValueValid("13800138000", 0));
		assertFalse(DataOp.IsValueValid("", 0));
		assertFalse(DataOp.IsValueValid(null, 0));
	}
}
