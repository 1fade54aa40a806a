/*
 * Drives the video side of a streaming session from one of three capture sources chosen by the
 * session configuration: a camera, a camera feeding an offscreen surface, or screen capture
 * through a media projection and a virtual display. The constructor chooses the camera, or
 * registers a display listener for screen capture. prepare_preview() then opens the camera and
 * starts its preview, or starts screen capture. prepare() configures the inherited MediaRecorder
 * from mQuality. stop() takes the camera back from the recorder; stop_preview() closes it. Zoom,
 * focus and flash calls act on whichever camera is open, and release() undoes everything in
 * reverse order.
 */
package veg.mediacapture.sdk.streaming.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import veg.mediacapture.sdk.MLog;
import veg.mediacapture.sdk.MediaCaptureConfig;
import veg.mediacapture.sdk.streaming.MediaStream;
import veg.mediacapture.sdk.streaming.Session;
import veg.mediacapture.sdk.streaming.SessionBuilder;

/**
 * Don't use this class directly.
 */
public abstract class VideoStream extends MediaStream {

    protected static final String TAG = "VideoStream";
    public final static int LOG_LEVEL = 2;

    /**
     * Opened lazily by prepare_preview() or prepare(), and released and nulled by stop_preview()
     * or when preparation fails; most camera calls are skipped while it is null.
     */
    protected Camera mCamera;
    /**
     * Holds the size, frame rate, bit rate and orientation that prepare() hands to the recorder
     * and that the virtual display uses for its size.
     */
    protected VideoQuality mQuality = VideoQuality.defaultVideoQualiy.clone();
    protected SurfaceHolder.Callback mSurfaceHolderCallback = null;
    protected SurfaceHolder mSurfaceHolder = null;
    protected SurfaceTexture mSurfaceTexture = null;
    /**
     * Requested torch state; it only reaches the camera on the next prepare().
     */
    protected boolean mFlashState = false;
    /**
     * Set by every setter that actually changes mQuality and cleared only after prepare()
     * succeeds.
     */
    protected boolean mQualityHasChanged = false;
    protected int mVideoEncoder;
    /**
     * Index passed to Camera.open(); setCamera() chooses it, and it stays 0 when no camera
     * matches.
     */
    protected int mCameraId = 0;
    static  MLog Log = new MLog(TAG, LOG_LEVEL);
    /**
     * Info of the chosen camera; its orientation and facing feed the rotation math, so setCamera()
     * must have run before any orientation branch uses it.
     */
    protected Camera.CameraInfo m_cameraInfo = null;
    /**
     * Index into the camera's zoom ratio list, not a ratio; reset to 0 whenever the camera is
     * (re)opened.
     */
    protected int mZoomVal = 0;
    /**
     * 0 means not yet queried; prepare() fills it once per camera open from getMaxZoom().
     */
    protected int mZoomMax = 0;
    /**
     * True between an autoFocus() request and its callback, so stop() and setAutoFocus() know to
     * cancel it.
     */
    protected boolean isAutoFocusing = false;
    /**
     * Cleared by every zoom step so that the next setAutoFocus() focuses again.
     */
    protected boolean isFocused = false;
    /**
     * Set by check_device() for one manufacturer/model pair, whose zoom is driven by start/stop
     * actions instead of zoom indices.
     */
    protected boolean isSamsungS4Zoom = false;
    protected boolean isZoomStarted = false;
    protected boolean isSmoothZoom = false;
    /**
     * Filled from the default display in the constructor in virtual display mode; only its
     * densityDpi is used, for the virtual display.
     */
    private DisplayMetrics mMetrics = new DisplayMetrics();
    private DisplayManager mDisplayManager = null;
    private VirtualDisplay mVirtualDisplay = null;
    private DisplayManager.DisplayListener mDisplayListener = null;
    private MediaProjectionManager mProjectionManager = null;
    private MediaProjection.Callback mProjectionCallback;
    private MediaProjection mProjection = null;
    /**
     * -1 until setResultCodeData() stores the result of the screen capture permission request;
     * prepare_preview() requires it to equal Activity.RESULT_OK.
     */
    private int mResultCode = -1;
    private Intent mResultData = null;
    private int mHeight;
    private int mWidth;
    /**
     * Surface that wraps mSurfaceTexture; the virtual display renders into it, and it is released
     * whenever a new texture is set and in release().
     */
    private Surface mSurface = null;

    public VideoStream(Context context) {
        // Passes 1 as the camera argument, but setCamera() replaces that with the configured
        // facing whenever a config is present.
        this(1, context);
    }

    public VideoStream(int cameraId, Context context) {
        super(context);
        check_device();
        // The config must be read before the source check below, and before setCamera(), which
        // takes the camera facing from it.
        mConfig = SessionBuilder.getInstance().getConfig();
        if (mConfig.getCaptureSource() == MediaCaptureConfig.CaptureSources.PP_MODE_CAMERA.val()
            || mConfig.getCaptureSource() == MediaCaptureConfig.CaptureSources.PP_MODE_OFFSCREEN_SURFACE.val()) {
            setCamera(cameraId);
        } else if (mConfig.getCaptureSource() == MediaCaptureConfig.CaptureSources.PP_MODE_VIRTUAL_DISPLAY.val())  {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            // Screen metrics are captured once here; later rotation of the device does not refresh
            // the virtual display density.
            display.getMetrics(mMetrics);


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // Remembers the first display added after registration and forgets it again when
                // that display is removed; a change event on it clears mNewDisplayAdded, so only
                // the first change after the add is handled.
                mDisplayListener = new DisplayManager.DisplayListener() {
                    private boolean mNewDisplayAdded = false;
                    private int mCurrentDisplayId = -1;

                    @Override
                    public void onDisplayAdded(int displayId) {
                        Log.d("onDisplayAdded id="+displayId);
                        if ((!mNewDisplayAdded) && (mCurrentDisplayId == -1)) {
                            mNewDisplayAdded = true;
                            mCurrentDisplayId = displayId;
                        }
                    }

                    @Override
                    public void onDisplayRemoved(int displayId) {
                        Log.d("onDisplayRemoved id="+displayId);
                        if (mCurrentDisplayId == displayId) {
                            mNewDisplayAdded = false;
                            mCurrentDisplayId = -1;
                        }
                    }

                    @Override
                    public void onDisplayChanged(int displayId) {
                        Log.d("onDisplayChanged id="+displayId);
                        if (mCurrentDisplayId == displayId && mNewDisplayAdded) {
                            mNewDisplayAdded = false;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                mDisplayManager.getDisplay(displayId);
                            }
                        }
                    }
                    };

                mDisplayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
                // A null handler delivers callbacks on the calling thread's looper; the listener
                // is unregistered in release().
                mDisplayManager.registerDisplayListener(mDisplayListener, null);
            }
        }
    }
    /**
     * Does nothing until a projection exists, and does nothing again while a virtual display is
     * alive, so repeated calls are harmless. The display takes its size from mQuality at creation
     * time and renders into mSurface. If no texture has been set yet, setPreviewTexture() attaches
     * one later.
     */
    private void createVirtualDisplay() {
        if (mProjection == null) {
            return;
        }

        if (mVirtualDisplay == null) {
            mWidth = mQuality.resX;
            mHeight = mQuality.resY;

            Log.d("createVirtualDisplay WxH (px): " + mWidth + "x" + mHeight +
                    ", dpi: " + mMetrics.densityDpi);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // VIRTUAL_DISPLAY_FLAG_PRESENTATION makes the display available as a presentation
                // target; below LOLLIPOP no display is created and mVirtualDisplay stays null.
                mVirtualDisplay = mProjection.createVirtualDisplay("MyVirtualDisplay",
                    mWidth, mHeight,
                    mMetrics.densityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION,
                    mSurface,
                    null /*Callbacks*/,
                    null /*Handler*/);
            }
        }
    }

    /**
     * Safe to call repeatedly; the field is nulled even on API levels where release() is not
     * called, so createVirtualDisplay() can build a new one.
     */
    private void destroyVirtualDisplay() {
        Log.d("destroyVirtualDisplay");
        if (mVirtualDisplay != null) {
            Log.d("destroyVirtualDisplay release");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                mVirtualDisplay.release();
            }
            mVirtualDisplay = null;
        }
    }
    /**
     * Needs setProjectionManager() and setResultCodeData() to have been called first, since it
     * turns the stored permission result into a projection. The registered callback tears down the
     * virtual display and clears mProjection when the system stops the projection, so the next
     * startScreenCapture() asks for a new one. Below LOLLIPOP it returns null, and
     * createVirtualDisplay() then does nothing.
     */
    private MediaProjection getProjection() {
        MediaProjection projection = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            projection = mProjectionManager.getMediaProjection(mResultCode, mResultData);

            mProjectionCallback = new MediaProjection.Callback() {
                @Override
                public void onStop() {
                    Log.d("MediaProjection.Callback onStop obj:" + this.toString());
                    destroyVirtualDisplay();
                    mProjection = null;
                }
            };

            projection.registerCallback(mProjectionCallback, null /*Handler*/);
        }
        return projection;
    }

    /**
     * Reuses an existing projection when possible and only builds a new one from the stored
     * permission result otherwise; both paths end in createVirtualDisplay().
     */
    private void startScreenCapture() {
        if (mProjection != null) {
            android.util.Log.i(TAG, "The media projection is already gotten");
            createVirtualDisplay();
        } else {
            android.util.Log.i(TAG, "Get media projection with the existing permission");
            mProjection = getProjection();
            createVirtualDisplay();
        }
    }

    /**
     * Keeps the projection alive, so a later startScreenCapture() can rebuild the display without
     * a new permission request; only release() stops the projection.
     */
    private void stopScreenCapture() {
        destroyVirtualDisplay();
    }

    public void check_device()  {
        Log.v("=VideoStream manufacturer="+Build.MANUFACTURER+" model="+Build.MODEL);
        // Both build fields are checked for null before lower-casing; the match is by substring in
        // each, so model variants that contain the string also match.
        if ((Build.MANUFACTURER != null) && (Build.MODEL != null)) {
            if (Build.MANUFACTURER.toLowerCase().contains("samsung") && Build.MODEL.toLowerCase().contains("sm-c101")) {
                Log.i("Samsung S4 Zoom!");
                isSamsungS4Zoom = true;
            }
        }
    }

    /** Turns the LED on or off if phone has one. */
    public void setFlashState(boolean state) {
        mFlashState = state;
    }

    /**
     * Only acts after a zoom start on the special-model path has set isZoomStarted, and it clears
     * that flag so the next setZoomIn/setZoomOut sends a new start action.
     */
    public void setZoomStop()
    {
        if ((mCamera != null) && (isZoomStarted)) {
            isZoomStarted = false;
            Parameters cam_params = mCamera.getParameters();
            cam_params.set("zoom-action", "zoom-stop");
            mCamera.setParameters(cam_params);
            Log.v("<=setZoomStop");
        }
    }

    /**
     * Returns the current zoom ratio (times 100) from getZoomVal(), or 0 with no camera. On a
     * normal camera it advances one index until mZoomMax. For example, with ratios [100, 120,
     * 140], mZoomMax 2 and mZoomVal 1, mZoomVal becomes 2 and 140 is returned; a further call
     * returns 140 unchanged. On the special model it sends the tele start action once and keeps
     * zooming until setZoomStop().
     */
    public int setZoomIn(int step)
    {
        int ret = 0;
        if (mCamera != null) {
            Parameters cam_params = mCamera.getParameters();
            // mZoomMax is 0 until prepare() has queried it, so on a normal camera zooming in
            // before prepare() only reports the current ratio.
            if ((isSamsungS4Zoom == false) && (mZoomVal >= mZoomMax)) ret = getZoomVal();
            else {
                isFocused = false;
                if (isSamsungS4Zoom) {
                    if (isZoomStarted == false) {
                        cam_params.set("mode", "smart-auto");
                        cam_params.set("zoom-action", "optical-tele-start");
                        ret = 1;
                    }
                    isZoomStarted = true;
                } else {
                    mZoomVal++;
                    cam_params.setZoom(mZoomVal);
                    ret = 1;
                }
                // ret is 1 only when parameters were actually changed; a repeated start call on
                // the special model skips setParameters().
                if (ret > 0) mCamera.setParameters(cam_params);
                ret = getZoomVal();
            }
        }
        return ret;
    }

    /**
     * Mirror of setZoomIn(): steps the index down to 0 on a normal camera, or sends the wide start
     * action once on the special model, and returns the resulting ratio.
     */
    public int setZoomOut(int step)
    {
        int ret = 0;
        if (mCamera != null) {
            Parameters cam_params = mCamera.getParameters();
            if ((isSamsungS4Zoom == false) && (mZoomVal <= 0)) ret = getZoomVal();
            else {
                isFocused = false;
                if (isSamsungS4Zoom) {
                    if (isZoomStarted == false) {
                        cam_params.set("mode", "smart-auto");
                        cam_params.set("zoom-action", "optical-wide-start");
                        ret = 1;
                    }
                    isZoomStarted = true;
                } else {
                    mZoomVal--;
                    cam_params.setZoom(mZoomVal);
                    ret = 1;
                }
                if (ret > 0) mCamera.setParameters(cam_params);
                ret = getZoomVal();
            }
        }
        return ret;
    }

    /**
     * Converts the zoom index to a ratio times 100 by looking it up in getZoomRatios(). On the
     * special model it first reloads mZoomVal from the camera's "curr_zoom_level" parameter, so
     * the index follows the hardware. It reads mCamera without a null check, so callers must only
     * use it while the camera is open.
     */
    public int getZoomVal()
    {
        Parameters cam_params = mCamera.getParameters();
        // Entries are ratios times 100, e.g. 100 means 1x; a camera without zoom stays at 1x.
        List<Integer> zooms = cam_params.getZoomRatios();
        if (zooms == null) zooms = Collections.singletonList(100);
        int zoom = 0;
        if (isSamsungS4Zoom) {
            mZoomVal = cam_params.getInt("curr_zoom_level");
            zoom = zooms.get(mZoomVal);
        } else {
            zoom = zooms.get(mZoomVal);
        }

        String params_all = cam_params.flatten();
        Log.v("all params1="+params_all);
        return zoom;
    }

    /**
     * Stores the texture for the camera preview or the virtual display and releases any surface
     * that wrapped the previous texture. In virtual display mode the texture's buffer size is set
     * to mQuality's resolution before wrapping, so the frames match the display size. A live
     * virtual display is switched to the new surface on KITKAT_WATCH and later; otherwise the
     * surface is used when the display is next created.
     */
    public void setPreviewTexture(SurfaceTexture st) {
        mSurfaceTexture = st;
        Log.d("Set surfaceTexture " + mSurfaceTexture+ " prevSurface: " + mSurface);

        if (mSurface != null) {
            mSurface.release();
        }
        if (mConfig.getCaptureSource() == MediaCaptureConfig.CaptureSources.PP_MODE_VIRTUAL_DISPLAY.val()) {
            Log.d("Wrap surface texture");
            mSurfaceTexture.setDefaultBufferSize(mQuality.resX, mQuality.resY);
            mSurface = new Surface(mSurfaceTexture);
            if (mVirtualDisplay != null) {
                Log.d("Set surface " + mSurface);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                    mVirtualDisplay.setSurface(mSurface);
                }
            }
        }
    }

    public void setProjectionManager(MediaProjectionManager pProjectionManager) {
        mProjectionManager = pProjectionManager;
    }

    /**
     * Stores the outcome of the screen capture permission request; prepare_preview() checks it in
     * virtual display mode and getProjection() turns it into a projection.
     */
    public void setResultCodeData(int resultCode, Intent resultData) {
        Log.d("SetResult "+resultCode+" "+resultData);
        mResultCode = resultCode;
        mResultData = resultData;
    }
    /**
     * Sets a Surface to show a preview of recorded media (video).
     * You can call this method at any time and changes will take effect next time you start the media.
     */
    public void setPreviewDisplay(SurfaceHolder surfaceHolder) {
        // Detaches the callback from the previously set holder first, so an old surface can no
        // longer report its destruction.
        if (mSurfaceHolderCallback != null && mSurfaceHolder != null) {
            mSurfaceHolder.removeCallback(mSurfaceHolderCallback);
        }
        if (surfaceHolder != null) {
            mSurfaceHolderCallback = new SurfaceHolder.Callback() {
                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    // Losing the surface only matters while streaming; the media callback is then
                    // told the camera is gone.
                    if (isStreaming()) {
                        Log.d("Surface destroyed: video streaming stopped.");
                        if (media_callback != null) {
                            media_callback.OnCameraDied();
                        }
                    }
                }

                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                }
            };
            mSurfaceHolder = surfaceHolder;
            mSurfaceHolder.addCallback(mSurfaceHolderCallback);
        }
    }

    public void take_picture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        // Ignored while no camera is open; the callbacks go straight to Camera.takePicture().
        if (mCamera != null) mCamera.takePicture(shutter,raw,jpeg);
    }

	/**
     * Sets the configuration of the stream.
     * @param videoQuality Quality of the stream
     */	
	public void setVideoQuality(VideoQuality videoQuality)	{
		// The given object becomes mQuality itself, so the size, frame rate and bit rate setters
		// below write into the caller's object afterwards.
		if (!mQuality.equals(videoQuality)) {
			mQuality = videoQuality;
			mQualityHasChanged = true;
		}
	}

    /**
     * Video encoder.
     */
    protected void setVideoEncoder(int videoEncoder) {
        mVideoEncoder = videoEncoder;
    }

    /**
     * Changes mQuality in place and marks it changed only when the size differs; it takes effect
     * on the next prepare() or virtual display creation.
     */
    public void setVideoSize(int x, int y)    {
        if ((mQuality.resX != x) || (mQuality.resY != y)) {
            mQuality.resX = x;
            mQuality.resY = y;
            mQualityHasChanged = true;
        }
    }

    public void setVideoFramerate(int fps)    {
        if (mQuality.framerate != fps) {
            mQuality.framerate = fps;
            mQualityHasChanged = true;
        }
    }
    public void setVideoEncodingBitrate(int bitrate) {
        if (mQuality.bitrate != bitrate) {
            mQuality.bitrate = bitrate;
            mQualityHasChanged = true;
        }
    }

    @Override
    public abstract String generateSessionDescription() throws IOException;

    /**
     * Opens the camera and starts the preview, or starts the screen capture in virtual display mode.
     */
    public void prepare_preview() throws IOException  {
        // Camera modes open the camera if needed, then set continuous video focus, rotation and
        // the preview size, attach the preview target and start the preview. Virtual display mode
        // needs a successful permission result and otherwise throws. Any RuntimeException or
        // IOException in the camera path releases and nulls the camera before rethrowing, so a
        // retry reopens it.
        Log.e("PREPARE_PREVIEW");
        if ((mConfig.getCaptureSource() == MediaCaptureConfig.CaptureSources.PP_MODE_CAMERA.val())
            || (mConfig.getCaptureSource() == MediaCaptureConfig.CaptureSources.PP_MODE_OFFSCREEN_SURFACE.val())) {

            if (mCamera == null) {
                Log.v("CameraID=" + mCameraId);
                mCamera = Camera.open(mCameraId);
                // Server death and unknown errors always report a dead camera. Other error codes
                // do so only when Session.GetClipin() exceeds 100, and are just logged otherwise.
                mCamera.setErrorCallback(new Camera.ErrorCallback() {
                    @Override
                    public void onError(int error, Camera camera) {
                        if ((error == Camera.CAMERA_ERROR_SERVER_DIED) || (error == Camera.CAMERA_ERROR_UNKNOWN)) {
                            Log.e("Media server died ! error=" + error);
                            if (media_callback != null) media_callback.OnCameraDied();
                        } else if (Session.GetClipin() > 100) {
                            Log.e("Error with the camera: " + error + " Media server died");
                            if (media_callback != null) media_callback.OnCameraDied();
                        } else Log.e("Error unknown with the camera: " + error);
                    }
                });

                mCamera.setZoomChangeListener(new Camera.OnZoomChangeListener() {
                    public void onZoomChange(int zoomValue, boolean stopped, Camera camera) {
                        Log.v("onZoomChange zoomValue=" + zoomValue + " stopped=" + stopped + " camera=" + camera);
                    }
                });
                // A freshly opened camera starts at zoom index 0, and mZoomMax is cleared so
                // prepare() queries it again.
                mZoomVal = 0;
                mZoomMax = 0;
            }

            Parameters parameters = mCamera.getParameters();
            Log.e("camera parameters: " + parameters.flatten());

            try {
                List<String> FocusModes = parameters.getSupportedFocusModes();

                if ((FocusModes != null) && FocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                    // set the focus mode
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                    Log.v("=prepare_preview set Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO mode");
                    // set Camera parameters
                    mCamera.setParameters(parameters);
                } else Log.v("=prepare_preview set Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO mode does not supported");

                // Orientation handling runs only when the config asks for a non-zero video
                // orientation, and it needs m_cameraInfo from setCamera().
                if (mConfig.getVideoOrientation() != 0) {

                    int cameraRotationOffset = m_cameraInfo.orientation;
                    Log.v("CameraInfo orientation=" + cameraRotationOffset+" mConfig.getVideoOrientation()="+mConfig.getVideoOrientation());
                    Parameters params = mCamera.getParameters();
                    int rotate;
                    WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
                    int degrees = 0;
                    // Maps the screen rotation constant to degrees so it can be combined with the
                    // sensor's mounting angle.
                    switch (windowManager.getDefaultDisplay().getRotation()) {
                        case Surface.ROTATION_0: degrees = 0; break;
                        case Surface.ROTATION_90: degrees = 90; break;
                        case Surface.ROTATION_180: degrees = 180; break;
                        case Surface.ROTATION_270: degrees = 270; break;
                    }
                    mConfig.getVideoOrientation();
                    int displayRotation = 0;
                    // Front camera preview is mirrored, so its rotation adds the screen angle and
                    // then inverts unless the camera filter is 1. The back camera subtracts, and
                    // inverts only when the filter is 1. For example, a back sensor at 90 with the
                    // screen at 0 gives (90 - 0 + 360) % 360 = 90. A front sensor at 270 with the
                    // screen at 90 gives (270 + 90) % 360 = 0, and inverting 0 gives 0 again.
                    if (m_cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        displayRotation = (cameraRotationOffset + degrees) % 360;
                        if (mConfig.getCameraFilter() != 1) {
                            displayRotation = (360 - displayRotation) % 360; // compensate the mirror
                        }
                    } else { // back-facing
                        displayRotation = (cameraRotationOffset - degrees + 360) % 360;
                        if (mConfig.getCameraFilter() == 1) {
                            displayRotation = (360 - displayRotation) % 360; // compensate the mirror
                        }
                    }
                    // Camera direction
                    mCamera.setDisplayOrientation(displayRotation);

                    // This is the rotation recorded for captured images and is never mirrored. A
                    // back sensor at 90 with the screen at 270 gives (90 + 360 - 270) % 360 = 180.
                    if (m_cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        rotate = (cameraRotationOffset + 360 + degrees) % 360;
                    } else { // back-facing
                        rotate = (cameraRotationOffset + 360 - degrees) % 360;
                    }
                    // Camera orientation
                    Log.v("CameraInfo displayRotation="+displayRotation + " degrees=" + degrees + " cameraRotationOffset=" + cameraRotationOffset + " rotate=" + rotate);
                    params.set("orientation", mConfig.getVideoOrientation() == 90 ? "portrait" : "landscape");
                    params.setRotation(rotate);
                    mCamera.setParameters(params);

                    // Parameters are re-read so that the preview size changes below build on the
                    // rotation just applied and do not overwrite it.
                    parameters = mCamera.getParameters();
                }

                List<Camera.Size> PreviewSizes = parameters.getSupportedPreviewSizes();

                if ((PreviewSizes != null) && (PreviewSizes.size() > 0)) {
                    int prev_w = 0, prev_h = 0, prev_w_best = 0, prev_h_best = 0;
                    int video_w_max = 0;
                    // Requested aspect ratio in sensor terms: width/height at orientation 0,
                    // swapped otherwise. For example, 1280x720 at orientation 0 gives 1.777…, and
                    // at orientation 90 gives 720/1280 = 0.5625.
                    double surface_aspect = ((double) (mConfig.getVideoOrientation() == 0 ? mConfig.getVideoWidth() : mConfig.getVideoHeight())) /
                            (mConfig.getVideoOrientation() == 0 ? mConfig.getVideoHeight() : mConfig.getVideoWidth());
                    String camera_preview_sizes = "getSupportedPreviewSizes=";
                    for (Camera.Size size : PreviewSizes) {
                        camera_preview_sizes += (" " + size.width + "x" + size.height+";");
                        // Sizes with zero height are skipped, which avoids dividing by zero.
                        if (size.height < 1) continue;
                        // The width limit is the configured width, or the configured height when
                        // rotated, matching the swap in surface_aspect.
                        if (mConfig.getVideoOrientation() == 0)
                            video_w_max = mConfig.getVideoWidth();
                        else video_w_max = mConfig.getVideoHeight();
                        double prev_r = ((double) size.width) / size.height;
                        // largest size within the limit that matches the requested aspect ratio
                        if ((prev_w_best <= size.width) && (size.width <= video_w_max) &&
                                (Math.abs(surface_aspect - prev_r) < 0.001)) {
                            prev_w_best = size.width;
                            prev_h_best = size.height;
                        }
                        // fallback: largest size within the limit regardless of aspect ratio
                        if ((prev_w_best == 0) && (prev_w <= size.width) && (size.width <= video_w_max)) {
                            prev_w = size.width;
                            prev_h = size.height;
                        }
                    }
                    // An aspect match always wins over the fallback. With a limit of 1280, a 16:9
                    // request and sizes 1920x1080, 1280x720 and 640x480, the result is 1280x720.
                    // If the sizes were only 1920x1080 and 640x480, no size would match the
                    // aspect, and the fallback would pick 640x480.
                    if (prev_w_best != 0) {
                        prev_w = prev_w_best;
                        prev_h = prev_h_best;
                    }
                    Log.v("=prepare_preview cam_preview_sizes=" + camera_preview_sizes);
                    // If every supported size is wider than the limit, the camera keeps its
                    // default preview size.
                    if (prev_w > 0) {
                        Log.v("=prepare_preview surface aspect setPreviewSize=" + prev_w + "x" + prev_h + " aspect=" + surface_aspect);
                        parameters.setPreviewSize(prev_w, prev_h);
                        mCamera.setParameters(parameters);
                    }
                }

                // Video sizes are only logged; they do not influence the chosen sizes.
                List<Camera.Size> VideoSizes = parameters.getSupportedVideoSizes();

                if ((VideoSizes != null) && (VideoSizes.size() > 0)) {
                    String camera_video_sizes = "getSupportedVideoSizes=";
                    for (Camera.Size size : VideoSizes) {
                        camera_video_sizes += (" " + size.width + "x" + size.height+";");
                    }
                    Log.v("=prepare_preview cam_video_sizes=" + camera_video_sizes);
                }

                // Both targets are handed to the camera when both are set; with neither, the
                // preview starts without a display target.
                if (mSurfaceHolder != null) mCamera.setPreviewDisplay(mSurfaceHolder);
                if (mSurfaceTexture != null) mCamera.setPreviewTexture(mSurfaceTexture);

                mCamera.startPreview();

            } catch (RuntimeException e) {
                mCamera.release();
                mCamera = null;
                throw e;
            } catch (IOException e) {
                mCamera.release();
                mCamera = null;
                throw e;
            }
        } else if (mConfig.getCaptureSource() == MediaCaptureConfig.CaptureSources.PP_MODE_VIRTUAL_DISPLAY.val()) {
            // Screen capture cannot start without a stored permission result; setResultCodeData()
            // must be called before this.
            if ((mResultCode == Activity.RESULT_OK) && (mResultData != null)) {
                startScreenCapture();
            } else throw new RuntimeException("ResultCode != Activity.RESULT_OK, you have to ask permission first!");
        }

    }
    /**
     * Opens the camera and configures the media recorder for it.
     */
    @Override
    public void prepare(String port) throws IOException  {
        // The image rotation defaults to 90 and is only recomputed in the portrait branch below.
        int rotate = 90;
        // reset() returns the recorder to its initial state so it can be configured again for each
        // prepare.
        mMediaRecorder.reset();
        if (mCamera == null) {
            mCamera = Camera.open(mCameraId);
            mCamera.setErrorCallback(new Camera.ErrorCallback() {
                @Override
                public void onError(int error, Camera camera) {
                    if ((error == Camera.CAMERA_ERROR_SERVER_DIED ) || (error == Camera.CAMERA_ERROR_UNKNOWN)) {
                        Log.e("Media server died !. error="+error);
                        if (media_callback != null) media_callback.OnCameraDied();
                    } else if (Session.GetClipin() > 100) {
                        Log.e("Error with the camera: " + error+" Media server died");
                        if (media_callback != null) media_callback.OnCameraDied();
                    } else Log.e("Error unknown with the camera: " + error);
                }
            });
            // Same reset as in prepare_preview() when the camera is opened here first.
            mZoomVal = 0;
            mZoomMax = 0;
        }

        Parameters parameters = mCamera.getParameters();
        List<int[]>  mSupportedPreviewFps = parameters.getSupportedPreviewFpsRange();
        for (int[] fpsRange : mSupportedPreviewFps) {
            StringBuffer buffer = new StringBuffer();
            int size = fpsRange.length;
            buffer.append("supportedPreviewRate: ");
            for (int j = 0; j < size; ++j) {
                // Preview fps ranges are reported by the camera scaled by 1000, so 30000 is logged
                // as 30.
                int numerator = fpsRange[j]/1000;
                buffer.append(numerator).append(", ");

            }
            Log.d(buffer.toString());
        }
        // The camcorder profiles are only logged and do not affect the recorder settings below.
        if (CamcorderProfile.hasProfile(mCameraId, CamcorderProfile.QUALITY_TIME_LAPSE_720P)) {
            CamcorderProfile lpro = CamcorderProfile.get(mCameraId, CamcorderProfile.QUALITY_TIME_LAPSE_720P);
            Log.v("QUALITY_TIME_LAPSE_720P "+lpro.toString());
        } else Log.v("NO PROFILE QUALITY_TIME_LAPSE_720P ");
        if (CamcorderProfile.hasProfile(mCameraId, CamcorderProfile.QUALITY_720P)) {
            CamcorderProfile lpro = CamcorderProfile.get(mCameraId, CamcorderProfile.QUALITY_720P);
            Log.v("QUALITY_720P quality="+lpro.quality+" bitrate="+lpro.videoBitRate+" fps="+lpro.videoFrameRate+" x="+lpro.videoFrameWidth+" y="+lpro.videoFrameHeight);
        } else Log.v("NO PROFILE QUALITY_720P ");
        try {

            Parameters cam_params = mCamera.getParameters();

            // A torch left on by an earlier prepare is switched off again.
            if (mFlashState || Parameters.FLASH_MODE_TORCH.equals(cam_params.getFlashMode())) {
                // A camera without flash reports a null flash mode, so asking for the torch then
                // throws, and the catch below closes the camera.
                if (cam_params.getFlashMode() == null) {
                    // There is no flash
                    throw new IllegalStateException("Can't turn the flash on !");
                } else {
                    cam_params.setFlashMode(mFlashState ? Parameters.FLASH_MODE_TORCH:Parameters.FLASH_MODE_OFF);
                    mCamera.setParameters(cam_params);
                }
            }

            // mZoomMax is queried only once per camera open, because opening the camera resets it
            // to 0.
            if (mZoomMax == 0) {

                if (cam_params.isZoomSupported()) {
                    mZoomMax = cam_params.getMaxZoom();
                    Log.v("Zoom supported! max_zoom="+mZoomMax);
                } else Log.v("Zoom NOT supported :(");
            }
            boolean isSmoothZoomSupported = cam_params.isSmoothZoomSupported();
            if (isSmoothZoomSupported) {
                Log.v("Smooth Zoom supported! max_zoom="+mZoomMax);
            } else Log.v("Smooth Zoom NOT supported :(");

            // Same rotation math as prepare_preview(), but only for an orientation of exactly 90.
            // The front camera mirror compensation always applies here, without the camera filter
            // check.
            if (mQuality.orientation == 90) {

                int cameraRotationOffset = m_cameraInfo.orientation;
                Log.v("CameraInfo orientation=" + cameraRotationOffset);
                WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
                int degrees = 0;
                switch (windowManager.getDefaultDisplay().getRotation()) {
                    case Surface.ROTATION_0: degrees = 0; break;
                    case Surface.ROTATION_90: degrees = 90; break;
                    case Surface.ROTATION_180: degrees = 180; break;
                    case Surface.ROTATION_270: degrees = 270; break;
                }
                int displayRotation;
                if (m_cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    displayRotation = (cameraRotationOffset + degrees) % 360;
                    displayRotation = (360 - displayRotation) % 360; // compensate the mirror
                } else { // back-facing
                    displayRotation = (cameraRotationOffset - degrees + 360) % 360;
                }
                mCamera.setDisplayOrientation(displayRotation);

                if (m_cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    rotate = (cameraRotationOffset + 360 + degrees) % 360;
                } else { // back-facing
                    rotate = (cameraRotationOffset + 360 - degrees) % 360;
                }
                Log.v("CameraInfo displayRotation="+displayRotation + " degrees=" + degrees + " cameraRotationOffset=" + cameraRotationOffset + " rotate=" + rotate);
                cam_params.set("orientation", "portrait");
                cam_params.setRotation(rotate);
                mCamera.setParameters(cam_params);
            }

            // The preview is stopped and the camera unlocked before it is handed over, because
            // MediaRecorder.setCamera() needs an unlocked camera. stop() locks it again with
            // reconnect().
            mCamera.stopPreview();
            mCamera.unlock();

            // MediaRecorder requires this order: camera and video source, then output format, then
            // encoder, size, frame rate and bit rate. Setting the encoder before the output format
            // fails with an IllegalStateException.
            mMediaRecorder.setCamera(mCamera);

            // Set camera source
            mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

            // Set the output format
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

            {
                if (mode == 1 || !mModeDefaultWasUsed) {
                }
                // Set the video encoder
                mMediaRecorder.setVideoEncoder(mVideoEncoder);
            }

            // Set the video size
            mMediaRecorder.setVideoSize(mQuality.resX,mQuality.resY);
            Log.v("resX="+mQuality.resX+" resY="+mQuality.resY);
            // Set the frame rate
            mMediaRecorder.setVideoFrameRate(mQuality.framerate);
            // Set the bit rate
            Log.v("HRV bitrate="+mQuality.bitrate);
            mMediaRecorder.setVideoEncodingBitRate(mQuality.bitrate);
            // Only a non-zero orientation is written as a hint into the output file.
            if (mQuality.orientation!=0) {
                mMediaRecorder.setOrientationHint(mQuality.orientation);
            }

            // The recorder gets the holder's surface as its preview; a texture-only setup passes
            // no preview surface.
            if (mSurfaceHolder != null) mMediaRecorder.setPreviewDisplay(mSurfaceHolder.getSurface());
            else if (mSurfaceTexture != null) {
            }
            // The inherited prepare() finishes the recorder setup for the given port; the quality
            // is marked applied only after it returns without throwing.
            super.prepare(port);
            mQualityHasChanged = false;
        } catch (RuntimeException e) {
            mCamera.release();
            mCamera = null;
            throw e;
        } catch (IOException e) {
            mCamera.release();
            mCamera = null;
            throw e;
        }
    }
    @Override
    public synchronized void stop()  {
        // The inherited stop() runs first, so the recorder has released the camera before
        // reconnect() takes it back.
        super.stop();
        if ((mConfig.getCaptureSource() == MediaCaptureConfig.CaptureSources.PP_MODE_CAMERA.val())
            || (mConfig.getCaptureSource() == MediaCaptureConfig.CaptureSources.PP_MODE_OFFSCREEN_SURFACE.val())) {
            Log.v("=>stop() mCamera=" + mCamera);
            if (mCamera != null) {
                try {
                    // reconnect() re-locks the camera that prepare() unlocked for the recorder; a
                    // failure is only logged, so the preview is still stopped.
                    mCamera.reconnect();
                } catch (Exception e) {
                    Log.e(e.getMessage()!=null?e.getMessage():"unknown error");
                }
                // A pending autofocus is cancelled before stopping the preview; the flag is
                // cleared in either case.
                if (isAutoFocusing) mCamera.cancelAutoFocus();
                isAutoFocusing = false;
                // The camera stays open after stop(), so a later prepare_preview() can restart the
                // preview without reopening it.
                mCamera.stopPreview();
            }
            Log.v("<=stop() mCamera=" + mCamera);
        } else if (mConfig.getCaptureSource() == MediaCaptureConfig.CaptureSources.PP_MODE_VIRTUAL_DISPLAY.val()) {
        }
    }

    /**
     * Camera modes fully release the camera, so the next prepare reopens it and resets the zoom
     * state. Screen capture only destroys the virtual display and keeps the projection.
     */
    public void stop_preview()    {
        if ((mConfig.getCaptureSource() == MediaCaptureConfig.CaptureSources.PP_MODE_CAMERA.val())
            || (mConfig.getCaptureSource() == MediaCaptureConfig.CaptureSources.PP_MODE_OFFSCREEN_SURFACE.val())) {

            if (mCamera != null) {
                Log.v("=stop_preview");
                try {
                    mCamera.release();
                } catch (Exception e) {
                    Log.e(e.getMessage()!=null?e.getMessage():"unknown error");
                }
                mCamera = null;
            }
        } else {
            stopScreenCapture();
        }
    }

    public void setAutoFocus() {
        // Does nothing while the last focus succeeded; a zoom step clears isFocused and re-enables
        // it. An autofocus still pending is cancelled before a new one starts.
        if ((mCamera != null)&&(isFocused == false)) {
            if (isAutoFocusing) {
                mCamera.cancelAutoFocus();
                isAutoFocusing = false;
            }
            isAutoFocusing = true;
            mCamera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    Log.v("onAutoFocus success=" + success);
                    isAutoFocusing = false;
                    // A failed focus leaves isFocused false, so the next call tries again.
                    isFocused = success;
                }});
        }
    }

    public void setCamera(int camera) {
        // The argument is replaced by the configured camera facing whenever a config exists, so it
        // matters only without a config.
        if (mConfig != null) camera = mConfig.getCameraFacing();
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        int numCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numCameras; ++i) {
            Camera.getCameraInfo(i, cameraInfo);
            // With a single camera it is chosen whatever its facing. Otherwise the first camera
            // whose facing equals the requested value wins; for example, with a back camera at 0
            // and a front camera at 1, asking for front facing selects index 1.
            if (numCameras == 1) {
                // Only one camera: use it whatever its facing
                mCameraId = i;
                m_cameraInfo = cameraInfo;
                break;
            }
            if (cameraInfo.facing == camera) {
                mCameraId = i;
                m_cameraInfo = cameraInfo;
                break;
            }
        }
        // If nothing matched and no earlier call set it, m_cameraInfo takes the info of the last
        // camera queried, while mCameraId keeps its previous value.
        if (m_cameraInfo == null) m_cameraInfo = cameraInfo;
    }

    /**
     * Releases the resources associated with the stream.
     */
    @Override
    public void release() {
        // Stops streaming before the camera or projection is torn down, then closes the camera or
        // the virtual display.
        stop();
        stop_preview();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (mDisplayManager != null) {
                // Balances the registration made in the constructor in virtual display mode.
                mDisplayManager.unregisterDisplayListener(mDisplayListener);
            }
        }
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
        if (mProjection != null) {
            Log.v("Stop Virtual Display");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The callback is unregistered before stop(), so the projection's onStop() no
                // longer triggers it; mProjection is cleared here instead.
                mProjection.unregisterCallback(mProjectionCallback);
                mProjection.stop();
                mProjection = null;
            }
        }
        if (mProjectionManager != null) {
            mProjectionManager = null;
        }
        // The inherited release() runs last, after every video resource of this class has been
        // freed.
        super.release();
    }
}
