package com.cloud.sdk.core;

import android.util.Log;

import com.app.core.cloud.auth.AuthToken;
import com.app.core.cloud.model.CloudCameraDetail;
import com.cloud.sdk.api.ConnectionCallback;
import com.cloud.sdk.util.Logger;

import org.json.JSONObject;

/**
 * Asks the cloud's API for a camera and its media token, on a background thread, and gives the
 * callback a StreamInfo, or null and the error code (an HTTP status, -1 with no reply).
 */
public class ConnectRequest {

    private static final String TAG = ConnectRequest.class.getSimpleName();
    static Logger log = new Logger(TAG, Log.VERBOSE);
    private final SocketClient socket;

    public ConnectRequest(SocketClient socket) {
        this.socket = socket;
    }

    public void execute(final long camId, final ConnectionCallback callback) {
        // The network calls run on this new thread, and so does the callback, not the caller's
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String path = "/api/v1/cameras/" + camId + "/";
                // The camera is fetched first, so an unknown or forbidden camera reports its error
                // before any token request.
                CloudCameraDetail detail = new CloudCameraDetail(socket.get(path));
                if (detail.isError()) {
                    log.warn("camera " + camId + ": " + detail.getErrorMessage());
                    callback.onComplete(null, detail.getErrorCode());
                    return;
                }
                JSONObject reply = socket.get(path + "token/");
                AuthToken token = new AuthToken(reply);
                if (token.isInvalid()) {
                    // With no status in the reply, the code is -1.
                    callback.onComplete(null, reply.optInt("status", -1));
                    return;
                }
                // Code 0 means success.
                callback.onComplete(new StreamInfo(socket, camId, detail.getJson(), token.getToken()), 0);
            }
        }, TAG).start();
    }
}
