package veg.mediacapture.sdk.streaming;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;

import java.io.IOException;
import java.net.InetAddress;

import veg.mediacapture.sdk.InternalDataCallback;
import veg.mediacapture.sdk.MLog;
import veg.mediacapture.sdk.MediaCaptureConfig;
import veg.mediacapture.sdk.streaming.rtp.AbstractPacketizer;

/**
 * A stream recorded by MediaRecorder: the recorder writes into a pipe, whose other end feeds the
 * packetizer, which sends RTP to the destination and hands frames to the callback.
 */
public abstract class MediaStream {

    protected static final String TAG = "MediaStream";
    public final static int LOG_LEVEL = 2;
    static MLog Log = new MLog(TAG, LOG_LEVEL);

    protected Context mContext;
    protected MediaCaptureConfig mConfig;
    protected InternalDataCallback media_callback = null;
    /**
     * One recorder for the stream's whole life: after release() it can't be prepared again, so a
     * released stream isn't reused.
     */
    protected MediaRecorder mMediaRecorder = new MediaRecorder();
    protected AbstractPacketizer mPacketizer = null;
    protected int mode = 0;
    protected boolean mModeDefaultWasUsed = false;

    private InetAddress mDestination = null;
    private int mRtpPort = 5006, mRtcpPort = 5007;
    private ParcelFileDescriptor[] mPipe = null;
    private boolean mStreaming = false;

    public MediaStream(Context context) {
        mContext = context;
    }

    public void setDestinationAddress(InetAddress dest) {
        mDestination = dest;
    }

    /** RTP goes to the port given, RTCP to the next one. */
    public void setDestinationPorts(int dport) {
        mRtpPort = dport;
        // RTCP takes the next port: 5006 gives RTP on 5006 and RTCP on 5007.
        mRtcpPort = dport + 1;
    }

    public int[] getDestinationPorts() {
        return new int[] { mRtpPort, mRtcpPort };
    }

    public void setInternalDataCallback(InternalDataCallback callback) {
        media_callback = callback;
    }

    public boolean isStreaming() {
        return mStreaming;
    }

    public boolean isCheckedStream() {
        return false;
    }

    public abstract String generateSessionDescription() throws IOException;

    /**
     * Points the configured recorder at a new pipe and prepares it. The name is only logged: the
     * pipe takes the place of a local socket.
     */
    public void prepare(String port) throws IOException {
        Log.v("=prepare " + port);
        // A second prepare() first closes the previous pipe, so its descriptors aren't left open.
        closePipe();
        mPipe = ParcelFileDescriptor.createPipe();
        // The recorder writes into the write end mPipe[1]; start() gives the read end mPipe[0] to
        // the packetizer.
        mMediaRecorder.setOutputFile(mPipe[1].getFileDescriptor());
        mMediaRecorder.prepare();
    }

    /** Starts the prepared recorder and the packetizer reading its output. */
    public synchronized void start() throws IOException {
        // mPipe is null before prepare() and again after stop(), so each start needs its own
        // prepare().
        if (mPipe == null) throw new IllegalStateException("prepare() must be called first");
        mMediaRecorder.start();
        // AutoCloseInputStream closes mPipe[0] when the packetizer closes the stream.
        mPacketizer.setInputStream(new ParcelFileDescriptor.AutoCloseInputStream(mPipe[0]));
        if (mDestination != null) mPacketizer.setDestination(mDestination, mRtpPort, mRtcpPort);
        mPacketizer.setInternalDataCallback(media_callback);
        mPacketizer.setConfigMain(mConfig);
        mPacketizer.start(SystemClock.elapsedRealtime());
        // Counted on every start; nothing here counts down.
        Session.nClipin++;
        mStreaming = true;
    }

    /** Stops the recorder and the packetizer; does nothing more when not started. */
    public synchronized void stop() {
        if (mStreaming) {
            try {
                // MediaRecorder.stop() throws when nothing valid was recorded; catching it still
                // lets the packetizer stop and the flag clear.
                mMediaRecorder.stop();
            } catch (RuntimeException e) {
                Log.e("recorder stop: " + e);
            }
            mPacketizer.stop();
            mStreaming = false;
        }
        // Runs when not streaming too, so a prepared stream that never started still frees its
        // pipe.
        closePipe();
    }

    public void release() {
        stop();
        mMediaRecorder.release();
    }

    private void closePipe() {
        if (mPipe == null) return;
        for (ParcelFileDescriptor fd : mPipe) {
            try {
                if (fd != null) fd.close();
            } catch (IOException ignore) {}
        }
        mPipe = null;
    }
}
