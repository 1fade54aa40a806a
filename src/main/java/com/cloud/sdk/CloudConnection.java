/*
 * Wraps a stream connection behind the Player interface. connect decodes a Base64 JSON descriptor,
 * builds a SocketClient with API and stream endpoints, and runs an asynchronous ConnectRequest
 * whose callback stores the resulting StreamInfo and hands it to the ConnectionManager. start
 * either starts the manager at once or, if the connection has not yet completed, sets pendingStart
 * so that the callback starts it. While running with autoRestart on, a connectivity broadcast
 * receiver stops the manager when the network drops and restarts it when the network returns. The
 * receiver is registered and unregistered on the UI thread of the context taken from CloudSdk.
 */
package com.cloud.sdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;
import android.util.Log;

import com.cloud.sdk.model.StreamQuality;
import com.cloud.sdk.util.Logger;
import com.cloud.sdk.api.ConnectionCallback;
import com.cloud.sdk.api.ErrorListener;
import com.cloud.sdk.api.Player;
import com.cloud.sdk.core.ConnectRequest;
import com.cloud.sdk.core.ConnectionManager;
import com.cloud.sdk.core.SocketClient;
import com.cloud.sdk.core.StreamInfo;

import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudConnection implements Player {

    private static final String TAG = CloudConnection.class.getSimpleName();
    static Logger log = new Logger(TAG, Log.VERBOSE);
    StreamInfo info;
    SocketClient socket;
    ConnectionManager core;
    ErrorListener listener;
    Context context;
    boolean connected = false;
    /**
     * Records a start call made before the connection completed, so the connect callback can start
     * the manager later.
     */
    boolean pendingStart = false;
    boolean running = false;
    boolean autoRestart = true;

    public CloudConnection(ErrorListener listener) {
        core = new ConnectionManager(listener);
        this.listener = listener;
    }

    /**
     * Returns 0 as soon as the request is launched. Returns -22 when the string is not valid
     * Base64, or when the JSON lacks token or camid or has a wrongly typed field. The connection
     * outcome arrives later through the callback, and failures go to the listener's onError.
     */
    public int connect(String qr64) {
        connected = false;
        // The context must have been set through CloudSdk.setContext before this call, or no
        // network receiver is registered later.
        context = CloudSdk.getContext();
        String str;
        try {
            str = new String(Base64.decode(qr64, Base64.DEFAULT));
        } catch (IllegalArgumentException e) {
            return -22;
        }
        String token;
        long cam_id;
        String api = "http://service.example:80";
        String cam = "ws://stream.example:8888";
        try {
            JSONObject json = new JSONObject(str);
            token = json.getString("token");
            cam_id = json.getLong("camid");
            if (json.has("api") && !json.isNull("api")) {
                api = "http://" + json.getString("api");
                int api_port = json.has("api_p") ? json.getInt("api_p") : 80;
                api += ":" + api_port;
            }

            // cam takes precedence over svcp. From svcp only the host is kept and the port is
            // always 8888; if svcp does not parse as a URI, the default stream endpoint stays.
            if ((json.has("cam")) && (!json.isNull("cam"))) {
                cam = "ws://" + json.getString("cam");
                int cam_port = json.has("cam_p") ? json.getInt("cam_p") : 8888;
                cam += ":" + cam_port;
            } else if (json.has("svcp") && !json.isNull("svcp")) {
                String svcp = json.getString("svcp");
                URI svcp_uri = null;
                try {
                    svcp_uri = new URI(svcp);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                if (svcp_uri != null) cam = "ws://" + svcp_uri.getHost() + ":8888";
            }

        } catch (JSONException e) {
            e.printStackTrace();
            return -22;
        }
        socket = new SocketClient();
        socket.init(token, api, cam);
        ConnectRequest req = new ConnectRequest(socket);
        req.execute(cam_id, new ConnectionCallback() {
            @Override
            public int onComplete(Object result, int code) {
                if (result == null) {
                    if (listener != null) listener.onError(code);
                } else {
                    info = (StreamInfo) result;
                    core.setInfo(info);
                    connected = true;
                    // Handles a start() that arrived before this callback and only set
                    // pendingStart.
                    if (pendingStart) registerNetwork();
                }
                return 0;
            }
        });
        return 0;
    }

    public void start() {
        if ((info != null) && connected) {
            registerNetwork();
        } else {
            pendingStart = true;
        }
    }

    /**
     * Starts the manager and marks it running, then registers the connectivity receiver on the UI
     * thread. The null check there stops repeated starts from registering a second receiver. The
     * stored context is cast to Activity.
     */
    private void registerNetwork() {
        core.start();
        running = true;
        if ((context != null) && autoRestart) {
            Activity activity = (Activity) context;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (receiver == null) {
                        receiver = new NetworkReceiver();
                        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
                    }
                }
            });
        }
    }

    public void setAutoRestart(boolean restart) {
        autoRestart = restart;
    }

    /**
     * When no StreamInfo has arrived, only the flags are cleared, which cancels a pending start.
     * Otherwise the manager is stopped and the receiver is unregistered on the UI thread and set
     * to null, so a later start registers a fresh one.
     */
    public void stop() {

        running = false;
        pendingStart = false;

        if (info == null) {
            pendingStart = false;
        } else {
            core.stop();
            if (context != null && receiver != null) {
                Activity activity = (Activity) context;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (receiver != null) {
                            context.unregisterReceiver(receiver);
                            receiver = null;
                        }
                    }
                });
            }
        }
    }

    public long getCurrentTime() {
        if (info == null) return -1;
        return info.getCurrentTime();
    }

    public long getDuration() {
        if (info == null) return -1;
        return info.getDuration();
    }

    public String getCameraName() {
        if (info == null) return null;
        return info.getUrl();
    }

    public StreamQuality getInfo() {
        if (info == null) return null;
        return info.getQuality();
    }

    public int getErrorCode() {
        // Prefers the manager's error code, then the stream info's connection error code, and
        // returns 0 when neither applies.
        return core.getErrorCode() != 0 ? core.getErrorCode() : info != null ? info.getConnectionErrorCode() : 0;
    }

    public String getStreamId(){
        // With a manager error the manager's stream id is reported; otherwise the stream info's id
        // is used, or the manager's again while no info exists.
        return core.getErrorCode() != 0 ? core.getStreamId() : info != null ? info.getStreamId() : core.getStreamId();
    }

    private NetworkReceiver receiver;

    // Restarts the connection manager when the network comes back, stops it when the network is lost
    private class NetworkReceiver extends BroadcastReceiver {

        private final String TAG = NetworkReceiver.class.getSimpleName();
        /**
         * Starts true, so a broadcast showing the network up restarts nothing unless an earlier
         * broadcast recorded it as down.
         */
        public boolean connected = true;

        @Override
        public void onReceive(Context context, Intent intent) {
            log.print("=>onReceive");
            ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connMgr.getActiveNetworkInfo();
            // No active network, or one not connected, counts as lost; the manager is stopped only
            // while running with autoRestart on.
            if ((info == null) || (!info.isConnected())) {
                connected = false;
                if (autoRestart && running) {
                    log.print("=onReceive stop CM. no network");
                    core.stop();
                }

            } else {
                boolean restart = !connected;
                connected = true;
                // A restart needs a prior loss, a running player with autoRestart, and a manager
                // that is not already running; calling stop before start resets it first.
                if (autoRestart && running && restart) {
                    if (!core.isRunning()) {
                        log.print("=>onReceive restart CM");
                        core.stop();
                        core.start();
                        log.print("<=onReceive restart CM");
                    }
                }
            }
            log.print("<=onReceive sNETWORK_ON=" + connected);
        }
    }
}
