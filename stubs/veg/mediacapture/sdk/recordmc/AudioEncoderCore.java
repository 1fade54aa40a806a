// Stand-in for the capture SDK's audio encoder (microphone through a MediaCodec AAC encoder into
// the video encoders' muxers): it keeps the muxers it is given and whether it runs; release drops
// them, and it can start again after.
package veg.mediacapture.sdk.recordmc;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import veg.mediacapture.sdk.InternalDataCallback;
import veg.mediacapture.sdk.MediaCaptureCallback;
import veg.mediacapture.sdk.MediaCaptureConfig;

public class AudioEncoderCore {
    final Context mContext;
    final MediaCaptureConfig mConfig;
    final InternalDataCallback mCallback_internal;
    final MediaCaptureCallback mCallback;
    final List<VideoEncoderCore> mMuxers = new ArrayList<>();
    volatile boolean mStarted = false;

    public AudioEncoderCore(Context context, MediaCaptureConfig config,
                            InternalDataCallback callback_internal, MediaCaptureCallback callback) {
        mContext = context;
        mConfig = config;
        mCallback_internal = callback_internal;
        mCallback = callback;
    }

    public synchronized void addMuxer(VideoEncoderCore muxer) {
        if (!mMuxers.contains(muxer)) mMuxers.add(muxer);
    }

    public synchronized void start() {
        mStarted = true;
    }

    public synchronized void release() {
        mStarted = false;
        mMuxers.clear();
    }
}
