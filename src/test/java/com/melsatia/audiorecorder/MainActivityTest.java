package com.melsatia.audiorecorder;

import static com.melsatia.audiorecorder.AndroidHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	@Before
	public void setUp()
	{
		mountStorage();
	}

	private static String text(View root, int id)
	{
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void opensRecorderScreen()
	{
		MainActivity activity = launch().get();
		for (int id : new int[] { R.id.record, R.id.stop, R.id.pause, R.id.peak, R.id.rectime, R.id.format, R.id.volumetext, R.id.volume, R.id.history })
			assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
		assertEquals("00:00", text(activity.getWindow().getDecorView(), R.id.rectime));
		assertEquals(activity.getResources().getStringArray(R.array.codec)[0], text(activity.getWindow().getDecorView(), R.id.format));
		assertEquals("0.0 dB", text(activity.getWindow().getDecorView(), R.id.volumetext));
		assertFalse(((CheckBox) activity.findViewById(R.id.stop)).isEnabled());
		JPeakMeter peak = (JPeakMeter) activity.findViewById(R.id.peak);
		assertTrue(peak.getWidth() > 0 && peak.getHeight() > 0);
		peak.draw(new Canvas(Bitmap.createBitmap(peak.getWidth(), peak.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void recordsPcmToWav() throws Exception
	{
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString(app().getString(R.string.key_rec_rootfolder), "%C/rec/%Y|%y|%M|%N|%D|%W").putString(app().getString(R.string.key_filename_template), "%h:%m:%s %D").commit();
		MainActivity activity = launch().get();
		JRecordService service = record(activity);
		Intent started = shadowOf(app()).getNextStartedService();
		assertTrue(service.isRecording());
		awaitSamples(20000);
		activity.findViewById(R.id.stop).performClick();
		assertFalse(service.isRecording());

		File file = new File(service.getLastRecordFile());
		GregorianCalendar cal = new GregorianCalendar();
		String folder = String.format("%s/rec/%d_%02d_%02d_%s_%02d_%s", Environment.getExternalStorageDirectory().getAbsolutePath(), cal.get(GregorianCalendar.YEAR), cal.get(GregorianCalendar.YEAR) - 2000, cal.get(GregorianCalendar.MONTH) + 1,
				activity.getResources().getStringArray(R.array.month_name)[cal.get(GregorianCalendar.MONTH)], cal.get(GregorianCalendar.DAY_OF_MONTH), activity.getResources().getStringArray(R.array.day_of_week)[cal.get(GregorianCalendar.DAY_OF_WEEK) - 1]);
		assertEquals(folder, file.getParent());
		assertTrue(file.getName(), file.getName().matches(String.format("\\d\\d_\\d\\d_\\d\\d %02d\\.wav", cal.get(GregorianCalendar.DAY_OF_MONTH))));
		byte[] data = Files.readAllBytes(file.toPath());
		assertWave(data, 44100);
		for (int i = 0; i < (data.length - 44) / 2; i++)
			assertEquals(sample(i, s_amplitude), (short) ((data[44 + 2 * i] & 0xff) | (data[45 + 2 * i] << 8)));
	}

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

	static long le(byte[] data, int offset, int count)
	{
		long value = 0;
		for (int i = count - 1; i >= 0; i--)
			value = (value << 8) | (data[offset + i] & 0xff);
		return value;
	}
}
