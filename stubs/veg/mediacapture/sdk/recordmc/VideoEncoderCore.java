// Stand-in for the capture SDK's video encoder core (a hardware MediaCodec encoder and its muxer):
// the settings one recording was started with.
package veg.mediacapture.sdk.recordmc;

public class VideoEncoderCore {
    final TextureMovieEncoder.EncoderConfig mConfig;

    VideoEncoderCore(TextureMovieEncoder.EncoderConfig config) {
        mConfig = config;
    }
}
