// Stand-in for the native player SDK's MediaPlayerConfig: the settings its callers set and read,
// used by the stand-in MediaPlayer in this folder.
package veg.mediaplayer.sdk;

public class MediaPlayerConfig {
	String connectionUrl;
	int dataReceiveTimeout;
	MediaPlayer.PlayerModes mode;		// null: plain playback
	String recordPath;
	String recordPrefix;
	int recordFlags;
	int recordSplitTime;
	int recordSplitSize;
	long recordTrimPosStart;
	long recordTrimPosEnd;

	public MediaPlayerConfig() {
		resetToDefault();
	}

	public MediaPlayerConfig(MediaPlayerConfig c) {
		connectionUrl = c.connectionUrl;
		dataReceiveTimeout = c.dataReceiveTimeout;
		mode = c.mode;
		recordPath = c.recordPath;
		recordPrefix = c.recordPrefix;
		recordFlags = c.recordFlags;
		recordSplitTime = c.recordSplitTime;
		recordSplitSize = c.recordSplitSize;
		recordTrimPosStart = c.recordTrimPosStart;
		recordTrimPosEnd = c.recordTrimPosEnd;
	}

	public void resetToDefault() {
		connectionUrl = "";
		dataReceiveTimeout = 60000;
		mode = null;
		recordPath = "";
		recordPrefix = "";
		recordFlags = 0;
		recordSplitTime = 0;
		recordSplitSize = 0;
		recordTrimPosStart = 0;
		recordTrimPosEnd = 0;
	}

	public String getConnectionUrl() { return connectionUrl; }
	public void setConnectionUrl(String url) { connectionUrl = url; }

	/** Milliseconds. */
	public int getDataReceiveTimeout() { return dataReceiveTimeout; }
	public void setDataReceiveTimeout(int ms) { dataReceiveTimeout = ms; }

	public void setMode(MediaPlayer.PlayerModes m) { mode = m; }

	public String getRecordPath() { return recordPath; }
	public void setRecordPath(String path) { recordPath = path; }

	public String getRecordPrefix() { return recordPrefix; }
	public void setRecordPrefix(String prefix) { recordPrefix = prefix; }

	public int getRecordFlags() { return recordFlags; }
	public void setRecordFlags(int flags) { recordFlags = flags; }

	public int getRecordSplitTime() { return recordSplitTime; }
	public void setRecordSplitTime(int t) { recordSplitTime = t; }

	public int getRecordSplitSize() { return recordSplitSize; }
	public void setRecordSplitSize(int s) { recordSplitSize = s; }

	public long getRecordTrimPosStart() { return recordTrimPosStart; }
	public long getRecordTrimPosEnd() { return recordTrimPosEnd; }
}
