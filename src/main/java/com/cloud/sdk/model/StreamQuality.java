package com.cloud.sdk.model;

/**
 * Picture size, frame rate and bit rate of a camera's stream.
 */
public class StreamQuality {
    public final int width;
    public final int height;
    public final int fps;
    public final int bitrate;

    /**
     * All zeros means the API gave no quality.
     */
    public StreamQuality(int width, int height, int fps, int bitrate) {
        this.width = width;
        this.height = height;
        this.fps = fps;
        this.bitrate = bitrate;
    }
}
