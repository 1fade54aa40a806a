package veg.network.mediaplayer.activity;

import android.app.Activity;

import veg.network.mediaplayer.controllers.NetworkController;

/**
 * Broadcasts the camera to a StreamLand channel (extra STREAMLAND_CHANNEL). A shell so that the
 * main screen and NetworkController build; the capture screen itself is issue 10's.
 */
public class StreamLandCaptureActivity extends Activity {

    private static StreamLandCaptureActivity self = null;

    public static StreamLandCaptureActivity getSelf() {
        return self;
    }

    public void onEvent(NetworkController.NetworkEvent event) {
    }
}
