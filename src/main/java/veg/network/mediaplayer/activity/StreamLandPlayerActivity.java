/*
 * Plays a StreamLand channel in the SDK player view once the channel passes checkAndShowChannel,
 * which the capture activity also uses. On Android 6 and later, onCreate requests INTERNET if it
 * is missing; otherwise it plays at once, and the permission callback starts playback later. play
 * builds a config whose connection URL is the channel string itself. Status codes from the player
 * are shown as text on the UI thread, and received data is ignored.
 */
package veg.network.mediaplayer.activity;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import java.nio.ByteBuffer;

import org.json.JSONObject;

import veg.mediaplayer.sdk.MediaPlayer;
import veg.mediaplayer.sdk.MediaPlayerConfig;
import veg.network.mediaplayer.controllers.StreamLandController;
import veg.network.mediaplayer.enums.StreamLandCheckChannel;
import veg.network.mediaplayer.library.R;
import veg.network.mediaplayer.util.DebugGuard;

/**
 * Plays a StreamLand channel (extra STREAMLAND_CHANNEL, the channel parameter of a Watch link): a
 * direct RTMP stream or a channel key, checked by StreamLandController. Shows the channel and the
 * player's state.
 */
public class StreamLandPlayerActivity extends Activity implements MediaPlayer.MediaPlayerCallback {
    private static final String TAG = StreamLandPlayerActivity.class.getSimpleName();

    private MediaPlayer mPlayer = null;
    private TextView mTextChannel = null;
    private TextView mTextState = null;
    private String mChannel = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_streamland_player);
        mTextChannel = (TextView) findViewById(R.id.streamland_channel);
        mTextState = (TextView) findViewById(R.id.streamland_state);
        mPlayer = (MediaPlayer) findViewById(R.id.streamland_player);

        mChannel = checkAndShowChannel(getIntent().getStringExtra(StreamLandController.STREAMLAND_CHANNEL), mTextChannel, mTextState);
        if (mChannel == null)
            return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[] {Manifest.permission.INTERNET}, StreamLandController.PERMISSIONS_REQUEST_PLAYER);
        else
            play();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Playback starts only when the first requested permission is granted; a denial or an
        // empty result leaves the check's state text on screen.
        if (requestCode == StreamLandController.PERMISSIONS_REQUEST_PLAYER
                && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            play();
    }

    /**
     * Checks a channel (a key must hold channel data) and shows it and the check's result; gives
     * the channel to play or stream, or null when it can't be.
     */
    static String checkAndShowChannel(String channel, TextView textChannel, TextView textState) {
        StreamLandController controller = StreamLandController.getInstance();
        // A missing extra becomes an empty string, so the check, the log and setText all get a
        // string.
        if (channel == null)
            channel = "";
        StreamLandCheckChannel check = controller.checkStreamerChannel(channel);
        JSONObject data = null;
        // Only a key-style OK needs decoded data, and a null from extraction turns the result into
        // INVALID_CHANNEL_KEY; OK_DIRECT_RTMP skips extraction.
        if (check == StreamLandCheckChannel.OK) {
            data = controller.extractChannelData(channel);
            if (data == null)
                check = StreamLandCheckChannel.INVALID_CHANNEL_KEY;
        }
        // Decoded channel data is shown as JSON text when present; otherwise the raw channel
        // string is shown.
        textChannel.setText(data != null ? data.toString() : channel);
        textState.setText(check.toString());
        if (DebugGuard.LOG) Log.i(TAG, "channel=" + channel + " check=" + check);
        // Both OK results return the raw channel, not the decoded data, so the player or capture
        // connects with that same string.
        return check == StreamLandCheckChannel.OK || check == StreamLandCheckChannel.OK_DIRECT_RTMP ? channel : null;
    }

    private void play() {
        MediaPlayerConfig config = new MediaPlayerConfig();
        // The channel string is passed straight through as the connection URL.
        config.setConnectionUrl(mChannel);
        mPlayer.Open(config, this);
    }

    @Override
    protected void onDestroy() {
        if (mPlayer != null)
            mPlayer.Close();
        super.onDestroy();
    }

    /** From the player's thread. */
    @Override
    public int Status(int arg) {
        final MediaPlayer.PlayerNotifyCodes code = MediaPlayer.PlayerNotifyCodes.forValue(arg);
        if (DebugGuard.LOG) Log.i(TAG, "Status " + code);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Setting text is posted to the UI thread because Status runs on the player's
                // thread.
                mTextState.setText(code.toString());
            }
        });
        // Every code gets the same return value, 0.
        return 0;
    }

    @Override
    public int OnReceiveData(ByteBuffer buffer, int trackno, long timeUS) {
        // Incoming buffers are not read; 0 is returned for each one.
        return 0;
    }
}
