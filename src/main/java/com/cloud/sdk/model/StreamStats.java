package com.cloud.sdk.model;

/**
 * Counters of a playing stream.
 */
public class StreamStats {
    /**
     * Fixed at construction.
     */
    public final long frames;
    public final long bytes;

    public StreamStats(long frames, long bytes) {
        this.frames = frames;
        this.bytes = bytes;
    }
}
