package com.cloud.sdk.core;

import com.app.core.cloud.TimeUtils;
import com.cloud.sdk.model.StreamQuality;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A camera as the cloud's API describes it ({id, url, stream_id, recording, quality, records}),
 * with its media token and the client that reached it. Times are ms since the epoch.
 */
public class StreamInfo {

    private final SocketClient socket;
    private final long cameraId;
    private final String url;
    private final String streamId;
    private final String token;
    private final StreamQuality quality;
    private final ArrayList<StreamRecord> records = new ArrayList<>();
    private final boolean recording;
    /**
     * Not final: set once a viewer has a player.
     */
    private StreamCore player;

    StreamInfo(SocketClient socket, long cameraId, JSONObject json, String token) {
        this.socket = socket;
        this.cameraId = cameraId;
        this.token = token;
        url = json.optString("url");
        recording = json.optBoolean("recording");
        // Null, not "", when the API omits stream_id.
        streamId = json.optString("stream_id", null);
        JSONObject q = json.optJSONObject("quality");
        // A missing quality gives all zeros.
        quality = q == null ? new StreamQuality(0, 0, 0, 0)
                : new StreamQuality(q.optInt("width"), q.optInt("height"), q.optInt("fps"), q.optInt("bitrate"));
        JSONArray list = json.optJSONArray("records");
        // A missing list means no records. Entries that aren't objects are skipped.
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject r = list.optJSONObject(i);
            // A missing start or end reads as 0.
            if (r != null) records.add(new StreamRecord(r.optLong("start"), r.optLong("end"), r.optString("url")));
        }
    }

    SocketClient getSocket() {
        return socket;
    }

    long getCameraId() {
        return cameraId;
    }

    void setPlayer(StreamCore player) {
        this.player = player;
    }

    /** The player that shows this stream, once a viewer has one. */
    public StreamCore getPlayer() {
        return player;
    }

    /** The player's position, or the live time (now) without a player. */
    public long getCurrentTime() {
        StreamCore p = player;
        // Without a player the position is the live time.
        return p != null ? p.getCurrentTime() : TimeUtils.currentTime();
    }

    /** From the first record's start to the last one's end; 0 with no records. */
    public long getDuration() {
        if (records.isEmpty()) return 0;
        // Uses list order, not sorted times, and includes gaps. For example, records 1000–2000 and
        // 5000–6000 give 5000.
        return records.get(records.size() - 1).end - records.get(0).start;
    }

    /** The camera's name in the cloud. */
    public String getUrl() {
        return url;
    }

    public String getStreamId() {
        return streamId;
    }

    public StreamQuality getQuality() {
        return quality;
    }

    /** The media token for playing the stream. */
    public String getToken() {
        return token;
    }

    public boolean isRecording() {
        return recording;
    }

    /** Start times of the records; if withEnds, each record's start then its end. */
    public ArrayList<Long> listRecords(boolean withEnds) {
        ArrayList<Long> times = new ArrayList<>();
        for (StreamRecord r : records) {
            times.add(r.start);
            if (withEnds) times.add(r.end);
        }
        return times;
    }

    /** The part between startTime and endTime of the first record that has some, or null. */
    public StreamRecord getRecord(long startTime, long endTime) {
        for (StreamRecord r : records) {
            // The overlap is strict: a record that only touches the range at an edge doesn't
            // match. For example, record 100–200 with range 150–300 gives 150–200.
            if (r.start < endTime && r.end > startTime)
                return new StreamRecord(Math.max(r.start, startTime), Math.min(r.end, endTime), r.url);
        }
        return null;
    }

    /** A StreamInfo exists only once the API answered, so there is no connection error left. */
    public int getConnectionErrorCode() {
        return 0;
    }

    /** The player stand-in has no errors of its own: the connection's. */
    public int getErrorCode() {
        return getConnectionErrorCode();
    }
}
