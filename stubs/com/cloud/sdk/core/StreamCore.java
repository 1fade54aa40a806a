/*
 * Stand-in for the cloud player (a native decoder and renderer that plays a camera's stream):
 * keeps the play/pause/seek state and the position (ms since the epoch, moving with
 * SystemClock.uptimeMillis while playing, held inside a range from seekRange), tells the listener
 * each change, counts frames and bytes as if the stream played at its quality, and gives plain
 * pictures of the size asked (snapshot) or of the stream (its decoder's frames).
 */
package com.cloud.sdk.core;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.util.Pair;
import android.view.View;

import com.app.core.cloud.TimeUtils;
import com.cloud.media.playback.model.Frame;
import com.cloud.sdk.api.StreamCallback;
import com.cloud.sdk.model.StreamQuality;
import com.cloud.sdk.model.StreamStats;

public class StreamCore {

    /** Gives the picture shown at a time: a blank frame of the stream's size, with status 0. */
    public class Decoder {
        public Pair<Integer, Frame> getFrame(long time) {
            StreamQuality q = info != null ? info.getQuality() : new StreamQuality(0, 0, 0, 0);
            return new Pair<>(0, new Frame(new int[q.width * q.height], q.width, q.height, time));
        }
    }

    private final View menu;
    private final Decoder decoder = new Decoder();
    private StreamView view;
    private StreamCallback listener;
    private StreamInfo info;
    private boolean playing = false;
    private long position = 0;
    private long rangeEnd = Long.MAX_VALUE;
    private long since;
    private long playedMs = 0;

    public StreamCore(View menu, StreamView video, StreamCallback listener) {
        this.menu = menu;
        this.view = video;
        this.listener = listener;
    }

    private void notify(int status) {
        StreamCallback l = listener;
        if (l != null) l.onStatus(status);
    }

    // Takes the time played so far into the position.
    private synchronized void settle() {
        long now = SystemClock.uptimeMillis();
        if (playing) {
            position = Math.min(position + now - since, rangeEnd);
            playedMs += now - since;
        }
        since = now;
    }

    public void setInfo(StreamInfo info) {
        this.info = info;
        info.setPlayer(this);
        position = TimeUtils.currentTime();
    }

    public Decoder getDecoder() {
        return decoder;
    }

    public synchronized void seek(long time) {
        settle();
        position = time;
        rangeEnd = Long.MAX_VALUE;
        notify(StreamCallback.SEEKED);
    }

    public synchronized void seekRange(long start, long end) {
        settle();
        position = start;
        rangeEnd = end;
        notify(StreamCallback.SEEKED);
    }

    public synchronized void play() {
        settle();
        playing = true;
        notify(StreamCallback.PLAYING);
    }

    public synchronized void pause() {
        settle();
        playing = false;
        notify(StreamCallback.PAUSED);
    }

    public void resume() {
        play();
    }

    public synchronized void stopAll() {
        settle();
        playing = false;
        notify(StreamCallback.STOPPED);
    }

    public int attachView(StreamView video) {
        view = video;
        return 0;
    }

    public Bitmap snapshot(int width, int height) {
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    public StreamView getView() {
        return view;
    }

    public void setListener(StreamCallback listener) {
        this.listener = listener;
    }

    public synchronized StreamStats getStats() {
        settle();
        StreamQuality q = info != null ? info.getQuality() : new StreamQuality(0, 0, 0, 0);
        return new StreamStats(playedMs * q.fps / 1000, playedMs * q.bitrate / 8000);
    }

    public synchronized long getCurrentTime() {
        settle();
        return position;
    }

    public boolean isPlaying() {
        return playing;
    }
}
