package com.cloud.ui;

/**
 * The time range shown for playback.
 */
public class Timeline {
    private long start;
    private long end;

    /**
     * Returns this same instance, not a copy.
     */
    public Timeline getTimeLine() {
        return this;
    }

    /**
     * No check that end >= start.
     */
    public void setRange(long start, long end) {
        this.start = start;
        this.end = end;
    }
}
