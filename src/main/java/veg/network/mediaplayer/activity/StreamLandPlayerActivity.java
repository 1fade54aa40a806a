package veg.network.mediaplayer.activity;

import android.app.Activity;

/**
 * Plays a StreamLand channel (extra STREAMLAND_CHANNEL). A shell so that the main screen builds;
 * the player screen itself is issue 10's.
 */
public class StreamLandPlayerActivity extends Activity {
}
