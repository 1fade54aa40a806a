/*
 * Stand-in for the cloud player's video surface: a plain SurfaceView that nothing renders into
 * here (the player that would draw on it is native).
 */
package com.cloud.sdk.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class StreamView extends SurfaceView {

    public StreamView(Context context) {
        super(context);
    }

    public StreamView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
