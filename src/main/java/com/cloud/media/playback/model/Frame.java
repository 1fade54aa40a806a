package com.cloud.media.playback.model;

/**
 * A decoded picture: ARGB pixels, size and time (ms since the epoch).
 */
public class Frame {
    /**
     * The array is stored as passed, not copied, so later writes by the caller show here.
     */
    public final int[] data;
    public final int width;
    public final int height;
    public final long time;

    public Frame(int[] data, int width, int height, long time) {
        this.data = data;
        this.width = width;
        this.height = height;
        this.time = time;
    }
}
