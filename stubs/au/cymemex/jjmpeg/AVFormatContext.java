// Stand-in for the FFmpeg JNI binding (jjmpeg): an output container that writes no container.
// writeHeader opens the file, each written packet appends its bytes and is kept in `written`
// (stream index, pts, dts, flags, size), writeTrailer flushes them (there is no index to write),
// dispose closes the file.
package au.cymemex.jjmpeg;

import au.cymemex.jjmpeg.exception.AVIOException;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class AVFormatContext extends AVObject {
	public final String format, file;
	public final List<AVStream> streams = new ArrayList<>();
	public final List<AVPacket> written = new ArrayList<>();
	OutputStream out;

	AVFormatContext(String format, String file) {
		this.format = format;
		this.file = file;
	}

	public static void networkInit() {
	}

	/** Null for a format this stand-in doesn't know. */
	public static AVFormatContext allocContext2(String format, String file) {
		return Arrays.asList("mp4", "matroska").contains(format) ? new AVFormatContext(format, file) : null;
	}

	public AVStream newStream(AVCodec codec) {
		AVStream s = new AVStream(streams.size(), codec);
		streams.add(s);
		return s;
	}

	public void writeHeader(Map<String, String> options) throws AVIOException {
		try {
			out = new BufferedOutputStream(new FileOutputStream(file));
		} catch (IOException e) {
			throw new AVIOException(e);
		}
	}

	public int writeFrame(AVPacket packet) throws AVIOException {
		if (out == null) return -22; // no header written
		byte[] b = new byte[packet.size];
		packet.data.duplicate().get(b);
		try {
			out.write(b);
		} catch (IOException e) {
			throw new AVIOException(e);
		}
		AVPacket kept = AVPacket.create();
		kept.setStreamIndex(packet.streamIndex);
		kept.setPTS(packet.pts);
		kept.setDTS(packet.dts);
		kept.setFlags(packet.flags);
		kept.setData(null, packet.size);
		written.add(kept);
		return 0;
	}

	public int interleavedWriteFrame(AVPacket packet) throws AVIOException {
		return writeFrame(packet);
	}

	public void writeTrailer() throws AVIOException {
		try {
			out.flush();
		} catch (IOException e) {
			throw new AVIOException(e);
		}
	}

	@Override
	public void dispose() {
		try {
			if (out != null) out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		out = null;
	}
}
