package com.cloud.sdk.api;

/**
 * Result of a connect request: a StreamInfo and 0, or null and an error code.
 */
public interface ConnectionCallback {
    /**
     * ConnectRequest ignores the returned int.
     */
    int onComplete(Object result, int code);
}
