/*
 * Robolectric tests that drive MainActivity, JRecordService, the history list, the dialogs and the
 * settings screen through the AndroidHost helpers, and check the files written to the shadowed
 * external storage. setUp restarts the sine source for every test, and tearDown stops any recorder
 * still running. A typical test writes preferences before launch so the activity reads them on
 * start, calls record to start the service with the intent MainActivity sent, waits with
 * awaitSamples while audio arrives in real time, then stops and reads the file. assertWave and le
 * check the 44-byte little-endian PCM wave header.
 */
package com.melsatia.audiorecorder;

import static com.melsatia.audiorecorder.AndroidHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melsatia.androidbuylib.JBuyApplication;
import com.melsatia.androidlib.JPreferencesHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.Set;

/**
 * Every test runs with the ShadowManagedDialogs shadow installed alongside Robolectric's own
 * shadows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowManagedDialogs.class)
public class MainActivityTest
{
	@Before
	public void setUp()
	{
		// Resets the sample counter to zero, so that sample(i) matches the i-th sample the source
		// delivers in this test.
		mountStorage();
	}

	@After
	public void tearDown()
	{
		// Without this, a capture thread left running would keep reading the shared source and
		// moving s_samples during the next test.
		stopServices();
	}

	/**
	 * Throws if the id is missing, or a ClassCastException if the view is not a TextView.
	 */
	private static String text(View root, int id)
	{
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/**
	 * Searches the whole window through the decor view.
	 */
	private static String text(MainActivity activity, int id)
	{
		return text(activity.getWindow().getDecorView(), id);
	}

	private static String text(Dialog dialog, int id)
	{
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private static SharedPreferences prefs()
	{
		return PreferenceManager.getDefaultSharedPreferences(app());
	}

	/**
	 * Preference keys are string resources, so the tests use the same key strings as the app.
	 */
	private static String key(int id)
	{
		return app().getString(id);
	}

	/**
	 * Creates or truncates the file and sets its length to size bytes, so the history list has a
	 * real size to show; a size of 0 gives an empty file.
	 */
	private static File newFile(String name, long size) throws Exception
	{
		File file = new File(Environment.getExternalStorageDirectory(), name);
		try (RandomAccessFile raf = new RandomAccessFile(file, "rw"))
		{
			raf.setLength(size);
		}
		return file;
	}

	/**
	 * Stores the paths in the given order as a JSON array under the same "HISTORY" key the
	 * activity saves on pause; this must be called before launch.
	 */
	private static void setHistory(File... files)
	{
		ArrayList<String> list = new ArrayList<String>();
		for (File file : files)
			list.add(file.getPath());
		JPreferencesHelper.setStringArrayInPreferences(prefs(), "HISTORY", list);
	}

	private static ListView history(MainActivity activity)
	{
		return (ListView) activity.findViewById(R.id.history);
	}

	/**
	 * Adapter items are JHistoryData, and position 0 is the top of the list.
	 */
	private static String historyFile(MainActivity activity, int position)
	{
		return ((JHistoryData) history(activity).getAdapter().getItem(position)).getFile();
	}

	/**
	 * Calls the long-click listener directly, with a null view and the position as the id, then
	 * clicks the menu item by its index. The tests use item 0 for rename, 1 for delete, 2 for play
	 * and 3 for send. The returned box is whatever dialog that item opened last.
	 */
	private static AlertDialog longPressMenu(MainActivity activity, int position, int item)
	{
		ListView list = history(activity);
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * The file is read right after the click, so these tests expect the wave to be complete once
	 * stop has run.
	 */
	private static byte[] stopAndRead(MainActivity activity, JRecordService service) throws Exception
	{
		activity.findViewById(R.id.stop).performClick();
		return Files.readAllBytes(new File(service.getLastRecordFile()).toPath());
	}

	@Test
	public void opensRecorderScreen()
	{
		MainActivity activity = launch().get();
		// All nine controls start visible, and the format label shows codec entry 0.
		for (int id : new int[] { R.id.record, R.id.stop, R.id.pause, R.id.peak, R.id.rectime, R.id.format, R.id.volumetext, R.id.volume, R.id.history })
			assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
		assertEquals("00:00", text(activity, R.id.rectime));
		assertEquals(activity.getResources().getStringArray(R.array.codec)[0], text(activity, R.id.format));
		assertEquals("0.0 dB", text(activity, R.id.volumetext));
		// Stop stays disabled until a recording runs.
		assertFalse(((CheckBox) activity.findViewById(R.id.stop)).isEnabled());
		JPeakMeter peak = (JPeakMeter) activity.findViewById(R.id.peak);
		assertTrue(peak.getWidth() > 0 && peak.getHeight() > 0);
		// Drawing into a bitmap of the laid-out size must not throw.
		peak.draw(new Canvas(Bitmap.createBitmap(peak.getWidth(), peak.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void recordsPcmToWav() throws Exception
	{
		// Uses every placeholder the expected folder below needs. '|' and ':' are invalid filename
		// characters and become '_', so the folder comes out as year_yy_MM_monthname_DD_weekday,
		// and a name such as "14_05_09 03.wav" follows from "%h:%m:%s %D".
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString(app().getString(R.string.key_rec_rootfolder), "%C/rec/%Y|%y|%M|%N|%D|%W").putString(app().getString(R.string.key_filename_template), "%h:%m:%s %D").commit();
		MainActivity activity = launch().get();
		JRecordService service = record(activity);
		Intent started = s_started;
		assertTrue(service.isRecording());
		// The default preferences give PCM at 44100 Hz, one channel, source 1, container 0 and bit
		// rate 0.
		assertEquals("audiorecorder://preaparerecord?codec=pcm&samplerate=44100&channels=1&source=1&container=0&bitrate=0", started.getDataString());
		// 20000 samples is about 0.45 s at 44100 Hz.
		awaitSamples(20000);
		byte[] data = stopAndRead(activity, service);
		assertFalse(service.isRecording());

		File file = new File(service.getLastRecordFile());
		GregorianCalendar cal = new GregorianCalendar();
		// Calendar months start at 0, so 1 is added for the number but not for the month_name
		// index. DAY_OF_WEEK starts at 1, so 1 is subtracted to index day_of_week.
		String folder = String.format("%s/rec/%d_%02d_%02d_%s_%02d_%s", Environment.getExternalStorageDirectory().getAbsolutePath(), cal.get(GregorianCalendar.YEAR), cal.get(GregorianCalendar.YEAR) - 2000, cal.get(GregorianCalendar.MONTH) + 1,
				activity.getResources().getStringArray(R.array.month_name)[cal.get(GregorianCalendar.MONTH)], cal.get(GregorianCalendar.DAY_OF_MONTH), activity.getResources().getStringArray(R.array.day_of_week)[cal.get(GregorianCalendar.DAY_OF_WEEK) - 1]);
		assertEquals(folder, file.getParent());
		// The time of day can be any digits because the clock keeps moving; only the day of the
		// month is fixed.
		assertTrue(file.getName(), file.getName().matches(String.format("\\d\\d_\\d\\d_\\d\\d %02d\\.wav", cal.get(GregorianCalendar.DAY_OF_MONTH))));
		assertWave(data, 44100);
		// Each sample is little-endian: the low byte is masked to stay unsigned, and the shifted
		// high byte keeps its sign. The comparison holds only if the file begins with the first
		// sample the source delivered.
		for (int i = 0; i < (data.length - 44) / 2; i++)
			assertEquals(sample(i, s_amplitude), (short) ((data[44 + 2 * i] & 0xff) | (data[45 + 2 * i] << 8)));
	}

	@Test
	public void recordsAacAndAmrWbThroughMediaRecorder() throws Exception
	{
		// Each row holds the encoder preference index, the output format, the audio encoder, the
		// sampling rate and the bit rate. For AAC, 128 * 1024 gives 131072; for AMR-WB, the
		// expected bit rate is 0.
		int[][] cases = { { 3, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.AudioEncoder.AAC, 44100, 128 * 1024 }, { 2, MediaRecorder.OutputFormat.AMR_WB, MediaRecorder.AudioEncoder.AMR_WB, 16000, 0 } };
		for (int[] c : cases)
		{
			// Each pass writes the preference and then launches a new activity and service, so the
			// choice is read on start.
			JPreferencesHelper.setIntToPreferences(prefs(), key(R.string.key_encoder), c[0]);
			MainActivity activity = launch().get();
			// Pause is hidden for both of these encoders.
			assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
			JRecordService service = record(activity);
			// The MediaRecorder is a private field of service.m_recorder, so it is read by
			// reflection.
			ShadowMediaRecorder recorder = shadowOf((MediaRecorder) ReflectionHelpers.getField(service.m_recorder, "m_mediaRecorder"));
			assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
			assertEquals(c[1], recorder.getOutputFormat());
			assertEquals(c[2], recorder.getAudioEncoder());
			assertEquals(c[3], recorder.getAudioSamplingRate());
			assertEquals(c[4], recorder.getAudioEncodingBitRate());
			assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
			assertEquals(service.getLastRecordFile(), recorder.getOutputPath());
			assertTrue(service.getLastRecordFile().endsWith(c[0] == 3 ? ".m4a" : ".amr"));
			activity.findViewById(R.id.stop).performClick();
			// Stop must release the MediaRecorder, not just stop it.
			assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
			assertFalse(service.isRecording());
		}
	}

	@Test
	public void stopPutsFileOnTopAndOpensRename() throws Exception
	{
		File old = newFile("old.wav", 100);
		setHistory(old);
		prefs().edit().putBoolean(key(R.string.key_open_rename_after_record), true).commit();
		MainActivity activity = launch().get();
		JRecordService service = record(activity);
		activity.findViewById(R.id.stop).performClick();
		assertEquals(service.getLastRecordFile(), historyFile(activity, 0));
		assertEquals(old.getPath(), historyFile(activity, 1));
		AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(box.isShowing());
		String name = new File(service.getLastRecordFile()).getName();
		// The rename box opens with the base name, that is the file name without its
		// four-character extension ".wav".
		assertEquals(name.substring(0, name.length() - 4), ((EditText) box.findViewById(R.id.newname)).getText().toString());

		// a stop at once after the start, before the capture thread runs
		final Throwable[] thrown = { null };
		// The race between start and stop may not show on every pass, so it is repeated 20 times.
		// Any exception on the capture thread is stored by the handler, and join makes sure the
		// thread has ended before thrown is checked.
		for (int i = 0; i < 20; i++)
		{
			assertTrue(service.start(newFile("quick.wav", 0)));
			Thread capture = ((JLinearRecorder) service.m_recorder).m_recordThread;
			capture.setUncaughtExceptionHandler((thread, e) -> thrown[0] = e);
			service.stop();
			capture.join();
		}
		assertNull(thrown[0]);
	}

	@Test
	public void pauseWritesNothingAndHoldsTime() throws Exception
	{
		MainActivity activity = launch().get();
		JRecordService service = record(activity);
		awaitSamples(10000);
		activity.findViewById(R.id.pause).performClick();
		assertTrue(service.isPause());
		// Waits after the click before reading the time, so that the pause has taken effect.
		awaitSamples(5000);
		long time = service.getRecTime();
		long pausedFrom = s_samples;
		awaitSamples(20000);
		// paused counts the samples delivered while the time was held, at least 20000.
		long paused = s_samples - pausedFrom;
		assertEquals(time, service.getRecTime());
		// A second of main-looper work lets the display updates run, and the label must still show
		// the held time.
		idleFor(1000);
		assertEquals(MainActivity.buildTimeString((int) time, false), text(activity, R.id.rectime));
		activity.findViewById(R.id.pause).performClick();
		assertFalse(service.isPause());
		awaitSamples(10000);
		assertTrue(service.getRecTime() > time);
		byte[] data = stopAndRead(activity, service);
		assertWave(data, 44100);
		// The file may hold no more samples than were delivered minus those of the measured pause.
		// Samples from the 5000-sample wait are not subtracted, so the bound is loose.
		assertTrue((data.length - 44) / 2 <= s_samples - paused);
	}

	@Test
	public void showsTimeLevelAndClip() throws Exception
	{
		// The clip hold is stored as a string, as a list preference stores it.
		prefs().edit().putString(key(R.string.key_clip_hold), "3").commit();
		// Full-scale sine, so the peak reaches its maximum and the clip light comes on.
		s_amplitude = 32767;
		MainActivity activity = launch().get();
		JPeakMeter peak = (JPeakMeter) activity.findViewById(R.id.peak);
		record(activity);
		// 44100 + 4400 samples is just over one second, so the time reads 00:01.
		awaitSamples(44100 + 4400);
		idleFor(1000);
		// The short sleep gives threads other than the main looper time to catch up before the
		// meter is read.
		Thread.sleep(100);
		assertEquals("00:01", text(activity, R.id.rectime));
		assertTrue(peak.m_bClip);
		assertEquals(JPeakMeter.MAX_PEAK, peak.m_peakValue, 0.01);

		s_amplitude = 8192;
		awaitSamples(6 * 4400);
		idleFor(1000);
		Thread.sleep(100);
		assertFalse(peak.m_bClip);
		// 20 * log10(2 * 8192 / 32767) is about -6.0 dB, checked within 0.5 dB.
		assertEquals(20 * Math.log10(2.0 * 8192 / 32767), peak.m_peakValue, 0.5);

		// a vertical meter shows its clip light inside its bounds
		final JPeakMeter vertical = new JPeakMeter(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.background, "@drawable/back_h").addAttribute(R.attr.greenSegment, "@drawable/green_h").addAttribute(R.attr.redSegment, "@drawable/red_h")
				.addAttribute(R.attr.clipSegment, "@drawable/clip_h").addAttribute(R.attr.clipBottomOffset, "12").addAttribute(R.attr.orientation, "vertical").build());
		// Without a layout the meter would have no bounds to draw into.
		vertical.layout(0, 0, 200, 200);
		vertical.setClip(true);
		final float[] clipTop = { -1 };
		// This Canvas records the top of the scaled clip bitmap instead of drawing it. clipTop
		// stays at -1 if the bitmap is never drawn, which fails the check.
		vertical.draw(new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888))
		{
			@Override
			public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint)
			{
				if (bitmap == vertical.m_clipBmpScaled)
					clipTop[0] = top;
			}
		});
		assertTrue(clipTop[0] >= 0 && clipTop[0] + vertical.m_clipBmpScaled.getHeight() <= 200);
	}

	@Test
	public void gainScalesAndClipsSamples() throws Exception
	{
		// At +6 dB the factor is about 1.995, so peaks near 39905 exceed 32767 and clipping is
		// exercised.
		s_amplitude = 20000;
		MainActivity activity = launch().get();
		SeekBar volume = (SeekBar) activity.findViewById(R.id.volume);
		volume.setProgress(670);
		assertEquals("+6.0 dB", text(activity, R.id.volumetext));
		JRecordService service = record(activity);
		awaitSamples(10000);
		byte[] data = stopAndRead(activity, service);
		assertWave(data, 44100);
		float factor = (float) Math.pow(10.0, 6.0f / 20.0f);
		for (int i = 0; i < (data.length - 44) / 2; i++)
		{
			// Adding 0.5f and casting to int rounds positive values to the nearest integer. For
			// example, 10000 * 1.99526 = 19952.6 gives 19953; negative values are truncated toward
			// zero after the 0.5 is added.
			int value = (int) (sample(i, s_amplitude) * factor + 0.5f);
			// Clamped to the 16-bit range, so 39905 becomes 32767.
			assertEquals(Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, value)), (short) ((data[44 + 2 * i] & 0xff) | (data[45 + 2 * i] << 8)));
		}

		// Clicking the label sets the bar back to 570, which is 0.0 dB.
		activity.findViewById(R.id.volumetext).performClick();
		assertEquals(570, volume.getProgress());
		assertEquals("0.0 dB", text(activity, R.id.volumetext));
	}

	@Test
	public void volumeScaleLabels()
	{
		MainActivity activity = launch().get();
		SeekBar volume = (SeekBar) activity.findViewById(R.id.volume);
		int[] progress = { 0, 200, 500, 570, 1000 };
		// The scale is not linear: 570 is 0 dB, the 570 steps below it reach -60 dB, and the 430
		// steps above it reach +12 dB.
		String[] labels = { "-60.0 dB", "-21.8 dB", "-3.9 dB", "0.0 dB", "+12.0 dB" };
		for (int i = 0; i < progress.length; i++)
		{
			volume.setProgress(progress[i]);
			assertEquals(labels[i], text(activity, R.id.volumetext));
		}
		// With -7.5 dB stored, the label click must set the bar to 430, which lies between 200
		// (-21.8 dB) and 500 (-3.9 dB).
		prefs().edit().putFloat(key(R.string.key_pref_volume), -7.5f).commit();
		activity.findViewById(R.id.volumetext).performClick();
		assertEquals(430, volume.getProgress());
	}

	@Test
	public void formatBoxStoresChoiceUnlessRecording()
	{
		MainActivity activity = launch().get();
		activity.findViewById(R.id.format).performClick();
		AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(Arrays.asList(activity.getResources().getStringArray(R.array.codec)), Arrays.asList(shadowOf(box).getItems()));
		// Item 3 is AAC. Picking it closes the box and stores the index as an int preference.
		shadowOf(box).clickOnItem(3);
		assertFalse(box.isShowing());
		assertEquals("AAC", text(activity, R.id.format));
		assertEquals(3, prefs().getInt(key(R.string.key_encoder), 0));
		for (int id : new int[] { R.id.volume, R.id.volumetext, R.id.pause })
			assertEquals(View.GONE, activity.findViewById(id).getVisibility());

		record(activity);
		activity.findViewById(R.id.format).performClick();
		// While recording, a click opens no new box, so the latest box is still the earlier one.
		assertSame(box, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void historyIsCheckedTrimmedListedAndSaved() throws Exception
	{
		// 3 * 1048576 bytes shows as "3 MB", and 2048 bytes as "2 KB".
		File mb = newFile("mb.wav", 3 * 1048576);
		File kb = newFile("kb.wav", 2048);
		File gone = new File(Environment.getExternalStorageDirectory(), "gone.wav");
		File elsewhere = new File("/nowhere/kept.wav");
		// gone.wav is never created, so it drops out at launch. kept.wav lies outside storage and
		// is kept, shown as "0 B". That leaves mb, kb, kept and b, and the limit of three cuts
		// b.wav.
		setHistory(mb, gone, kb, elsewhere, newFile("b.wav", 10));
		prefs().edit().putString(key(R.string.key_max_history), "3").commit();
		ActivityController<MainActivity> controller = launch();
		ListView list = history(controller.get());
		assertEquals(3, list.getAdapter().getCount());
		String[][] rows = { { "mb.wav", "3 MB" }, { "kb.wav", "2 KB" }, { "kept.wav", "0 B" } };
		for (int i = 0; i < rows.length; i++)
		{
			View row = list.getAdapter().getView(i, null, list);
			assertEquals(rows[i][0], text(row, R.id.name));
			assertEquals(rows[i][1], text(row, R.id.size));
		}
		// Pausing writes the checked and trimmed list back under "HISTORY".
		controller.pause();
		assertEquals(Arrays.asList(mb.getPath(), kb.getPath(), elsewhere.getPath()), JPreferencesHelper.getStringArrayListFromPreferences(prefs(), "HISTORY"));
		// A fresh launch reads the saved list, and the entry outside storage is still third.
		assertEquals(elsewhere.getPath(), historyFile(launch().get(), 2));
	}

	@Test
	public void playsRepairedWaveInPlayer() throws Exception
	{
		File wav = new File(Environment.getExternalStorageDirectory(), "p.wav");
		try (FileOutputStream fos = new FileOutputStream(wav))
		{
			JWaveHeader.write(fos, 1, 8000, 16);
			// A header for mono 8000 Hz 16-bit, followed by 2000 zero bytes; the checks after
			// playback expect the RIFF size and data size to match the file.
			fos.write(new byte[2000]);
		}
		// A 5000 ms duration, so the total shows 00:05.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(wav.getPath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
		setHistory(wav);
		MainActivity activity = launch().get();
		ListView list = history(activity);
		list.performItemClick(null, 0, 0);
		idle();
		byte[] data = Files.readAllBytes(wav.toPath());
		assertEquals(data.length - 8, le(data, 4, 4));
		assertEquals(2000, le(data, 40, 4));

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("00:05", text(dialog, R.id.total_display));
		assertEquals("00:05", text(dialog, R.id.remain_display));
		assertEquals("00:00", text(dialog, R.id.playpos_display));
		assertTrue(((CheckBox) dialog.findViewById(R.id.play)).isChecked());
		SeekBar bar = (SeekBar) dialog.findViewById(R.id.playpos);
		// Seeks to 3000 ms as if the user had dragged the bar. After 250 ms, 5000 - 3250 = 1750 ms
		// remain, which shows as 00:01.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3000, true);
		idleFor(250);
		assertEquals("00:03", text(dialog, R.id.playpos_display));
		assertEquals("00:01", text(dialog, R.id.remain_display));
		// Playback passes the end within the next 2000 ms, and the dialog closes itself.
		idleFor(2000);
		assertFalse(dialog.isShowing());

		list.performItemClick(null, 0, 0);
		idle();
		dialog = ShadowDialog.getLatestDialog();
		CheckBox stop = (CheckBox) dialog.findViewById(R.id.stop);
		assertTrue(stop.isEnabled());
		stop.performClick();
		assertFalse(((CheckBox) dialog.findViewById(R.id.play)).isChecked());
		assertFalse(stop.isEnabled());
		// Once stopped, the dialog stays open well past the 5 s length.
		idleFor(6000);
		assertTrue(dialog.isShowing());

		// closed while playing: the position updates end
		((CheckBox) dialog.findViewById(R.id.play)).performClick();
		dialog.cancel();
		idleFor(2000);
		// Cancelling while playing must leave no JPlayer handler messages in the main looper.
		assertEquals(0, pendingMessages("JPlayer"));
	}

	@Test
	public void playAsksChooserWithExternalPlaybackAndWarnsOfMissingFile() throws Exception
	{
		File wav = newFile("e.wav", 100);
		setHistory(wav);
		prefs().edit().putBoolean(key(R.string.key_player_extplayback), true).commit();
		MainActivity activity = launch().get();
		// Item 2 with external playback sends a chooser that wraps an ACTION_VIEW of the file URI.
		longPressMenu(activity, 0, 2);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(wav), view.getData());

		wav.delete();
		// A tap on a deleted file shows a toast and starts nothing.
		history(activity).performItemClick(null, 0, 0);
		assertEquals(String.format(activity.getString(R.string.notify_filenotexist), wav.getPath()), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void renamesBaseNameAndKeepsExtension() throws Exception
	{
		File a = newFile("a.wav", 100);
		newFile("b.wav", 100);
		setHistory(a);
		MainActivity activity = launch().get();
		AlertDialog box = longPressMenu(activity, 0, 0);
		EditText edit = (EditText) box.findViewById(R.id.newname);
		assertEquals("a", edit.getText().toString());
		assertEquals(".wav", text(box, R.id.extension));
		Button ok = box.getButton(AlertDialog.BUTTON_POSITIVE);
		// Refused names: the current name, the same name in another case, an empty name, one with
		// the invalid ':' character, and the name of the existing b.wav.
		for (String refused : new String[] { "a", "A", "", "c:d", "b" })
		{
			edit.setText(refused);
			assertFalse(refused, ok.isEnabled());
		}
		edit.setText("c");
		assertTrue(ok.isEnabled());
		// Only the base name changes. The file keeps ".wav", and the history entry is replaced in
		// place.
		ok.performClick();
		idle();
		File c = new File(a.getParent(), "c.wav");
		assertTrue(c.exists());
		assertFalse(a.exists());
		assertEquals(c.getPath(), historyFile(activity, 0));
	}

	@Test
	public void deletesAfterConfirm() throws Exception
	{
		File a = newFile("a.wav", 100);
		File b = newFile("b.wav", 100);
		setHistory(a, b);
		MainActivity activity = launch().get();
		AlertDialog box = longPressMenu(activity, 0, 1);
		// The confirm message names the full path of the file.
		assertTrue(shadowOf(box).getMessage().toString().contains(a.getPath()));
		box.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(a.exists());
		assertEquals(1, history(activity).getAdapter().getCount());
		assertEquals(b.getPath(), historyFile(activity, 0));
	}

	@Test
	public void sendsFileOrWarnsOfMissingFile() throws Exception
	{
		File a = newFile("a.wav", 100);
		setHistory(a);
		MainActivity activity = launch().get();
		longPressMenu(activity, 0, 3);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.parse("file://" + a.getAbsolutePath()), send.getParcelableExtra(Intent.EXTRA_STREAM));

		a.delete();
		longPressMenu(activity, 0, 3);
		// The warning toast also uses the absolute path.
		assertEquals(String.format(activity.getString(R.string.notify_send_notexist), a.getAbsolutePath()), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void settingsChangeWhatTheRecorderReads() throws Exception
	{
		MainActivity activity = launch().get();
		shadowOf(activity).clickMenuItem(R.id.menu_settings);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		// Every key the recorder reads must be present on the settings screen.
		int[] keys = { R.string.key_rec_source, R.string.key_rec_rootfolder, R.string.key_filename_template, R.string.key_rec_notify, R.string.key_rec_keepon, R.string.key_max_history, R.string.key_open_rename_after_record, R.string.key_pcm_buffer, R.string.key_pcm_samplerate, R.string.key_amr_output, R.string.key_aac_output, R.string.key_aac_bitrate,
				R.string.key_aac_samplerate, R.string.key_player_extplayback, R.string.key_player_autostart, R.string.key_player_closeafterplay, R.string.key_peak_update_timer, R.string.key_peak_release_timer, R.string.key_clip_hold };
		for (int key : keys)
			assertNotNull(key(key), settings.findPreference(key(key)));
		((ListPreference) settings.findPreference(key(R.string.key_pcm_samplerate))).setValue("22050");
		String root = Environment.getExternalStorageDirectory().getAbsolutePath();
		((JRootFolderEdit) settings.findPreference(key(R.string.key_rec_rootfolder))).setText(root + "/mine");
		// The root folder is stored with the external storage path replaced by %C.
		assertEquals("%C/mine", prefs().getString(key(R.string.key_rec_rootfolder), null));

		JRecordService service = record(activity);
		awaitSamples(10000);
		byte[] data = stopAndRead(activity, service);
		assertEquals(root + "/mine", new File(service.getLastRecordFile()).getParent());
		// The new sample rate ends up in the header, both as the rate and as twice the rate for
		// the byte rate.
		assertWave(data, 22050);
	}

	@Test
	public void infoShowsNameVersionAndEmail()
	{
		MainActivity activity = launch().get();
		shadowOf(activity).clickMenuItem(R.id.menu_info);
		String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		// "1.0" is the test app's versionName, which the info box shows next to the name and the
		// email.
		assertTrue(message, message.contains(activity.getString(R.string.app_name)) && message.contains("1.0") && message.contains(activity.getString(R.string.email)));
	}

	@Test
	public void keepsScreenOnWhileRecordingAsSet()
	{
		MainActivity activity = launch().get();
		View main = activity.findViewById(R.id.main);
		record(activity);
		// Keep-screen-on follows the preference while recording, takes changes at once, and turns
		// off after stop.
		assertTrue(main.getKeepScreenOn());
		prefs().edit().putBoolean(key(R.string.key_rec_keepon), false).commit();
		assertFalse(main.getKeepScreenOn());
		prefs().edit().putBoolean(key(R.string.key_rec_keepon), true).commit();
		assertTrue(main.getKeepScreenOn());
		activity.findViewById(R.id.stop).performClick();
		assertFalse(main.getKeepScreenOn());
	}

	@Test
	public void recordsInBackgroundAndTakesOverOnReturn() throws Exception
	{
		// The thread snapshot is taken first, so threads() counts only threads started in this
		// test.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		ActivityController<MainActivity> controller = launch();
		MainActivity activity = controller.get();
		JRecordService service = record(activity);
		assertNotNull(shadowOf(service).getLastForegroundNotification());
		// With the activity stopped, the service goes on recording under its foreground
		// notification.
		controller.pause().stop();
		awaitSamples(10000);
		assertTrue(service.isRecording());
		controller.restart().resume();
		idle();
		assertTrue(((CheckBox) activity.findViewById(R.id.record)).isChecked());
		// one peak thread and one display update each, after return and after a new start
		assertEquals(1, threads(before, "MainActivity"));
		// After returning, exactly one display update is waiting, not one per start.
		assertEquals(1, pendingMessages("MainActivity"));
		activity.findViewById(R.id.stop).performClick();
		assertFalse(service.isRecording());
		assertEquals(service.getLastRecordFile(), historyFile(activity, 0));

		record(activity);
		assertEquals(1, threads(before, "JPeakMeter"));
		controller.pause().stop().destroy();
		// Destroying the activity must leave no MainActivity messages behind.
		assertEquals(0, pendingMessages("MainActivity"));
	}

	@Test
	public void simulationShowsLevelClipTimeAndFiles() throws Exception
	{
		File folder = new File("/mnt/sdcard/AudioRecorder/simulation");
		File file = new File(folder, "sim.wav");
		// top becomes the highest folder of the path that does not yet exist, so the cleanup
		// removes only what this test created.
		File top = folder;
		while (!top.getParentFile().exists())
			top = top.getParentFile();
		folder.mkdirs();
		file.createNewFile();
		// Both flags are set for this test and cleared in finally, so later tests run without
		// them.
		JBuyApplication.getConfig().setUser(0, true);
		JBuyApplication.getConfig().setUser(1, true);
		try
		{
			MainActivity activity = launch().get();
			JPeakMeter peak = (JPeakMeter) activity.findViewById(R.id.peak);
			assertEquals(JPeakMeter.MAX_PEAK, peak.m_peakValue, 0);
			assertTrue(peak.m_bClip);
			assertEquals("00:23", text(activity, R.id.rectime));
			assertEquals(file.getPath(), historyFile(activity, 0));
		}
		finally
		{
			JBuyApplication.getConfig().setUser(0, false);
			JBuyApplication.getConfig().setUser(1, false);
			// Deletes the file and then each parent folder up to top. The loop stops when a delete
			// fails or top has been removed.
			for (File created = file; created.delete() && !created.equals(top); created = created.getParentFile())
				;
		}
	}

	/**
	 * Checks a 44-byte header of mono 16-bit PCM: format length 16, format 1, one channel, byte
	 * rate of rate times 2, block align 2, RIFF size of length minus 8, data size of length minus
	 * 44. It also needs more than 1000 bytes of data.
	 */
	static void assertWave(byte[] data, int rate)
	{
		assertTrue(data.length > 44 + 1000);
		assertEquals("RIFF", new String(data, 0, 4));
		assertEquals(data.length - 8, le(data, 4, 4));
		assertEquals("WAVEfmt ", new String(data, 8, 8));
		assertEquals(16, le(data, 16, 4));
		assertEquals(1, le(data, 20, 2));
		assertEquals(1, le(data, 22, 2));
		assertEquals(rate, le(data, 24, 4));
		assertEquals(rate * 2, le(data, 28, 4));
		assertEquals(2, le(data, 32, 2));
		assertEquals(16, le(data, 34, 2));
		assertEquals("data", new String(data, 36, 4));
		assertEquals(data.length - 44, le(data, 40, 4));
	}

	/**
	 * Builds the value from the last byte down. For example, the bytes 0x44 0xAC 0x00 0x00 give
	 * 0xAC44, which is 44100.
	 */
	static long le(byte[] data, int offset, int count)
	{
		long value = 0;
		for (int i = count - 1; i >= 0; i--)
			value = (value << 8) | (data[offset + i] & 0xff);
		return value;
	}
}
