package com.melsatia.androidlib;

import java.io.File;

/**
 * File name and path helpers.
 */
public final class JPathHelper
{
	/**
	 * Characters that a file name may not hold; the separator is among them.
	 */
	private static final String INVALID_FILENAME_CHARS = "/\\:*?\"<>|";

	public static String getFileName(String path)
	{
		return getFileName(new File(path));
	}

	/**
	 * The name with its extension, e.g. "a.wav" for "/sdcard/a.wav".
	 */
	public static String getFileName(File file)
	{
		return file.getName();
	}

	/**
	 * The name without its extension, e.g. "a" for "/sdcard/a.wav".
	 */
	public static String getBaseFileName(File file)
	{
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		return (dot > 0) ? name.substring(0, dot) : name;
	}

	/**
	 * The extension without the dot, e.g. "wav"; empty when there is none.
	 */
	public static String getFileExtension(File file)
	{
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		return (dot > 0) ? name.substring(dot + 1) : "";
	}

	public static String getFolder(File file)
	{
		return file.getAbsoluteFile().getParent();
	}

	public static String addSlash(String path)
	{
		return path.endsWith(File.separator) ? path : path + File.separator;
	}

	private static boolean isValidFileNameChar(char c)
	{
		return c >= ' ' && INVALID_FILENAME_CHARS.indexOf(c) < 0;
	}

	public static boolean isValidFileName(String name)
	{
		for (int i = 0; i < name.length(); i++)
			if (!isValidFileNameChar(name.charAt(i)))
				return false;
		return true;
	}

	public static String replaceInvalidFileNameChars(String name, char replacement)
	{
		return replaceInvalidFileNameChars(name, replacement, false);
	}

	/**
	 * With bPath the separators stay, so a whole path can be cleaned.
	 */
	public static String replaceInvalidFileNameChars(String name, char replacement, boolean bPath)
	{
		StringBuilder builder = new StringBuilder(name);
		for (int i = 0; i < builder.length(); i++)
		{
			char c = builder.charAt(i);
			if (!isValidFileNameChar(c) && !(bPath && c == File.separatorChar))
				builder.setCharAt(i, replacement);
		}
		return builder.toString();
	}
}
