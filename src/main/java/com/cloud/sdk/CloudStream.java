/*
 * Wraps playback of a cloud stream behind the Player interface, delegating to a StreamCore built
 * from the given views and callback. connect decodes a Base64 JSON descriptor into API and stream
 * endpoints and starts an asynchronous ConnectRequest. Until its callback delivers a StreamInfo,
 * play, pause, resume and seek requests are queued as Command objects. The callback passes the
 * info to the core, replays the queue in order and sets ready while holding the pending list's
 * lock, which the queued methods also take, so each request is either queued before draining or
 * run directly afterward. Info-based getters return null, -1 or false before any StreamInfo
 * exists.
 */
package com.cloud.sdk;

import android.graphics.Bitmap;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
import android.view.View;

import com.cloud.media.playback.model.Frame;
import com.cloud.sdk.model.StreamQuality;
import com.cloud.sdk.model.StreamStats;
import com.cloud.sdk.util.Command;
import com.cloud.sdk.util.Logger;
import com.cloud.sdk.api.ConnectionCallback;
import com.cloud.sdk.api.Player;
import com.cloud.sdk.api.StreamCallback;
import com.cloud.sdk.core.ConnectRequest;
import com.cloud.sdk.core.SocketClient;
import com.cloud.sdk.core.StreamCore;
import com.cloud.sdk.core.StreamInfo;
import com.cloud.sdk.core.StreamRecord;
import com.cloud.sdk.core.StreamView;
import com.cloud.ui.Timeline;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudStream implements Player {

    private static final String TAG = CloudStream.class.getSimpleName();
    static Logger log = new Logger(TAG, Log.VERBOSE);
    StreamInfo info;
    StreamCore core;
    SocketClient socket;
    // Commands issued before the connection completes; replayed once it is ready
    private LinkedList<Command> pending = new LinkedList<>();
    /**
     * Command type codes matched by dispatch.
     */
    final int typeStart = 1;
    final int typePause = 2;
    final int typeResume = 3;
    final int typeSeek = 4;
    final int typeReserved = 5;
    final int typeSeekRange = 6;
    /**
     * Guarded by the pending lock; it is true only after a successful connection has drained the
     * queue.
     */
    boolean ready = false;
    Timeline timeline;

    public CloudStream(View menu, StreamView video, StreamCallback listener) {
        core = new StreamCore(menu, video, listener);
    }

    /**
     * Runs one queued command against the core. args hold boxed Long values: one position for a
     * seek, and start and end for a range seek.
     */
    private void dispatch(Command cmd) {
        switch (cmd.type) {
            case typeStart:
                play();
                break;
            case typePause:
                pause();
                break;
            case typeResume:
                resume();
                break;
            case typeSeek:
                seekCore((Long) cmd.args.get(0));
                break;
            case typeSeekRange:
                long start = (Long) cmd.args.get(0);
                long end = (Long) cmd.args.get(1);
                // a range of -1/-1 stops everything
                if ((start == -1) && (end == -1)) {
                    stopAll();
                } else {
                    seekRangeCore(start, end);
                }
                break;
        }
    }

    private void seekCore(long time) {
        core.seek(time);
    }

    /**
     * Also moves the timeline's range when a timeline is attached.
     */
    private void seekRangeCore(long start, long end) {
        core.seekRange(start, end);
        if (timeline != null) timeline.getTimeLine().setRange(start, end);
    }

    private void play() {
        core.play();
    }

    private void pause() {
        core.pause();
    }

    private void resume() {
        core.resume();
    }

    private void stopAll() {
        core.stopAll();
    }

    public int attachView(StreamView view) {
        return core.attachView(view);
    }

    /**
     * Clears queued commands and ready before parsing, so requests made for an earlier connection
     * are dropped and new ones queue until this one completes. Returns -22 on bad Base64 or JSON,
     * and 0 once the request is sent.
     */
    public int connect(String qr64) {
        pending.clear();
        ready = false;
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
                // On failure nothing is dispatched and ready stays false, so later calls keep
                // queuing until another connect succeeds.
                if (result != null) {
                    info = (StreamInfo) result;
                    core.setInfo(info);
                    synchronized (pending) {
                        // Draining to empty before setting ready keeps the order. For example,
                        // pauseQueued then seek(5000) before completion queue [pause, seek 5000],
                        // which run as core.pause() then core.seek(5000).
                        while (true) {
                            Command cmd = pending.poll();
                            if (cmd == null) {
                                ready = true;
                                break;
                            }
                            dispatch(cmd);
                        }
                    }
                }
                return 0;
            }
        });
        return 0;
    }

    public Bitmap snapshot(int width, int height) {
        return core.snapshot(width, height);
    }

    public StreamView getView() {
        return core.getView();
    }

    public StreamRecord getRecord(long startTime, long endTime) {
        if (info == null) return null;
        return info.getRecord(startTime, endTime);
    }

    public ArrayList<Long> listRecords(boolean withEnds) {
        if (info == null) return null;
        return info.listRecords(withEnds);
    }

    /**
     * Runs at once when ready; otherwise it is queued with the position as its single argument.
     */
    public void seek(long pos) {
        synchronized (pending) {
            if (ready) seekCore(pos);
            else {
                Command cmd = new Command();
                cmd.type = typeSeek;
                cmd.args = new ArrayList();
                cmd.args.add(pos);
                cmd.extra = null;
                pending.add(cmd);
            }
        }
    }

    public void setCallback(StreamCallback listener) {
        core.setListener(listener);
    }

    public void playQueued() {
        synchronized (pending) {
            if (ready) play();
            else {
                Command cmd = new Command();
                cmd.type = typeStart;
                cmd.args = new ArrayList();
                cmd.extra = null;
                pending.add(cmd);
            }
        }
    }

    public void pauseQueued() {
        synchronized (pending) {
            if (ready) pause();
            else {
                Command cmd = new Command();
                cmd.type = typePause;
                cmd.args = new ArrayList();
                cmd.extra = null;
                pending.add(cmd);
            }
        }
    }

    /**
     * Unlike the other queued calls, a resume before the connection completes clears the queue
     * first. Earlier queued play, pause or seek requests are discarded and only the resume runs.
     */
    public void resumeQueued() {
        synchronized (pending) {
            if (ready) resume();
            else {
                pending.clear();
                Command cmd = new Command();
                cmd.type = typeResume;
                cmd.args = new ArrayList();
                cmd.extra = null;
                pending.add(cmd);
            }
        }
    }

    public StreamStats getStats() {
        return core.getStats();
    }

    public long getCurrentTime() {
        // Read from the core, not from StreamInfo, and without the null check that the info-based
        // getters use.
        return core.getCurrentTime();
    }

    public boolean isPlaying() {
        return core.isPlaying();
    }

    public long getDuration() {
        if (info == null) return -1;
        return info.getDuration();
    }

    public String getToken() {
        if (info == null) return null;
        return info.getToken();
    }

    public String getUrl() {
        if (info == null) return null;
        return info.getUrl();
    }

    public StreamQuality getInfo() {
        if (info == null) return null;
        return info.getQuality();
    }

    public boolean isRecording() {
        if (info == null) return false;
        return info.isRecording();
    }

    public Pair<Integer, Frame> getLastFrame() {
        // Each link of the info, player and decoder chain is checked, and null is returned if any
        // is missing. The frame is looked up at the stream info's current time.
        if ((info == null) || (info.getPlayer() == null) || (info.getPlayer().getDecoder() == null))
            return null;
        return info.getPlayer().getDecoder().getFrame(info.getCurrentTime());
    }

    public int getErrorCode() {
        // Returns -5051 while no StreamInfo exists, either before a connection or after a failed
        // one.
        if (info == null) return -5051;
        return info.getErrorCode();
    }
}
