// Stand-in for the native player SDK's Thumbnailer, which grabs a frame and the stream info of a
// source. Nothing is decoded here: for a source that is there (as MediaPlayer checks it) the
// frame is a plain grey picture of the asked size and the info names the source; for a missing
// source the state is not Opened.
package veg.mediaplayer.sdk;

import android.content.Context;

import java.nio.ByteBuffer;

public class Thumbnailer {
	public enum ThumbnailerState { Opening, Opened, Closed }

	public static class ThumbnailFrame {
		private final ByteBuffer data;
		private final int width, height;

		ThumbnailFrame(ByteBuffer data, int width, int height) {
			this.data = data;
			this.width = width;
			this.height = height;
		}
		public ByteBuffer getData() { return data; }
		public int getWidth() { return width; }
		public int getHeight() { return height; }
	}

	private volatile ThumbnailerState state = ThumbnailerState.Closed;
	private volatile boolean taken = false;
	private volatile ThumbnailFrame frame = null;
	private volatile String info = null;

	public Thumbnailer(Context context) {
	}

	/**
	 * Works on its own thread and returns the object to wait on. Callers wait on it with no
	 * condition once this returns, so it is notified again and again until the result is read
	 * (getState or Close), up to a minute: a notify before their wait() is not lost.
	 */
	public Object Open(ThumbnailerConfig config) {
		final Object done = new Object();
		final String url = config.connectionUrl;
		final int w = config.outWidth, h = config.outHeight;
		state = ThumbnailerState.Opening;
		taken = false;
		frame = null;
		info = null;
		Thread t = new Thread(() -> {
			if (w > 0 && h > 0 && MediaPlayer.sourceExists(url, 10000)) {
				ByteBuffer data = ByteBuffer.allocateDirect(w * h * 4);
				for (int i = 0; i < w * h; i++)
					data.putInt(0x808080FF);				// R, G, B, A
				data.rewind();
				frame = new ThumbnailFrame(data, w, h);
				String name = xml(url.substring(url.lastIndexOf('/') + 1));
				info = "<StreamInfo><name value=\"" + name + "\" /><path value=\"" + xml(url) + "\" />"
						+ "<VideoStreams><VideoStream><title value=\"" + name + "\" /></VideoStream></VideoStreams>"
						+ "<AudioStreams /><SubtitleStreams /></StreamInfo>";
				state = ThumbnailerState.Opened;
			} else {
				state = ThumbnailerState.Closed;
			}
			long end = System.currentTimeMillis() + 60000;
			while (!taken && System.currentTimeMillis() < end) {
				synchronized (done) { done.notifyAll(); }
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					return;
				}
			}
		}, "Thumbnailer");
		t.setDaemon(true);
		t.start();
		return done;
	}

	public ThumbnailerState getState() {
		taken = true;
		return state;
	}

	public ThumbnailFrame getFrame() { return frame; }

	/** &lt;StreamInfo&gt; XML as data.GridData.parseAdditionalInfo reads it. */
	public String getInfo() { return info; }

	public void Close() {
		taken = true;
		state = ThumbnailerState.Closed;
	}

	private static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
