/*
 * Runs a camera's websocket session. setInfo takes the socket and camera id from a StreamInfo, and
 * start opens /cameras/<id>/. Incoming text is parsed as JSON and passed to the CommandDispatcher,
 * which answers through send. onEnd decides what a closed socket means: a reopen if close() was
 * called while running, otherwise a failure reported to the ErrorListener with the reason's
 * ordinal. running, reconnect and errorCode are volatile because both the websocket's callbacks
 * and the caller's thread change them.
 */
package com.cloud.sdk.core;

import android.util.Log;

import com.alvotec.DecodeException;
import com.alvotec.Listener;
import com.alvotec.Payload;
import com.b.a.a.type.ConnectionReason;
import com.camera.sdk.client.Camera;
import com.cloud.sdk.api.ErrorListener;
import com.cloud.sdk.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The camera's session with the cloud's camera server: a websocket whose commands the dispatcher
 * answers. A "bye" {event: ServerEvent} or a lost server ends it with a ConnectionReason code,
 * given to the ErrorListener. When the cloud disconnects the camera on purpose (after its hello)
 * the manager reconnects with the session id it was given.
 */
public class ConnectionManager implements Listener, CommandDispatcher.Link {

    private static final String TAG = ConnectionManager.class.getSimpleName();
    static Logger log = new Logger(TAG, Log.VERBOSE);
    private final ErrorListener listener;
    private final Camera camera = new Camera();
    /**
     * Declared after camera so that the dispatcher is built with a non-null Camera; it gets this
     * object as its Link.
     */
    private final CommandDispatcher dispatcher = new CommandDispatcher(camera, this);
    private StreamInfo info;
    private SocketClient socket;
    private volatile boolean running = false;
    private volatile boolean reconnect = false;
    private volatile int errorCode = 0;

    public ConnectionManager(ErrorListener listener) {
        this.listener = listener;
    }

    /**
     * Must come before start, which does nothing while info is null.
     */
    public void setInfo(StreamInfo info) {
        this.info = info;
        socket = info.getSocket();
        camera.setId(info.getCameraId());
    }

    public void start() {
        if (info == null || running) return;
        running = true;
        reconnect = false;
        // Clears the outcome of an earlier session, so getErrorCode reads 0 until this session
        // ends.
        errorCode = 0;
        open();
    }

    private void open() {
        String sid = camera.getSid();
        // For example, camera 42 with session id abc opens "/cameras/42/?sid=abc"; without a
        // session id the query is left off.
        socket.open("/cameras/" + camera.getId() + "/" + (sid != null ? "?sid=" + sid : ""), this);
    }

    public void stop() {
        // Cleared before closing so that the onEnd which follows neither reopens nor reports a
        // failure.
        running = false;
        if (socket != null) socket.close();
    }

    public boolean isRunning() {
        return running;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /** The session id the cloud gave the camera in its hello. */
    public String getStreamId() {
        return camera.getSid();
    }

    private void fail(ConnectionReason reason) {
        log.warn("connection ended: " + reason);
        running = false;
        // The code handed out is the enum constant's ordinal, so reordering ConnectionReason
        // changes the codes that listeners see.
        errorCode = reason.ordinal();
        socket.close();
        if (listener != null) listener.onError(errorCode);
    }

    @Override
    public void send(String text) {
        socket.send(text);
    }

    @Override
    public void close() {
        // Set before the close so that the resulting onEnd reopens with the session id instead of
        // failing.
        reconnect = true;
        socket.close();
    }

    @Override
    public void onStart() {
        camera.setIp(socket.getLocalIp());
    }

    @Override
    public void onText(String text) {
        JSONObject json;
        try {
            json = new JSONObject(text);
        } catch (JSONException e) {
            log.warn("Invalid json " + text);
            return;
        }
        if (!"bye".equals(json.optString("cmd"))) {
            dispatcher.handle(json);
            return;
        }
        try {
            // A bye with event "X" maps to REASON_X; an event that names no constant makes valueOf
            // throw, which becomes REASON_ERROR.
            fail(ConnectionReason.valueOf("REASON_" + json.optString("event")));
        } catch (IllegalArgumentException e) {
            fail(ConnectionReason.REASON_ERROR);
        }
    }

    @Override
    public void onResult(Payload payload) {
        // Payloads that are not text are dropped.
        if (payload.isText()) onText(payload.getText());
    }

    @Override
    public void onError(DecodeException exception) {
        // Only logged; ending the session is left to onEnd.
        log.warn(exception.getMessage());
    }

    @Override
    public void onEnd() {
        if (running && reconnect) {
            // Cleared so that only one reopen follows each close(); a later drop without another
            // close() counts as a failure.
            reconnect = false;
            open();
        } else if (running) {
            fail(ConnectionReason.LOST_SERVER_CONNECTION);
        }
    }
}
