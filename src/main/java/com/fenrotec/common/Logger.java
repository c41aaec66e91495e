/*
 * Gates log output on Config.LOGGING, where lower numbers are more verbose. Each gated method logs
 * only when the threshold is at or below its own level, so ERROR (3) suppresses logD and logV.
 * Info logging is never gated.
 */
package com.fenrotec.common;

import android.util.Log;

public class Logger {
	public static final int LOGGING_LEVEL_DEBUG = 2;
	public static final int LOGGING_LEVEL_VERBOSE = 1;
	public static final int LOGGING_LEVEL_ERROR = 3;

	public static void logD(String tag, String msg) {
		if (Config.LOGGING <= LOGGING_LEVEL_DEBUG) {
			Log.d(tag, msg);
		}
	}

	public static void logV(String tag, String msg) {
		if (Config.LOGGING <= LOGGING_LEVEL_VERBOSE) {
			Log.v(tag, msg);
		}
	}

	public static void logE(String tag, String msg) {
		if (Config.LOGGING <= LOGGING_LEVEL_ERROR) {
			Log.e(tag, msg);
		}
	}
	
	public static void logI(String tag,String msg){
		  Log.i(tag, msg);
	}
}
