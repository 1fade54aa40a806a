/*
 * Routes each JSON command from the cloud to the handler registered for its "cmd" value. The
 * handler gets this object as its CameraContext, through which it can change the shared Camera,
 * set the preview and recording flags, and reply through send or respond. Replies are turned into
 * text and passed to the Link, which ConnectionManager supplies. disconnect asks that link to
 * close, which there leads to a reopen. reboot, reset and release all clear preview, recording and
 * the camera's streaming flag.
 */
package com.cloud.sdk.core;

import android.util.Log;

import com.b.a.a.callback.CameraContext;
import com.b.a.a.callback.CommandHandler;
import com.b.a.a.handler.CamAudioConfHandler;
import com.b.a.a.handler.CamStatusHandler;
import com.b.a.a.handler.CamUpdatePreviewHandler;
import com.b.a.a.handler.DirectUploadUrlHandler;
import com.b.a.a.handler.HelloHandler;
import com.b.a.a.handler.SetCamAudioConfHandler;
import com.b.a.a.handler.SetStreamConfigHandler;
import com.b.a.a.handler.StreamStartHandler;
import com.b.a.a.handler.StreamStopHandler;
import com.b.a.a.type.ResultCode;
import com.camera.sdk.client.Camera;
import com.cloud.sdk.util.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers the cloud's commands for one camera: hands each command to the handler of its
 * "cmd" and sends the replies over the link.
 */
public class CommandDispatcher implements CameraContext {

    /** The connection the replies go out on. */
    public interface Link {
        void send(String text);
        void close();
    }

    private static final String TAG = CommandDispatcher.class.getSimpleName();
    static Logger log = new Logger(TAG, Log.VERBOSE);
    /**
     * Keyed by each handler's getCommand(); if two handlers returned the same command, the later
     * one in the array would replace the earlier one.
     */
    private final Map<String, CommandHandler> handlers = new HashMap<>();
    private final Camera camera;
    private final Link link;
    private String destination;
    private boolean preview = false;
    private boolean recording = false;

    public CommandDispatcher(Camera camera, Link link) {
        this.camera = camera;
        this.link = link;
        CommandHandler[] all = {new HelloHandler(), new CamStatusHandler(), new CamAudioConfHandler(),
                new SetCamAudioConfHandler(), new CamUpdatePreviewHandler(), new DirectUploadUrlHandler(),
                new SetStreamConfigHandler(), new StreamStartHandler(), new StreamStopHandler()};
        for (CommandHandler h : all) handlers.put(h.getCommand(), h);
    }

    /** Hands a command to its handler; an unknown one is answered NOT_SUPPORTED. */
    public void handle(JSONObject json) {
        // optString gives "" and optInt gives 0 when a key is missing, so a message without "cmd"
        // is answered NOT_SUPPORTED with refid 0.
        String cmd = json.optString("cmd");
        CommandHandler handler = handlers.get(cmd);
        if (handler == null) respond(json.optInt("msgid"), cmd, ResultCode.NOT_SUPPORTED);
        else handler.handle(json, this);
    }

    @Override
    public void onStreamStart(String reason) {
        // Only the Camera's flag changes; the reason is not kept.
        camera.setStreaming(true);
    }

    @Override
    public void onStreamStop(String reason) {
        camera.setStreaming(false);
    }

    // Opening the connection is the manager's; nothing to do here.
    @Override
    public void connect() {
    }

    @Override
    public void disconnect() {
        // ConnectionManager's close sets its reconnect flag before closing the socket, so a
        // disconnect asked for by the cloud reopens the session instead of failing it.
        link.close();
    }

    @Override
    public void reboot() {
        reset();
    }

    /**
     * Shared by reboot and release; it only clears local flags and does not touch the link.
     */
    @Override
    public void reset() {
        stopPreview();
        stopRecording();
        camera.setStreaming(false);
    }

    @Override
    public void release() {
        reset();
    }

    @Override
    public void startPreview() {
        preview = true;
    }

    @Override
    public void stopPreview() {
        preview = false;
    }

    @Override
    public void startRecording() {
        recording = true;
    }

    @Override
    public void stopRecording() {
        recording = false;
    }

    @Override
    public void setDestination(String host) {
        destination = host;
    }

    @Override
    public void setCameraId(long id) {
        camera.setId(id);
    }

    @Override
    public void send(JSONObject message) {
        // The whole message goes out as one text frame on the link.
        link.send(message.toString());
    }

    @Override
    public void respond(int msgid, String command, ResultCode res) {
        try {
            // For msgid 7 and cmd "x" answered NOT_SUPPORTED, this sends
            // {"cmd":"result","refid":7,"orig_cmd":"x","status":"NOT_SUPPORTED"}.
            send(new JSONObject().put("cmd", "result").put("refid", msgid)
                    .put("orig_cmd", command).put("status", res.name()));
        } catch (JSONException e) {
            // The keys are fixed strings, so this branch only logs, and no reply is sent when it
            // is taken.
            log.error(e.getMessage());
        }
    }

    @Override
    public Camera getCamera() {
        return camera;
    }
}
