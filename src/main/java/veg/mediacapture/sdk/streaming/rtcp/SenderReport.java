package veg.mediacapture.sdk.streaming.rtcp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * RTCP sender report (RFC 3550 6.4.1) with no report blocks: 28 bytes, packet type 200, the SSRC,
 * NTP and RTP timestamps and the sender's packet and octet counts.
 */
public class SenderReport {

	public static final int PACKET_LENGTH = 28;

	private final byte[] mBuffer = new byte[PACKET_LENGTH];
	private DatagramSocket mSocket;
	private InetAddress mDest;
	private int mPort;
	private long mPacketCount = 0, mOctetCount = 0;

	public SenderReport() {
		mBuffer[0] = (byte) 0x80;                  // V=2, no padding, no report block
		mBuffer[1] = (byte) 200;                   // SR
		// 28 / 4 - 1 = 6 words.
		setLong(PACKET_LENGTH / 4 - 1, 2, 4);      // length in 32-bit words minus one
	}

	public void setSSRC(int ssrc) {
		setLong(ssrc, 4, 8);
	}

	public void setDestination(InetAddress dest, int port) {
		mDest = dest;
		mPort = port;
	}

	/** Counts one RTP packet of the given length. */
	public void update(int length) {
		mPacketCount++;
		mOctetCount += length;
		// Only the low 32 bits of each count go into the packet, so those wrap while the fields
		// keep growing.
		setLong(mPacketCount, 20, 24);
		setLong(mOctetCount, 24, 28);
	}

	public void setRtpTimestamp(long ts) {
		setLong(ts, 16, 20);
	}

	/** Sets the NTP timestamp from a time in ms: seconds, then the fraction of a second in 1/2^32. */
	public void setNtpTimestamp(long ms) {
		setLong(ms / 1000, 8, 12);
		// Fraction of the second in units of 2^-32: 500 ms gives 500 * 2^32 / 1000 = 0x80000000.
		setLong((ms % 1000) * 0x100000000L / 1000, 12, 16);
	}

	/** Sends the report; does nothing while no destination is set. */
	public void send() throws IOException {
		if (mDest == null) return;
		// The socket is made on the first send that has a destination.
		if (mSocket == null) mSocket = new DatagramSocket();
		mSocket.send(new DatagramPacket(mBuffer, PACKET_LENGTH, mDest, mPort));
	}

	private void setLong(long n, int begin, int end) {
		// Big-endian: the low byte goes to end - 1, and bits above the field's width are dropped.
		for (end--; end >= begin; end--, n >>= 8) mBuffer[end] = (byte) n;
	}
}
