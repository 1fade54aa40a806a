package veg.mediacapture.sdk;

import android.util.Log;

/**
 * The capture SDK's logger: prints at or above its level, and only while
 * isSignedWithDebugKey is set.
 */
public class MLog {
	/**
	 * A static switch for every MLog. While it is false, nothing prints at any level.
	 */
	public static boolean isSignedWithDebugKey = false;

	private final String tag;
	private final int level;

	public MLog(String tag, int level) {
		this.tag = tag;
		this.level = level;
	}

	private void println(int priority, String msg) {
		// Both the switch and the level must allow a message.
		if (isSignedWithDebugKey && priority >= level) {
			Log.println(priority, tag, String.valueOf(msg));
		}
	}

	public void v(String msg) { println(Log.VERBOSE, msg); }
	public void d(String msg) { println(Log.DEBUG, msg); }
	public void i(String msg) { println(Log.INFO, msg); }
	public void w(String msg) { println(Log.WARN, msg); }
	public void e(String msg) { println(Log.ERROR, msg); }
}
