/*
 * Keeps one shared capture config for the process: getInstance returns the single instance, and
 * setConfig swaps the config in place, putting a default MediaCaptureConfig where null is given,
 * so getConfig never returns null.
 */
package veg.mediacapture.sdk.streaming;

import veg.mediacapture.sdk.MediaCaptureConfig;

/** Holds the capture config the streams are built with. */
public class SessionBuilder {

    private static final SessionBuilder sInstance = new SessionBuilder();

    private MediaCaptureConfig mConfig = new MediaCaptureConfig();

    public static SessionBuilder getInstance() {
        return sInstance;
    }

    public MediaCaptureConfig getConfig() {
        return mConfig;
    }

    public SessionBuilder setConfig(MediaCaptureConfig config) {
        mConfig = (config != null) ? config : new MediaCaptureConfig();
        return this;
    }
}
