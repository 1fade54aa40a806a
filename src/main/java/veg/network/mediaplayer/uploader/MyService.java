/*
 * Runs an HTTP upload server as a started and bound Android service. onStartCommand builds the
 * server once from the record path setting and gives it an upload callback that posts a
 * notification, then runs a Runner on a new thread. The Runner starts the server on the first free
 * port, broadcasts the URI and posts an ongoing notification, and Runner.stop, called from
 * onDestroy, undoes these steps. Bound clients reach the instance through MyBinder to call getUri
 * and isAlive. The static nm is set in onCreate, which the platform calls before onStartCommand.
 */
package veg.network.mediaplayer.uploader;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import java.io.IOException;

import veg.network.mediaplayer.activity.MainActivity;
import veg.network.mediaplayer.activity.UploaderActivity;
import veg.network.mediaplayer.library.R;
import veg.network.mediaplayer.util.SharedSettings;

public class MyService extends Service {
	final String LOG_TAG = "ServiceLog";

    private Runner runner = null;

    private MyHTTPServer server = null;

    /**
     * Returns null until the Runner exists and the server is alive; runner is assigned only after
     * server, so a non-null runner means server is non-null.
     */
    public String getUri() {
    	if (runner != null && server.isAlive())
    		return server.getHostUri();
    	else
    		return null;
    }
    
    public boolean isAlive() {
    	return server != null ? server.isAlive() : false;
    }
    
	/**
	 * Static, so every instance and the Runner share the one manager set in onCreate.
	 */
	public static NotificationManager nm;
	
	protected static final int NOTIFICATION_ID_BASE = 31337;
	/**
	 * The IDs differ so an upload notice never replaces the ongoing running notice.
	 */
	public static final int NOTIFICATION_FILE_UPLOADED_ID = NOTIFICATION_ID_BASE + 2;
	public static final int NOTIFICATION_SERVICE_RUNNING_ID = NOTIFICATION_ID_BASE + 1;
    
	interface EventCallbackInterface {
		public void onFileUploaded(String fileName);
	}
	
	class Runner implements Runnable {

		int startId;

		/**
		 * The same object as the outer server field, passed in by onStartCommand.
		 */
		MyHTTPServer server;

		public Runner(int startId, MyHTTPServer server) {
			this.startId = startId;
			this.server = server;
		}

		@SuppressLint("NewApi")
		@Override
		public void run() {
			// try successive ports until the server starts
			int try_port = server.getPort();
			// Each start that throws moves up one port until the server reports alive, e.g. if the
			// first port is 8080 and it is busy, the next try is 8081.
			while (!server.isAlive()) {
				server.setPort(try_port);
				try {
					server.start();
				} catch (IOException ioe) {
					try_port++;
				}
			}
			String uri = server.getHostUri();

			Intent intent;
			intent = new Intent("veg.network.mediaplayer.uploader");
			
			// Status SERVICE_STARTED carries the URI. Status SERVICE_STOPPED in stop means stopped.
			intent.putExtra("status", UploaderActivity.SERVICE_STARTED);
			intent.putExtra("uri", uri);
			sendBroadcast(intent);
			// Launched from a service context, so the activity needs FLAG_ACTIVITY_NEW_TASK.
			intent = new Intent(MyService.this, UploaderActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent pendingIntent = PendingIntent.getActivity(MyService.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			Notification.Builder ncomp = (new Notification.Builder(MyService.this)
				.setContentTitle(MainActivity.isProVersion(MyService.this) ? getString(R.string.app_name_pro) : getString(R.string.app_name))
				.setContentText(getString(R.string.notify_uploader_text))
				.setSmallIcon(R.drawable.s_fuploader_small)
				.setNumber(0)
				.setOngoing(true)
				.setContentIntent(pendingIntent)
				.setWhen(0));
			
			// build() exists from API 16; older releases use getNotification().
			Notification notification = Build.VERSION.SDK_INT >= 16 ? ncomp.build() : ncomp.getNotification();
			nm.notify(NOTIFICATION_SERVICE_RUNNING_ID, notification);
		}

		/**
		 * Stops playback first, then the server, then tells listeners and removes the ongoing
		 * notice.
		 */
		void stop() {
			if (MyHTTPServer.uploadDir != null)
				MyHTTPServer.uploadDir.playStop();
			
			server.stop();
			Intent intent;
			intent = new Intent("veg.network.mediaplayer.uploader");
			intent.putExtra("status", UploaderActivity.SERVICE_STOPPED);
			sendBroadcast(intent);
			nm.cancel(NOTIFICATION_SERVICE_RUNNING_ID);
		}
	}

	public MyService() {
	}
	
	private final IBinder mBinder = new MyBinder();

    public class MyBinder extends Binder {
    	public MyService getService() {
    		return MyService.this;
    	}
    }

	@Override
	public IBinder onBind(Intent arg0) {
		return mBinder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Override
	public void onDestroy() {
		if (runner != null)
			runner.stop();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		// Only the first start builds a server; later startService calls just return START_STICKY.
		if (runner == null) {
			// Kept because this inside the anonymous callback is the callback, not the service.
			final MyService self = this;
			String rpath;
			SharedSettings ss = SharedSettings.getInstance(this);
			rpath = ss.RecordPath;
			try {
				// If construction throws, e.g. the upload folder cannot be made, the service stops.
				server = new MyHTTPServer(rpath);
			} catch (IOException e) {
				e.printStackTrace();
				// START_NOT_STICKY keeps the system from recreating a service that has no server.
				stopSelf();
				return START_NOT_STICKY;
			}
			server.setContext(this);
			server.setCallbackInterface(new EventCallbackInterface() {

				@SuppressLint("NewApi")
				@Override
				public void onFileUploaded(String fileName) {
					Intent ntf_intent = new Intent(self, MainActivity.class)
						.putExtra("file", fileName)
						.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					
					PendingIntent pendingIntent = PendingIntent.getActivity(self, 0, ntf_intent, PendingIntent.FLAG_UPDATE_CURRENT);
					Notification.Builder ncomp = (new Notification.Builder(self)
						.setContentTitle(MainActivity.isProVersion(self) ? 
							getString(R.string.app_name_pro) : getString(R.string.app_name))
						.setContentText(String.format(getString(R.string.notify_uploaded_fmt), fileName))
						.setSmallIcon(R.drawable.fu_file_play)
						.setNumber(0)
						.setOngoing(false)
						.setContentIntent(pendingIntent)
						.setWhen(0)
						.setAutoCancel(true));
					Notification notification = Build.VERSION.SDK_INT >= 16 ? ncomp.build() : ncomp.getNotification();
					// One fixed ID, so each upload notice replaces the previous one.
					nm.notify(NOTIFICATION_FILE_UPLOADED_ID, notification);
				}
			});
			server.setTempFileManagerFactory(new HTTPFileManagerFactory());
			runner = new Runner(startId, server);
			Thread service_thread = new Thread(runner);
			service_thread.start();
		}
		// Asks the system to recreate the service after it is killed.
		return START_STICKY;
	}
}
