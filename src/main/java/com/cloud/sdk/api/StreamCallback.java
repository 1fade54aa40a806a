package com.cloud.sdk.api;

/**
 * Told the player's state changes.
 */
public interface StreamCallback {
    /**
     * Values passed to onStatus.
     */
    int PLAYING = 1;
    int PAUSED = 2;
    int STOPPED = 3;
    int SEEKED = 4;

    void onStatus(int status);
}
