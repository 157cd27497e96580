/*
 * Records through the platform MediaRecorder, which encodes into the chosen container itself. The
 * constructor stores the settings and configures a recorder at once. start points it at a file,
 * prepares and starts it. stop releases the recorder and drops the reference, so each instance
 * records once and a later start returns false. Level and clipping are polled from the recorder's
 * maximum amplitude.
 */
package com.melsatia.audiorecorder;

import android.content.Context;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;

public final class JCodecRecorder implements IRecorder{

	private MediaRecorder m_mediaRecorder;
	private boolean m_bRecord;
	private boolean m_bPause;
	private int m_source;
	private int m_sampleRate;
	private int m_channels;
	private int m_bitRate;
	private int m_encoder;
	private int m_outputFormat;
	private File m_file;
	private long m_startTime ;
	protected boolean m_bClip;	
	
	public JCodecRecorder(int src, int sampleRate, int channels, int outputFormat, 
			int encoder, int bitRate, Context context)
	{
		m_bRecord = false;
		m_bPause = false;
		m_startTime = 0;
		m_bClip = false;
		m_source = src;
		m_sampleRate = sampleRate;
		m_channels = channels;
		m_outputFormat = outputFormat;
		m_encoder = encoder;
		m_bitRate = bitRate;
		
		createMediaRecorder();
	}
	
	/**
	 * Setters run in the order MediaRecorder requires: source and output format before the encoder
	 * and its options. Any failure releases the recorder and leaves it null, so doStart returns
	 * false.
	 */
	private void createMediaRecorder() {

		try {
			if(m_mediaRecorder == null)
				m_mediaRecorder = new MediaRecorder();
			m_mediaRecorder.setAudioSource(m_source);
			m_mediaRecorder.setOutputFormat(m_outputFormat);			
			m_mediaRecorder.setAudioChannels(m_channels);
			if(m_sampleRate >0)
				m_mediaRecorder.setAudioSamplingRate(m_sampleRate);
			m_mediaRecorder.setAudioEncoder(m_encoder);
			// m_bitRate is scaled by 1024, so 128 requests 131072 bits per second.
			if(m_bitRate >0) 
				m_mediaRecorder.setAudioEncodingBitRate(m_bitRate*1024);

		} catch (Exception ex) {
			if (m_mediaRecorder != null) {
				try {
					m_mediaRecorder.release();
					m_mediaRecorder = null;
				} catch (Exception ex2) {
				}
			}
			m_mediaRecorder = null;		
			Log.e("JCodecRecorder",ex.getMessage());
		}
	}
	
	@Override
	public boolean hasClipped() {
		boolean bRet = m_bClip;
		m_bClip = false;
		return bRet;
	}

	@Override
	public boolean isRecording() {
		return m_bRecord;
		
	}

	@Override
	public long getRecTime() {
		return System.currentTimeMillis() - m_startTime;
	}

	@Override
	/**
	 * we can just return ampliture 
	 */
	public float getLastLevel() {
		float amplitudeDb;
		if(m_mediaRecorder != null){
			try{
				//m_mediaRecorder.getMaxAmplitude() is of type (16 bit signed)
				int amplitude = m_mediaRecorder.getMaxAmplitude();
				// getMaxAmplitude reports the peak since its previous call; a full-scale 32767
				// marks a clip.
				if(amplitude >=Short.MAX_VALUE)
				{
					m_bClip = true;
				}
				// Example: 16384 gives 20*log10(2*16384/32767), about 0 dB; full scale gives about
				// 6 dB.
				amplitudeDb  = (float)(20 * Math.log10(2.0f * amplitude / Short.MAX_VALUE));
				return amplitudeDb; 
			}
			catch(Exception ex)
			{
			}
		}
		// Returned when there is no recorder or the amplitude query throws.
		return -100;
	
		
	}

	@Override
	/**
	 * with the mediarecorder we cannot pause
	 * so there is no need to set a pause flag
	 */
	public void setPause(boolean bPause) {
	}

	@Override
	public boolean isPause() {
		return m_bPause;
	}

	@Override
	public boolean start(File file) {
		m_file = file;
		return doStart();
	}

	private boolean doStart()
	{
		boolean bRet = false;
		if(m_mediaRecorder != null){
			m_mediaRecorder.setOutputFile(m_file.getPath());
			
			try {
				m_mediaRecorder.prepare();
				m_mediaRecorder.start();
				m_bRecord = true;
				// Timing starts only once start succeeds, and getRecTime measures from here.
				m_startTime = System.currentTimeMillis();
				bRet = true;
			} catch (Exception ex) {
				bRet = false;
				}
		}
		return bRet;
	}
	
	@Override
	public void stop() {
		m_bRecord = false;
		if(m_mediaRecorder!=null){
			try {
				// MediaRecorder.stop can throw if nothing was recorded; the recorder is released
				// regardless.
				m_mediaRecorder.stop();
				} catch (Exception e) {
			}
		
			m_mediaRecorder.release();
			m_mediaRecorder = null;
		}
		
	}

}
