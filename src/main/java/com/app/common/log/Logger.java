package com.app.common.log;

import android.util.Log;

/**
 * Tagged logger: prints through android.util.Log the messages whose priority is at or above
 * the level given (a Log priority, e.g. Log.VERBOSE).
 */
public class Logger {
	/**
	 * Every message from this logger carries this tag.
	 */
	protected final String tag;
	protected final int level;

	public Logger(String tag, int level) {
		this.tag = tag;
		this.level = level;
	}

	/**
	 * Messages below level are dropped. A null msg prints as "null".
	 */
	protected void println(int priority, String msg) {
		if (priority >= level) {
			Log.println(priority, tag, String.valueOf(msg));
		}
	}

	public void d(String msg) {
		println(Log.DEBUG, msg);
	}

	public void info(String msg) {
		println(Log.INFO, msg);
	}

	public void warn(String msg) {
		println(Log.WARN, msg);
	}

	public void error(String msg) {
		println(Log.ERROR, msg);
	}
}
