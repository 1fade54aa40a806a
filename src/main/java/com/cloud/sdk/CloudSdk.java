/*
 * Holds SDK-wide settings in static state: the Context used by connections and the Logger, plus
 * the log level and debug flags.
 */
package com.cloud.sdk;

import android.content.Context;

import com.cloud.sdk.util.Logger;

import veg.mediacapture.sdk.MLog;
import veg.mediacapture.sdk.MediaCapture;
import veg.mediaplayer.sdk.MediaPlayer;

public class CloudSdk {

    private static Context context;

    public static Context getContext() {
        return context;
    }

    public static void setLogLevel(int level) {
        Logger.level = level;
    }

    public static void setContext(Context ctx) {
        context = ctx;
        Logger.context = ctx;
    }

    /**
     * Debug mode also sets the media library's debug flag and writes the SDK and media library
     * versions to the log on each call.
     */
    public static void setDebug(boolean debug) {
        Logger.debug = debug;
        MLog.isSignedWithDebugKey = debug;
        if (debug) {
            Logger log = new Logger("CloudSDK",android.util.Log.VERBOSE);
            log.write("CLOUDSDK_LIB_VERSION=2.0.50_20180618");
            log.write("veg.mediacapture.sdk.MediaCapture.getLibVersion()=" + MediaCapture.getLibVersion());
            log.write("veg.mediaplayer.sdk.MediaPlayer.getVersion()=" + MediaPlayer.getVersion());
        }
    }
}
