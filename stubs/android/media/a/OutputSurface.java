// Stand-in for the capture SDK's GL output surface (its EGL and GL drawing can't run here): a
// texture id and a SurfaceTexture on it of the size asked, for the camera to draw into.
package android.media.a;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;

public abstract class OutputSurface {
    private final int mTextureId;
    private volatile SurfaceTexture mSurfaceTexture;

    OutputSurface(int width, int height) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        mTextureId = textures[0];
        mSurfaceTexture = new SurfaceTexture(mTextureId);
        mSurfaceTexture.setDefaultBufferSize(width, height);
    }

    public int getTextureId() {
        return mTextureId;
    }

    /** Null after release. */
    public SurfaceTexture getSurfaceTexture() {
        return mSurfaceTexture;
    }

    /** Latches the newest camera frame into the texture. */
    public void updateTexImage() {
        mSurfaceTexture.updateTexImage();
    }

    public void release() {
        mSurfaceTexture.release();
        mSurfaceTexture = null;
        GLES20.glDeleteTextures(1, new int[] { mTextureId }, 0);
    }
}
