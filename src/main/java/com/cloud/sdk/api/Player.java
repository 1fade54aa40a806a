package com.cloud.sdk.api;

/**
 * Marks the SDK's two entry points, CloudConnection and CloudStream.
 */
public interface Player {
}
