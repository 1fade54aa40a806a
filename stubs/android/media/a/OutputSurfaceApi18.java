// Stand-in for the capture SDK's GL output surface on EGL14 (API 18 and up); see OutputSurface.
package android.media.a;

public class OutputSurfaceApi18 extends OutputSurface {

    public OutputSurfaceApi18(int width, int height) {
        super(width, height);
    }
}
