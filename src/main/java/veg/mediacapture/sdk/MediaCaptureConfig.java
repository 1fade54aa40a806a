/*
 * Holds capture settings, with defaults set in the field initializers; each getter returns what
 * its setter stored, with no range checks. The capture source is stored as the int from
 * CaptureSources.val(), not as the enum, so setCaptureSource accepts any int and callers compare
 * it against val(). The settings are not tied to each other here; for example, the second
 * encoder's values are kept whether or not useSec is on.
 */
package veg.mediacapture.sdk;

/**
 * Settings of a capture: source, camera, main and second video encoder, the window (trans)
 * encoder, audio and A/V sync. Bitrates are in kbps, key frame intervals in seconds.
 */
public class MediaCaptureConfig {

	/**
	 * Each constant carries the int that captureSource stores; the values 0, 1 and 2 are set
	 * explicitly and happen to equal the ordinals.
	 */
	public enum CaptureSources {
		PP_MODE_CAMERA(0),
		PP_MODE_OFFSCREEN_SURFACE(1),
		PP_MODE_VIRTUAL_DISPLAY(2);

		private final int value;
		CaptureSources(int value) { this.value = value; }
		public int val() { return value; }
	}

	/**
	 * VT_NONE is the default; the window encoder's size fields default to 320x240 either way.
	 */
	public enum CaptureTransType {
		VT_NONE,
		VT_RND_WND
	}

	private int captureSource = CaptureSources.PP_MODE_CAMERA.val();
	private CaptureTransType transType = CaptureTransType.VT_NONE;
	/**
	 * Main encoder defaults are 640x480 at 1000 kbps and 30 fps, which is about 125,000 bytes of
	 * video per second.
	 */
	private int videoWidth = 640, videoHeight = 480, videoBitrate = 1000, videoFramerate = 30;
	/**
	 * A 1 s key frame interval at 30 fps means one key frame every 30 frames.
	 */
	private int videoKeyFrameInterval = 1, videoOrientation = 0;
	private int cameraFacing = 0, cameraFilter = 0;
	/**
	 * The second encoder is off by default, but its settings below are still kept and returned.
	 */
	private boolean useSec = false;
	/**
	 * The second encoder defaults to half the main size in each dimension (320x240) at 300 kbps
	 * and 30 fps.
	 */
	private int secVideoWidth = 320, secVideoHeight = 240, secVideoBitrate = 300, secVideoFramerate = 30;
	private int secVideoKeyFrameInterval = 1;
	private int transWidth = 320, transHeight = 240;
	/**
	 * Audio capture and A/V sync are both on unless a setter turns them off.
	 */
	private boolean captureAudio = true, useAVSync = true;

	public int getCaptureSource() { return captureSource; }
	public void setCaptureSource(int source) { captureSource = source; }
	public CaptureTransType getTransType() { return transType; }
	public void setTransType(CaptureTransType type) { transType = type; }

	public int getVideoWidth() { return videoWidth; }
	public void setVideoWidth(int width) { videoWidth = width; }
	public int getVideoHeight() { return videoHeight; }
	public void setVideoHeight(int height) { videoHeight = height; }
	public int getVideoBitrate() { return videoBitrate; }
	public void setVideoBitrate(int kbps) { videoBitrate = kbps; }
	public int getVideoFramerate() { return videoFramerate; }
	public void setVideoFramerate(int fps) { videoFramerate = fps; }
	public int getVideoKeyFrameInterval() { return videoKeyFrameInterval; }
	public void setVideoKeyFrameInterval(int seconds) { videoKeyFrameInterval = seconds; }
	public int getVideoOrientation() { return videoOrientation; }
	public void setVideoOrientation(int degrees) { videoOrientation = degrees; }

	/** A Camera.CameraInfo facing value (0 back, 1 front). */
	public int getCameraFacing() { return cameraFacing; }
	public void setCameraFacing(int facing) { cameraFacing = facing; }
	public int getCameraFilter() { return cameraFilter; }
	public void setCameraFilter(int filter) { cameraFilter = filter; }

	public boolean isUseSec() { return useSec; }
	public void setUseSec(boolean use) { useSec = use; }
	public int getSecVideoWidth() { return secVideoWidth; }
	public void setSecVideoWidth(int width) { secVideoWidth = width; }
	public int getSecVideoHeight() { return secVideoHeight; }
	public void setSecVideoHeight(int height) { secVideoHeight = height; }
	public int getSecVideoBitrate() { return secVideoBitrate; }
	public void setSecVideoBitrate(int kbps) { secVideoBitrate = kbps; }
	public int getSecVideoFramerate() { return secVideoFramerate; }
	public void setSecVideoFramerate(int fps) { secVideoFramerate = fps; }
	public int getSecVideoKeyFrameInterval() { return secVideoKeyFrameInterval; }
	public void setSecVideoKeyFrameInterval(int seconds) { secVideoKeyFrameInterval = seconds; }

	public int getTransWidth() { return transWidth; }
	public void setTransWidth(int width) { transWidth = width; }
	public int getTransHeight() { return transHeight; }
	public void setTransHeight(int height) { transHeight = height; }

	public boolean isCaptureAudio() { return captureAudio; }
	public void setCaptureAudio(boolean capture) { captureAudio = capture; }
	public boolean isUseAVSync() { return useAVSync; }
	public void setUseAVSync(boolean use) { useAVSync = use; }
}
