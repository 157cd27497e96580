package com.melsatia.androidbuylib;

import android.app.Activity;

/**
 * Stand-in for the ad and billing library's AdActivity, which is not rebuilt here: it shows no ad.
 */
public class AdActivity extends Activity
{
	protected void init(int adViewId, int myAdViewId, int adsId)
	{
	}
}
