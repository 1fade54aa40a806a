package veg.mediacapture.sdk.streaming.rtp;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MulticastSocket;

/**
 * A UDP socket for RTP (RFC 3550) and the packet it builds: the packetizers write their payload
 * after the 12-byte header of getBuffer(). Version 2, payload type 96.
 */
public class RtpSocket {

	public static final int RTP_HEADER_LENGTH = 12;
	private static final int MTU = 1500;

	private final MulticastSocket mSocket;
	/**
	 * One buffer for every packet: the header bytes set here stay in place while packetizers
	 * overwrite the payload.
	 */
	private final byte[] mBuffer = new byte[MTU];
	private InetAddress mDest;
	private int mPort;
	private int mSsrc;

	public RtpSocket() throws IOException {
		// A MulticastSocket, so setTimeToLive() also works for multicast destinations.
		mSocket = new MulticastSocket();
		mBuffer[0] = (byte) 0x80; // V=2, no padding, no extension, no CSRC
		mBuffer[1] = 96;          // dynamic payload type
	}

	public byte[] getBuffer() {
		return mBuffer;
	}

	public void setSSRC(int ssrc) {
		mSsrc = ssrc;
		setLong(ssrc, 8, 12);
	}

	public int getSSRC() {
		return mSsrc;
	}

	public void setDestination(InetAddress dest, int port) {
		mDest = dest;
		mPort = port;
	}

	public void setTimeToLive(int ttl) throws IOException {
		mSocket.setTimeToLive(ttl);
	}

	/** Sets the 32-bit RTP timestamp of the next packet. */
	public void updateTimestamp(long timestamp) {
		// Only the low 32 bits are kept, so the timestamp wraps as RTP allows.
		setLong(timestamp, 4, 8);
	}

	/** Sets the marker bit of the next packet. */
	public void markNextPacket() {
		// Top bit of byte 1; the low 7 bits keep payload type 96.
		mBuffer[1] |= 0x80;
	}

	private void setLong(long n, int begin, int end) {
		for (end--; end >= begin; end--, n >>= 8) mBuffer[end] = (byte) n;
	}
}
