// Stand-in for the FFmpeg JNI binding (jjmpeg): an encoded packet, its data from the buffer's
// position on.
package au.cymemex.jjmpeg;

import java.nio.ByteBuffer;

public class AVPacket extends AVObject {
	public int streamIndex, size, flags;
	public long pts, dts;
	public ByteBuffer data;

	public static AVPacket create() {
		return new AVPacket();
	}

	public void setStreamIndex(int v) { streamIndex = v; }
	public void setData(ByteBuffer buffer, int len) { data = buffer; size = len; }
	public void setPTS(long v) { pts = v; }
	public void setDTS(long v) { dts = v; }
	public void setFlags(int v) { flags = v; }

	@Override
	public void dispose() {
		data = null;
	}
}
