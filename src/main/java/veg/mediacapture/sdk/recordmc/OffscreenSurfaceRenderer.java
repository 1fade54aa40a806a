/*
 * Renders camera frames into an offscreen GL texture and fans each frame out to up to three
 * texture-based video encoders, with an optional audio encoder that is muxed with them. The
 * constructor builds the output surface and encoders on a dedicated handler thread, blocks until
 * the surface and main encoder exist, then hands the surface's SurfaceTexture to the internal
 * callback so the camera can draw into it. startRecord, stopRecord and Close each post their work
 * to that same thread, so it runs in the order they were called. Encoder start and stop
 * notifications drive a shared counter that decides when audio starts, and any stop releases
 * audio.
 */
package veg.mediacapture.sdk.recordmc;

import android.content.Context;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.media.a.OutputSurface;
import android.media.a.OutputSurfaceLegacy;
import android.media.a.OutputSurfaceApi18;
import android.opengl.EGL14;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.Display;
import android.view.WindowManager;

import veg.mediacapture.sdk.InternalDataCallback;
import veg.mediacapture.sdk.MLog;
import veg.mediacapture.sdk.MediaCaptureCallback;
import veg.mediacapture.sdk.MediaCaptureConfig;

public class OffscreenSurfaceRenderer {
    private static final String TAG = OffscreenSurfaceRenderer.class.getName();
    private static final boolean VERBOSE = false;
    public static final int LOG_LEVEL = 2;

    static MLog Log = new MLog(TAG, LOG_LEVEL);

    /**
     * Points at the most recently constructed instance; each new renderer overwrites it.
     */
    static OffscreenSurfaceRenderer sVDSRender = null;
    /**
     * Volatile because the constructing thread polls it while the capture thread assigns it.
     */
    private volatile TextureMovieEncoder mVideoEncoderMain = null;
    /**
     * Created only when the config enables the second layer, and given the main encoder's ready
     * fence object.
     */
    private TextureMovieEncoder mVideoEncoderSec = null;
    /**
     * Created only for the VT_RND_WND transfer type, also given the main encoder's ready fence
     * object.
     */
    private TextureMovieEncoder mVideoEncoderTrans = null;
    private AudioEncoderCore mAudioEncoder = null;

    /**
     * Number of video encoder start reports, compared in onVideoEncoderStarted with the count of
     * main and second encoders. Reset to zero by onVideoEncoderQuit and Close, decremented on each
     * stop report.
     */
    private int mStartedEncoders = 0;

    /**
     * Volatile for the same reason as the main encoder: the constructor polls it from another
     * thread.
     */
    private volatile OutputSurface mOutputSurface = null;

    private HandlerThread mCaptureThread;
    private Handler mCaptureHandler;
    Context mContext;
    private MediaCaptureConfig mConfig;
    private InternalDataCallback mCallback_internal;
    private MediaCaptureCallback mCallback;

    //------------------------------------------------------------------------------------------------
    public OffscreenSurfaceRenderer(Context context, MediaCaptureConfig config,
                                    InternalDataCallback callback_internal,
                                    MediaCaptureCallback callback) {
        Log.v("=>OffscreenSurfaceRenderer()");
        sVDSRender = this;

        mContext = context;
        mConfig = config;
        mCallback_internal = callback_internal;
        mCallback = callback;

        // All setup, start, stop and release tasks run on this thread's looper, one at a time in
        // the order they were posted.
        mCaptureThread = new HandlerThread("VirtualDisplayConnectorThread");
        mCaptureThread.start();
        mCaptureHandler = new Handler(mCaptureThread.getLooper());
        mCaptureHandler.post(new Runnable() {
            @Override
            public void run() {
                WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);

                if (mOutputSurface == null) {
                    // API 18 and later gets OutputSurfaceApi18, older versions
                    // OutputSurfaceLegacy; both are sized to the main video width and height from
                    // the config.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        Log.i("=init_output_surface Build.VERSION.SDK_INT=" + Build.VERSION.SDK_INT);
                        mOutputSurface = new OutputSurfaceApi18(
                                mConfig.getVideoWidth(), mConfig.getVideoHeight());
                    } else {
                        Log.i("=init_output_surface Build.VERSION.SDK_INT=" + Build.VERSION.SDK_INT);
                        mOutputSurface = new OutputSurfaceLegacy(
                                mConfig.getVideoWidth(), mConfig.getVideoHeight());
                    }

                    // Created after the surface so the surface's texture id can be handed to it
                    // right away.
                    mVideoEncoderMain = new TextureMovieEncoder();
                    mVideoEncoderMain.setTextureId(mOutputSurface.getTextureId());
                    if (mConfig.isUseSec()) {
                        if (mVideoEncoderSec == null) {
                            mVideoEncoderSec = new TextureMovieEncoder();
                            mVideoEncoderSec.mReadyFence = mVideoEncoderMain.mReadyFence;
                        }
                    }

                    if (mConfig.getTransType() == MediaCaptureConfig.CaptureTransType.VT_RND_WND) {
                        if (mVideoEncoderTrans == null) {
                            mVideoEncoderTrans = new TextureMovieEncoder();
                            mVideoEncoderTrans.mReadyFence = mVideoEncoderMain.mReadyFence;
                        }
                    }

                    // The audio encoder is only built here; it is started later, once the video
                    // encoders report they have started.
                    if (mConfig.isCaptureAudio()) {
                        mAudioEncoder = new AudioEncoderCore(mContext, mConfig, mCallback_internal, mCallback);

                    }
                }
                Log.i("=init_output_surface Lopper " + Looper.myLooper());
            }
        });

        // Wait until the capture thread has created the output surface and the main encoder
        while (mOutputSurface == null || mVideoEncoderMain == null) {
            // Polls every 50 ms; an interrupt is only printed and the loop keeps waiting, so the
            // constructor cannot return before both objects are assigned.
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Runs on the constructing thread after the wait, so the callback receives the texture of
        // a surface that already exists.
        if (mCallback_internal != null) {
            mCallback_internal.OnCameraSurfaceReady(mOutputSurface.getSurfaceTexture());
        }

        Log.v("<=OffscreenSurfaceRenderer()");
    }


    /**
     * Routes to the second encoder only when asked and it exists; otherwise the main encoder gets
     * it. For example, a call with aSecondLayer true while the second layer is disabled changes
     * the main encoder's bitrate.
     */
    public void ApplyBitrate(int bitrate, boolean aSecondLayer) {
        if (aSecondLayer && mVideoEncoderSec != null) {
            mVideoEncoderSec.setBitrate(bitrate);
        } else if (mVideoEncoderMain != null) {
            mVideoEncoderMain.setBitrate(bitrate);
        }
    }

    /**
     * Same routing as ApplyBitrate: a second-layer request falls back to the main encoder when no
     * second encoder exists.
     */
    public void ApplyFramerate(int fps, boolean aSecondLayer) {
        if (aSecondLayer && mVideoEncoderSec != null) {
            mVideoEncoderSec.setFramerate(fps);
        } else if (mVideoEncoderMain != null) {
            mVideoEncoderMain.setFramerate(fps);
        }
    }


    /**
     * Release recording objects.
     */
    public synchronized void Close() {
        // Close is asynchronous: it returns before anything is released. The capture thread quits
        // once it has released everything.
        mCaptureHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.v("=>Close() close encoders");

                // Cleared before anything is stopped, on the capture thread, like the other
                // counter updates posted here.
                mStartedEncoders = 0;

                if (mAudioEncoder != null) {
                    mAudioEncoder.release();
                }

                if (mVideoEncoderMain != null) {
                    mVideoEncoderMain.stopRecording();
                }

                if (mVideoEncoderSec != null) {
                    mVideoEncoderSec.stopRecording();
                }

                if (mVideoEncoderTrans != null) {
                    mVideoEncoderTrans.stopRecording();
                }

                if (mOutputSurface != null) {
                    mOutputSurface.release();
                }
                // quitSafely lets tasks already queued finish; tasks posted afterwards are not
                // run, so this renderer cannot start recording again after Close.
                mCaptureThread.quitSafely();

                Log.v("<=Close() close encoders");
            }
        });

    }

    /**
     * A new texture has arrived from the "camera".
     */
    public void FrameAvailable() {
        // Each encoder is pointed at the surface's current texture id before the new image is
        // latched and announced.
        if (mVideoEncoderMain != null) {
            mVideoEncoderMain.setTextureId(mOutputSurface.getTextureId());
        }
        if (mVideoEncoderSec != null) {
            mVideoEncoderSec.setTextureId(mOutputSurface.getTextureId());
        }
        if (mVideoEncoderTrans != null) {
            mVideoEncoderTrans.setTextureId(mOutputSurface.getTextureId());
        }

        // updateTexImage latches the newest camera frame into the texture, so it must come before
        // any encoder is told a frame is ready. mOutputSurface is only known to be set once the
        // constructor has returned.
        mOutputSurface.updateTexImage();
        if (mVideoEncoderMain != null) {
            mVideoEncoderMain.frameAvailable(mOutputSurface.getSurfaceTexture());
        }
        if (mVideoEncoderSec != null) {
            mVideoEncoderSec.frameAvailable(mOutputSurface.getSurfaceTexture());
        }
        if (mVideoEncoderTrans != null) {
            mVideoEncoderTrans.frameAvailable(mOutputSurface.getSurfaceTexture());
        }
    }

    /**
     * Non-null once the constructor has returned, because the constructor waits for the surface.
     */
    public SurfaceTexture getSurfaceTexture() {
        return mOutputSurface.getSurfaceTexture();
    }

    public void notifyPausing() {
        Log.v("=notifyPausing()");
    }

    /**
     * Only resets the count; unlike onVideoEncoderStopped it does not release the audio encoder.
     */
    public void onVideoEncoderQuit() {
        Log.i("=onVideoEncoderQuit");
        mStartedEncoders = 0;
    }

    /**
     * Only the main and second encoders count towards the total; the transfer encoder does not.
     * With both present, required is 2: the first start makes the count 1, the second makes it 2
     * and starts audio. A later third report makes it 3, so the equality test never starts audio
     * twice.
     */
    public synchronized void onVideoEncoderStarted(final VideoEncoderCore video_encoder) {
        Log.i("=oonVideoEncoderStarted video_encoder=" + video_encoder);
        int required = 0;
        if (mVideoEncoderSec != null) {
            required++;
        }
        if (mVideoEncoderMain != null) {
            required++;
        }

        // Every reporting encoder, including the transfer encoder, is added to the audio encoder's
        // muxers, even before audio is started.
        if (mAudioEncoder != null) {
            mAudioEncoder.addMuxer(video_encoder);
        }

        mStartedEncoders++;

        if (mStartedEncoders == required) {
            if (mAudioEncoder != null) {
                mAudioEncoder.start();
            }
        }
    }

    /**
     * Synchronized like onVideoEncoderStarted. The audio encoder is released as soon as any one
     * video encoder stops.
     */
    public synchronized void onVideoEncoderStopped(final VideoEncoderCore video_encoder) {
        Log.i("=oonVideoEncoderStopped video_encoder=" + video_encoder);
        if (mAudioEncoder != null) {
            // The audio encoder is released as soon as the first video encoder stops, not after
            // the last one.
            mAudioEncoder.release();
        }


        mStartedEncoders--;
    }

    public synchronized void startRecord() {
        mCaptureHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.v("=>startRecord() start encoders");
                // Encoders start only on API 17 and later; on older versions this task just logs.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    if (mVideoEncoderMain != null) {
                        // Config bitrates are multiplied by 1000, so a value of 2000 becomes
                        // 2,000,000. The EGL context current on the capture thread is passed
                        // along, which is why this runs as a posted task. The two trailing flags
                        // mark the second-layer and transfer encoders.
                        mVideoEncoderMain.startRecording(new TextureMovieEncoder.EncoderConfig(null,
                                mConfig.getVideoWidth(), mConfig.getVideoHeight(),
                                mConfig.getVideoBitrate() * 1000,
                                mConfig.getVideoFramerate(),
                                mConfig.getVideoKeyFrameInterval(),
                                EGL14.eglGetCurrentContext(), mContext, mConfig,
                                mCallback_internal, mCallback, false, false));
                    }
                    if (mVideoEncoderSec != null) {
                        mVideoEncoderSec.startRecording(new TextureMovieEncoder.EncoderConfig(null,
                                mConfig.getSecVideoWidth(), mConfig.getSecVideoHeight(),
                                mConfig.getSecVideoBitrate() * 1000,
                                mConfig.getSecVideoFramerate(),
                                mConfig.getSecVideoKeyFrameInterval(),
                                EGL14.eglGetCurrentContext(), mContext, mConfig,
                                mCallback_internal, mCallback, true, false));
                    }
                    if (mVideoEncoderTrans != null) {
                        // The transfer encoder mixes settings: its size comes from the transfer
                        // dimensions, its bitrate from the main layer, and its framerate and key
                        // frame interval from the second layer.
                        mVideoEncoderTrans.startRecording(new TextureMovieEncoder.EncoderConfig(null,
                                mConfig.getTransWidth(), mConfig.getTransHeight(),
                                mConfig.getVideoBitrate() * 1000,
                                mConfig.getSecVideoFramerate(),
                                mConfig.getSecVideoKeyFrameInterval(),
                                EGL14.eglGetCurrentContext(), mContext, mConfig,
                                mCallback_internal, mCallback, false, true));
                    }
                }
                Log.v("<=startRecord() start encoders");
            }
        });
    }

    public synchronized void stopRecord() {
        // Stops only the video encoders; the output surface, audio encoder and capture thread stay
        // alive, unlike Close, so startRecord can be posted again.
        mCaptureHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.v("=>stopRecord() stop encoders");
                if (mVideoEncoderMain != null) {
                    mVideoEncoderMain.stopRecording();
                }

                if (mVideoEncoderSec != null) {
                    mVideoEncoderSec.stopRecording();
                }

                if (mVideoEncoderTrans != null) {
                    mVideoEncoderTrans.stopRecording();
                }
                Log.v("<=stopRecord() stop encoders");
            }
        });

    }
}
