// Stand-in for the capture SDK's engine (camera, encoders and streaming), which is not part of
// this tree: only the members the project calls. It is the camera preview view; nothing is
// captured, encoded or sent. It keeps the channel it streams to and reports its state changes to
// its listener, on the caller's thread.
package veg.mediacapture.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class MediaCapture extends View {

	private static final String TAG = "MediaCapture";
	private static MLog Log = new MLog(TAG, android.util.Log.INFO);

	public enum CaptureState { Closed, Opened, Started, Stopped }

	public interface CaptureStateListener {
		void OnCaptureState(CaptureState state);
	}

	private CaptureState state = CaptureState.Closed;
	private CaptureStateListener listener = null;
	private String channel = null;

	public MediaCapture(Context context) { super(context); }

	public MediaCapture(Context context, AttributeSet attrs) { super(context, attrs); }

	public static String getLibVersion() {
		return "0.0-standin";
	}

	/** Seconds as HH:MM:SS. */
	public static String get_clip_str2(long seconds) {
		return String.format("%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
	}

	public CaptureState getState() { return state; }

	/** Prepares to stream to the channel (a direct RTMP URL or a channel key): Opened. */
	public void Open(String channel, CaptureStateListener listener) {
		Close();
		this.channel = channel;
		this.listener = listener;
		report(CaptureState.Opened);
	}

	/** Started, from Opened or Stopped. */
	public void StartStreaming() {
		if (state == CaptureState.Opened || state == CaptureState.Stopped) report(CaptureState.Started);
	}

	/** Stopped, from Started; the engine stays open. */
	public void StopStreaming() {
		if (state == CaptureState.Started) report(CaptureState.Stopped);
	}

	/** Closed; the listener hears nothing after. */
	public void Close() {
		if (state == CaptureState.Closed) return;
		report(CaptureState.Closed);
		listener = null;
		channel = null;
	}

	private void report(CaptureState s) {
		state = s;
		Log.i(s + " " + channel);
		if (listener != null) listener.OnCaptureState(s);
	}
}
