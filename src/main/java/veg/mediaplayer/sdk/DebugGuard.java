/*
 * Holds build switches as static booleans, all set to false.
 */
package veg.mediaplayer.sdk;

public class DebugGuard {
    protected static final boolean EXTERNAL_LOAD_LIBRARY = false;
    protected static final boolean ONLY_ARMEABI = false;

    protected static final boolean SHARED_FFMPEG = false;
    protected static final boolean SDL_SUPPORT = false;
    protected static final boolean X64_LOAD_LIBRARY = false;

    /**
     * Unlike the final constants above, this flag is mutable and can be changed at runtime.
     */
    public static boolean LOG = false;

}
