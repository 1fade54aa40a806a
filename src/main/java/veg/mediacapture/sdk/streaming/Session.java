package veg.mediacapture.sdk.streaming;

/** The capture session's clip counter: one clip per stream started. */
public class Session {

    /**
     * Raised only by MediaStream.start(); nothing here resets it.
     */
    static int nClipin = 0;

    public static int GetClipin() {
        return nClipin;
    }
}
