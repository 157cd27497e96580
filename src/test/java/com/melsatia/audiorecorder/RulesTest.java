/*
 * These Robolectric tests pin down several app rules by their observable results: repair of a WAV
 * header's size fields, the peak meter's mapping between dB and a 0 to 1 scale in both directions,
 * elapsed-time strings, recorder setup from a URI's query parameters, and placeholders in the
 * stored root folder. Each test builds its own input, and the header test gets its files from
 * wave().
 */
package com.melsatia.audiorecorder;

import static com.melsatia.audiorecorder.MainActivityTest.le;
import static org.junit.Assert.*;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RulesTest
{
	/**
	 * Writes a stereo, 44100 Hz, 16-bit header followed by dataSize zero bytes. A negative
	 * riffSize leaves the sizes as write() set them; any other value is passed to setDataSize on
	 * the same stream.
	 */
	private static File wave(int dataSize, long riffSize) throws Exception
	{
		File file = File.createTempFile("rules", ".wav");
		file.deleteOnExit();
		try (FileOutputStream fos = new FileOutputStream(file))
		{
			JWaveHeader.write(fos, 2, 44100, 16);
			fos.write(new byte[dataSize]);
			if (riffSize >= 0)
				JWaveHeader.setDataSize(fos, riffSize);
		}
		return file;
	}

	@Test
	public void waveHeaderIsRepairedOnlyWhenItsSizesAreWrong() throws Exception
	{
		File unpatched = wave(1000, -1);
		JWaveHeader.fixDataSize(unpatched.getPath());
		byte[] data = Files.readAllBytes(unpatched.toPath());
		// A 44-byte header plus 1000 data bytes, minus the 8-byte RIFF preamble, gives 1036.
		assertEquals(1036, le(data, 4, 4));
		assertEquals(1000, le(data, 40, 4));
		// Byte rate is 44100 × 2 channels × 2 bytes = 176400, and block align at offset 32 is 2 ×
		// 2 = 4.
		assertEquals(176400, le(data, 28, 4));
		assertEquals(4, le(data, 32, 2));

		// A file whose sizes already match must come back byte for byte.
		File right = wave(1000, 1000);
		byte[] before = Files.readAllBytes(right.toPath());
		JWaveHeader.fixDataSize(right.getPath());
		assertArrayEquals(before, Files.readAllBytes(right.toPath()));

		// With no data bytes, the RIFF size is expected to be 0, not 36.
		File headerOnly = wave(0, -1);
		JWaveHeader.fixDataSize(headerOnly.getPath());
		assertEquals(0, le(Files.readAllBytes(headerOnly.toPath()), 4, 4));

		File notRiff = File.createTempFile("rules", ".wav");
		notRiff.deleteOnExit();
		byte[] text = new byte[100];
		Arrays.fill(text, (byte) 'x');
		Files.write(notRiff.toPath(), text);
		JWaveHeader.fixDataSize(notRiff.getPath());
		assertArrayEquals(text, Files.readAllBytes(notRiff.toPath()));
	}

	@Test
	public void peakScaleMapsDbBothWays()
	{
		JPeakMeter peak = new JPeakMeter(RuntimeEnvironment.getApplication());
		// -15 dB lands at 0.45, and 0.45 maps back to -15.
		assertEquals(0.45f, peak.getScaledValue(-15), 1e-5);
		assertEquals(0.86f, peak.getScaledValue(0), 0);
		assertEquals(0f, peak.getScaledValue(JPeakMeter.MIN_PEAK), 0);
		assertEquals(1f, peak.getScaledValue(JPeakMeter.MAX_PEAK), 0);
		assertEquals(-15f, JPeakMeter.getdBFromValue(0.45f), 1e-4);
		// Inputs outside 0..1 map to the ends of the range, -60 and 5.
		assertEquals(-60f, JPeakMeter.getdBFromValue(-1), 0);
		assertEquals(5f, JPeakMeter.getdBFromValue(2), 0);
	}

	@Test
	public void timeStringsDropHoursUnderAnHour()
	{
		// 3723456 ms is 1 h 2 min 3.456 s; the tenth shows as 4, so it is cut, not rounded.
		assertEquals("1:02:03.4", MainActivity.buildTimeString(3723456, true));
		assertEquals("1:02:03", MainActivity.buildTimeString(3723456, false));
		assertEquals("00:23.0", MainActivity.buildTimeString(23000, true));
		assertEquals("59:59", MainActivity.buildTimeString(3599999, false));
	}

	@Test
	public void serviceReadsUriParametersWithDefaults()
	{
		JRecordService service = Robolectric.setupService(JRecordService.class);
		// "abc" is not a number, so the sample rate falls back to 44100.
		service.onStartCommand(new Intent().setData(Uri.parse("audiorecorder://preaparerecord?codec=pcm&samplerate=abc&channels=2")), 0, 1);
		JLinearRecorder recorder = (JLinearRecorder) service.m_recorder;
		assertEquals(44100, recorder.m_sampleRate);
		assertEquals(2, recorder.m_channels);
		assertTrue(service.hasPause() && service.hasVolumeControl());

		JRecordService unknown = Robolectric.setupService(JRecordService.class);
		// An unknown codec leaves no recorder, so start() fails.
		unknown.onStartCommand(new Intent().setData(Uri.parse("audiorecorder://preaparerecord?codec=mp3")), 0, 1);
		assertNull(unknown.m_recorder);
		assertFalse(unknown.start(new File("x.wav")));
		// A URI with no codec also leaves no recorder.
		unknown.onStartCommand(new Intent().setData(Uri.parse("audiorecorder://preaparerecord?samplerate=8000")), 0, 1);
		assertNull(unknown.m_recorder);
		assertFalse(unknown.hasClipped());
	}

	@Test
	public void rootFolderIsStoredWithPlaceholders()
	{
		JRootFolderEdit edit = new JRootFolderEdit(RuntimeEnvironment.getApplication());
		edit.setKey("root");
		String root = Environment.getExternalStorageDirectory().getAbsolutePath();
		// The external storage root becomes %C and /mnt becomes %T; other paths are stored as
		// given.
		String[][] cases = { { root + "/rec", "%C/rec" }, { "/mnt/usb/rec", "%T/usb/rec" }, { "/data/rec", "/data/rec" } };
		for (String[] c : cases)
		{
			edit.setText(c[0]);
			assertEquals(c[1], edit.getText());
		}
	}
}
