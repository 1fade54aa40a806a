package veg.mediacapture.sdk.streaming.video;

/** Size, frame rate, bitrate (bps) and orientation hint (degrees) of a video stream. */
public class VideoQuality {

    /** CIF, which every H.263 encoder takes. */
    public static VideoQuality defaultVideoQualiy = new VideoQuality(352, 288, 30, 500000);

    public int resX, resY, framerate, bitrate, orientation = 0;

    public VideoQuality(int resX, int resY, int framerate, int bitrate) {
        this.resX = resX;
        this.resY = resY;
        this.framerate = framerate;
        this.bitrate = bitrate;
    }

    /**
     * All five fields count, orientation included; null gives false.
     */
    public boolean equals(VideoQuality q) {
        return q != null && q.resX == resX && q.resY == resY && q.framerate == framerate
                && q.bitrate == bitrate && q.orientation == orientation;
    }

    @Override
    public VideoQuality clone() {
        VideoQuality q = new VideoQuality(resX, resY, framerate, bitrate);
        // The constructor doesn't take orientation, so it is copied here.
        q.orientation = orientation;
        return q;
    }
}
