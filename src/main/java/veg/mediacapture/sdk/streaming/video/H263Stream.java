/*
 * Sets up a video stream that records with the H.263 encoder and sends it through an H.263 RTP
 * packetizer. The one-argument constructor uses camera 0.
 */
package veg.mediacapture.sdk.streaming.video;

import android.content.Context;
import android.media.MediaRecorder;

import java.io.IOException;

import veg.mediacapture.sdk.streaming.rtp.H263Packetizer;

/** 
 * A basic implementation of an H.263 stream.
 */
public class H263Stream extends VideoStream {

    public H263Stream(Context context) throws IOException {
        this(0, context);
    }

    public H263Stream(int cameraId, Context context) throws IOException {
        super(cameraId, context);

        setVideoEncoder(MediaRecorder.VideoEncoder.H263);
        mPacketizer = new H263Packetizer();
    }

    @Override
    public String generateSessionDescription() {
        // The SDP media block advertises dynamic payload type 96 on the first destination port,
        // mapped to H263-1998 at a 90 kHz clock.
        return "m=video " + String.valueOf(getDestinationPorts()[0]) + " RTP/AVP 96\r\n" +
                "a=rtpmap:96 H263-1998/90000\r\n";
    }

    @Override
    public boolean isCheckedStream() {
        return true;
    }
}
