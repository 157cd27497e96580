package com.melsatia.audiorecorder;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Shows the settings of R.xml.settings; the preferences store their values themselves.
 */
public final class SettingsActivity extends PreferenceActivity
{
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
	}
}
