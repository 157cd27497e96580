/*
 * Writes a RIFF/WAVE PCM header and later fills in its size fields. write lays down the RIFF,
 * WAVE, fmt and data headers with zero sizes before any audio. setDataSize patches the RIFF size
 * and the data size once the audio length is known. fixDataSize repairs a file whose RIFF size
 * does not equal its length minus 8. The offsets assume the fmt chunk directly follows the 12-byte
 * RIFF/WAVE header and the data chunk directly follows the fmt chunk.
 */
package com.melsatia.audiorecorder;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

// --------------------
// Class for create and update a Wave/PCM file header
// --------------------
public final class JWaveHeader extends JChunk
{
	// ======================================== Chunk-IDs ================================================================

	public final static byte[] WAVE = new byte[] { 'W', 'A', 'V', 'E' };

	//---------------------------------------- Use-Case-Methods ---------------------------------------------------------

	public static Long getRIFFDataSize(final FileInputStream fis)
	{
		// Reads one chunk header from the stream's current position and returns its size only if
		// its ID is RIFF; any other ID or any exception returns null.
		try
		{
			JChunk chunk = new JChunk();
			byte[] riff = new byte[4];

			if (chunk.read(fis, riff) && compareIDs(riff, RIFF))
				return chunk.getDataSize();
		}
		catch (Exception e)
		{
		}

		return null;
	}

	public static boolean write(final FileOutputStream fos, final int channelCount, final int sampleRate, final int bitsPerSample)
	{
		if (write(fos, RIFF, 0L) && write(fos, WAVE, -1L))
		{
			JFmtChunk fmtChunk = new JFmtChunk();
			fmtChunk.setPCMData(channelCount, sampleRate, bitsPerSample);

			if (fmtChunk.write(fos) && JDataChunk.write(fos, 0L))
				return true;
		}

		return false;
	}

	public static boolean setDataSize(final FileOutputStream fos, final long length)
	{
		try
		{
			fos.getChannel().position(0);
			// RIFF size = 12 + fmt size + 8 + audio bytes. Example: with a fmt size of 16 and 1000
			// audio bytes, this gives 1036, the file length of 1044 minus 8.
			long riffLen = 12L + JFmtChunk.getFmtChunkSize() + 8L + length;

			if (write(fos, null, riffLen))
			{
				// Size field of the data chunk
				fos.getChannel().position(20L + JFmtChunk.getFmtChunkSize());

				if (write(fos, null, length))
					return true;
			}
		}
		catch (IOException e)
		{
		}

		return false;
	}

	public static boolean setDataSize(final RandomAccessFile raf, final long length)
	{
		try
		{
			raf.getChannel().position(0);
			long riffLen = 12L + JFmtChunk.getFmtChunkSize() + 8L + length;

			if (write(raf, null, riffLen))
			{
				// Size field of the data chunk
				raf.getChannel().position(20L + JFmtChunk.getFmtChunkSize());

				if (write(raf, null, length))
					return true;
			}
		}
		catch (IOException e)
		{
		}

		return false;
	}

	public static void fixDataSize(String filename)
	{
		Long riffDataSize = null;
		long fileSize = 0;
		FileInputStream fis = null;
		RandomAccessFile raf = null;

		try
		{
			fis = new FileInputStream(filename);
			fileSize = fis.getChannel().size();
			riffDataSize = getRIFFDataSize(fis);
		}
		catch (Exception e)
		{
		}

		if (fis != null)
		{
			try
			{
				fis.close();
			}
			catch (Exception e)
			{
			}
		}

		// Files of 44 bytes or less, non-RIFF files and files whose size field already matches are
		// left untouched.
		if (fileSize > 44 && riffDataSize != null && riffDataSize.longValue() != fileSize - 8L)
		{
			try
			{
				raf = new RandomAccessFile(filename, "rw");
				// Every byte after the data chunk header counts as audio. Example: with a fmt size
				// of 16, a 1044-byte file gets a data size of 1044 - 44 = 1000.
				long dataSize = fileSize - (20L + JFmtChunk.getFmtChunkSize() + 8L);
				setDataSize(raf, dataSize);
			}
			catch (Exception e)
			{
			}

			if (raf != null)
			{
				try
				{
					raf.close();
				}
				catch (Exception e)
				{
				}
			}
		}
	}
}
