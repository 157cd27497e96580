/*
 * Records raw 16-bit PCM with AudioRecord into a WAV file. start opens the file, writes the header
 * through JWaveHeader and launches an audio-priority thread running handleAudioData. That thread
 * reads one interval of samples at a time, scales them by the level factor, tracks the peak and
 * clipping, and appends the samples unless paused. stop clears the volatile flag, waits for the
 * stream's lock, writes the final data size into the header and releases the recorder. Callers
 * poll m_soundSize, m_lastLevel and m_bClip.
 */
package com.melsatia.audiorecorder;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.preference.PreferenceManager;

import com.melsatia.androidlib.JPreferencesHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Class for recording sound with the AudioRecord Class 
 *
 */
public final class JLinearRecorder implements IRecorder{

	protected AudioRecord m_recorder = null;
	protected Thread m_recordThread = null; 
	protected volatile boolean m_bRecord;
	protected boolean m_bPause = false;
	protected boolean m_bClip = false;
	protected float m_levelFactor = 1; //level factor for increasing or decreasing the volume
	protected static final short MAX_LEVEL = Short.MAX_VALUE;
	protected FileOutputStream m_fos = null;
	protected int m_sampleRate;
	protected int m_channels;
	protected int m_bits;
	protected int m_source;
	protected long m_soundSize;
	protected int m_lastLevel; //peak amplitude of the last buffer. needs to be converted to dB 
	
	protected int m_minBufferSize;
	protected int m_bufferSize;
	protected int m_readBufferSize;
	
	public JLinearRecorder(int source, int sampleRate, int channels,
			Context context) {
		m_sampleRate = sampleRate;
		m_channels = channels;
		m_bits = 16;
		m_source = source;
        final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
		int bufferFactor = JPreferencesHelper.getIntFromPreferences(p, context.getString(R.string.key_pcm_buffer), 
				context.getResources().getInteger(R.integer.def_pcm_buffer));
		
		if(m_channels == 1){ 
			m_minBufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, 
				AudioFormat.ENCODING_PCM_16BIT);
		}
		else {
			m_minBufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_STEREO, 
					AudioFormat.ENCODING_PCM_16BIT);
		}
		m_bufferSize = m_minBufferSize*bufferFactor;
		int updateRate = JPreferencesHelper.getIntFromPreferences(p, context.getString(R.string.key_peak_update_timer), 
				context.getResources().getInteger(R.integer.def_peak_update_timer));
		// Bytes per peak-update interval. The integer division truncates first, so 44100 Hz
		// becomes 44 samples per ms, and 50 ms of stereo gives 44*50*2*2 = 8800 bytes.
		m_readBufferSize = m_sampleRate/1000 * updateRate * m_channels *(m_bits/8);
	}

	public boolean isRecording()
	{
		return m_bRecord;
	}

	public void setLevelFactor(float levelFactor)
	{
		m_levelFactor = levelFactor;
	}
	
	public boolean hasClipped()
	{
		boolean bRet = m_bClip;
		m_bClip = false;
		return bRet;
	}
	
	// calculation to milliseconds
	public long getRecTime()
	{
		// Counts written bytes only, so paused time is excluded: 176400 bytes of 44100 Hz stereo
		// give 1000 ms.
		return ((1000*m_soundSize)/m_channels)/(m_bits/8)/m_sampleRate;
	}
	/**
	 * we convert the 16 bit ampliture to dB
	 * for better processing
	 */
	public float getLastLevel()
	{
		float amplitudeDb  = (float)(20 * Math.log10(2.0f * m_lastLevel / MAX_LEVEL));
		return amplitudeDb;
	}

	public boolean start(File file)
	{
		boolean bRet = false;
		try {
			m_fos = new FileOutputStream(file);
			m_recorder = new AudioRecord(m_source, m_sampleRate, m_channels==1 ? AudioFormat.CHANNEL_IN_MONO:AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT, m_bufferSize);
			// The header is written before any sample so the data follows it; if any step fails,
			// bRet stays false.
			if (m_recorder != null && m_recorder.getState() == AudioRecord.STATE_INITIALIZED && JWaveHeader.write(m_fos, m_channels, m_sampleRate, m_bits)){
			
				m_recordThread =
					new Thread(new Runnable() {
					public void run() { 
						android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
						handleAudioData();
					} 
					});
				m_recorder.startRecording(); 
				// The byte count and flag are set before the thread starts, so its loop does not
				// exit at once and counts from zero.
				m_soundSize = 0;
				m_bRecord = true;
				m_recordThread.start(); 
				bRet = true;
			}
		} catch (IOException | IllegalArgumentException e) {
		}
		// On failure the file is closed, and stop releases any recorder already created.
		if(!bRet){
			closeFile();
			stop();
		}
		return bRet;
	}

	public void setPause(boolean bPause) {
		m_bPause = bPause;
	}
	
	public boolean isPause()
	{
		return m_bPause;
	}

	protected void closeFile()
	{
		if(m_fos != null){
			try {
				m_fos.close();
			} catch (IOException e) 
			{
			}
			m_fos = null;
		}
	}
	
	public void stop()
	{
		// Clearing the flag first lets the recording loop end and release the stream's monitor,
		// which this method then waits for before patching the header.
		m_bRecord = false;
		if(m_recordThread!=null)
		{
			m_recordThread = null;
		}
		if(m_fos != null)
		{
			synchronized(m_fos)
			{
				if(m_fos != null) 
					JWaveHeader.setDataSize(m_fos, m_soundSize);
				closeFile();
			}
		}
		if (m_recorder != null) {
			try {
				m_recorder.stop();
			} catch (IllegalStateException e){
			}
			m_recorder.release();
			m_recorder = null;
		}
	}
	

	protected void handleAudioData()
	{
		ByteBuffer buf = ByteBuffer.allocateDirect(m_readBufferSize);
		buf.order(ByteOrder.LITTLE_ENDIAN);
		boolean bCancel = false;
		// stop() may have closed and cleared the stream before this thread got here.
		final FileOutputStream fos = m_fos;
		if (fos == null)
			return;
		// The lock is held for the whole loop, so stop cannot patch or close the file mid-write.
		synchronized(fos)
		{
			while(!bCancel && m_bRecord && !Thread.interrupted()){
				// Returns the number of bytes read, or a negative error code that the check below
				// skips.
				int size = m_recorder.read(buf, m_readBufferSize);
				if(size > 0)
				{
					try {
						float levelfactor = m_levelFactor;
						boolean bClip = false;
						int value;
						short output;
						m_lastLevel = 0;
						// Only the bytes read are metered and written.
						((Buffer) buf).limit(size);
						int anzahl = buf.remaining();
						for(int i=0; i<anzahl; i+=2)
						{
							value=buf.getShort(i);
							if(levelfactor != 1.0f){
								// Rounds the scaled sample: 20000 at factor 2.0 gives 40000, which
								// is clamped to 32767 and flags a clip.
								value = (int)(value * levelfactor + 0.5f);
							
								//Check overflows/underflows
								if (value > MAX_LEVEL) {
									output = MAX_LEVEL;
									bClip = true;
								} 
								else if (value < Short.MIN_VALUE) {
									output = Short.MIN_VALUE;
									bClip = true;
								}
								else {
									//convert back to 16 bits
									output = (short)value;
								}
								
								buf.putShort(i, output);
							}
							else
							{
								// With no scaling, a sample already at either 16-bit extreme
								// counts as clipped.
								if(value == MAX_LEVEL)
									bClip = true;
								else if(value == Short.MIN_VALUE)
									bClip = true;
							}
							if(value <0) 
							{
								value = -value;
							}
							//the max level for dB conversion 
							if(value > m_lastLevel)
							{
								m_lastLevel = value;
							}
						}
						// While paused, samples are still metered but are neither written nor
						// counted.
						if(!m_bPause)
						{
							m_fos.getChannel().write(buf);
							m_soundSize += size;
						}
						((Buffer) buf).clear();
						// m_bClip is only raised here; hasClipped resets it after a caller reads
						// it.
						if(!m_bClip && bClip){
							m_bClip = true;
						}
					} catch (IOException e) {
						bCancel = true;
					}
				}
			}
		}
	}
}
