/*
 * Contract both recorders implement: start into a file, pause, stop, poll time, level and
 * clipping.
 */
package com.melsatia.audiorecorder;

import java.io.File;

public interface IRecorder {

	boolean start(File file);
	void setPause(boolean bPause);
	void stop();
	boolean isPause();
	boolean hasClipped();
	boolean isRecording();
	long getRecTime();
	float getLastLevel();
	
}
