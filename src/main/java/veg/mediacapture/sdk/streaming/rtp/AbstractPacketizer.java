package veg.mediacapture.sdk.streaming.rtp;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.Random;

import veg.mediacapture.sdk.InternalDataCallback;
import veg.mediacapture.sdk.MediaCaptureConfig;
import veg.mediacapture.sdk.streaming.mp4.MP4Config;
import veg.mediacapture.sdk.streaming.mp4.MP4Muxj;
import veg.mediacapture.sdk.streaming.rtcp.SenderReport;

abstract public class AbstractPacketizer {

	/**
	 * Length of the fixed RTP header. Payload bytes are placed in buffer starting at this offset.
	 */
	static protected final int rtphl = RtpSocket.RTP_HEADER_LENGTH;

	protected InputStream is;
	protected byte buffer[];
	protected RtpSocket socket;
	protected SenderReport report;
	protected long ts;
	protected int mbitrate;
	protected MP4Config mconfig;
	protected MP4Muxj mp4muxHRV, mp4muxLRV;
	protected MediaCaptureConfig mConfigMain=null;
	protected int m_state;
	protected InternalDataCallback media_callback=null;
	protected long m_start_time;

	public AbstractPacketizer() throws IOException {
		// The same random SSRC goes to the RTP socket and the sender report, so both describe one
		// stream.
		int ssrc = (new Random()).nextInt();
		is = null;
		socket = null;
		report = null;
		ts = 0;
		mbitrate=0;
		m_state=0;
		socket = new RtpSocket();
		report = new SenderReport();
		socket.setSSRC(ssrc);
		report.setSSRC(ssrc);
		// buffer is the socket's own packet buffer, so bytes written here at offset rtphl are what
		// the socket carries.
		buffer = socket.getBuffer();
		ts = (new Random()).nextInt();
	}

	/**
	 * Running mean whose sample weight stops growing at COUNT, so old samples fade out. Example:
	 * with mean 10 and m at 50, push(61) gives (500+61)/51 = 11.
	 */
	protected static class Statistics {

		public final static int COUNT = 50;


		private float mean = 0;
		private float m = 0;

		public long average() {
			return (long) mean;
		}

		public void push(long duration) {
			mean = (mean * m + duration) / (m + 1f);
			if (m < COUNT) m++;
		}

	}

	/**
	 * Hex of bytes start..end-1, each with a leading comma. Example: {0x00, 0x1F} gives ",0,1f".
	 */
	protected static String printBuffer(byte[] buffer, int start,int end) {
		String str = "";
		for (int i=start;i<end;i++) str+=","+Integer.toHexString(buffer[i]&0xFF);
		return str;
	}

	public void SetMP4MuxHRV( MP4Muxj _mp4muxHRV)
	{
		mp4muxHRV=_mp4muxHRV;
	}

	public void SetMP4MuxLRV( MP4Muxj _mp4muxLRV)
	{
		mp4muxLRV=_mp4muxLRV;
	}


	/** Returns the RTCP sender report of the stream. */
	public SenderReport getRtcpSocket() {
		return report;
	}

	/** Returns the RTP socket of the stream. */
	public RtpSocket getRtpSocket() {
		return socket;
	}

	public int getSSRC() {
		return socket.getSSRC();
	}

	public long getStartTime()
	{
		return m_start_time;
	}


	public abstract boolean is_data_ready();

	public abstract void start(long start_time);

	public abstract void pause();

	public abstract void stop();

	/**
	 * Only counts the bytes in the sender report.
	 */
	protected void send(int length) {
		report.update(length);
	}

	public void setConfig(MP4Config config) {
		mconfig = config;
	}

	public void setConfigMain(MediaCaptureConfig config) {
		mConfigMain = config;
	}

	/**
	 * Sets the destination address and ports to which the packets will be sent.
	 * @param dest The destination address
	 */
	public void setDestination(InetAddress dest, int rtpPort, int rtcpPort) {
		socket.setDestination(dest, rtpPort);
		report.setDestination(dest, rtcpPort);
	}

	public void setInputStream(InputStream is) {
		this.is = is;
	}

	public void setInternalDataCallback(InternalDataCallback _media_callback)
	{
		this.media_callback = _media_callback;
	}

	/**
	 * Sets the SSRC of the stream.
	 */
	public void setSSRC(int ssrc) {
		socket.setSSRC(ssrc);
		report.setSSRC(ssrc);
	}

	public void setStartTime(long start_time)
	{
		m_start_time=start_time;
	}

	/**
	 * Sets the time to live of the RTP packets.
	 * @param ttl The time to live of the RTP packets.
	 * @throws IOException
	 */
	public void setTimeToLive(int ttl) throws IOException {
		socket.setTimeToLive(ttl);
	}

	/**
	 *
	 * @param bitrate The encoding bitrate of the stream.
	 */
	public void setVideoEncodingBitrate(int bitrate) {
		mbitrate = bitrate;
	}


}
