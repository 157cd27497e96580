/*
 * Runs the recorder screen: it starts, takes over and stops a bound JRecordService, shows its
 * state and peak level, and keeps a history list of recorded files. Record starts and binds the
 * service, builds the output path from date templates in onServiceConnected, then starts a
 * once-per-second display chain on the UI handler plus a background peak thread. Both read
 * m_recordService, which m_lock guards; clearing it ends the peak thread. onPause unbinds and
 * saves history and volume, and onResume rebinds to take over a recording still running. The
 * volume slider maps through a dB curve to a linear gain factor.
 */
package com.melsatia.audiorecorder;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melsatia.androidbuylib.AdActivity;
import com.melsatia.androidbuylib.JBuyApplication;
import com.melsatia.androidlib.JMsgBoxHelper;
import com.melsatia.androidlib.JPathHelper;
import com.melsatia.androidlib.JPreferencesHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public final class MainActivity extends AdActivity
{
	/**
	 * Preferences key under which the history file paths are saved in onPause and read back in
	 * onCreate.
	 */
	private static final String HISTORY_KEY = "HISTORY";
	/**
	 * Delay in ms between two updateDisplay refreshes of the once-per-second chain.
	 */
	private static final int UPDATE_INTERVAL = 1000;
	protected static final int PLAYDIALOG_ID = 1;
	private static final String PLAYDIALOG_KEY_FILE = "file";
	/**
	 * Encoder indices match the positions of R.array.codec: onFormat stores the picked position
	 * and updateEncoderDisplay indexes the array with it.
	 */
	private static final int ENCODER_PCM = 0;
	private static final int ENCODER_AMR_NB = 1;
	private static final int ENCODER_AMR_WB = 2;
	private static final int ENCODER_AAC = 3;
    /**
     * Slots of JBuyApplication's user flags read in onResume: the first turns the fixed display
     * on, the next chooses the clipped variant.
     */
    private static final int SIMULATION_INDEX = 0;
    private static final int SIMULATION_CLIP_INDEX = SIMULATION_INDEX + 1;
	
	/**
	 * Chooses between the two peak-thread variants in startRecUpdateThread; with false the sleep
	 * loop runs.
	 */
	protected static final boolean m_bUseExecutor = false;
	
    /**
     * Newest entry sits at index 0, so checkHistory trims from the end, the oldest side.
     */
    private ArrayList<JHistoryData> m_history = new ArrayList<JHistoryData>();
    /**
     * Counts peak ticks without a clip since the clip indicator was set; it is reset when the
     * indicator turns on or off.
     */
    private int m_clipCounter = 0;
    
    /**
     * Whether the peak meter currently shows the clip indicator, so setClip is posted only on a
     * change.
     */
    private boolean m_bLastClipState = false;
    /**
     * Guards writes and reads of m_recordService between the UI thread and the peak thread.
     */
    private final Object m_lock = new Object();
    
    /**
     * Kept so onDestroy can unregister the same listener instance.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener m_prefChangeNotify = null;
    
    private boolean m_bKeepOn = false;

	private LinearLayout m_main;
	private CheckBox m_ctrl_record;
	private CheckBox m_ctrl_stop;
	private CheckBox m_ctrl_pause;
	private JPeakMeter m_ctrl_peak;
	private TextView m_ctrl_recTime;
	private TextView m_ctrl_format;
	private ListView m_ctrl_history;
	private TextView m_ctrl_volumeText;
	private SeekBar m_ctrl_volume;

    /**
     * Its messages carry what 0 and drive the periodic updateDisplay(true) chain; onDestroy
     * removes pending ones.
     */
    private Handler m_updateHandler;
    
    /**
     * Non-null only while a recording is attached; handlePeak keeps its thread alive exactly as
     * long as this stays set.
     */
    protected JRecordService m_recordService = null;
    protected ServiceConnection m_serviceConnection = null;
	
	/**
	 * Set when a recording starts or is taken over and consumed by onRecorderStop to add it to the
	 * history.
	 */
	protected String m_lastRecordFile;
	
	protected int m_encoder;
	
	/**
	 * Number of peak ticks without a clip after which the clip indicator is cleared.
	 */
	private int m_clipReset;
	
	/**
	 * Last recording state seen by updateDisplay, so the keep-screen-on flag is only touched on a
	 * change.
	 */
	private boolean m_lastWasRecording = false;
	
    @Override
	public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recorder);
        
        // Build-time resource flags are copied into the shared config before init() sets up the
        // ads.
        JBuyApplication.getConfig().setHasAndroidMarket(getResources().getBoolean(R.bool.buildcfg_has_androidmarket));
        JBuyApplication.getConfig().setHasSamsungMarket(getResources().getBoolean(R.bool.buildcfg_has_samsungmarket));
        JBuyApplication.getConfig().setHasAd(getResources().getBoolean(R.bool.buildcfg_has_ad));
        
        m_main = (LinearLayout) findViewById(R.id.main);
        m_ctrl_record = (CheckBox) findViewById(R.id.record);
        m_ctrl_stop = (CheckBox) findViewById(R.id.stop);
        m_ctrl_pause = (CheckBox) findViewById(R.id.pause);
        
        fixButton(m_ctrl_record, R.drawable.record);
        fixButton(m_ctrl_stop, R.drawable.stop);
        fixButton(m_ctrl_pause, R.drawable.pause);
        
        m_ctrl_peak = (JPeakMeter) findViewById(R.id.peak);
        
        m_ctrl_recTime = (TextView) findViewById(R.id.rectime);
        m_ctrl_format = (TextView) findViewById(R.id.format);
        
        m_ctrl_history = (ListView) findViewById(R.id.history);
        
        m_ctrl_volumeText = (TextView) findViewById(R.id.volumetext);
        m_ctrl_volume = (SeekBar) findViewById(R.id.volume);
        
        m_ctrl_volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onStopTrackingTouch(SeekBar ctrl)
			{
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar ctrl)
			{
			}
			
			@Override
			public void onProgressChanged(SeekBar ctrl, int progress, boolean bFromUser)
			{
				// While recording with a service that supports it, gain changes apply live; the
				// label is updated either way.
				if (m_recordService != null && m_recordService.hasVolumeControl())
				   m_recordService.setVolumeLevelFactor(getVolumeFactor(progress));
				
				// For example progress 570 of 1000 gives exactly 0 dB, which formats as "+0.0 dB"
				// and is shown as "0.0 dB" without the sign.
				String text = String.format("%+.1f dB", getVolume(progress));
				if (text.equals("+0.0 dB"))
					text = "0.0 dB";
				m_ctrl_volumeText.setText(text);
			}
		});
        
        // listen for keep on set
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(m_prefChangeNotify = new SharedPreferences.OnSharedPreferenceChangeListener()
        {
			@Override
			public void onSharedPreferenceChanged(SharedPreferences pref, String key)
			{
				// Only the keep-on key matters here; other preference changes are ignored.
				if (key.equals(getString(R.string.key_rec_keepon)))
					updateKeepOn();
			}
		});
        // Applies the stored keep-on setting once at start, since the listener fires only on later
        // changes.
        updateKeepOn();
        
        // ads
        init(R.id.adview, R.id.myadview, R.id.ads);
        
        // handler for the periodic display update
        m_updateHandler = new Handler()
        {
	        @Override
	        public void handleMessage(Message msg)
	        {
	        	updateDisplay(true);
	    	}
		};
		
        // Load history from stored data
		ArrayList<String> arrayList = JPreferencesHelper.getStringArrayListFromPreferences(PreferenceManager.getDefaultSharedPreferences(this), HISTORY_KEY);
		// Entries are rebuilt from the stored paths in saved order, then pruned of missing files
		// and trimmed by checkHistory.
		for (String item: arrayList)
			m_history.add(new JHistoryData(item));
		checkHistory();
        
        ArrayAdapter<JHistoryData> adapter = new JHistoryArrayAdapter(this, m_history);
		m_ctrl_history.setAdapter(adapter);
        m_ctrl_history.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				openPlayDialog(m_history.get(position).getFile());
			}
		});
        
        m_ctrl_history.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id)
			{
		        // The long-press menu positions map to rename, delete, play and send; a negative
		        // position means nothing was chosen.
		        JMsgBoxHelper.showSingleSelectBox(MainActivity.this, R.string.caption_historymenu, R.drawable.ic_launcher, getResources().getStringArray(R.array.menu_history), -1, new JMsgBoxHelper.JSelectActionAdapter()
                {
            		@Override
            		public void selectAction(Context context, int pos, Object userData)
            		{
            			if (pos >= 0)
										switch (pos)
										{
											case 0:
												doRename(position);
												break;
											case 1:
												doDelete(position);
												break;
											case 2:
												doPlay(position);
												break;
											case 3:
												doSend(position);
												break;
										}
            		}
                });        
			    return true;
			}
		});
        
        // get stored parameters
        m_encoder = JPreferencesHelper.getIntFromPreferences(PreferenceManager.getDefaultSharedPreferences(this), getString(R.string.key_encoder), getResources().getInteger(R.integer.def_encoder));
        // Sets the format label and shows the volume and pause controls only for the PCM encoder.
        updateEncoderDisplay();
        
        m_clipReset = JPreferencesHelper.getIntFromPreferences(PreferenceManager.getDefaultSharedPreferences(this), getString(R.string.key_clip_hold), getResources().getInteger(R.integer.def_clip_hold));
        
        // The slider works in thousandths, so progress divided by max gives the 0 to 1 value that
        // getDbFromValue expects.
        m_ctrl_volume.setMax(1000);
        // Setting progress fires onProgressChanged, which fills the dB label from the stored
        // value.
        m_ctrl_volume.setProgress(JPreferencesHelper.getIntFromPreferences(PreferenceManager.getDefaultSharedPreferences(this), getString(R.string.key_rec_volume), getResources().getInteger(R.integer.def_rec_volume)));
    }

	/**
	 * Replaces the button background with the given drawable and relayouts it.
	 */
	private void fixButton(Button ctrl, int drawableID)
	{
		ctrl.setBackgroundResource(drawableID);
		ctrl.requestLayout();
	}
    
	private void startRecUpdateThread()
	{
		if (!m_bUseExecutor)
			startRecUpdateThreadSleep();
		else
			startRecUpdateThreadExecutor();
	}
	@SuppressWarnings("unchecked")
	private void startRecUpdateThreadExecutor()
	{
		final Activity activity = this;
		ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1, new ThreadFactory()
		{
            @Override
            public Thread newThread(final Runnable run) 
            { 
                // Each pool thread raises its priority to display level before running the
                // scheduled work.
                Thread thread = new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                    	android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DISPLAY);
                        run.run(); 
                    }
                });
                return thread;
            }
		});
		// One-slot array lets the runnable reach its own ScheduledFuture, which is only known
		// after scheduleAtFixedRate returns.
		final ScheduledFuture[] task = new ScheduledFuture[1];
		task[0] = scheduler.scheduleAtFixedRate(new Runnable()
		{
			@Override
			public void run()
			{
				if (!handlePeak(activity))
				{
					task[0].cancel(false);
					scheduler.shutdown();
				}
			}
		}, 
		0,
		JPreferencesHelper.getIntFromPreferences(PreferenceManager.getDefaultSharedPreferences(this), getString(R.string.key_peak_update_timer), getResources().getInteger(R.integer.def_peak_update_timer)), 
		TimeUnit.MILLISECONDS);
	}
	/**
	 * Starts a display-priority thread that calls handlePeak, then sleeps the preference interval,
	 * until handlePeak returns false because the service reference was cleared.
	 */
	private void startRecUpdateThreadSleep()
	{
		final Activity activity = this;
		final Thread thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
	            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DISPLAY);
				// The interval is read once per thread start, so a changed setting applies at the
				// next recording.
				int sleep = JPreferencesHelper.getIntFromPreferences(PreferenceManager.getDefaultSharedPreferences(activity), getString(R.string.key_peak_update_timer), getResources().getInteger(R.integer.def_peak_update_timer));
				while (handlePeak(activity))
				{
		            try
		            {
						Thread.sleep(sleep);
					}
		            catch (InterruptedException e)
					{
					}
				}
			}
		});
		thread.start();
	}
	
	/**
	 * Pushes the service's last level to the meter and runs the clip-hold logic; returns false
	 * once m_recordService is null, which ends the peak thread.
	 */
	private boolean handlePeak(final Activity activity)
	{
		// the service reference is changed from other threads
		synchronized (m_lock)
		{
			if (m_recordService != null)   	
			{
				// The level goes to the meter straight from this thread; only clip changes are
				// posted to the UI thread.
				m_ctrl_peak.setValue(m_recordService.getLastLevel());
				if (m_recordService.hasClipped())
				{
					if (!m_bLastClipState)
					{
						activity.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								m_ctrl_peak.setClip(true);
							}
						});
						m_clipCounter = 0;
						m_bLastClipState = true;
					}
				}
				else
				{
					if (m_bLastClipState)
					{	
						// With m_clipReset 5 and a 100 ms peak timer, the indicator clears after
						// five ticks without a clip, about half a second.
						if (++m_clipCounter >= m_clipReset)
						{
							activity.runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									m_ctrl_peak.setClip(false);
								}
							});
							m_clipCounter = 0;
							m_bLastClipState = false;
						}
					}
				}
				return true;
			}
			return false;
		}
	}
	
	/**
	 * Screen stays on only while a service is attached and recording.
	 */
	private void setKeepOn()
	{
		if (m_main != null)
			m_main.setKeepScreenOn((m_recordService != null) && m_recordService.isRecording());
	}

	/**
	 * Reads the keep-on preference; when off it clears the flag, when on it applies the current
	 * recording state through setKeepOn.
	 */
	private void updateKeepOn()
	{
		m_bKeepOn = JPreferencesHelper.getBooleanFromPreferences(PreferenceManager.getDefaultSharedPreferences(this), getString(R.string.key_rec_keepon), getResources().getBoolean(R.bool.def_rec_keepon));
		if (m_main != null)
		{
			if (!m_bKeepOn)
				m_main.setKeepScreenOn(false);
			else
				setKeepOn();
		}
	}

	/**
	 * A call with true drops a pending refresh and posts one after UPDATE_INTERVAL ms, and the
	 * handler calls back with true, which keeps one once-per-second chain going until onDestroy. A
	 * call with false refreshes only once.
	 */
	private void updateDisplay(boolean bStartNextHandler)
	{
		// A null service counts as not recording, which disables stop and pause and shows a zero
		// time.
		boolean bRecording = (m_recordService != null) && m_recordService.isRecording();
		if (m_recordService != null)
		{
	        m_ctrl_record.setChecked(bRecording);
	        m_ctrl_stop.setChecked(false);
	        m_ctrl_stop.setEnabled(bRecording);
	        // Pause is offered only when the service reports it supports pausing.
	        if (m_recordService.hasPause())
	        {
		        m_ctrl_pause.setEnabled(true);
		        m_ctrl_pause.setChecked(m_recordService.isPause());
	        }
	        else
	        {
	        	m_ctrl_pause.setChecked(false);
		        m_ctrl_pause.setEnabled(false);
	        }
	        m_ctrl_recTime.setText(buildTimeString((int)m_recordService.getRecTime(), false));
		}
		else
		{
	        m_ctrl_record.setChecked(false);
	        m_ctrl_stop.setChecked(false);
	        m_ctrl_stop.setEnabled(false);
        	m_ctrl_pause.setChecked(false);
	        m_ctrl_pause.setEnabled(false);
	        m_ctrl_recTime.setText(buildTimeString(0, false));
		}
		// Keep-screen-on is touched only when the recording state changes between refreshes.
		if (m_lastWasRecording != bRecording)
		{
			setKeepOn();
			m_lastWasRecording = bRecording;
		}
		if (bStartNextHandler)
		{
			// Removing the pending message first keeps a single chain even when several callers
			// start one.
			m_updateHandler.removeMessages(0);
			m_updateHandler.sendEmptyMessageDelayed(0, UPDATE_INTERVAL);
		}
	}
	
	private void stopRecordService()
	{
    	stopService(new Intent(MainActivity.this, JRecordService.class));
	}
	/**
	 * Nulling the connection makes a second call do nothing; the service is stopped only when
	 * asked for.
	 */
	private void unBindRecordService(boolean bStopService)
	{
		if (m_serviceConnection != null)
		{
			unbindService(m_serviceConnection);
			m_serviceConnection = null;
			if (bStopService)
				stopRecordService();
		}
	}
	
	/**
	 * Maps the container number passed to the service to a file extension: 0 wav, 1 3gp, 2 m4a, 3
	 * and 4 amr, 6 aac, any other value an empty extension.
	 */
	private String getExtensionFromOutputFormat(int outputFormat)
	{
		switch (outputFormat)
		{
			case 0:
				return "wav";
			case 1:
				return "3gp";
			case 2:
				return "m4a";
			case 3:
			case 4:
				return "amr";
			case 6:
				return "aac";
			default:
				return "";
		}
	}
	
	/**
	 * Does nothing while a connection exists. Otherwise it passes the encoder settings to the
	 * service in the intent's data URI, starts the service and binds to it; the recording itself
	 * starts in onServiceConnected once the binder arrives.
	 */
	private void startRecordService()
	{
		if (m_serviceConnection == null)
		{
			// create intent
			final Activity activity = this;
			
			final Intent intent = new Intent(MainActivity.this, JRecordService.class);
			int source = JPreferencesHelper.getIntFromPreferences(PreferenceManager.getDefaultSharedPreferences(this), getString(R.string.key_rec_source), getResources().getInteger(R.integer.def_rec_source));
			// Always mono; sample rate, bit rate and container come from the encoder's own
			// preferences, with fixed 8000 and 16000 Hz for the two AMR encoders.
			int channels = 1;
			int samplerate = 0;
			int bitrate = 0;
			int outputFormat = 0;
			String codec = "";
			switch (m_encoder)
			{
				case ENCODER_PCM:
					codec = "pcm";
					outputFormat = 0;
					samplerate = JPreferencesHelper.getIntFromPreferences(PreferenceManager.getDefaultSharedPreferences(this), getString(R.string.key_pcm_samplerate), getResources().getInteger(R.integer.def_pcm_samplerate));
					break;
				case ENCODER_AMR_NB:
					codec = "amrnb";
					samplerate = 8000;
					outputFormat = JPreferencesHelper.getIntFromPreferences(PreferenceManager.getDefaultSharedPreferences(this), getString(R.string.key_amr_output), getResources().getInteger(R.integer.def_amr_output));
					// raw AMR container stays the AMR-NB format
					if (outputFormat == 3)
						outputFormat = 3;
					break;
				case ENCODER_AMR_WB:
					codec = "amrwb";
					samplerate = 16000;
					outputFormat = JPreferencesHelper.getIntFromPreferences(PreferenceManager.getDefaultSharedPreferences(this), getString(R.string.key_amr_output), getResources().getInteger(R.integer.def_amr_output));
					// raw AMR container becomes the AMR-WB format
					if (outputFormat == 3)
						outputFormat = 4;
					break;
				case ENCODER_AAC:
					codec = "aac";
					samplerate = JPreferencesHelper.getIntFromPreferences(PreferenceManager.getDefaultSharedPreferences(this), getString(R.string.key_aac_samplerate), getResources().getInteger(R.integer.def_aac_samplerate));
					bitrate = JPreferencesHelper.getIntFromPreferences(PreferenceManager.getDefaultSharedPreferences(this), getString(R.string.key_aac_bitrate), getResources().getInteger(R.integer.def_aac_bitrate));
					outputFormat = JPreferencesHelper.getIntFromPreferences(PreferenceManager.getDefaultSharedPreferences(this), getString(R.string.key_aac_output), getResources().getInteger(R.integer.def_aac_output));
					break;
			}
			
			// All six parameters travel as query values of one URI, so the service reads them from
			// the intent data.
			intent.setData(Uri.parse(String.format("audiorecorder://preaparerecord?codec=%s&samplerate=%d&channels=%d&source=%d&container=%d&bitrate=%d", codec, samplerate, channels, source, outputFormat, bitrate)));
			// Copied into a final local so the anonymous connection can build the extension from
			// it.
			final int _outputFormat = outputFormat;
	        ComponentName chk = startService(intent);
	        // A null component means the service could not be started, and then no bind is
	        // attempted.
	        if (chk != null)
	        {
		        // bind and start record in connected
		        bindService(	new Intent(MainActivity.this, JRecordService.class),
								m_serviceConnection = new ServiceConnection() 
								{
									@Override
									public void onServiceConnected(ComponentName name, IBinder binder)
									{
										boolean bOK = false;
										synchronized (m_lock)
										{
											// Published under the lock because the peak thread
											// reads this field.
											m_recordService = ((LocalBinder)binder).getService();
										}
										// build target folder and file name from the templates
										GregorianCalendar cal = new GregorianCalendar();
										String sdCard = Environment.getExternalStorageDirectory().getAbsolutePath();
										// Template codes become positional format specifiers: %C
										// the external storage path, %T "/mnt", %Y the year, %y
										// the year minus 2000 in two digits, %M the month number,
										// %N the month name, %D the day, %W the weekday name.
										String folder = String.format(JPreferencesHelper.getStringFromPreferences(PreferenceManager.getDefaultSharedPreferences(activity), getString(R.string.key_rec_rootfolder), getString(R.string.def_rec_rootfolder)).replace("%C", sdCard).replace("%T", "/mnt").replace("%Y", "%1$d").replace("%y", "%2$02d").replace("%M", "%3$02d").replace("%N", "%4$s").replace("%D", "%5$02d").replace("%W", "%6$s"),
							            						cal.get(GregorianCalendar.YEAR),
                                                                cal.get(GregorianCalendar.YEAR) - 2000,
							            						cal.get(GregorianCalendar.MONTH) + 1,
							            						getResources().getStringArray(R.array.month_name)[cal.get(GregorianCalendar.MONTH)],
							            						cal.get(GregorianCalendar.DAY_OF_MONTH),
							            						getResources().getStringArray(R.array.day_of_week)[cal.get(GregorianCalendar.DAY_OF_WEEK) - 1]);
							            // Invalid characters in the built path are turned into
							            // underscores before the folder is created.
							            folder = JPathHelper.replaceInvalidFileNameChars(folder, '_', true);
							            File dir = new File(folder);
							            if (!dir.exists())
							            	dir.mkdirs();
										// Checked again after mkdirs, since creation can fail or
										// the path can be an unwritable file.
										if (!dir.exists() || !dir.canWrite() || !dir.isDirectory())
								            Toast.makeText(activity,
					            					String.format(getString(R.string.notify_direrror), dir),
					            					Toast.LENGTH_LONG).show();
										else
										{
											// The file template takes the same date codes plus %h,
											// %m and %s for hour, minute and second, and gets the
											// extension of the chosen container.
											String fileName = JPathHelper.addSlash(folder) + JPathHelper.replaceInvalidFileNameChars(
													String.format(JPreferencesHelper.getStringFromPreferences(PreferenceManager.getDefaultSharedPreferences(activity), getString(R.string.key_filename_template), getString(R.string.def_filename_template)).replace("%Y", "%1$d").replace("%y", "%2$02d").replace("%M", "%3$02d").replace("%N", "%4$s").replace("%D", "%5$02d").replace("%W", "%6$s").replace("%h", "%7$02d").replace("%m", "%8$02d").replace("%s", "%9$02d"),
																								cal.get(GregorianCalendar.YEAR),
                                                                                                cal.get(GregorianCalendar.YEAR) - 2000,
																								cal.get(GregorianCalendar.MONTH) + 1,
																								getResources().getStringArray(R.array.month_name)[cal.get(GregorianCalendar.MONTH)],
																								cal.get(GregorianCalendar.DAY_OF_MONTH),
																								getResources().getStringArray(R.array.day_of_week)[cal.get(GregorianCalendar.DAY_OF_WEEK) - 1],
																								cal.get(GregorianCalendar.HOUR_OF_DAY),
																								cal.get(GregorianCalendar.MINUTE),
																								cal.get(GregorianCalendar.SECOND)) + "." + getExtensionFromOutputFormat(_outputFormat),
																				'_');
											// external storage must be mounted
											if (fileName.startsWith(sdCard) && !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
									            Toast.makeText(activity,
						            					R.string.notify_nosdcard,
						            					Toast.LENGTH_LONG).show();
											else
											{
												File file = new File(fileName);
									            if (m_recordService != null && m_recordService.hasVolumeControl())
									            	m_recordService.setVolumeLevelFactor(getVolumeFactor());
									            // On success the clip state is reset before the peak
									            // thread starts, so an old clip indicator is not
									            // carried over.
									            if (m_recordService.start(file))
									            {
									            	// clear clip state
									        		m_clipCounter = 0;
									        		m_bLastClipState = false;
									                // start periodic display update
									                updateDisplay(true);
									            	
									                startRecUpdateThread();
									    	        m_ctrl_peak.start();
									        		// The format cannot be changed while recording;
									        		// doStop makes it clickable again.
									        		m_ctrl_format.setClickable(false);
									        		m_lastRecordFile = fileName;
									        		bOK = true;
									            }
									            else
									            {
									            	// remove a partly created file
									            	if (file.exists())
									            	{
									            		// A start that fails removes whatever file was
									            		// already created.
									            		file.delete();
									            	}
									            }
											}
										}
										// notify if recording could not be started
							            if (!bOK)
									    {
											// Any failure path undoes the start through doStop,
											// which also unbinds and stops the service.
											doStop();
								            Toast.makeText(activity,
							            					activity.getString(R.string.notify_recfailed),
							            					Toast.LENGTH_LONG).show();
									    }
									}
									@Override
									public void onServiceDisconnected(ComponentName name)
									{
										synchronized (m_lock)
										{
											// Clearing the reference ends the peak thread at its
											// next tick.
											m_recordService = null;
										}
									}
								},
		    	        		Context.BIND_AUTO_CREATE);
	        }
		}
	}
	
	public void onRecorderRecord(View view)
	{
		startRecordService();
	}
	
	/**
	 * The pause box already holds its new checked state when clicked, so it is passed to the
	 * service and the display is refreshed once without a new chain.
	 */
	public void onRecorderPause(View view)
	{
		// toggle pause and update display immediately
		if (m_recordService != null)
		{
			m_recordService.setPause(m_ctrl_pause.isChecked());
			updateDisplay(false);
		}
	}

	/**
	 * Shows the codec name for m_encoder; the volume slider, its label and the pause button are
	 * shown only for PCM.
	 */
	private void updateEncoderDisplay()
	{
		String[] codecs = getResources().getStringArray(R.array.codec);
		m_ctrl_format.setText(codecs[m_encoder]);
		int visibility = (m_encoder == ENCODER_PCM)?View.VISIBLE:View.GONE;
		m_ctrl_volumeText.setVisibility(visibility);
		m_ctrl_volume.setVisibility(visibility);
		m_ctrl_pause.setVisibility(visibility);
	}
	
	/**
	 * Format can be chosen only while no service is attached; the choice is stored and shown right
	 * away.
	 */
	public void onFormat(View view)
	{
		if (m_recordService == null)
		{
	        JMsgBoxHelper.showSingleSelectBox(this, R.string.caption_format, R.drawable.ic_launcher, getResources().getStringArray(R.array.codec), -1, new JMsgBoxHelper.JSelectActionAdapter()
            {
				@Override
				public void selectAction(Context context, int pos, Object userData)
				{
					if (pos >= 0)
					{
						SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
						String key = context.getString(R.string.key_encoder);
						m_encoder = pos;
						JPreferencesHelper.setIntToPreferences(pref, key, pos);
						updateEncoderDisplay();
					}
				}
            });
		}
	}
	
	/**
	 * Stops the recording, clears the reference so the peak thread ends, refreshes once, stops the
	 * meter, then unbinds and stops the service. The format label is made clickable even when
	 * nothing was recording.
	 */
	private void doStop()
	{
		if (m_recordService != null)
        {
        	m_recordService.stop();
            synchronized (m_lock)
    		{
            	m_recordService = null;
    		}
        	// directly update display (without timer)
        	updateDisplay(false);
        	m_ctrl_peak.stop();
        	unBindRecordService(true);
        }
		m_ctrl_format.setClickable(true);
	}
	
    /**
     * After stopping, the last recorded file goes to the top of the history; checkHistory may then
     * trim old entries, and the rename dialog can open on that new entry at index 0.
     */
    public void onRecorderStop(View view)
	{
    	doStop();
    	if (m_lastRecordFile != null)
    	{
    		m_history.add(0, new JHistoryData(m_lastRecordFile));
			((ArrayAdapter<?>) m_ctrl_history.getAdapter()).notifyDataSetChanged();
    		m_lastRecordFile = null; 
    		checkHistory();
    		if (JPreferencesHelper.getBooleanFromPreferences(PreferenceManager.getDefaultSharedPreferences(this), getString(R.string.key_open_rename_after_record), getResources().getBoolean(R.bool.def_open_rename_after_record)))
    			doRename(0);
    	}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.record, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	    switch (item.getItemId())
	    {
	        case R.id.menu_settings:
	        	doSettings();
	    		return true;
	        case R.id.menu_info:
        		doInfo();
	    		return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
    
    private void doInfo()
    {
        JMsgBoxHelper.showInfoMsgBox(this, R.string.email, R.string.caption_info, R.drawable.ic_launcher);
    }
	
	private void doSettings()
	{
        Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
        startActivity(intent);
	}
	
	/**
	 * Splits milliseconds into hours, minutes, seconds and tenths; hours appear only when nonzero.
	 * For example 3723456 ms gives "1:02:03.4" with tenths, and 23000 ms gives "00:23" without.
	 */
	public static String buildTimeString(int ms, boolean bShowMsec)
	{
		int hour = ms / (60 * 60 * 1000);
		ms -= hour * (60 * 60 * 1000);
		
		int minute = ms / (60 * 1000);
		ms -= minute * (60 * 1000);

		int second = ms / 1000;
		ms -= second * 1000;

		// Leftover milliseconds below 100 are dropped, so 999 ms shows tenth 9.
		int tenths = ms / 100;
		if (hour > 0)
			if (bShowMsec)
				return String.format("%d:%02d:%02d.%01d", hour, minute, second, tenths);
			else
				return String.format("%d:%02d:%02d", hour, minute, second);
		else
			if (bShowMsec)
				return String.format("%02d:%02d.%01d", minute, second, tenths);
			else
				return String.format("%02d:%02d", minute, second);
	}
	
	/**
	 * Unregisters the preference listener and stops the display chain, which would otherwise go on
	 * posting to a destroyed activity.
	 */
	@Override
	public void onDestroy()
	{
		if (m_prefChangeNotify != null)
		{
			PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(m_prefChangeNotify);
			m_prefChangeNotify = null;
		}
		m_updateHandler.removeMessages(0);
		super.onDestroy();
	}
	
	/**
	 * Unbinds without stopping so a running recording continues in the background.
	 */
	@Override
	public void onPause()
	{
		// unbind but do not stop the service
		unBindRecordService(false);
		// Clearing the reference ends the peak thread; onResume takes a running recording over.
		synchronized (m_lock)
		{
			m_recordService = null;
		}
		
		// store history
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		ArrayList<String> array = new ArrayList<String>();
		for (JHistoryData history: m_history)
			array.add(history.getFile());
		// History is saved as the plain list of paths in display order, and the slider progress as
		// the stored volume.
		JPreferencesHelper.setStringArrayInPreferences(pref, HISTORY_KEY, array);
		
		JPreferencesHelper.setIntToPreferences(pref, getString(R.string.key_rec_volume), m_ctrl_volume.getProgress()); 
		
		super.onPause();
	}
	
	/**
	 * Turns the service notification off, then binds to see whether the service is recording: if
	 * so it takes it over with the display chain and peak thread, otherwise it unbinds and stops
	 * the service. The notification is turned back on in the callback either way.
	 */
	@Override
	public void onResume()
    {
        super.onResume();
        
        // notify off
        JRecordService.setNotify(false);
        
        // take over running record service
        bindService(new Intent(MainActivity.this, JRecordService.class),
	        			m_serviceConnection = new ServiceConnection() 
	        			{
							@Override
							public void onServiceConnected(ComponentName name, IBinder binder)
							{
								JRecordService recordService = ((LocalBinder)binder).getService();
								if (recordService.isRecording())
								{
									synchronized (m_lock)
									{
										m_recordService = recordService;
									}
						        	updateDisplay(true);
	    					        startRecUpdateThread();
	    					        m_ctrl_peak.start();
									m_ctrl_format.setClickable(false);
									// The service's own file name is kept so a stop after taking
									// over still adds it to the history.
									m_lastRecordFile = m_recordService.getLastRecordFile();
								}
								else
									unBindRecordService(true);
					    		JRecordService.setNotify(true);
							}
							@Override
							public void onServiceDisconnected(ComponentName name)
							{
							}
						},
		    	        Context.BIND_AUTO_CREATE);

        // Refreshes once right away, before the bind callback may start the periodic chain.
        updateDisplay(false);
        
		// simulation
		if (JBuyApplication.getConfig().getUser(SIMULATION_INDEX))
		{
	        boolean bClip = JBuyApplication.getConfig().getUser(SIMULATION_CLIP_INDEX);
	        
	        if (bClip)
	        {
			    m_ctrl_peak.setValueDirect(10);
			    m_ctrl_peak.setClip(true);
	        }
	        else
			    m_ctrl_peak.setValueDirect(-5);
			
	        File folder = new File("/mnt/sdcard/AudioRecorder"); 
			String[] folders = folder.list();
	        if (folders != null)
				for (String subfolder: folders)
				{
					File dir = new File(JPathHelper.addSlash(folder.getAbsolutePath()) + subfolder);
					if (dir.isDirectory())
					{
						String[] files = dir.list();
						for (String file: files)
						{
							File chk = new File(JPathHelper.addSlash(dir.getAbsolutePath()) + file);
							if (!chk.isDirectory())
								m_history.add(new JHistoryData(chk.getAbsolutePath()));
						}
					}
					
				}
	        ((ArrayAdapter<?>) m_ctrl_history.getAdapter()).notifyDataSetChanged();
			checkHistory();
			
			m_ctrl_record.setChecked(true);
            m_ctrl_stop.setChecked(false);
            m_ctrl_stop.setEnabled(true);
    		m_ctrl_pause.setEnabled(true);
	        m_ctrl_pause.setChecked(false);
			
	        m_ctrl_recTime.setText(buildTimeString(23000, false));

	        Toast.makeText(this, "!!! SIMULATON !!!", Toast.LENGTH_LONG).show();
		}
    }
	
    /**
     * Drops entries whose files are gone, but only for paths on mounted external storage, so
     * entries elsewhere or on unmounted storage stay. Then trims the oldest entries down to the
     * max-history setting; zero or less means no limit.
     */
    private void checkHistory()
    {
    	// remove missing files, if they are on accessible storage
    	String sdCard = Environment.getExternalStorageDirectory().getAbsolutePath();
    	boolean bSdCardMounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		for (int i = 0; i < m_history.size(); i++)
			if (!new File(m_history.get(i).getFile()).exists())
				if (m_history.get(i).getFile().startsWith(sdCard) && bSdCardMounted)
				   	m_history.remove(i--);
        
        int maxHistory = JPreferencesHelper.getIntFromPreferences(PreferenceManager.getDefaultSharedPreferences(this), getString(R.string.key_max_history), getResources().getInteger(R.integer.def_max_history));
        if (maxHistory > 0)
        {
        	boolean bChanged = false;
        	while (m_history.size() > maxHistory)
        	{
        		m_history.remove(m_history.size() - 1);
        		bChanged = true;
        	}
        	if (bChanged)
				if ((m_ctrl_history != null) && (m_ctrl_history.getAdapter() != null))
	                ((ArrayAdapter<?>) m_ctrl_history.getAdapter()).notifyDataSetChanged();
        }
    }

	/**
	 * Pairs of dB and normalized slider value, ascending in both; conversions interpolate linearly
	 * between neighbors and clamp outside -60 to +12 dB.
	 */
	protected static final float[][] m_volumeScalePoints = new float[][] 
               {   {-60.0f,	0.0f}, 
                   {-50.0f,	0.02f},
                   {-40.0f,	0.04f},
                   {-30.0f,	0.11f},
                   {-20.0f,	0.22f},
                   {-10.0f,	0.38f},
                   {-5.0f,	0.48f},
                   {0.0f,	0.57f},
                   {6.0f,	0.67f},
                   {12.0f,	1.0f}
				};
	/**
	 * Turns a 0 to 1 slider value into dB by linear interpolation. For example 0.5 lies between
	 * 0.48 and 0.57, giving -5 + 5 / 0.09 * 0.02, about -3.9 dB.
	 */
	private static float getDbFromValue(float value)
	{
		if (value <= m_volumeScalePoints[0][1])
			return m_volumeScalePoints[0][0];
		if (value >= m_volumeScalePoints[m_volumeScalePoints.length - 1][1])
			return m_volumeScalePoints[m_volumeScalePoints.length - 1][0];
		for (int i = 1; i < m_volumeScalePoints.length; i++)
		{
			if (m_volumeScalePoints[i][1] == value)
				return m_volumeScalePoints[i][0];
			if (m_volumeScalePoints[i][1] > value)
				return m_volumeScalePoints[i - 1][0] + (m_volumeScalePoints[i][0] - m_volumeScalePoints[i - 1][0])/(m_volumeScalePoints[i][1] - m_volumeScalePoints[i - 1][1]) * (value - m_volumeScalePoints[i - 1][1]);
		}
		return 1;
	}
	/**
	 * Inverse of getDbFromValue on the same points; for example 6 dB returns 0.67, which
	 * onVolumeText turns into progress 670.
	 */
	private static float getValueFromDb(float dBvalue)
	{
		if (dBvalue <= m_volumeScalePoints[0][0])
			return m_volumeScalePoints[0][1];
		if (dBvalue >= m_volumeScalePoints[m_volumeScalePoints.length - 1][0])
			return m_volumeScalePoints[m_volumeScalePoints.length - 1][1];
		for (int i = 1; i < m_volumeScalePoints.length; i++)
		{
			if (m_volumeScalePoints[i][0] == dBvalue)
				return m_volumeScalePoints[i][1];
			if (m_volumeScalePoints[i][0] > dBvalue)
				return m_volumeScalePoints[i - 1][1] + (m_volumeScalePoints[i][1] - m_volumeScalePoints[i - 1][1])/(m_volumeScalePoints[i][0] - m_volumeScalePoints[i - 1][0]) * (dBvalue - m_volumeScalePoints[i - 1][0]);
		}
		return 0;
	}
	
	private float getVolumeFactor()
	{
		return getVolumeFactor(null);
	}
	/**
	 * Converts dB to a linear amplitude factor, 10^(dB/20); 0 dB gives 1 and about -3.9 dB gives
	 * about 0.64.
	 */
	private float getVolumeFactor(final Integer pos)
	{
		return (float)Math.pow(10.0, getVolume(pos) / 20.0f);
	}
	/**
	 * A null position uses the slider's current progress; the listener passes the new progress
	 * explicitly.
	 */
	private float getVolume(final Integer pos)
	{
		return getDbFromValue((float)(pos != null?pos:m_ctrl_volume.getProgress()) / m_ctrl_volume.getMax());
	}
	private float getVolume()
	{
		return getVolume(null);
	}
	
    @Override
    protected Dialog onCreateDialog(int id, Bundle bundle)
    {
        switch (id)
        {
        	// Builds the player dialog for the file in the bundle; without a bundle or file key it
        	// falls through to the default case.
        	case PLAYDIALOG_ID:
                if (bundle != null)
                	if (bundle.containsKey(PLAYDIALOG_KEY_FILE))
                		return new JPlayer(this, bundle.getString(PLAYDIALOG_KEY_FILE)).createDialog();
            default:
        		return super.onCreateDialog(id, bundle);
   	    }
    }
    
    /**
     * Plays an existing file either through an external app chosen via ACTION_VIEW or through the
     * in-app player dialog, as the preference says; before that the WAV header can be corrected.
     */
    private void openPlayDialog(String fileName)
	{
		if (new File(fileName).exists())
		{
			// fixDataSize runs on the file before either player opens it when the fixwave
			// preference is set.
			if (JPreferencesHelper.getBooleanFromPreferences(PreferenceManager.getDefaultSharedPreferences(this), getString(R.string.key_player_fixwave), getResources().getBoolean(R.bool.def_player_fixwave)))
				JWaveHeader.fixDataSize(fileName);
			
			if (JPreferencesHelper.getBooleanFromPreferences(PreferenceManager.getDefaultSharedPreferences(this), getString(R.string.key_player_extplayback), getResources().getBoolean(R.bool.def_player_extplayback)))
			{
				final Intent intent = new Intent();
	            intent.setAction(Intent.ACTION_VIEW);
	            intent.setDataAndType(Uri.fromFile(new File(fileName)), "audio/*");  
	            try
	            {
	            	// If no activity can handle the chooser, a message says so.
	            	startActivity(Intent.createChooser(intent, null));
	            }
	            catch (Exception e)
	            {
	            	Toast.makeText(this, String.format(getString(R.string.notify_play_error), fileName), Toast.LENGTH_LONG).show();
	            }
			}
			else
	        {
				final Bundle bundle = new Bundle();
				bundle.putString(PLAYDIALOG_KEY_FILE, fileName);
				showDialog(PLAYDIALOG_ID, bundle);
	        }
		}
		else
            Toast.makeText(this, String.format(getString(R.string.notify_filenotexist), fileName), Toast.LENGTH_LONG).show();
	}
    
    /**
     * Opens an input box with the base name and shows the kept extension; on OK it renames within
     * the same folder and updates the entry.
     */
    private void doRename(int position)
    {
		if ((position >= 0) && (position < m_history.size()))
		{
			String fileName = m_history.get(position).getFile();
            final File file = new File(fileName);
            if (file.exists())
            {
            	final String oldFileName = JPathHelper.getBaseFileName(file);
            	final String folder = JPathHelper.getFolder(file);
        		// One-slot array so the callbacks can share the extension; initAction fills it,
        		// and validate and okAction read it afterwards.
        		final String[] ext = new String[] { null };
            	
            	JMsgBoxHelper.showInputBox(MainActivity.this, R.layout.rename, R.id.newname, R.string.caption_rename, R.drawable.ic_launcher, oldFileName,
        				new JMsgBoxHelper.JActionAdapter()
        				{
            				@Override
            				public void initAction(Context context, Object userData, EditText edit, View dialogView)
            				{
            					((TextView)dialogView.findViewById(R.id.label)).setText(R.string.msg_rename);
            					((TextView)dialogView.findViewById(R.id.extension)).setText("." + (ext[0] = JPathHelper.getFileExtension(file)));
            				}
							@Override
							public void okAction(Context context, String value, Object userData, View dialogView)
							{
								// The entered name gets invalid characters replaced again, so the
								// target is checked for existence once more before renaming.
								File newFile = new File(JPathHelper.addSlash(JPathHelper.getFolder(file)) + JPathHelper.replaceInvalidFileNameChars(value, '_') + "." + ext[0]);
								if (newFile.exists())
							        Toast.makeText(context, String.format(context.getString(R.string.notify_fileexists), newFile.getAbsolutePath()), Toast.LENGTH_LONG).show();
								else
									if (file.renameTo(newFile))
									{
										m_history.get(position).setFile(newFile.getAbsolutePath());
										((ArrayAdapter<?>) m_ctrl_history.getAdapter()).notifyDataSetChanged();
									}
									else
										Toast.makeText(context, String.format(context.getString(R.string.notify_rename_fails), file.getAbsolutePath(), newFile.getAbsolutePath()), Toast.LENGTH_LONG).show();
							}
						},
						new JMsgBoxHelper.IValidateInput()
						{
							@Override
							public boolean validate(Context context, String value, Object userData, View dialogView)
							{
								// A name is accepted only when it is not empty, is a valid file
								// name, differs from the old name ignoring case, and no file with
								// it and the extension exists.
								return (value.length() > 0) &&
										JPathHelper.isValidFileName(value) &&
										!oldFileName.equalsIgnoreCase(value) &&
										!new File(JPathHelper.addSlash(folder) + value + "." + ext[0]).exists();
							}
						},
						false /* bCancelable */);
            }
            else
		        Toast.makeText(this, String.format(getString(R.string.notify_filenotexist), fileName), Toast.LENGTH_LONG).show();
		}
    }
    
    /**
     * Asks for confirmation and, when the file is deleted, removes the entry at the captured
     * position; if deleting fails the entry stays and a message is shown.
     */
    private void doDelete(int position)
    {
		if ((position >= 0) && (position < m_history.size()))
		{
			String fileName = m_history.get(position).getFile();
            final File file = new File(fileName);
            if (file.exists())
            {
            	final Activity activity = this; 
            	JMsgBoxHelper.showMsgBox(this, R.string.caption_delete, String.format(getString(R.string.msg_delete), JPathHelper.getFileName(file), file.getAbsolutePath()), android.R.drawable.ic_delete, android.R.string.ok, android.R.string.cancel, new Runnable()
				{
					@Override
					public void run()
					{
						if (file.delete())
						{
							m_history.remove(position);
							((ArrayAdapter<?>) m_ctrl_history.getAdapter()).notifyDataSetChanged();
						}
						else
					        Toast.makeText(activity, String.format(getString(R.string.notify_delete_fails), file.getAbsolutePath()), Toast.LENGTH_LONG).show();
					}
				},
				true /* bCancelable */);
            }
            else
		        Toast.makeText(this, String.format(getString(R.string.notify_filenotexist), file.getAbsolutePath()), Toast.LENGTH_LONG).show();
		}
    }
    
    private void doPlay(int position)
    {
		if ((position >= 0) && (position < m_history.size()))
			openPlayDialog(m_history.get(position).getFile());
    }
    
    /**
     * Shares a readable file through an ACTION_SEND chooser with a file URI as the stream extra.
     */
    private void doSend(int position)
    {
		if ((position >= 0) && (position < m_history.size()))
		{
			String fileName = m_history.get(position).getFile();
            File file = new File(fileName);
            if (file.exists() && file.canRead())
            {
            	final Intent intent = new Intent(Intent.ACTION_SEND);
	            intent.setType("audio/*");
	            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + file.getAbsolutePath()));  
	            try
	            {
	            	startActivity(Intent.createChooser(intent, null));
	            }
	            catch (Exception e)
	            {
	            }
            }
            else
		        Toast.makeText(this, String.format(getString(R.string.notify_send_notexist), file.getAbsolutePath()), Toast.LENGTH_LONG).show();
		}
    }
    
    /**
     * Sets the slider to the preferred volume in dB; the default integer resource is read as
     * hundredths. Adding 0.5 before the cast rounds to the nearest progress step.
     */
    public void onVolumeText(final View view)
    {
    	final float value = JPreferencesHelper.getFloatFromPreferences(PreferenceManager.getDefaultSharedPreferences(this), getString(R.string.key_pref_volume), getResources().getInteger(R.integer.def_pref_volume) / 100.0f);
    	m_ctrl_volume.setProgress((int)(m_ctrl_volume.getMax() * getValueFromDb(value) + 0.5f));
    }
}
