/*
 * Muxes already encoded video frames and audio packets into an MP4 file for AAC audio, or a
 * Matroska file otherwise, through the jjmpeg wrappers. Call setVideoParams, setAudioParams and
 * setUrl first, then start, which builds the format context and streams. Next comes
 * putHeaderVideo, which sets the codec extradata and writes the container header, then putVideo
 * and putAudio. stop writes the trailer and disposes the native objects. Video and audio share one
 * base timestamp, pts0, so both streams count from whichever packet arrives first after the
 * header.
 */
package veg.mediacapture.sdk;

import au.cymemex.jjmpeg.AVCodec;
import au.cymemex.jjmpeg.AVCodecContext;
import au.cymemex.jjmpeg.AVFormatContext;
import au.cymemex.jjmpeg.AVMediaType;
import au.cymemex.jjmpeg.AVPacket;
import au.cymemex.jjmpeg.AVRational;
import au.cymemex.jjmpeg.AVStream;
import au.cymemex.jjmpeg.SampleFormat;
import au.cymemex.jjmpeg.exception.AVIOException;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import veg.mediacapture.sdk.streaming.mp4.AudioPacket;
import veg.mediacapture.sdk.streaming.mp4.VideoFrame;

public class MediaRec {
    public static final String TAG = "MediaRec";
    public static final int LOG_LEVEL = 2;
    MLog Log = new MLog(TAG, LOG_LEVEL);
    boolean VERBOSE = false;

    boolean is_started = false;
    int width = 256, height = 144, fps = 25;
    String rec_file = "/storage/sdcard0/DCIM/file_test.mp4";
    boolean is_audio_enabled = false;

    AVFormatContext avformat_context = null;
    AVStream stream_video = null, stream_audio = null;
    AVCodecContext avcodec_context_video = null, avcodec_context_audio = null;
    /**
     * Two packets and buffers per stream are used in turn, picked by pkt_video_i or pkt_audio_i,
     * which alternate 0, 1, 0 and so on; they are created on the first accepted frame and freed in
     * stop.
     */
    AVPacket[] pkt_video = new AVPacket[2];
    ByteBuffer[] pkt_video_bb = new ByteBuffer[2];
    int pkt_video_i = 0;
    AVPacket[] pkt_audio = new AVPacket[2];
    ByteBuffer[] pkt_audio_bb = new ByteBuffer[2];
    int pkt_audio_i = 0;

    boolean is_header = false;
    /**
     * -1 means no base yet; the first audio or video pts after start or after the header becomes
     * the base subtracted from all later ones.
     */
    long pts0 = -1;

    /**
     * Non-null only after writeHeader succeeded; putVideo refuses frames with -2 while it is null.
     */
    ByteBuffer bheader_video = null;

    int lrv_bitrate = 375000;

    int mSamplingRate = 16000;
    int mAudioConfig = 0;
    // 86018 = AAC codec id, 28 = H.264 codec id
    int mAudioCodec_id = 86018;

    public MediaRec() {
        Log.v("=>" + "MediaRec");
        AVFormatContext.networkInit();
    }

    public boolean isHead() {
        return is_header;
    }

    public boolean isStarted() {
        return is_started;
    }

    public int putAudio(AudioPacket audio_packet) {
        int errOutput = 0;
        // Returns 0 without writing when not started, or when audio was not enabled before start,
        // since stream_audio exists only in that case.
        if (!is_started) return errOutput;
        if (!is_audio_enabled) return errOutput;

        if (pkt_audio[0] == null) {
            pkt_audio[0] = AVPacket.create();
            pkt_audio[0].setStreamIndex(stream_audio.getIndex());
            pkt_audio[1] = AVPacket.create();
            pkt_audio[1].setStreamIndex(stream_audio.getIndex());
        }

        long pts = audio_packet.pts;
        if (pts0 == -1) pts0 = pts;
        pts -= pts0;

        ((Buffer) audio_packet.bb).rewind();
        int dataSize = audio_packet.bb.remaining();
        if (VERBOSE)Log.v("=>putAudio pts=" + pts + " sampleSize=" + dataSize);

        // AAC uses the sampling rate as time base
        if (mAudioCodec_id == 86018){
            // Example: a 2000 ms delta at 16000 Hz gives 2000*16000/1000 = 32000 ticks, which
            // matches the 1/sampleRate time base set in start; other codecs keep milliseconds
            // against their 1/1000 base.
            pts = pts * mSamplingRate / 1000;
        }
        // A buffer is reallocated only when it is smaller than the packet, so each grows to the
        // largest packet seen and is reused after that.
        if (pkt_audio_bb[pkt_audio_i] == null || pkt_audio_bb[pkt_audio_i].limit() < dataSize) {
            pkt_audio_bb[pkt_audio_i] = ByteBuffer.allocateDirect(dataSize);
        }

        // put copies from the source position that the rewind above reset to zero, so the whole
        // packet is copied.
        pkt_audio_bb[pkt_audio_i].put(audio_packet.bb);
        ((Buffer) pkt_audio_bb[pkt_audio_i]).rewind();

        pkt_audio[pkt_audio_i].setData(pkt_audio_bb[pkt_audio_i], dataSize);
        pkt_audio[pkt_audio_i].setDTS(pts);
        pkt_audio[pkt_audio_i].setPTS(pts);
        pkt_audio[pkt_audio_i].setFlags(1);
        try {
            // A write error shows up as a negative return; an AVIOException is only printed, which
            // leaves the return at 0.
            errOutput = avformat_context.interleavedWriteFrame(pkt_audio[pkt_audio_i]);
        } catch (AVIOException e) {
            e.printStackTrace();
        }
        pkt_audio_i++;
        pkt_audio_i %= 2;

        if (errOutput < 0) Log.e("=putAudio ERROR res=" + errOutput);
        return errOutput;
    }

    /**
     * Does nothing before start, because it needs the video codec context that start creates.
     */
    public void putHeaderVideo(ByteBuffer bheader) {
        if (!is_started) return;
        Log.i("=>putHeaderVideo");

        if (true) {
            ((Buffer) bheader).rewind();
            // The copied header stays set after the call, and being non-null it lets putVideo
            // accept frames.
            bheader_video = ByteBuffer.allocateDirect(bheader.remaining());
            bheader_video.put(bheader);
            ((Buffer) bheader_video).rewind();
            avcodec_context_video.setExtradata(bheader_video);

            // audio extradata also
            if (avcodec_context_audio != null && mAudioCodec_id == 86018) {
                ByteBuffer bheader_audio = ByteBuffer.allocateDirect(2);
                // The two-byte audio config is written big-endian, ByteBuffer's default order, as
                // the AAC extradata.
                bheader_audio.putShort((short) mAudioConfig);
                ((Buffer) bheader_audio).rewind();
                avcodec_context_audio.setExtradata(bheader_audio);
            }
        }

        try {
            avformat_context.writeHeader(null);
        } catch (AVIOException e) {
            e.printStackTrace();
            // No header, no frames: putVideo refuses them again and isHead stays false.
            bheader_video = null;
            return;
        }
        // Resetting pts0 makes the first packet written after the header time zero.
        pts0 = -1;

        is_header = true;
        Log.i("<=putHeaderVideo");
    }

    public int putVideo(VideoFrame video_frame) {
        int errOutput = 0;
        // Returns -1 when not started, -2 before a header, and otherwise the muxer's result.
        if (!is_started) {
            return -1;
        }
        if (bheader_video == null) {
            errOutput = -2;
            Log.e("<=putVideo error bheader==null!!!");
            return errOutput;
        }
        // recording starts with a key frame
        if (pkt_video[0] == null) {
            // Frames before the first key frame are dropped with a return of 0. Once the packets
            // exist, no further key check is made. stop clears the packets, so a new recording
            // again waits for a key frame.
            if (!video_frame.is_key) return 0;
            pkt_video[0] = AVPacket.create();
            pkt_video[0].setStreamIndex(stream_video.getIndex());
            pkt_video[1] = AVPacket.create();
            pkt_video[1].setStreamIndex(stream_video.getIndex());
        }

        ((Buffer) video_frame.framebuf).rewind();
        int dataSize = video_frame.framebuf.remaining();
        if (VERBOSE)Log.v("=>putVideo pts=" + video_frame.pts + " is_key=" + video_frame.is_key + " sampleSize=" + dataSize + " width=" + video_frame.width);
        if (video_frame.is_key) {
        }

        // raw frame
        if (pkt_video_bb[pkt_video_i] == null || pkt_video_bb[pkt_video_i].limit() < dataSize) {
            pkt_video_bb[pkt_video_i] = ByteBuffer.allocateDirect(dataSize);
        }
        pkt_video_bb[pkt_video_i].put(video_frame.framebuf);
        ((Buffer) pkt_video_bb[pkt_video_i]).rewind();

        pkt_video[pkt_video_i].setData(pkt_video_bb[pkt_video_i], dataSize);
        long pts = video_frame.pts;
        if (pts0 == -1) pts0 = pts;
        pts -= pts0;
        // milliseconds to the 1/90000 video time base
        pkt_video[pkt_video_i].setDTS(pts*90);
        pkt_video[pkt_video_i].setPTS(pts*90);
        pkt_video[pkt_video_i].setFlags((video_frame.is_key ? 1 : 0));
        try {
            // With an audio stream, interleaved writes let the muxer order the packets of both
            // streams by time; video-only recordings write each frame directly.
            if (is_audio_enabled) errOutput = avformat_context.interleavedWriteFrame(pkt_video[pkt_video_i]);
            else errOutput = avformat_context.writeFrame(pkt_video[pkt_video_i]);
        } catch (AVIOException e) {
            e.printStackTrace();
        }
        pkt_video_i++;
        pkt_video_i %= 2;

        if (errOutput < 0) Log.e("=putVideo ERROR res=" + errOutput);
        else if (errOutput > 0) Log.w("=putVideo WARN res=" + errOutput);
        return errOutput;
    }

    /**
     * Takes effect only if called before start, which reads these fields to choose the container,
     * stream settings and time bases.
     */
    public void setAudioParams(boolean is_enabled, int sampling_rate, int audio_config, int codec_id) {
        is_audio_enabled = is_enabled;
        mSamplingRate = sampling_rate;
        mAudioConfig = audio_config;
        mAudioCodec_id = codec_id;
        Log.i("=setAudioParams is_audio_enabled=" + is_audio_enabled + " mSamplingRate=" + mSamplingRate + " mAudioConfig=" + mAudioConfig + " mAudioCodec_id=" + mAudioCodec_id);
    }

    public void setUrl(String file) {
        rec_file = file;
    }

    /**
     * Like setAudioParams, these values are read only by start.
     */
    public void setVideoParams(int v_width, int v_height, int v_fps, int v_bitrate) {
        Log.v("=setVideoParams width=" + v_width + " height=" + v_height + " fps=" + v_fps + " bitrate=" + v_bitrate);
        width = v_width;
        height = v_height;
        fps = v_fps;
        lrv_bitrate = v_bitrate;
    }

    /**
     * Returns 0 on success or when already started, and -5 when the format context can't be
     * allocated.
     */
    public int start() {
        if (is_started) return 0;
        Log.v("=>start");

        String format_name;
        if (mAudioCodec_id == 86018){
            format_name = "mp4";
        }else{
            format_name = "matroska";
            // Example: "/sdcard/a.mp4" becomes "/sdcard/a.mkv"; a name with no ".mp4" after index
            // 0 is kept as it is.
            int exti = rec_file.lastIndexOf(".mp4");
            if (exti>0) rec_file = rec_file.substring(0,exti)+".mkv";
        }
        Log.v("=start rec_file=" + rec_file);

        avformat_context = AVFormatContext.allocContext2(format_name, rec_file);
        if (avformat_context == null) {
            Log.e("<=start FAILED");
            return -5;
        }

        // The video stream always uses codec 28 with a 1/90000 time base, which putVideo's pts*90
        // millisecond conversion relies on.
        AVCodec avcodec = AVCodec.findEncoder(28);
        stream_video = avformat_context.newStream(avcodec);
        avcodec_context_video = stream_video.getCodec();
        avcodec_context_video.setWidth(width);
        avcodec_context_video.setHeight(height);
        AVRational avrational_time_base = avcodec_context_video.getTimeBase();
        avrational_time_base.setNum(1);
        avrational_time_base.setDen(90000);
        avcodec_context_video.setBitRate(lrv_bitrate);
        avcodec_context_video.setCodecID(28);
        avcodec_context_video.setCodecType(AVMediaType.AVMEDIA_TYPE_VIDEO.toC());
        avcodec_context_video.setLowres(0);

        if (is_audio_enabled) {
            AVCodec avcodec_audio = AVCodec.findEncoder(mAudioCodec_id);
            stream_audio = avformat_context.newStream(avcodec_audio);
            avcodec_context_audio = stream_audio.getCodec();
            avcodec_context_audio.setCodecID(mAudioCodec_id);
            avcodec_context_audio.setCodecType(AVMediaType.AVMEDIA_TYPE_AUDIO.toC());
            avcodec_context_audio.setSampleRate(mSamplingRate);
            // The channel count comes from bits 3 to 5 of the config; for example, config 16 gives
            // (16>>3)&7 = 2.
            int nb_channels = (mAudioConfig >> 3) & 0x07;
            avcodec_context_audio.setChannels(nb_channels);
            if (mAudioCodec_id == 86018) {
                avcodec_context_audio.setSampleFmt(SampleFormat.SAMPLE_FMT_FLT);
                avcodec_context_audio.setFrameSize(10000);
            } else {
                avcodec_context_audio.setSampleFmt(SampleFormat.SAMPLE_FMT_S16);
                avcodec_context_audio.setFrameSize(768);
            }
            // The audio time base must match putAudio's pts scaling: 1/sampleRate for AAC and
            // 1/1000 otherwise.
            AVRational avrational_atime_base = avcodec_context_audio.getTimeBase();
            avrational_atime_base.setNum(1);
            if (mAudioCodec_id == 86018)
                avrational_atime_base.setDen(mSamplingRate);
            else avrational_atime_base.setDen(1000);
        }

        // is_started becomes true before any header exists; putHeaderVideo must still run before
        // putVideo accepts frames.
        is_started = true;
        Log.v("<=start");
        return 0;
    }

    public void stop() {
        if (!is_started) return;
        Log.v("=>stop");
        // Cleared first, so put calls made from here on return early.
        is_started = false;
        // A file whose header was written gets its trailer (the container's index) before it is
        // closed.
        if (is_header && avformat_context != null) {
            try {
                avformat_context.writeTrailer();
            } catch (AVIOException e) {
                e.printStackTrace();
            }
        }
        is_header = false;
        bheader_video = null;
        // Each native object is disposed and nulled, so a later start builds fresh ones; the
        // packet indices are not reset and keep alternating.
        if (avformat_context != null) {
            avformat_context.dispose();
            avformat_context = null;
        }
        if (stream_video != null) {
            stream_video.dispose();
            stream_video = null;
        }
        if (avcodec_context_video != null) {
            avcodec_context_video.dispose();
            avcodec_context_video = null;
        }
        if (pkt_video[0] != null) {
            pkt_video[0].dispose();
            pkt_video[0] = null;
        }
        if (pkt_video[1] != null) {
            pkt_video[1].dispose();
            pkt_video[1] = null;
        }

        if (stream_audio != null) {
            stream_audio.dispose();
            stream_audio = null;
        }
        if (avcodec_context_audio != null) {
            avcodec_context_audio.dispose();
            avcodec_context_audio = null;
        }
        if (pkt_audio[0] != null) {
            pkt_audio[0].dispose();
            pkt_audio[0] = null;
        }
        if (pkt_audio[1] != null) {
            pkt_audio[1].dispose();
            pkt_audio[1] = null;
        }
        Log.v("<=stop");
    }
}
