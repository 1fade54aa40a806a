// Stand-in for the capture SDK's GL output surface on EGL10 (before API 18); see OutputSurface.
package android.media.a;

public class OutputSurfaceLegacy extends OutputSurface {

    public OutputSurfaceLegacy(int width, int height) {
        super(width, height);
    }
}
