package veg.network.mediaplayer.activity;

import android.app.Application;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.util.Log;

import veg.network.mediaplayer.controllers.NetworkController;
import veg.network.mediaplayer.util.DebugGuard;
import veg.network.mediaplayer.util.SharedSettings;

/**
 * The application: loads the settings before any screen reads them and listens for connectivity
 * changes, which a manifest receiver no longer gets.
 */
public class MyApplication extends Application {
    private static final String TAG = "MyApplication";

    public static MyApplication self = null;

    @Override
    public void onCreate() {
        super.onCreate();
        self = this;
        // Loading settings here means they are ready before any activity is created, because
        // Application.onCreate runs first.
        SharedSettings.getInstance(this);
        // Registered on the application context, so connectivity changes are received for as long
        // as the process lives, not only while one screen is open.
        registerReceiver(new NetworkController(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        if (DebugGuard.LOG) Log.i(TAG, "onCreate");
    }
}
