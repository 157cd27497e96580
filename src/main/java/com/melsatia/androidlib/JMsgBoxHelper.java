/*
 * Static helpers that build and show AlertDialog boxes: a single-choice list, a text input box
 * whose OK button follows a validator, a confirm box that runs a Runnable, and an info box. Each
 * callback gets the calling activity as its context. For the input box the order of steps matters:
 * the text is set and initAction runs before the dialog is shown, and the OK button can only be
 * enabled or disabled after show has created it.
 */
package com.melsatia.androidlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

/**
 * The app's dialog boxes. The callbacks get no user data, so userData is always null.
 */
public final class JMsgBoxHelper
{
	/**
	 * Decides whether the typed text is acceptable; showInputBox calls it once for the starting
	 * value and again after every edit, and enables OK by the result.
	 */
	public interface IValidateInput
	{
		boolean validate(Context context, String value, Object userData, View dialogView);
	}

	/**
	 * The default does nothing; callers override selectAction to react to the picked position.
	 */
	public static class JSelectActionAdapter
	{
		public void selectAction(Context context, int pos, Object userData)
		{
		}
	}

	public static class JActionAdapter
	{
		/**
		 * Runs after the starting text is set and before the box is shown, so it can change the
		 * edit field or the rest of the layout.
		 */
		public void initAction(Context context, Object userData, EditText edit, View dialogView)
		{
		}

		public void okAction(Context context, String value, Object userData, View dialogView)
		{
		}
	}

	/**
	 * A single-choice list; picking an item closes the box and hands its position to the action.
	 */
	public static void showSingleSelectBox(final Activity activity, int titleId, int iconId, String[] items, int checkedItem, final JSelectActionAdapter action)
	{
		new AlertDialog.Builder(activity).setTitle(titleId).setIcon(iconId).setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// The box closes before the action runs, so the action is free to open another
				// box.
				dialog.dismiss();
				action.selectAction(activity, which, null);
			}
		}).show();
	}

	/**
	 * An input box of the given layout; OK is enabled only while validate accepts the text.
	 */
	public static void showInputBox(final Activity activity, int layoutId, int editId, int titleId, int iconId, String value, final JActionAdapter action, final IValidateInput validate, boolean bCancelable)
	{
		final View view = LayoutInflater.from(activity).inflate(layoutId, null);
		final EditText edit = (EditText) view.findViewById(editId);
		edit.setText(value);
		// The text watcher is only added further down, so changes made here do not trigger
		// validation.
		action.initAction(activity, null, edit, view);

		AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(titleId).setIcon(iconId).setView(view).setCancelable(bCancelable).setNegativeButton(android.R.string.cancel, null).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				action.okAction(activity, edit.getText().toString(), null, view);
			}
		}).show();

		// getButton gives the button only once the dialog has been created by show, which is why
		// this step follows show.
		final Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		// The first check uses the value passed in; later checks use the edit field's current
		// text.
		ok.setEnabled(validate.validate(activity, value, null, view));
		edit.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				ok.setEnabled(validate.validate(activity, s.toString(), null, view));
			}
		});
	}

	/**
	 * A confirm box: the negative button just closes it, and the positive button closes it and
	 * then runs onOk.
	 */
	public static void showMsgBox(Activity activity, int titleId, String message, int iconId, int okTextId, int cancelTextId, final Runnable onOk, boolean bCancelable)
	{
		new AlertDialog.Builder(activity).setTitle(titleId).setMessage(message).setIcon(iconId).setCancelable(bCancelable).setNegativeButton(cancelTextId, null).setPositiveButton(okTextId, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				onOk.run();
			}
		}).show();
	}

	/**
	 * The app's name and version, then the text of textId.
	 */
	public static void showInfoMsgBox(Activity activity, int textId, int titleId, int iconId)
	{
		PackageManager pm = activity.getPackageManager();
		// If the package lookup fails, the version stays empty and the box still shows.
		String version = "";
		try
		{
			version = pm.getPackageInfo(activity.getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
		}
		// info_template receives three arguments in this order: the app's label, its version, and
		// the text of textId.
		String message = String.format(activity.getString(R.string.info_template), activity.getApplicationInfo().loadLabel(pm), version, activity.getString(textId));
		new AlertDialog.Builder(activity).setTitle(titleId).setIcon(iconId).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
	}
}
