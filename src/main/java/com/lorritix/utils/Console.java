package com.lorritix.utils;

import android.util.Log;

/**
 * Writes the game's Java log lines to the Android log.
 */
public class Console
{
	public enum Level
	{
		DEBUG,
		ERROR
	}

	public static void log(String tag, String message)
	{
		log(tag, message, Level.DEBUG);
	}

	public static void log(String tag, String message, Level level)
	{
		// Log refuses a null message, and exception messages may be null.
		String text = String.valueOf(message);

		if (level == Level.ERROR)
		{
			Log.e(tag, text);
		}
		else
		{
			Log.d(tag, text);
		}
	}
}
