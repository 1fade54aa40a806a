// Stand-in for the capture SDK's texture encoder (GL drawing into a MediaCodec input surface on its
// own thread, which can't run here): it keeps its settings, reports start and stop to the
// renderer, and counts the frames it is given while recording.
package veg.mediacapture.sdk.recordmc;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.EGLContext;

import java.io.File;

import veg.mediacapture.sdk.InternalDataCallback;
import veg.mediacapture.sdk.MediaCaptureCallback;
import veg.mediacapture.sdk.MediaCaptureConfig;

public class TextureMovieEncoder {
    Object mReadyFence = new Object();
    volatile VideoEncoderCore mVideoEncoder = null;
    volatile int mTextureId, mBitRate, mFrameRate, mFrames;

    public static class EncoderConfig {
        final File mOutputFile;
        final int mWidth, mHeight, mBitRate, mFrameRate, mKeyFrameInterval;
        final EGLContext mEglContext;
        final Context mContext;
        final MediaCaptureConfig mConfig;
        final InternalDataCallback mCallback_internal;
        final MediaCaptureCallback mCallback;
        final boolean mIsSec, mIsTrans;

        public EncoderConfig(File outputFile, int width, int height, int bitRate, int frameRate,
                             int keyFrameInterval, EGLContext sharedEglContext, Context context,
                             MediaCaptureConfig config, InternalDataCallback callback_internal,
                             MediaCaptureCallback callback, boolean isSec, boolean isTrans) {
            mOutputFile = outputFile;
            mWidth = width;
            mHeight = height;
            mBitRate = bitRate;
            mFrameRate = frameRate;
            mKeyFrameInterval = keyFrameInterval;
            mEglContext = sharedEglContext;
            mContext = context;
            mConfig = config;
            mCallback_internal = callback_internal;
            mCallback = callback;
            mIsSec = isSec;
            mIsTrans = isTrans;
        }
    }

    /** Does nothing while recording. */
    public void startRecording(EncoderConfig config) {
        VideoEncoderCore core = new VideoEncoderCore(config);
        synchronized (mReadyFence) {
            if (mVideoEncoder != null) return;
            mBitRate = config.mBitRate;
            mFrameRate = config.mFrameRate;
            mFrames = 0;
            mVideoEncoder = core;
        }
        OffscreenSurfaceRenderer.sVDSRender.onVideoEncoderStarted(core);
    }

    /** Does nothing unless recording. */
    public void stopRecording() {
        VideoEncoderCore core;
        synchronized (mReadyFence) {
            core = mVideoEncoder;
            mVideoEncoder = null;
        }
        if (core != null) OffscreenSurfaceRenderer.sVDSRender.onVideoEncoderStopped(core);
    }

    public void setTextureId(int id) {
        mTextureId = id;
    }

    public void setBitrate(int bitrate) {
        mBitRate = bitrate;
    }

    public void setFramerate(int fps) {
        mFrameRate = fps;
    }

    public void frameAvailable(SurfaceTexture st) {
        synchronized (mReadyFence) {
            if (mVideoEncoder != null) mFrames++;
        }
    }
}
