/*
 * Edits a folder preference stored with placeholders: "%C" stands for the external storage
 * directory and "%T" stands for "/mnt". setText replaces a matching prefix before saving, and the
 * dialog expands the placeholders again for editing. Example: if the external storage path is
 * /storage/emulated/0, the value /storage/emulated/0/Rec is stored as %C/Rec.
 */
package com.melsatia.audiorecorder;

import android.content.Context;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

public final class JRootFolderEdit extends EditTextPreference
{
	// Constructors
	public JRootFolderEdit(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public JRootFolderEdit(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public JRootFolderEdit(Context context)
	{
		super(context);
	}

	@Override
	public void onAddEditTextToDialogView(View dialogView, EditText editText)
	{
		super.onAddEditTextToDialogView(dialogView, editText);

		String str = editText.getText().toString();
		str = str.replace("%C", Environment.getExternalStorageDirectory().getAbsolutePath());
		str = str.replace("%T", "/mnt");
		editText.setText(str);
	}

	@Override
	public void setText(String text)
	{
		String strReplace = null;

		if (text != null)
		{
			// The external storage prefix is tested first, so a path that matches both prefixes is
			// stored with %C.
			if (text.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath()))
			{
				strReplace = "%C" + text.substring(Environment.getExternalStorageDirectory().getAbsolutePath().length());
			}
			else if (text.startsWith("/mnt"))
			{
				// 4 is the length of "/mnt"; "/mnt/sd" becomes "%T/sd".
				strReplace = "%T" + text.substring(4);
			}
		}

		super.setText(strReplace != null ? strReplace : text);
	}
}
