package com.melsatia.audiorecorder;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's ShadowActivity creates a managed dialog through onCreateDialog(int) alone, where
 * Android hands the arguments to onCreateDialog(int, Bundle); this runs Android's own code instead.
 */
@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity
{
	@ForType(Activity.class)
	interface ActivityDirect
	{
		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void removeDialog(int id);
	}

	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args)
	{
		return reflector(ActivityDirect.class, realActivity).showDialog(id, args);
	}

	@Implementation
	@Override
	protected void removeDialog(int id)
	{
		reflector(ActivityDirect.class, realActivity).removeDialog(id);
	}
}
