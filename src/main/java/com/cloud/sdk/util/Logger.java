package com.cloud.sdk.util;

import android.content.Context;
import android.util.Log;

/**
 * The cloud SDK's logger: set up through CloudSdk (level, context, debug).
 */
public class Logger extends com.app.common.log.Logger {
	/**
	 * These statics are shared by every SDK logger.
	 */
	public static int level = Log.INFO;
	public static Context context;
	public static boolean debug = false;

	public Logger(String tag, int level) {
		super(tag, level);
	}

	/** A trace: printed when debug is on, or when this logger's level passes the SDK's level. */
	public void print(String msg) {
		// Compares this logger's level, not a message priority. For example, a logger made with
		// VERBOSE (2) under SDK level INFO (4) prints only with debug on.
		if (debug || this.level >= Logger.level) {
			Log.println(Log.DEBUG, tag, String.valueOf(msg));
		}
	}

	/** Always printed. */
	public void write(String msg) {
		Log.println(Log.INFO, tag, String.valueOf(msg));
	}
}
