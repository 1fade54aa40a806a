package com.cloud.sdk.core;

/**
 * A recorded clip of a camera: start and end times (ms since the epoch) and where to play it.
 */
public class StreamRecord {
    /**
     * Nothing checks that start <= end.
     */
    public final long start;
    public final long end;
    public final String url;

    public StreamRecord(long start, long end, String url) {
        this.start = start;
        this.end = end;
        this.url = url;
    }
}
