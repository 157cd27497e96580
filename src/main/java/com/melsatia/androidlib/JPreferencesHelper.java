package com.melsatia.androidlib;

import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Typed access to the shared preferences.
 */
public final class JPreferencesHelper
{
	/**
	 * Reads an int stored as int, or as a string by the settings screen; a missing or unreadable
	 * value gives iDefault.
	 */
	public static int getIntFromPreferences(SharedPreferences pref, String key, int iDefault)
	{
		Object value = pref.getAll().get(key);

		if (value instanceof Integer)
			return (Integer) value;
		if (value instanceof String)
		{
			try
			{
				return Integer.parseInt(((String) value).trim());
			}
			catch (NumberFormatException e)
			{
			}
		}
		return iDefault;
	}

	public static boolean getBooleanFromPreferences(SharedPreferences pref, String key, boolean bDefault)
	{
		return pref.getBoolean(key, bDefault);
	}

	public static String getStringFromPreferences(SharedPreferences pref, String key, String strDefault)
	{
		return pref.getString(key, strDefault);
	}

	public static float getFloatFromPreferences(SharedPreferences pref, String key, float fDefault)
	{
		return pref.getFloat(key, fDefault);
	}

	public static void setIntToPreferences(SharedPreferences pref, String key, int value)
	{
		pref.edit().putInt(key, value).commit();
	}

	public static void setBooleanToPreferences(SharedPreferences pref, String key, boolean value)
	{
		pref.edit().putBoolean(key, value).commit();
	}

	/**
	 * The list is kept in order as one JSON array; nothing stored gives an empty list.
	 */
	public static ArrayList<String> getStringArrayListFromPreferences(SharedPreferences pref, String key)
	{
		ArrayList<String> list = new ArrayList<String>();
		String str = pref.getString(key, null);

		if (str != null)
		{
			try
			{
				JSONArray array = new JSONArray(str);
				for (int i = 0; i < array.length(); i++)
					list.add(array.getString(i));
			}
			catch (JSONException e)
			{
			}
		}
		return list;
	}

	public static void setStringArrayInPreferences(SharedPreferences pref, String key, List<String> list)
	{
		pref.edit().putString(key, new JSONArray(list).toString()).commit();
	}
}
