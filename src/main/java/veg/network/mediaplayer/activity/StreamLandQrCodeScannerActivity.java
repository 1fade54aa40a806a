/*
 * Scans QR codes from the camera preview and opens the decoded channel in
 * StreamLandPlayerActivity. An 80 ms Timer first maps the on-screen centerView into a 480x320 crop
 * rectangle, then asks the surface callback, on the UI thread, to autofocus. After each successful
 * focus, one preview frame is cropped to that rectangle and handed to an AsyncTask that decodes it
 * with a QR reader. The camera is opened in surfaceCreated, previewed in surfaceChanged and
 * released in surfaceDestroyed, so focus requests do nothing while no camera is open. The first
 * successful decode cancels the Timer, starts the player and finishes the activity.
 */
package veg.network.mediaplayer.activity;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Reader;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import veg.network.mediaplayer.controllers.StreamLandController;
import veg.network.mediaplayer.enums.StreamLandCheckChannel;
import veg.network.mediaplayer.library.R;

public class StreamLandQrCodeScannerActivity extends Activity {

	/**
	 * Scale of the crop rectangle: window coordinates are mapped into this 480x320 space, and
	 * from it into the size of each preview frame.
	 */
	static final int width = 480;
	static final int height = 320;
	private Button btnTakePictureAgain = null;
	private Button btnExit = null;
	private SurfaceView surfaceView;
	private ImageView pictureTakenView;
	private View centerView;

	private SurfaceHolderCallback surfaceHolderCallback;
	public static final String TAG = StreamLandQrCodeScannerActivity.class
			.getSimpleName();
	/**
	 * Decode hints shared by every DecodeImageTask; TRY_HARDER makes the reader spend more time
	 * per frame to find a code.
	 */
	private static Hashtable<DecodeHintType, Object> hints = new Hashtable<DecodeHintType, Object>(1);
	static {
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
	}

	private Camera.PreviewCallback cameraPreviewCallback;
	/**
	 * Builds an ARGB_8888 bitmap the size of the luminance source and fills it row by row from
	 * pixels, using the source width as the stride.
	 */
	private static Bitmap toBitmap(LuminanceSource matrix, int[] pixels) {
		int width = matrix.getWidth();
		int height = matrix.getHeight();
		Bitmap bmap = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);
		bmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bmap;
	}

	private Timer cameraTimer;
	private CameraTimerTask cameraTimerTask;

	private class CameraTimerTask extends TimerTask {

		@Override
		public void run() {
			// The crop is computed only while dstLeft is still 0, so in most cases this runs once.
			// If centerView sits at the left edge, it is recomputed on every tick. For example, a
			// display 1080 wide with centerView left at 270 gives 480*270/1080 = 120.
			if (dstLeft == 0) {
				dstLeft = width * centerView.getLeft()
						/ getWindowManager().getDefaultDisplay().getWidth();
				dstTop = height * centerView.getTop()
						/ getWindowManager().getDefaultDisplay().getHeight();
				dstWidth = width
						* (centerView.getRight() - centerView.getLeft())
						/ getWindowManager().getDefaultDisplay().getWidth();
				dstHeight = height
						* (centerView.getBottom() - centerView.getTop())
						/ getWindowManager().getDefaultDisplay().getHeight();
			}
			// Runs on the Timer thread, so focus is asked on the UI thread, which starts and
			// releases the camera. It does nothing until surfaceCreated has opened the camera.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					surfaceHolderCallback.autoFocusAndPreviewCallback();
				}
			});
		}
	}

	/**
	 * Decodes one cropped frame off the UI thread. A new task is started for each frame delivered
	 * by the one-shot preview callback.
	 */
	private class DecodeImageTask extends AsyncTask<BinaryBitmap, String, String> {
		private boolean decoded = false;

		@Override
		protected String doInBackground(BinaryBitmap... params) {
			String text;
			Reader reader = new com.google.zxing.qrcode.QRCodeReader();
			try {
				// On failure, the reader throws and the exception text becomes the result. It is
				// only logged, because decoded stays false.
				text = reader.decode(params[0], hints).getText();
				Log.i(TAG, text);
				// Cancelling the Timer stops further focus requests, so no new frames are captured
				// after the first decoded code.
				cameraTimer.cancel();
				decoded = true;
			} catch (Exception e) {
				text = e.toString();
			}
			return text;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			Log.i(TAG, result);
			// A channel opens as from the Watch list: a player link hands on its channel, other
			// text goes as it is, for the player's own check. Later frames find the scanner done.
			if (decoded && !isFinishing()) {
				StreamLandController controller = StreamLandController.getInstance();
				Intent intent = new Intent(StreamLandQrCodeScannerActivity.this, StreamLandPlayerActivity.class);
				intent.putExtra(StreamLandController.STREAMLAND_CHANNEL, controller.checkPlayerChannel(result) == StreamLandCheckChannel.OK
						? controller.extractPlayerChannel(result) : result);
				startActivity(intent);
				finish();
			}
		}

	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_streamland_qrcodescanner);
		setTitle("StreamLand");

		pictureTakenView = (ImageView) findViewById(R.id.ImageView01);
		centerView = findViewById(R.id.centerView);
		surfaceView = (SurfaceView) findViewById(R.id.sfvCamera);
		surfaceHolderCallback = new SurfaceHolderCallback(
				surfaceView.getHolder());

		btnExit = (Button) findViewById(R.id.button2);
		btnExit.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				StreamLandQrCodeScannerActivity.this.finish();
			}
		});

		// 定时拍照
		cameraTimer = new Timer();
		// The first run has no delay, so the crop rectangle is set before any preview frame can
		// arrive. A frame only arrives after the camera is open and has focused.
		cameraTimerTask = new CameraTimerTask();
		cameraTimer.schedule(cameraTimerTask, 0, 80); // 0.08秒拍照一次

		cameraPreviewCallback = new Camera.PreviewCallback() {

			@Override
			public void onPreviewFrame(byte[] data, Camera camera) {
				// The crop is scaled from the 480x320 space into this frame's size. For example,
				// dstLeft 120 with a 640-wide preview gives 120*640/480 = 160. The final true asks
				// the source to mirror the frame horizontally.
				Camera.Size size = camera.getParameters().getPreviewSize();
				LuminanceSource source = new PlanarYUVLuminanceSource(
						data, size.width, size.height, dstLeft * size.width / width,
						dstTop * size.height / height, dstWidth * size.width / width,
						dstHeight * size.height / height, true);
				new DecodeImageTask().execute(new BinaryBitmap(new HybridBinarizer(source)));
			}

		};
	}

	protected void onDestroy() {
		super.onDestroy();
		// Stops the focus ticks so they do not reach a camera the surface callback has already
		// released.
		if (cameraTimer != null) {
			cameraTimer.cancel();
		}
	}

	/**
	 * Owns the Camera. It exists only between surfaceCreated and surfaceDestroyed, and mCamera is
	 * null outside that span.
	 */
	private class SurfaceHolderCallback implements SurfaceHolder.Callback {
		private Camera mCamera;
		private SurfaceHolder holder = null;
		private Camera.CameraInfo mCameraInfo = null;
		private int mCameraId = 0;

		public SurfaceHolderCallback(SurfaceHolder surfaceHolder) {
			Log.i(TAG, "SurfaceHolderCallback");
			this.holder = surfaceHolder;
			this.holder.addCallback(this);
			// Push-buffer surfaces are what camera preview needs on older Android versions; newer
			// versions set this type automatically.
			this.holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}

		/**
		 * Called on the UI thread by each timer tick. Frames are requested only after a successful
		 * focus, and each request delivers a single frame to cameraPreviewCallback.
		 */
		public void autoFocusAndPreviewCallback() {
			if (mCamera != null) {
				Log.i(TAG, "autoFocusAndPreviewCallback");
				mCamera.autoFocus(new Camera.AutoFocusCallback() {

					@Override
					public void onAutoFocus(boolean success, Camera camera) {
						if (success) {
							// 自动对焦成功后，再注册一次拍照请求，称为OneShot，不是多次
							camera.setOneShotPreviewCallback(cameraPreviewCallback);
						}
					}
				});
			}
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {

			Log.i(TAG, "surfaceChanged width = " + width);
			Log.i(TAG, "surfaceChanged height = " + height);

			if (mCamera != null) {
				try {
					// The preview can only start once the surface has a size. If attaching the
					// display fails, the camera is released and later focus ticks see null and do
					// nothing.
					mCamera.setPreviewDisplay(holder);
					mCamera.startPreview();
				} catch (IOException e) {
					mCamera.release();
					mCamera = null;
				}
			}
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			Log.i(TAG, "surfaceCreated");
			Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
			int cameraCount = Camera.getNumberOfCameras();
			if (cameraCount == 0) {
				return;
			}
			// A camera is picked by this loop only when exactly one camera exists and it faces
			// back. In every other case mCameraId stays 0, and mCameraInfo falls back to the info
			// of the last camera queried.
			for (int i = 0; i < cameraCount; i++) {
				Camera.getCameraInfo(i, cameraInfo);
				if (cameraCount == 1) {
					if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
						mCameraId = i;
						mCameraInfo = cameraInfo;
						break;
					}
				}
			}
			if (mCameraInfo == null) {
				mCameraInfo = cameraInfo;
			}
			mCamera = Camera.open(mCameraId);
			Camera.Parameters params = mCamera.getParameters();
			Log.i(TAG, "surfaceCreated height = "
					+ params.getPreviewSize().width);
			Log.i(TAG, "surfaceCreated height = "
					+ params.getPreviewSize().height);

			return;
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			Log.i(TAG, "surfaceDestroyed");
			if (mCamera == null) {
				return;
			}
			// The preview callback is cleared and the preview stopped before release, so no frame
			// is delivered to a released camera.
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}

	}

	/**
	 * Crop rectangle in the 480x320 space set by CameraTimerTask and read by onPreviewFrame. It
	 * stays all zero until the first timer tick.
	 */
	int dstLeft;
	int dstTop;
	int dstWidth;
	int dstHeight;
}
