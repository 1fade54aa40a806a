// Stand-in for the FFmpeg JNI binding (jjmpeg): a stream of an output container.
package au.cymemex.jjmpeg;

public class AVStream extends AVObject {
	final int index;
	final AVCodecContext codec = new AVCodecContext();

	AVStream(int index, AVCodec encoder) {
		this.index = index;
		if (encoder != null) codec.setCodecID(encoder.id);
	}

	public int getIndex() {
		return index;
	}

	public AVCodecContext getCodec() {
		return codec;
	}

	@Override
	public void dispose() {
	}
}
