/*
 * Encodes and decodes 32- and 64-bit integers in big-endian order at a given offset in a byte
 * array. Each method throws FileIoException when the array is null, the offset is negative, or the
 * 4- or 8-byte span would run past the end of the array.
 */
package com.galvano.download_refactor;

public class BigEndianBytes {
	static void writeInt(byte[] array, int arrayPos, int i) throws FileIoException {
		if (array == null || arrayPos < 0 || arrayPos + 4 > array.length)
			throw new FileIoException("arrayPos = " + arrayPos);
		for (int j = 0; j < 4; ++j) {
			// Byte j, counted from the low end of the value, lands at arrayPos+3-j, so 0x01020304
			// is written as 01 02 03 04.
			array[arrayPos + 3 - j] = (byte) (i >> j * 8);
		}
	}

	static void writeLong(byte[] array, int arrayPos, long l) throws FileIoException {
		if (array == null || arrayPos < 0 || arrayPos + 8 > array.length)
			throw new FileIoException("arrayPos = " + arrayPos);
		for (int j = 0; j < 8; ++j) {
			array[arrayPos + 7 - j] = (byte) (l >> j * 8);
		}
	}

	static int readInt(byte[] array, int arrayPos) throws FileIoException {
		if (array == null || arrayPos < 0 || arrayPos + 4 > array.length)
			throw new FileIoException("arrayPos = " + arrayPos);
		int i = 0;
		for (int j = 0; j < 4; ++j) {
			// The & 0xFF stops sign extension; without it a byte 0x80 would become -128 and set
			// every high bit of the result.
			i |= (array[arrayPos + 3 - j] & 0xFF) << j * 8;
		}
		return i;
	}

	static long readLong(byte[] array, int arrayPos) throws FileIoException {
		if (array == null || arrayPos < 0 || arrayPos + 8 > array.length)
			throw new FileIoException("arrayPos = " + arrayPos);
		long l = 0;
		for (int j = 0; j < 8; ++j) {
			// The cast to long comes before the shift because an int shift of 32 or more wraps: an
			// int shifted by 40 behaves as a shift by 8.
			l |= ((long) (array[arrayPos + 7 - j] & 0xFF)) << j * 8;
		}
		return l;
	}
}
