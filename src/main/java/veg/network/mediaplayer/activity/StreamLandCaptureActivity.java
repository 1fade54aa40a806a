/*
 * Streams the camera to a StreamLand channel once that channel passes the check shared with
 * StreamLandPlayerActivity. onCreate shows a white QR placeholder while a background task draws
 * the real code. It then asks for camera and microphone permissions, or streams at once, and the
 * permission callback starts streaming later. A static reference to the live instance lets outside
 * code deliver network events. mStoppedByNetwork records that a stop came from a lost network, so
 * reconnecting undoes only that stop. Capture state changes are posted to the UI thread before
 * they touch the view.
 */
package veg.network.mediaplayer.activity;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import veg.mediacapture.sdk.MediaCapture;
import veg.network.mediaplayer.controllers.NetworkController;
import veg.network.mediaplayer.controllers.StreamLandController;
import veg.network.mediaplayer.interfaces.IReadyBitmap;
import veg.network.mediaplayer.library.R;
import veg.network.mediaplayer.tasks.GenerateQrCodeBitmapTask;
import veg.network.mediaplayer.util.DebugGuard;

/**
 * Broadcasts the camera to a StreamLand channel (extra STREAMLAND_CHANNEL, the raw url of a Stream
 * item: a direct RTMP URL or a channel key, checked by StreamLandController). Shows the channel,
 * its QR code and the capture state; streaming stops while the network is lost and resumes when
 * it returns.
 */
public class StreamLandCaptureActivity extends Activity implements IReadyBitmap, MediaCapture.CaptureStateListener {
    private static final String TAG = StreamLandCaptureActivity.class.getSimpleName();

    /**
     * Set in onCreate and cleared in onDestroy only while it still points to this instance, so
     * destroying an older activity late doesn't wipe a newer one.
     */
    private static StreamLandCaptureActivity self = null;

    private MediaCapture mCapture = null;
    private TextView mTextChannel = null;
    private TextView mTextState = null;
    private ImageView mImageQrCode = null;
    private String mChannel = null;
    /**
     * True only while streaming is halted because the network dropped; a stop from anywhere else
     * leaves it false, so a reconnect won't restart that.
     */
    private boolean mStoppedByNetwork = false;

    public static StreamLandCaptureActivity getSelf() {
        return self;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        self = this;
        setContentView(R.layout.activity_streamland_capture);
        mTextChannel = (TextView) findViewById(R.id.streamland_channel);
        mTextState = (TextView) findViewById(R.id.streamland_state);
        mImageQrCode = (ImageView) findViewById(R.id.streamland_qrcode);
        mCapture = (MediaCapture) findViewById(R.id.streamland_capture);

        mChannel = StreamLandPlayerActivity.checkAndShowChannel(getIntent().getStringExtra(StreamLandController.STREAMLAND_CHANNEL), mTextChannel, mTextState);
        // A null channel means the check failed; the views already show the reason, and nothing is
        // opened or requested.
        if (mChannel == null)
            return;

        // The blank bitmap shows at once, and the task later replaces it through
        // onReadyBitmapWithQrCode.
        mImageQrCode.setImageBitmap(GenerateQrCodeBitmapTask.prepareWhiteBitmap(mChannel));
        new GenerateQrCodeBitmapTask(this, mChannel).execute();

        String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        // Runtime permissions exist only from Android 6 (M); on earlier versions they are granted
        // at install, so streaming starts immediately.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (checkSelfPermission(permissions[0]) != PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(permissions[1]) != PackageManager.PERMISSION_GRANTED))
            requestPermissions(permissions, StreamLandController.PERMISSIONS_REQUEST_STREAMER);
        else
            startStreaming();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != StreamLandController.PERMISSIONS_REQUEST_STREAMER)
            return;
        // Any denied entry stops here with a message; an empty array, as for an interrupted
        // request, passes the loop and is stopped by the length check below.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                mTextState.setText(R.string.streamland_no_permission);
                return;
            }
        }
        if (grantResults.length > 0)
            startStreaming();
    }

    private void startStreaming() {
        // Opens the channel with this activity as the state listener, then starts sending.
        mCapture.Open(mChannel, this);
        mCapture.StartStreaming();
    }

    @Override
    protected void onDestroy() {
        if (self == this)
            self = null;
        if (mCapture != null)
            mCapture.Close();
        super.onDestroy();
    }

    /** From NetworkController: stops streaming when the network is lost, resumes when it is back. */
    public void onEvent(NetworkController.NetworkEvent event) {
        if (DebugGuard.LOG) Log.i(TAG, "onEvent connected=" + event.connected);
        // For example, connected=false while Started sets the flag and stops; a later
        // connected=true restarts only because the flag is set, then clears it.
        if (!event.connected && mCapture.getState() == MediaCapture.CaptureState.Started) {
            mStoppedByNetwork = true;
            mCapture.StopStreaming();
        } else if (event.connected && mStoppedByNetwork) {
            mStoppedByNetwork = false;
            mCapture.StartStreaming();
        }
    }

    @Override
    public void OnCaptureState(final MediaCapture.CaptureState state) {
        // The view may only change on the UI thread, so the state text is posted there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mTextState.setText(state.toString());
            }
        });
    }

    /** The channel's QR code; null when it could not be made, and the channel's text stays. */
    @Override
    public void onReadyBitmapWithQrCode(Bitmap bitmapWithQrCode) {
        if (bitmapWithQrCode != null)
            mImageQrCode.setImageBitmap(bitmapWithQrCode);
    }
}
