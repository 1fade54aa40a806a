package com.cloud.sdk.api;

/**
 * Told the error code when a connection fails or the server ends it.
 */
public interface ErrorListener {
    /**
     * code is a ConnectionReason ordinal, as set in ConnectionManager.fail.
     */
    void onError(int code);
}
