/*
 * Runs a recording service that owns at most one IRecorder. The recorder is built from query
 * parameters in the data URI of the start intent. Clients bind through LocalBinder and then call
 * start, stop, pause, level and time methods that forward to the recorder. When no recorder
 * exists, these methods return neutral defaults instead of failing. If m_bNotify is set when the
 * service is created, the service runs in the foreground with a persistent notification, and
 * onDestroy cancels that notification id.
 */
package com.melsatia.audiorecorder;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.melsatia.androidlib.JPreferencesHelper;

import java.io.File;

public class JRecordService extends Service
{
    private static final int NOTIFICATION_ID = 1210;

    /**
     * Read only in onCreate, so setNotify affects only a service instance created after the call.
     */
    public static boolean m_bNotify = true;

    protected IRecorder m_recorder;

    /**
     * Set only when the recorder reports a successful start, so a failed start keeps the previous
     * path.
     */
    private String m_lastRecordFile;

	public static void setNotify(boolean bNotify)
	{
		m_bNotify = bNotify;
	}

    public String getLastRecordFile()
    {
        return m_lastRecordFile;
    }

    public void setVolumeLevelFactor(float levelFactor)
    {
        // instanceof is already false for null; only the linear recorder supports a level factor.
        if (m_recorder != null && m_recorder instanceof JLinearRecorder)
            ((JLinearRecorder) m_recorder).setLevelFactor(levelFactor);
    }

    public boolean hasClipped()
    {
        return m_recorder != null ? m_recorder.hasClipped() : false;
    }

    /**
     * Reports true only for the linear recorder, but setPause forwards to whichever recorder
     * exists.
     */
    public boolean hasPause()
    {
        return (m_recorder instanceof JLinearRecorder);
    }

    public boolean hasVolumeControl()
    {
        return (m_recorder instanceof JLinearRecorder);
    }

    public boolean isRecording()
    {
        return m_recorder != null ? m_recorder.isRecording() : false;
    }

    public void setPause(boolean bPause)
    {
        if (m_recorder != null)
            m_recorder.setPause(bPause);
    }

    public boolean isPause()
    {
        return m_recorder != null ? m_recorder.isPause() : false;
    }

    public long getRecTime()
    {
        return m_recorder != null ? m_recorder.getRecTime() : 0;
    }

    public float getLastLevel()
    {
        // With no recorder this returns -100 as the level.
        return m_recorder != null ? m_recorder.getLastLevel() : -100;
    }

    public boolean start(File outputFile)
    {
        boolean bRet = false;

        if (m_recorder != null)
        {
            if (m_recorder.start(outputFile))
            {
                m_lastRecordFile = outputFile.getAbsolutePath();

                bRet = true;
            }
        }

        return bRet;
    }

    public void stop()
    {
        if (m_recorder != null)
            m_recorder.stop();
    }

    /**
     * Creates a recorder only when none exists, so later start commands with other settings are
     * ignored while one is held.
     */
    protected void startLinearRecord(int audioSource, int sampleRateHz, int channels)
    {
        if (m_recorder == null)
            m_recorder = new JLinearRecorder(audioSource, sampleRateHz, channels, this);
    }

	protected void startCodecRecord(int audioSource, int sampleRateHz, int channels, int outputFormat, int audioCodec, int bitRate)
    {
        if (m_recorder == null)
            m_recorder = new JCodecRecorder(audioSource, sampleRateHz, channels, outputFormat, audioCodec, bitRate, this);
    }

    @SuppressWarnings("deprecation")
	@Override
    public void onCreate()
    {
        super.onCreate();

        if (m_bNotify)
		{
            Notification notification;

            // When the notification preference is on, the notification shows a ticker, title and
            // text, and a tap brings MainActivity to the front without stacking a second copy.
            // Otherwise it has icon 0 and no text, but is still passed to startForeground.
            if (JPreferencesHelper.getBooleanFromPreferences(PreferenceManager.getDefaultSharedPreferences(this), this.getString(R.string.key_rec_notify), this.getResources().getBoolean(R.bool.def_rec_notify)))
            {
                notification = new Notification(R.drawable.ic_notify, this.getString(R.string.rec_notify_service_ticker), System.currentTimeMillis());

                Intent notificationIntent = new Intent(this, MainActivity.class);
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                notification.setLatestEventInfo(this, this.getString(R.string.rec_notify_service_title), this.getString(R.string.rec_notify_service_text), PendingIntent.getActivity(this, 1, notificationIntent, 0));
            }
            else
            {
                notification = new Notification(0, null, System.currentTimeMillis());
            }

            // FLAG_NO_CLEAR keeps the notification in place while recording runs.
            notification.flags |= Notification.FLAG_NO_CLEAR;

            startForeground(NOTIFICATION_ID, notification);
        }
    }

    /**
     * Example: "samplerate=22050" gives 22050; a missing key or a value such as "abc" gives
     * iDefault.
     */
    protected int getIntegerFromUri(Uri uri, String key, final int iDefault)
    {
        int iRet = iDefault;

        String str = uri.getQueryParameter(key);

        if (str != null)
        {
            try
            {
                iRet = Integer.parseInt(str);
            }
            catch (NumberFormatException e)
            {
            }
        }

        return iRet;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            Uri uri = intent.getData();

            // An unknown or missing codec creates no recorder. Defaults: 44100 Hz for pcm and aac,
            // 16000 for amrwb, 8000 for amrnb; mono, mic; aac at 128000 bit/s.
            if (uri != null)
            {
                // Query parameters: codec, source, samplerate, channels, container, bitrate

                if ("pcm".equals(uri.getQueryParameter("codec")))
                    startLinearRecord(getIntegerFromUri(uri, "source", MediaRecorder.AudioSource.MIC), getIntegerFromUri(uri, "samplerate", 44100), getIntegerFromUri(uri, "channels", 1));
                else if ("amrwb".equals(uri.getQueryParameter("codec")))
                    startCodecRecord(getIntegerFromUri(uri, "source", MediaRecorder.AudioSource.MIC), getIntegerFromUri(uri, "samplerate", 16000), getIntegerFromUri(uri, "channels", 1), getIntegerFromUri(uri, "container", MediaRecorder.OutputFormat.AMR_WB), MediaRecorder.AudioEncoder.AMR_WB, 0);
                else if ("amrnb".equals(uri.getQueryParameter("codec")))
                    startCodecRecord(getIntegerFromUri(uri, "source", MediaRecorder.AudioSource.MIC), getIntegerFromUri(uri, "samplerate", 8000), getIntegerFromUri(uri, "channels", 1), getIntegerFromUri(uri, "container", MediaRecorder.OutputFormat.AMR_NB), MediaRecorder.AudioEncoder.AMR_NB, 0);
                else if ("aac".equals(uri.getQueryParameter("codec")))
                    startCodecRecord(getIntegerFromUri(uri, "source", MediaRecorder.AudioSource.MIC), getIntegerFromUri(uri, "samplerate", 44100), getIntegerFromUri(uri, "channels", 1), getIntegerFromUri(uri, "container", MediaRecorder.OutputFormat.MPEG_4), MediaRecorder.AudioEncoder.AAC, getIntegerFromUri(uri, "bitrate", 128000));
            }
        }

        // START_STICKY lets the system restart the service with a null intent, which the null
        // check above ignores.
        return START_STICKY;
    }

    @Override
    public void onDestroy()
    {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nm.cancel(NOTIFICATION_ID);

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind gets a new binder that wraps this service instance.
        return new LocalBinder(this);
    }
}
