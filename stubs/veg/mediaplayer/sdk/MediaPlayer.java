// Stand-in for the native player SDK's MediaPlayer, a View that decodes and renders a stream.
// Nothing is decoded or drawn here. Open checks that the source is there (a file, or a host and
// port that accept a TCP connection) and reports the status codes its callers act on from the
// player's own thread; a render clock runs at the rate set; a video shot is a plain picture in the
// background colour; recording copies a file source to a file under the record path.
package veg.mediaplayer.sdk;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

public class MediaPlayer extends View {
	private static final String TAG = "MediaPlayer";

	public interface MediaPlayerCallback {
		int Status(int arg);
		int OnReceiveData(ByteBuffer buffer, int trackno, long timeUS);
	}

	public enum PlayerState { Opening, Opened, Started, Paused, Closing, Closed }

	public enum PlayerModes { PP_MODE_RECORD }

	public enum PlayerRecordFlags {
		PP_RECORD_NO_START(1);

		private final int value;
		PlayerRecordFlags(int value) { this.value = value; }
		public static int forType(PlayerRecordFlags flag) { return flag.value; }
	}

	public enum PlayerRecordStat {
		PP_RECORD_STAT_LASTERROR(0);

		private final int value;
		PlayerRecordStat(int value) { this.value = value; }
		public static int forType(PlayerRecordStat stat) { return stat.value; }
	}

	public enum PlayerNotifyCodes {
		CP_CONNECT_STARTING(101), CP_CONNECT_SUCCESSFUL(102), CP_CONNECT_FAILED(103),
		CP_INTERRUPTED(104), CP_ERROR_DISCONNECTED(105), CP_STOPPED(106),
		CP_RECORD_STARTED(121), CP_RECORD_STOPPED(122), CP_RECORD_CLOSED(123),
		PLP_BUILD_FAILED(201), PLP_PLAY_SUCCESSFUL(202), PLP_PLAY_FAILED(203),
		PLP_CLOSE_STARTING(204), PLP_CLOSE_SUCCESSFUL(205), PLP_CLOSE_FAILED(206), PLP_ERROR(207),
		VDP_STOPPED(301), ADP_STOPPED(302), VRP_STOPPED(303), ARP_STOPPED(304),
		VRP_FIRSTFRAME(305), VRP_NEED_SURFACE(306);

		private final int value;
		PlayerNotifyCodes(int value) { this.value = value; }

		/** Callers switch on the result, so an unknown value gives PLP_ERROR, never null. */
		public static PlayerNotifyCodes forValue(int value) {
			for (PlayerNotifyCodes c : values())
				if (c.value == value) return c;
			return PLP_ERROR;
		}
	}

	public static class BuffersState {
		private final int sourceToDecoder, decoderToRenderer, videoLatency, audioLatency;

		BuffersState(int sourceToDecoder, int decoderToRenderer, int videoLatency, int audioLatency) {
			this.sourceToDecoder = sourceToDecoder;
			this.decoderToRenderer = decoderToRenderer;
			this.videoLatency = videoLatency;
			this.audioLatency = audioLatency;
		}
		public int getBufferFramesSourceAndVideoDecoder() { return sourceToDecoder; }
		public int getBufferFramesBetweenVideoDecoderAndVideoRenderer() { return decoderToRenderer; }
		public int getBufferVideoLatency() { return videoLatency; }
		public int getBufferAudioLatency() { return audioLatency; }
	}

	public static class VideoShot {
		private final ByteBuffer data;
		private final int width, height;

		VideoShot(ByteBuffer data, int width, int height) {
			this.data = data;
			this.width = width;
			this.height = height;
		}
		public ByteBuffer getData() { return data; }
		public int getWidth() { return width; }
		public int getHeight() { return height; }
	}

	private MediaPlayerConfig config = new MediaPlayerConfig();
	private volatile PlayerState state = PlayerState.Closed;
	private volatile MediaPlayerCallback callback = null;
	private ExecutorService events = null;		// one thread a session: status codes and work
	private volatile Thread eventThread = null;
	private int bgColor = Color.BLACK;

	private final Object clock = new Object();
	private int rate = 1000;					// thousandths of normal speed
	private long position = 0;					// ms rendered up to clockSince
	private long clockSince = 0;				// System.nanoTime(), 0 while not playing

	private File recordFile = null;
	private volatile long recordLastError = 0;

	public MediaPlayer(Context context) { super(context); }

	public MediaPlayer(Context context, AttributeSet attrs) { super(context, attrs); }

	/** The flag is the native player's view option; there is nothing to render here. */
	public MediaPlayer(Context context, boolean withView) { super(context); }

	public static String getVersion() { return "stand-in"; }

	public MediaPlayerConfig getConfig() { return config; }

	public PlayerState getState() { return state; }

	/**
	 * Opens the source on the player's thread, after this returns: CP_CONNECT_STARTING, then
	 * CP_CONNECT_FAILED (state Closed) or CP_CONNECT_SUCCESSFUL (state Opened). Outside record
	 * mode playback then starts: PLP_PLAY_SUCCESSFUL, state Started.
	 */
	public void Open(MediaPlayerConfig conf, MediaPlayerCallback cb) {
		Close();
		synchronized (this) { openLocked(conf, cb); }
	}

	private void openLocked(MediaPlayerConfig conf, MediaPlayerCallback cb) {
		final MediaPlayerConfig c = new MediaPlayerConfig(conf);
		config = c;
		callback = cb;
		recordLastError = 0;
		synchronized (clock) { rate = 1000; position = 0; clockSince = 0; }
		state = PlayerState.Opening;
		events = Executors.newSingleThreadExecutor(r -> eventThread = new Thread(r, TAG));
		queue(() -> {
			synchronized (MediaPlayer.this) { }		// Open has returned
			report(PlayerNotifyCodes.CP_CONNECT_STARTING);
			boolean there = sourceExists(c.connectionUrl, c.dataReceiveTimeout);
			if (state != PlayerState.Opening) return;		// closed meanwhile
			if (!there) {
				state = PlayerState.Closed;
				report(PlayerNotifyCodes.CP_CONNECT_FAILED);
				return;
			}
			state = PlayerState.Opened;
			report(PlayerNotifyCodes.CP_CONNECT_SUCCESSFUL);
			if (c.mode != PlayerModes.PP_MODE_RECORD) startPlay();
		});
	}

	public void OpenAsPreview(String url, int dataReceiveTimeout, MediaPlayerCallback cb) {
		MediaPlayerConfig c = new MediaPlayerConfig(config);
		c.connectionUrl = url;
		c.dataReceiveTimeout = dataReceiveTimeout;
		Open(c, cb);
	}

	/** Starts an opened (record mode) player. */
	public synchronized void Play() {
		queue(() -> { if (state == PlayerState.Opened) startPlay(); });
	}

	/** Reports PLP_CLOSE_STARTING, stops recording, reports PLP_CLOSE_SUCCESSFUL; returns after. */
	public void Close() {
		ExecutorService ev;
		Thread et;
		synchronized (this) {
			ev = events;
			et = eventThread;
			if (ev == null) return;
			events = null;
			if (state != PlayerState.Closed) state = PlayerState.Closing;
			ev.execute(() -> {
				report(PlayerNotifyCodes.PLP_CLOSE_STARTING);
				stopRecord();
				synchronized (clock) { position = positionNow(); clockSince = 0; }
				state = PlayerState.Closed;
				report(PlayerNotifyCodes.PLP_CLOSE_SUCCESSFUL);
			});
			ev.shutdown();
		}
		if (Thread.currentThread() != et) {
			try {
				ev.awaitTermination(30, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
		}
	}

	public void setFFRate(int permille) {
		synchronized (clock) {
			position = positionNow();
			if (clockSince != 0) clockSince = System.nanoTime();
			rate = permille;
		}
	}

	/** Milliseconds of the source rendered: the clock runs at the rate set while playing. */
	public long getRenderPosition() {
		synchronized (clock) { return positionNow(); }
	}

	/** Nothing is decoded here, so no frames wait in the buffers. */
	public BuffersState getInternalBuffersState() {
		return new BuffersState(0, 0, 0, 0);
	}

	public void backgroundColor(int color) {
		bgColor = color;
		setBackgroundColor(color);
	}

	/**
	 * A plain picture in the background colour, ARGB_8888 bytes (R, G, B, A in memory); -1 asks
	 * for the size shown, the view's. Null while nothing plays or nothing is shown.
	 */
	public VideoShot getVideoShot(int width, int height) {
		if (state != PlayerState.Started && state != PlayerState.Paused) return null;
		int w = width > 0 ? width : getWidth();
		int h = height > 0 ? height : getHeight();
		if (w <= 0 || h <= 0) return null;
		ByteBuffer data = ByteBuffer.allocateDirect(w * h * 4);
		for (int i = 0; i < w * h; i++)
			data.put((byte) Color.red(bgColor)).put((byte) Color.green(bgColor)).put((byte) Color.blue(bgColor)).put((byte) Color.alpha(bgColor));
		data.rewind();
		return new VideoShot(data, w, h);
	}

	public synchronized void RecordSetup(String path, int flags, int splitTime, int splitSize, String prefix) {
		config.recordPath = path;
		config.recordFlags = flags;
		config.recordSplitTime = splitTime;
		config.recordSplitSize = splitSize;
		config.recordPrefix = prefix;
	}

	/** Writes <record path>/<prefix><date>.<ext>, then CP_RECORD_STARTED; on failure CP_RECORD_STOPPED with an error. */
	public synchronized void RecordStart() {
		queue(this::startRecord);
	}

	public synchronized void RecordStop() {
		queue(this::stopRecord);
	}

	public long RecordGetStat(int stat) {
		return stat == PlayerRecordStat.forType(PlayerRecordStat.PP_RECORD_STAT_LASTERROR) ? recordLastError : 0;
	}

	private void queue(Runnable r) {
		ExecutorService ev = events;
		if (ev == null) return;
		try {
			ev.execute(r);
		} catch (RejectedExecutionException e) {
		}
	}

	private void report(PlayerNotifyCodes code) {
		if (DebugGuard.LOG) Log.d(TAG, "Status " + code + " state " + state);
		MediaPlayerCallback cb = callback;
		if (cb != null) cb.Status(code.value);
	}

	private void startPlay() {
		synchronized (clock) { clockSince = System.nanoTime(); }
		state = PlayerState.Started;
		report(PlayerNotifyCodes.PLP_PLAY_SUCCESSFUL);
	}

	private long positionNow() {
		return clockSince == 0 ? position : position + (System.nanoTime() - clockSince) * rate / 1000000000L;
	}

	private void startRecord() {
		if (recordFile != null || (state != PlayerState.Opened && state != PlayerState.Started && state != PlayerState.Paused)) return;
		String src = filePath(config.connectionUrl);
		String ext = ".mp4";
		if (src != null && src.lastIndexOf('.') > src.lastIndexOf('/')) ext = src.substring(src.lastIndexOf('.'));
		File f = new File(config.recordPath, config.recordPrefix + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ext);
		try {
			if (config.recordPath == null || config.recordPath.isEmpty()) throw new IOException("no record path");
			f.getParentFile().mkdirs();
			try (OutputStream out = new FileOutputStream(f)) {
				if (src != null) Files.copy(new File(src).toPath(), out);
			}
			recordLastError = 0;
			recordFile = f;
			report(PlayerNotifyCodes.CP_RECORD_STARTED);
		} catch (IOException e) {
			if (DebugGuard.LOG) Log.e(TAG, "RecordStart " + f, e);
			recordLastError = -1;
			report(PlayerNotifyCodes.CP_RECORD_STOPPED);
		}
	}

	private void stopRecord() {
		if (recordFile == null) return;
		recordFile = null;
		report(PlayerNotifyCodes.CP_RECORD_STOPPED);
	}

	/** The local path of a file source, or null for a network URL. */
	static String filePath(String url) {
		if (url == null) return null;
		if (url.startsWith("file://")) return url.substring(7);
		return url.contains("://") ? null : url;
	}

	/** A file that is there, or a host and port (the scheme's default) that accept a connection. */
	static boolean sourceExists(String url, int timeoutMs) {
		if (url == null || url.isEmpty()) return false;
		String path = filePath(url);
		if (path != null) return new File(path).isFile();
		try {
			URI u = new URI(url);
			int port = u.getPort();
			if (port < 0) {
				String s = u.getScheme().toLowerCase(Locale.US);
				port = s.equals("rtsp") ? 554 : s.equals("http") ? 80 : s.equals("https") ? 443 : s.equals("rtmp") ? 1935 : -1;
			}
			if (u.getHost() == null || port < 0) return false;
			try (Socket s = new Socket()) {
				// The receive timeout bounds the connect, up to 10 s.
				s.connect(new InetSocketAddress(u.getHost(), port), timeoutMs > 0 && timeoutMs < 10000 ? timeoutMs : 10000);
				return true;
			}
		} catch (Exception e) {
			return false;
		}
	}
}
