/*
 * Holds PCM format values and writes them as a 'fmt ' chunk: an eight-byte header declaring 16
 * bytes, then the fields at fixed offsets.
 */
package com.melsatia.audiorecorder;

import java.io.FileOutputStream;
import java.io.IOException;

public final class JFmtChunk extends JChunk{
	
	//we write only pcm files
	public static final int FORMAT_PCM = 1;
    public static final byte[] FMT = new byte[] {'f', 'm', 't', ' '};
    
	protected int m_format;
	protected int m_channels;
	protected int m_samplesPerSec;
	protected int m_bitsPerSample;
	protected int m_bytesPerSec;
	protected int m_blockAlign;
		
	public static long getFmtChunkSize()
	{
		return 16;
	}
	
	public boolean write(FileOutputStream fos)
	{
		try {
			if(JChunk.write(fos, FMT, getFmtChunkSize())) 
			{
				// Layout: format at 0, channels at 2, sample rate at 4, byte rate at 8, block
				// align at 12, bits per sample at 14.
				byte[] buf = new byte[16]; // in bytes
				JDataFormatHelper.IntToBuf2(m_format, buf, 0, true);
				JDataFormatHelper.IntToBuf2(m_channels, buf, 2, true);
				JDataFormatHelper.IntToBuf4(m_samplesPerSec, buf, 4, true);
				JDataFormatHelper.IntToBuf4(m_bytesPerSec, buf, 8, true);
				JDataFormatHelper.IntToBuf2(m_blockAlign, buf, 12, true);
				JDataFormatHelper.IntToBuf2(m_bitsPerSample, buf, 14, true);
				fos.write(buf);
				return true;
			} 
		} catch (IOException e) {
		}
		return false;
	}

	public void setPCMData(int numChannels, int sampleRate, int bitsPerSample)
	{
		m_format = FORMAT_PCM;
		m_channels = numChannels;
		m_samplesPerSec = sampleRate;
		m_bitsPerSample = bitsPerSample;
		
		// Example: 2 channels, 44100 Hz and 16 bits give 176400 bytes per second and a block align
		// of 4.
		m_bytesPerSec = m_channels * m_samplesPerSec * (m_bitsPerSample/8);
		m_blockAlign = m_channels * (m_bitsPerSample/8);		
	}
	
	
}
