/*
 * Controls a local file-upload service and shows which Wi-Fi network the device is on and the
 * address the service serves at. The Pro or Free service class is chosen through
 * MainActivity.isProVersion. onCreate registers a broadcast receiver for address updates sent
 * under BROADCAST_ACTION and a receiver for Wi-Fi state changes. When the service is already
 * running, onCreate binds to it so onServiceConnected can show its URI. The start button toggles
 * the service, starting it only on a Wi-Fi connection. ChangeState then refreshes the network
 * label, button icon and address. When no WifiManager is available, onCreate stops after showing
 * the unavailable state, so no receivers are registered and no service intent is built.
 */
package veg.network.mediaplayer.activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;

import veg.mediaplayer.sdk.DebugGuard;
import veg.network.mediaplayer.library.R;
import veg.network.mediaplayer.uploader.MyService;
import veg.network.mediaplayer.uploader.MyServiceFree;
import veg.network.mediaplayer.uploader.MyServicePro;

public class UploaderActivity extends Activity {

	final String TAG = "UploaderActivityLog";
	TextView logView = null;
	TextView tv_address = null;
	TextView tv_wifi = null;
	BroadcastReceiver bcastRecv = null;
	Intent serviceIntent = null;
	ImageButton Start_Stop_Button = null;
	MyService myService = null;
	boolean bound = false;
	WifiManager wifiManager;

	public static final String BROADCAST_ACTION = "veg.network.mediaplayer.uploader";
	/**
	 * Status codes read from the PARAM_STATUS extra of service broadcasts. Any other value,
	 * including the 0 used when the extra is missing, is logged as unknown.
	 */
	public static final int SERVICE_STARTED = 256;
	public static final int SERVICE_STOPPED = 512;
	public static final String PARAM_FILE = "file";
	public static final String PARAM_URI = "uri";
	public static final String PARAM_STATUS = "status";

	/**
	 * Finds out whether the edition's service is running by comparing its class name with every
	 * service the ActivityManager reports as running.
	 */
	private boolean isServiceRunning() {
		Class<?> serviceClass;
		if (MainActivity.isProVersion(this)) {
			serviceClass = MyServicePro.class;
		} else {
			serviceClass = MyServiceFree.class;
		}

		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(
					service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	public static void showAlert(Activity activity, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		// The dialog's message view only exists after show(), so the text colour is set after this
		// call.
		AlertDialog alert = builder.show();
		TextView messageText = (TextView) alert
				.findViewById(android.R.id.message);
		messageText.setTextColor(Color.BLACK);
	}

	/**
	 * Refreshes the labels from current Wi-Fi and service state. The address is cleared only when
	 * the service is not running. Otherwise the address set by the binding or by a broadcast is
	 * kept.
	 */
	public void ChangeState() {
		if (wifiManager == null) {
			tv_wifi.setText(R.string.file_uploader_wifi_network_not_available1);
			tv_address.setText(R.string.file_uploader_service_not);
			return;
		}

		WifiInfo mWifiInfo = wifiManager.getConnectionInfo();
		if (DebugGuard.LOG) Log.v(TAG, "UploaderActivity:ChangeState getSupplicantState:" +
				   mWifiInfo.getSupplicantState() + " NetworkId:" +
				   mWifiInfo.getNetworkId());
		if(mWifiInfo.getNetworkId() != WifiConfiguration.INVALID_NETWORK_ID) {
			tv_wifi.setText(mWifiInfo.getSSID());
		} else {
			tv_wifi.setText(R.string.file_uploader_wifi_network_not_available);
		}

		if (isServiceRunning()) {
			Start_Stop_Button.setImageResource(R.drawable.fu_stop);
		} else {
			Start_Stop_Button.setImageResource(R.drawable.fu_start);
			tv_address.setText(R.string.file_uploader_service_not);
		}
	}

	/**
	 * Bindings here use flags 0, so binding never creates the service; it connects only to one
	 * that startService is already running. The bound flag lets onDestroy unbind exactly once and
	 * keeps onClickServiceStart from binding twice.
	 */
	private ServiceConnection connection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			MyService.MyBinder binder = (MyService.MyBinder) service;
			myService = binder.getService();
			bound = true;

			if (myService.isAlive()) {
				Log.d(TAG, "HTTP Server already started!");
				Log.d(TAG, "HTTP Server uri: " + myService.getUri());
			}

			tv_address.setText(myService.getUri());
		}

		public void onServiceDisconnected(ComponentName name) {
			bound = false;
		}
	};

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.uploader);
		Start_Stop_Button = (ImageButton) findViewById(R.id.UploaderButton);
		tv_address = (TextView) findViewById(R.id.UploaderAddress);
		tv_wifi = (TextView) findViewById(R.id.UploaderWifi);
		setTitle(getText(R.string.tab_name_wifitransfer));
		ActionBar actionBar = getActionBar();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			changeHomeUpIndicator();
		}
		actionBar.setDisplayHomeAsUpEnabled(true);
		wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		if(wifiManager == null) {
			ChangeState();
			return;
		}
			
		RegisterWifiWatcher();	
		ChangeState();

		Class<?> serviceClass;
		if (MainActivity.isProVersion(this)) {
			serviceClass = MyServicePro.class;
		} else {
			serviceClass = MyServiceFree.class;
		}

		serviceIntent = new Intent(this, serviceClass);
		// The service receives the DCIM recording folder as files_root, or an empty string if that
		// folder could not be created.
		serviceIntent.putExtra("files_root", getRecordPath());

		if (DebugGuard.LOG) Log.v(TAG, "UploaderActivity:onCreate");

		bcastRecv = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Only a non-empty uri extra changes the display. The status only decides whether
				// "Unknown status" is logged.
				String file = intent.getStringExtra(PARAM_FILE);
				String uri = intent.getStringExtra(PARAM_URI);
				int status = intent.getIntExtra(PARAM_STATUS, 0);

				switch (status) {
				case SERVICE_STARTED:
					break;
				case SERVICE_STOPPED:
					break;
				default:
					if (DebugGuard.LOG) Log.d(TAG, "Unknown status");
					break;
				}

				if (file != null && !file.isEmpty()) {

				}

				if (uri != null && !uri.isEmpty()) {
					tv_address.setText(uri);
				}
			}
		};

		IntentFilter intentFilter = new IntentFilter(BROADCAST_ACTION);
		registerReceiver(bcastRecv, intentFilter);

		if (isServiceRunning()) {
			bindService(serviceIntent, connection, 0);
		}
	}

	/**
	 * Registered only after onCreate has a WifiManager, so wifiManager is non-null here. Any of
	 * the four Wi-Fi actions re-reads the current connection.
	 */
	private class ConnectionChangeReceiver extends BroadcastReceiver {
	
		public void onReceive(Context context, Intent intent) {

			
			WifiInfo mWifiInfo = wifiManager.getConnectionInfo();
	  		
			if (DebugGuard.LOG) Log.v(TAG, "BroadcastReceiver : iD" + mWifiInfo.getNetworkId()
						  + " SSID" + mWifiInfo.getSSID());
			if(mWifiInfo.getNetworkId() != WifiConfiguration.INVALID_NETWORK_ID) {
				tv_wifi.setText(mWifiInfo.getSSID());
				// The address is shown again only if a bound service reference exists; otherwise
				// it keeps its previous text.
				if (myService != null)
					tv_address.setText(myService.getUri());
			} else {
				tv_wifi.setText(R.string.file_uploader_wifi_network_not_available);
				tv_address.setText("");
			}
		}
	}
	
	ConnectionChangeReceiver wifiWatcher;
	
	/**
	 * Reuses one receiver instance, so onDestroy can unregister the same object that was
	 * registered.
	 */
	private void RegisterWifiWatcher() {
		if (wifiWatcher == null)
			wifiWatcher = new ConnectionChangeReceiver();
	
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		intentFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
		intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
		registerReceiver(wifiWatcher, intentFilter);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Without a WifiManager, onCreate registered neither receiver.
		if (bcastRecv != null)
			unregisterReceiver(bcastRecv);
		if (wifiWatcher != null)
			unregisterReceiver(wifiWatcher);
		// Unbinds only while connected, because onServiceDisconnected clears bound.
		if (bound) {
			unbindService(connection);
		}
		
	}

	@SuppressLint("NewApi")
	void changeHomeUpIndicator() {
		ActionBar actionBar = getActionBar();
		actionBar.setHomeAsUpIndicator(R.drawable.ic_up);
	}

	/**
	 * Builds DCIM/<recorder_path> on public external storage. It returns the path if the folder
	 * exists or can be created, and an empty string otherwise.
	 */
	public String getRecordPath() {
		File mediaStorageDir = new File(
				Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
				getString(R.string.recorder_path));

		if (mediaStorageDir.exists() || mediaStorageDir.mkdirs()
				|| mediaStorageDir.isDirectory()) {
			return mediaStorageDir.getPath();
		}

		if (DebugGuard.LOG) Log.e(TAG, "<=getRecordPath() failed to create directory path="
				+ mediaStorageDir.getPath());
		return "";
	}

	/**
	 * When this activity is embedded in a parent activity, the result goes to the parent;
	 * otherwise it goes to this activity. Either way the activity then finishes.
	 */
	public void onClickGotoToFiles(View view) {
		if (getParent() == null) {
			setResult(RESULT_OK, null);
		} else {
			getParent().setResult(RESULT_OK, null);
		}
		finish();
	}

	public void onClickServiceStart(View view) {
		if (DebugGuard.LOG) Log.v(TAG, "UploaderActivity:onClickServiceStart");
		// Toggles the service. When it is not running, the Free edition first shows a notice but
		// still continues. The service starts only if the active network is Wi-Fi and is connected
		// or connecting. With no active network, or with mobile data, nothing starts and only the
		// labels are refreshed.
		if (isServiceRunning() == false) {
			boolean  isWifiConnected = true;
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			if (!MainActivity.isProVersion(this)) {
				String message = String.format(
						getResources()
								.getString(R.string.dialog_free_version_uploader),
						getResources().getString(R.string.app_name));
				UploaderActivity.showAlert(UploaderActivity.this, message);
			}
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			isWifiConnected = activeNetwork != null
					&& activeNetwork.isConnectedOrConnecting();
			isWifiConnected = isWifiConnected
					&& activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;

			if (isWifiConnected) {
				if (DebugGuard.LOG)Log.v(TAG, "UploaderActivity: onClickServiceStart : startService");
				 
				startService(serviceIntent);
				// Binding follows the start so that onServiceConnected can show the new server
				// URI.
				if (!bound) {
					bindService(serviceIntent, connection, 0);
				}
			}
		} else {
			stopService(serviceIntent);
		}
		
		ChangeState();
	}

	/**
	 * Clears both labels before stopping the service.
	 */
	public void onClickServiceStop(View view) {
		tv_wifi.setText("");
		tv_address.setText("");
		stopService(serviceIntent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false; // false = don't handle, true - handle

		int id = item.getItemId();
		// The action-bar up arrow behaves like the back key.
		if (id == android.R.id.home) {
			this.onBackPressed();
			result = true;
		} else {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true shows the options menu, although no items are added to it.
		return true;
	}
	/**
	 * Called by the system when the device configuration changes while the
	 * activity is running.
	 */

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (DebugGuard.LOG) Log.v(TAG, "UploaderActivity:onConfigurationChanged");
	}
}
