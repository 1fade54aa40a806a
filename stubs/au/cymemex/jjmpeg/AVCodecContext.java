// Stand-in for the FFmpeg JNI binding (jjmpeg): a stream's codec parameters, kept as given.
package au.cymemex.jjmpeg;

import java.nio.ByteBuffer;

public class AVCodecContext extends AVObject {
	public int width, height, bitRate, codecID, codecType, lowres, sampleRate, channels, frameSize;
	public SampleFormat sampleFmt;
	public ByteBuffer extradata;
	public final AVRational timeBase = new AVRational();

	public void setWidth(int v) { width = v; }
	public void setHeight(int v) { height = v; }
	public void setBitRate(int v) { bitRate = v; }
	public void setCodecID(int v) { codecID = v; }
	public void setCodecType(int v) { codecType = v; }
	public void setLowres(int v) { lowres = v; }
	public void setSampleRate(int v) { sampleRate = v; }
	public void setChannels(int v) { channels = v; }
	public void setFrameSize(int v) { frameSize = v; }
	public void setSampleFmt(SampleFormat v) { sampleFmt = v; }
	public void setExtradata(ByteBuffer v) { extradata = v; }

	/** The context's own time base: changes to it are the context's. */
	public AVRational getTimeBase() {
		return timeBase;
	}

	@Override
	public void dispose() {
	}
}
