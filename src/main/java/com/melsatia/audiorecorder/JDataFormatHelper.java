/*
 * Reads unsigned 16- and 32-bit fields from byte arrays and writes them back, in either byte
 * order. All three writers share toBuf, which stores the lowest byte first, either at offset or,
 * for big-endian, at offset plus count minus one.
 */
package com.melsatia.audiorecorder;

/**
 * Reads and writes the 2- and 4-byte integer fields of a RIFF header.
 */
public final class JDataFormatHelper
{
	/**
	 * For example, the little-endian bytes 0x10 0x00 0x00 0x00 give 16; masking with 0xff keeps
	 * each byte unsigned.
	 */
	public static long buf4ToLong(byte[] buf, int offset, boolean bLittleEndian)
	{
		long value = 0;
		for (int i = 0; i < 4; i++)
			value |= (long) (buf[offset + (bLittleEndian ? i : 3 - i)] & 0xff) << (8 * i);
		return value;
	}

	public static void LongToBuf4(long value, byte[] buf, int offset, boolean bLittleEndian)
	{
		toBuf(value, 4, buf, offset, bLittleEndian);
	}

	public static void IntToBuf4(int value, byte[] buf, int offset, boolean bLittleEndian)
	{
		toBuf(value, 4, buf, offset, bLittleEndian);
	}

	public static void IntToBuf2(int value, byte[] buf, int offset, boolean bLittleEndian)
	{
		toBuf(value, 2, buf, offset, bLittleEndian);
	}

	private static void toBuf(long value, int count, byte[] buf, int offset, boolean bLittleEndian)
	{
		for (int i = 0; i < count; i++)
			buf[offset + (bLittleEndian ? i : count - 1 - i)] = (byte) (value >> (8 * i));
	}
}
