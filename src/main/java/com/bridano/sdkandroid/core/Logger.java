package com.bridano.sdkandroid.core;

import android.util.Log;

/**
 * Print out all logs of the SDK in the famous logging mechanism of all the Android life.
 */
public final class Logger {
	
	/**
	 * Appends the specified message to the system log.<br>
	 * @param bool_log [as a boolean]: Use to prevent log to be logged or not. So when developping if no logs wanted juste set it to false.
	 * @param tag [as a String]: TAG used to identify the log.
	 * @param message [as a String]: Context title of the log.
	 * @param state [as a LOG_STATE]: Type of severity of the log.
	 */
	public static void log(boolean bool_log, String tag, String message, LOG_STATE state){
		// An error with a null or empty message gets a generic text, so it is not skipped by the
		// check below.
		if (state.equals(LOG_STATE.LOG_ERROR) && (message==null || message.equals(""))) { message = "An unknown error has occurred." ; }
		// Nothing is written when bool_log is false, even for errors. LOG_DEV falls to the default
		// branch and is never printed.
		if (message!=null && !message.equals("") && bool_log) {
			switch (state) {
			case LOG_INFO			: Log.i(tag, message); break;
			case LOG_ERROR			: Log.e(tag, message); break;
			case LOG_VERBOSE 		: Log.v(tag, message); break;
			default					: 
			}
		}
	}


	/**
	 * Unlike log, this always prints a non-null message, with no flag to silence it.
	 */
	public static void logError(String message){
		if(null!=message){
			Log.e("com.bridano.sdkandroid", "[VC][ERROR] "+message);
		}

	}


	/**
	 * Used to identify the categories of logs.
	 */
	public enum LOG_STATE {
		LOG_ERROR,
		LOG_INFO,
		LOG_VERBOSE,
		LOG_DEV
	}
}
