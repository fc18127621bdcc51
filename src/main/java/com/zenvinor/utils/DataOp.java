/*
 * Static helpers that convert between byte arrays and integers in little-endian order, lowest byte
 * at the lowest offset, plus a check that a string is non-null and non-empty.
 */
package com.zenvinor.utils;

public class DataOp {

	/**
	 * Returns an unsigned 16-bit value as an int, e.g. bytes 0x34, 0x12 give 0x1234 = 4660.
	 */
	public static int byteToShort(byte bytes[], int offset) {
		return (bytes[(offset + 1)] << 8 & 0xff00 | bytes[offset] & 0xff);
	}

	/**
	 * Masks drop each byte's sign extension; only the top byte sets the sign, e.g. four 0xFF bytes
	 * give -1.
	 */
	public static int byteToInt(byte bytes[], int offset) {
		return ((bytes[offset + 3] << 24) & 0xff000000 | (bytes[offset + 2] << 16) & 0xff0000
			     | (bytes[offset + 1] << 8) & 0xff00 | bytes[offset] & 0xff);
	}

	
	public static long byteToLong(byte bytes[], int offset) {
		return (((long) (bytes[(offset + 7)]) << 56 & 0xff00000000000000L)
				| ((long) (bytes[offset + 6]) << 48 & 0xff000000000000L)
				| ((long) (bytes[offset + 5]) << 40 & 0xff0000000000L)
				| ((long) (bytes[offset + 4]) << 32 & 0xff00000000L)
				| ((long) (bytes[offset + 3]) << 24 & 0xff000000L)
				| ((long) (bytes[offset + 2]) << 16 & 0xff0000L)
				| ((long) (bytes[offset + 1]) << 8 & 0xff00L)
				| ((long) (bytes[offset]) & 0x00ffL));
	}

	public static void shortToByte(short value, byte bytes[], int offset) {
		for (int i = 0; i < 2; i++) {
			bytes[offset + i] = (byte) value;
			value >>= 8;
		}
	}

	/**
	 * Stores the low byte first, e.g. 147 writes 0x93, 0, 0, 0; the shift's sign fill never
	 * reaches the four written bytes.
	 */
	public static void intToByte(int value, byte bytes[], int offset) {
		for (int i = 0; i < 4; i++) {
			bytes[offset + i] = (byte) value;
			value >>= 8;
		}
	}

	public static void longToByte(long value, byte bytes[], int offset) {
		for (int i = 0; i < 8; i++) {
			bytes[offset + i] = (byte) value;
			value >>= 8;
		}
	}

	/**
	 * 判断控件输入的值是否有效
	 * 
	 * @param str
	 *            :控件值
	 * @param Type
	 *            有效性类型
	 * */
	public static boolean IsValueValid(String str, int Type) {
		boolean Ret = false;

		// Type 0 accepts any non-null, non-empty string; every other type returns false.
		switch (Type) {
		case 0:
			if (null != str && !"".equals(str)) {
				Ret = true;
			}
			break;

		default:
			break;
		}

		return Ret;
	}
}
