/*
 * Writes the header that opens the sample data: the 'data' ID and the payload size.
 */
package com.melsatia.audiorecorder;

import java.io.FileOutputStream;

public final class JDataChunk extends JChunk {
	public static final byte[] DATA = new byte[] {'d', 'a', 't', 'a'};
	public static boolean write(FileOutputStream fos, long dataSize)
	{
		return JChunk.write(fos, DATA, dataSize);
	}
}
