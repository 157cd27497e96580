package com.melsatia.audiorecorder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

/**
 * Does what Android does between the app's classes, and no more: mounts external storage, creates
 * JRecordService, hands its binder to bindService, delivers the intent of startService to its
 * onStartCommand, and feeds AudioRecord with a sine in real time.
 */
final class AndroidHost
{
	static volatile int s_amplitude;
	static volatile long s_samples;
	static Intent s_started;
	static final ArrayList<JRecordService> s_services = new ArrayList<JRecordService>();
	static final int PERIOD = 100;

	static void mountStorage()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		s_samples = 0;
		s_amplitude = 10000;
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource()
		{
			@Override
			public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking)
			{
				ByteBuffer out = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN);
				for (int i = 0; i < sizeInBytes / 2; i++)
					out.putShort((short) sample(s_samples + i, s_amplitude));
				s_samples += sizeInBytes / 2;
				try
				{
					// in real time: 88 bytes a millisecond at 44100 Hz, mono, 16 bits
					Thread.sleep(sizeInBytes / 88);
				}
				catch (InterruptedException e)
				{
				}
				return sizeInBytes;
			}
		});
	}

	/**
	 * Ends what a test left recording, so that no recorder reads on into the next test.
	 */
	static void stopServices()
	{
		for (JRecordService service : s_services)
			service.stop();
		s_services.clear();
	}

	static int sample(long n, int amplitude)
	{
		return (int) Math.round(amplitude * Math.sin(2 * Math.PI * n / PERIOD));
	}

	static Application app()
	{
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * A new service, as Android creates one when none runs; bindService gets its binder.
	 */
	static JRecordService createService()
	{
		JRecordService service = Robolectric.setupService(JRecordService.class);
		s_services.add(service);
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), JRecordService.class), service.onBind(null));
		return service;
	}

	static ActivityController<MainActivity> launch()
	{
		createService();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		return controller;
	}

	/**
	 * Taps Record, starts the service with the intent that MainActivity sent, and lets the
	 * connection arrive.
	 */
	static JRecordService record(MainActivity activity)
	{
		JRecordService service = createService();
		activity.findViewById(R.id.record).performClick();
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedService()) != null && intent.getData() == null)
			;
		service.onStartCommand(s_started = intent, 0, 1);
		idle();
		return service;
	}

	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void idleFor(long ms)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * Counts the messages waiting in the main looper for handlers of the given class.
	 */
	static int pendingMessages(String className)
	{
		int count = 0;
		for (Message message = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages"); message != null; message = ReflectionHelpers.getField(message, "next"))
			if (message.getTarget().getClass().getName().contains(className + "$"))
				count++;
		return count;
	}

	/**
	 * Waits 300 ms, so that threads told to end are gone, then counts the threads started since
	 * before was taken that run code of the given class.
	 */
	static int threads(Set<Thread> before, String className) throws InterruptedException
	{
		Thread.sleep(300);
		int count = 0;
		for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet())
			if (!before.contains(entry.getKey()) && Arrays.toString(entry.getValue()).contains(className + "$"))
				count++;
		return count;
	}

	/**
	 * Waits until AudioRecord has delivered the given number of samples more.
	 */
	static void awaitSamples(long count) throws InterruptedException
	{
		long end = s_samples + count;
		while (s_samples < end)
			Thread.sleep(10);
	}
}
