package veg.mediacapture.sdk.streaming.rtp;

import android.os.Environment;
import android.os.SystemClock;
import android.util.Base64;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import veg.mediacapture.sdk.MLog;
import veg.mediacapture.sdk.MediaCapture;
import veg.mediacapture.sdk.streaming.mp4.VideoFrame;

/**
 * RFC 3984.
 * 
 * H.264 streaming over RTP.
 * 
 * Must be fed with an InputStream containing H.264 NAL units preceded by their length (4 bytes).
 * The stream must start with mpeg4 or 3gpp header, it will be skipped.
 */
public class H264Packetizer extends AbstractPacketizer implements Runnable {
	public static final String TAG = "H264Packetizer";
	
	public static final int LOG_LEVEL = 2;
	static MLog Log = new MLog(TAG,LOG_LEVEL);

	public static final int MEDIA_TYPE_IMAGE = 1;
	public static final int MEDIA_TYPE_VIDEO_264 = 2;
	public static final int MEDIA_TYPE_VIDEO_MP4 = 3;

	private Thread sendThread = null;	
	private int naluLength = 0;
	private long delay = 0;
	private Statistics stats = new Statistics();
	private int frame_num=0;
	private RandomAccessFile fdump_mp4 = null;
	private RandomAccessFile fdump_264 = null;

	/**
	 * NAL units longer than 1400 - 12 - 2 = 1386 bytes are split into FU-A fragments.
	 */
	private static final int MAXPACKETSIZE = 1400;
	private static File getOutputMediaFile(int type){
		File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_MOVIES), "androidcamtrans");

		// Create the storage directory if it does not exist
		if (! mediaStorageDir.exists()){
			if (! mediaStorageDir.mkdirs() && !mediaStorageDir.isDirectory()){
				Log.e("failed to create directory");
				return null;
			}
		}

		// Create a media file name
		File mediaFile;
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		if (type == MEDIA_TYPE_IMAGE){
			mediaFile = new File(mediaStorageDir.getPath() + File.separator +
					"IMG_"+ timeStamp + ".jpg");
		} else if(type == MEDIA_TYPE_VIDEO_264) {
			mediaFile = new File(mediaStorageDir.getPath() + File.separator +
					"VID_"+ timeStamp + "HRV.264");
		} else if(type== MEDIA_TYPE_VIDEO_MP4) {
			mediaFile = new File(mediaStorageDir.getPath() + File.separator +
					"VID_"+ timeStamp + "HRV.mp4");
		}else {
			return null;
		}

		return mediaFile;
	}

	boolean is_sps_pps_sent=false;

	public H264Packetizer() throws IOException {
		super();
	}

	// reads exactly length bytes into the buffer at offset
	private int fill(int offset,int length) throws IOException {
		int sum = 0, len;

		while (sum<length) {
			len = is.read(buffer, offset+sum, length-sum);
			if (len<0) {
				throw new IOException("End of stream");
			}
			else sum+=len;
		}
		return sum;
	}

	MPEG2TSWriter mpegts=null;
	long mstart_time = 0;
	long time_start_gc=0;
	long mpts=0;
	int frames_in_sec=0;
	long time_statis = 0;
	long tot_duration = 0;
	boolean is_data_ready=false;
	boolean is_check_required=false;
	ArrayList<VideoFrame> stat_list_frames = new ArrayList<VideoFrame>();
	int stat_max_frames_in_list = 30;
	long stat_start_time=0;
	long stat_start_time0=0;
	long stat_buf_limit=1000;

	private void send() throws IOException, InterruptedException {
		int len = 0, sum = 0, naluType = 0;
		boolean startcode = false;
		// Reads the 4-byte big-endian length prefix. Example: 00 00 05 DC gives naluLength 1500.
		fill(rtphl,4);
		// [0 0 0 1] start code
		byte _startcode[] = {0x00, 0x00, 0x00, 0x01};

		naluLength =   ((buffer[rtphl+3]&0xFF)<<0)|
				((buffer[rtphl+2]&0xFF)<<8)|
				((buffer[rtphl+1]&0xFF)<<16)|
				((buffer[rtphl+0]&0xFF)<<24);

		// When in sync with no check pending, the NAL header byte is read later, where naluType ==
		// 0.
		if(is_data_ready && !is_check_required)
		{
			naluType = 0;
		}
		else
		{
			boolean is_video_sps_pps = !is_data_ready && !is_check_required;

			// the first two bytes of the length prefix, checked after the NAL header is read
			byte len0 = buffer[rtphl+0], len1 = buffer[rtphl+1];
			fill(rtphl, 1);
			naluType = buffer[rtphl+0]&0x1F;
			// The prefix is accepted only if its top 12 bits are zero, which means a length below
			// 1 MiB. The NAL type must also fit the phase: IDR (5) first, then IDR or non-IDR
			// slice (1).
			startcode = ( len0 == 0 && (len1&0xf0) == 0 )
					&&
					( is_video_sps_pps && naluType==5   // before the first frame only an IDR slice is accepted
						   || !is_video_sps_pps && ( naluType==5 || naluType==1 ) );

			// finding H264 startcode
			if (!startcode)
			{
				Log.i("=>send H264 finding H264 startcode");
				// Resyncs byte by byte while running. A zero byte is taken as the start of a
				// length prefix, with the NAL header at rtphl+4. 0x65 is an IDR header with
				// nal_ref_idc 3.
				while(m_state == 2)
				{
					fill(rtphl, 1);
					if(buffer[rtphl+0]==0)
					{
						fill(rtphl+1, 4);
						if((buffer[rtphl+1]&0xf0) == 0 && (
								(is_video_sps_pps && buffer[rtphl+4]==0x65) ||
										(!is_video_sps_pps && ( (buffer[rtphl+4]&0x1F)==5 || (buffer[rtphl+4]&0x1F)==1) ) )
								)
						{
							naluType=buffer[rtphl+4]&0x1F;
							naluLength =   ((buffer[rtphl+3]&0xFF)<<0)|
									((buffer[rtphl+2]&0xFF)<<8)|
									((buffer[rtphl+1]&0xFF)<<16)|
									((buffer[rtphl+0]&0xFF)<<24);
							// Moves the header to rtphl, where the rest of send() expects it.
							// is_check_required stays set until start(), so every later NAL is
							// validated too.
							buffer[rtphl+0]=buffer[rtphl+4];
							is_check_required = true;
							break;
						}
					}
				}
				Log.i("<=send H264 finding H264 startcode. type="+naluType+" naluLength="+naluLength);
				// Paused or stopped while scanning, so nothing is queued.
				if(m_state != 2) return;
			}
		}

		is_data_ready = true;

		// recalc pts (-1: not set yet, as a start in the current millisecond gives 0)
		if(mpts==-1)
		{
			stat_start_time0 = stat_start_time = SystemClock.elapsedRealtime();
			mpts = stat_start_time-mstart_time;

			// without A/V sync frames are flushed almost at once, otherwise the first second is cut off
			if(mConfigMain!=null && !mConfigMain.isUseAVSync() )
			{
				// A zero frame count makes the size test always pass, so the queue flushes after
				// 100 ms.
				stat_buf_limit = 100;
				stat_max_frames_in_list = 0;
				Log.w("v avsync off");
			}
			else if(mpts>1000){ mpts -= 1000; stat_buf_limit = 2000; }

			int avail = is.available();
			Log.w( "v delta PTS0="+mpts+" mbitrate="+mbitrate+" ms_buff="+(0)+" avail="+avail  );
			// mpts нужно привести к частоте 90000Гц. Наш исходный mpts сейчас в ms
			mpts *= 90;
		}


		if(naluType==0)
		{
			fill(rtphl, 1);
			naluType = (buffer[rtphl+0]&0x1F);
		}

		// SPS and PPS go out once per start(), each behind a 00 00 00 01 start code. The callback
		// gets them only when no muxer is set.
		if(!is_sps_pps_sent && mconfig!=null)
		{
			String str_sps = mconfig.getB64SPS();
			String str_pps = mconfig.getB64PPS();

			byte[] raw_sps = Base64.decode(str_sps, Base64.DEFAULT),
					raw_pps = Base64.decode(str_pps, Base64.DEFAULT);

			if(mp4muxHRV == null && mp4muxLRV == null)
			{
				VideoFrame vframe=new VideoFrame();
				vframe.framebuf = ByteBuffer.allocate(_startcode.length + raw_sps.length+
						_startcode.length + raw_pps.length);
				vframe.framebuf.put(_startcode);  // nal headers
				vframe.framebuf.put(raw_sps);
				vframe.framebuf.put(_startcode);  // nal headers
				vframe.framebuf.put(raw_pps);
				vframe.framebuf.rewind();
				vframe.flags = 4;
				vframe.is_key = true;
				vframe.frame_size = _startcode.length+ raw_sps.length + _startcode.length + raw_pps.length;
				vframe.frame_num = 0;
				if(media_callback  != null)
					media_callback.OnMediaFrameVideo(vframe);
			}

			if(mp4muxHRV!= null) {

				ByteBuffer sps_data = ByteBuffer.allocate(_startcode.length + raw_sps.length);
				sps_data.put(_startcode);  // nal headers
				sps_data.put(raw_sps);
				mp4muxHRV.putSPS(sps_data);
				ByteBuffer pps_data = ByteBuffer.allocate(_startcode.length + raw_pps.length);
				pps_data.put(_startcode);  // nal headers
				pps_data.put(raw_pps);
				mp4muxHRV.putPPS(pps_data);
			}
			if(mp4muxLRV!= null) {

				ByteBuffer sps_data = ByteBuffer.allocate(_startcode.length + raw_sps.length);
				sps_data.put(_startcode);  // nal headers
				sps_data.put(raw_sps);
				mp4muxLRV.putSPS(sps_data);
				ByteBuffer pps_data = ByteBuffer.allocate(_startcode.length + raw_pps.length);
				pps_data.put(_startcode);  // nal headers
				pps_data.put(raw_pps);
				mp4muxLRV.putPPS(pps_data);
			}

			is_sps_pps_sent = true;
			long delta = SystemClock.elapsedRealtime() - mstart_time;
			Log.w("v first ms="+delta );
		}

		// ts moves by the average send() duration in ms. Multiplying by 90 gives the 90 kHz RTP
		// clock.
		ts += delay;
		socket.updateTimestamp(ts*90);

		ByteBuffer vframebuf=null;

		// Lengths outside 1..2 MiB are taken as a closing stream: nothing is queued and the thread
		// sleeps 100 ms.
		if(naluLength>0 && naluLength<=2097152)
		{
			vframebuf = ByteBuffer.allocate(_startcode.length + naluLength);
			vframebuf.put(_startcode);  // nal headers
			// Must run before the FU-A code overwrites buffer[rtphl], so that the frame copy keeps
			// the original header.
			vframebuf.put(buffer, rtphl, 1);   // nal type

			// The FU indicator keeps the NRI bits with type 28. The FU header keeps the NAL type
			// plus start bit 0x80. Example: header 0x65 gives indicator 0x7C and FU header 0x85.
			if(naluLength>MAXPACKETSIZE-rtphl-2) {
				// Fragmentation units (FU-A)
				buffer[rtphl+1] = buffer[rtphl];
				buffer[rtphl+1] = (byte) (buffer[rtphl+1]&0x1F);
				buffer[rtphl+1] += 0x80;
				buffer[rtphl] = (byte) (buffer[rtphl]&0x60&0xFF);
				buffer[rtphl] += 28;

				// The header byte is already consumed and is carried by the FU bytes, so payload
				// counting starts at 1.
				sum = 1;
				while (sum<naluLength) {
					int bufflen = 0;
					if(naluLength-sum > MAXPACKETSIZE-(rtphl+2)) bufflen = MAXPACKETSIZE-(rtphl+2);
					else bufflen = naluLength-sum;
					len = fill(rtphl+2,bufflen);
					if(len<0) return;
					sum += len;
					// Last packet before next NAL
					if (sum>=naluLength) {
						// End bit on
						buffer[rtphl+1] += 0x40;
						socket.markNextPacket();
					}

					vframebuf.put(buffer, rtphl+2, len);// add frame

					// Counts this fragment in the sender report.
					super.send(len+rtphl+2);
					// Switch start bit
					buffer[rtphl+1] = (byte) (buffer[rtphl+1]&0x7F);
				}

				// Frames are queued only while running. Anything read while pausing is dropped.
				if(m_state == 2)
				{
					vframebuf.rewind();
					VideoFrame vframe = new VideoFrame();
					vframe.framebuf=vframebuf;
					// Every type other than a non-IDR slice (1) is marked as key.
					vframe.is_key=(naluType!=1);
					vframe.frame_size = naluLength;
					vframe.frame_num = frame_num;
					frame_num++;
					stat_list_frames.add(vframe);
				}

			}
			else
			{
				// Single NAL packet: the rest of the unit follows the header byte already at
				// rtphl.
				fill(rtphl+1,naluLength-1);

				vframebuf.put(buffer, rtphl + 1, naluLength - 1);
				vframebuf.rewind();

				if(m_state == 2)
				{
					VideoFrame vframe = new VideoFrame();
					vframe.framebuf=vframebuf;
					vframe.is_key=(naluType!=1);
					vframe.frame_size = naluLength;
					vframe.frame_num = frame_num;
					frame_num++;
					stat_list_frames.add(vframe);
				}

				socket.markNextPacket();
				super.send(naluLength+rtphl);
			}

			// отсылаем готовые фреймы по группам
			send_ready_frames();

			// gc - forced every 30 sec
				if(time_start_gc==0)
				time_start_gc = SystemClock.elapsedRealtime();
			else {
				long time_gc = SystemClock.elapsedRealtime();
				// Forces a collection at most every 30 s.
				if (time_gc - time_start_gc > 30 * 1000) {
					{   System.gc(); time_start_gc = time_gc; Log.v("=== FORCE GC!!! ====");    }
				}
			}

			frames_in_sec++;
			// Sends the duration callback at most every 500 ms, and only while running.
			if( (SystemClock.elapsedRealtime()-time_statis) > 500 && m_state == 2)
			{
				time_statis = SystemClock.elapsedRealtime();
				frames_in_sec = 0;
				if(this.media_callback!=null)
					this.media_callback.OnUpdateDuration(time_statis-this.mstart_time,false);
			}

        } else {
        	Log.v("=send. invalid packet. it's possible closing. type="+naluType+" naluLength="+naluLength);
			Thread.sleep(100);
        }
	} // END send ()

	/**
	 * Flushes queued frames with evenly spread pts. This happens while pausing (m_state 1), or
	 * once enough frames are queued and stat_buf_limit ms have passed. Nothing is written when
	 * m_state is 0.
	 */
	private void send_ready_frames()
	{
		long t_cur = SystemClock.elapsedRealtime();
		long t_delta = t_cur - stat_start_time;

		if( t_delta < 0)
		{
			Log.e("send_ready_frames clock reverted t_delta="+t_delta);
			stat_start_time=t_cur;
		}
		// если стоп, то не пишем
		else if(m_state != 0 && stat_list_frames.size()>0 &&
				(	m_state == 1 ||
					(stat_list_frames.size()>=stat_max_frames_in_list && t_delta > stat_buf_limit) ) )
		{
			if (t_delta <= 0) {
				t_delta = 1000;
				Log.e("v t_delta<=0 =" + t_delta);
			}

			// Example: 30 frames over 1000 ms give 3000 ticks (33.3 ms) per frame.
			long dt90kHz = 90 * t_delta / stat_list_frames.size();

			// calc pts
			int f=0,bytes=0;
			int cnt = 0;
			for(VideoFrame vf : stat_list_frames)
			{
				cnt++;
				// Stops at the first null entry. The whole list is still cleared below.
				if(vf==null) break; else vf.pts = mpts;
				if(mp4muxHRV==null && mp4muxLRV==null) // отдаем только в общий колбэк, если нет файла
				{
					vf.framebuf.rewind();
					// The callback gets pts in ms, while mpts itself stays in 90 kHz.
					vf.pts = vf.pts / 90;    // mpts хранит не в ms, а в 90 kHz - поэтому преобразуем.
					if( media_callback !=null )
						media_callback.OnMediaFrameVideo(vf);
				}

				if(mp4muxHRV!=null) {
					// The HRV muxer gets its own copy of the data. The LRV muxer gets vf itself.
					VideoFrame vframeHRV=new VideoFrame(vf);
					vframeHRV.framebuf = ByteBuffer.allocate(vf.framebuf.limit());
					vf.framebuf.rewind();
					vframeHRV.framebuf.put(vf.framebuf);  // copy data from vf

					// Flag 2 marks the last frame of the flush made while pausing.
					if (m_state==1 && cnt == stat_list_frames.size())
						vframeHRV.flags |= 2;

					mp4muxHRV.putFrame(vframeHRV); //  Packetizers should dispatch frames to all muxers
				}
				if(mp4muxLRV!=null)  {
					vf.framebuf.rewind();  // framebuf is shared with the muxers

					if (m_state==1 && cnt == stat_list_frames.size())
						vf.flags |= 2;

					mp4muxLRV.putFrame(vf); //  Packetizers should dispatch frames to all muxers
				}

				// mpts advances per frame even when there is no consumer.
				mpts += dt90kHz;
				f++;
				bytes += vf.frame_size;
			}

			stat_list_frames.clear();
			stat_start_time = t_cur;

			Log.v("stat H264 max_f="+stat_max_frames_in_list+" stat_buf="+stat_buf_limit+" delta send tP="+MediaCapture.get_clip_str2(mpts/90/1000)+" tR="+ MediaCapture.get_clip_str2((time_statis-mstart_time)/1000)+" f="+f+" sbits="+bytes*8+" period="+t_delta+" fdur="+dt90kHz );
		}
	}
	@Override
	public boolean is_data_ready()	{ return is_data_ready; }

	/**
	 * Sets pausing and waits in 5 ms steps until the run loop drains the queue or stop() sets
	 * m_state to 0; a run loop that ended at the end of the stream leaves the draining to this.
	 * It logs about every 500 ms.
	 */
	@Override
	public void pause() {
		Log.d("=>pause");
		int cnt=0;
		m_state = 1;
		while( m_state!=0 && stat_list_frames.size()!=0) {
			Thread thread = sendThread;
			if (thread != null && !thread.isAlive()) send_ready_frames();
			try { Thread.sleep(5); } catch (InterruptedException e) { e.printStackTrace(); }
			if (cnt%100 == 0)
				Log.i("=pause m_state=" + m_state + " frames=" + stat_list_frames.size());
			cnt++;
		}
		Log.d("<=pause");
	}

	public void run()
	{
		long duration = 0, delta;
		try {
			// skip mp4 header
			try {
				byte[] header = new byte[4];
				// Skips bytes up to a fixed four-byte marker. What follows is length-prefixed NAL
				// units.
				while (true) {
					int c = is.read();
					if (c < 0) throw new IOException("End of stream");
					if (c==109) {
						new DataInputStream(is).readFully(header,0,3);
						if (header[0]==100 && header[1]==97 && header[2]==116) break;
					}
				}
			} catch (IOException e) {
				Log.e("Couldn't skip mp4 header :/");
				return;
			}

			delta=10000;
			while (!Thread.interrupted())
			{
				long t_cur = SystemClock.elapsedRealtime();
				// Starts the pts timing window when nothing is queued yet.
				if(stat_list_frames.size()==0 && stat_start_time==0) stat_start_time = t_cur;  // начало первого фрейма

				if(!is_data_ready && (SystemClock.elapsedRealtime()-time_statis) > 500 && m_state==2)
				{
					time_statis = SystemClock.elapsedRealtime();
					if(this.media_callback!=null)
						this.media_callback.OnUpdateDuration(time_statis-this.mstart_time,false);
				}
				// We read a NAL units from the input stream and we send them
				send();

				delta += duration = SystemClock.elapsedRealtime() - t_cur;
				if (delta>5000) delta = 0;
				// The time of one send() feeds the running mean that becomes the RTP timestamp
				// step.
				stats.push(duration);

				// Computes the average duration of a NAL unit
				delay = stats.average();

				// While pausing, drains the queue each pass so pause() can return.
				if(m_state == 1)
					send_ready_frames();
			}
		} catch (IOException e) {
			// the input stream is closed on stop
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		Log.d("H264 packetizer stopped !");

	}



	/**
	 * Resets per-session state. The send thread is created only if none exists, so a restart after
	 * pause reuses it.
	 */
	@Override
	public void start(long start_time) {
		is_sps_pps_sent = false;
		mpts=-1;
		mstart_time = start_time;
		frame_num=0;
		frames_in_sec=0;

		time_statis = mstart_time;
		tot_duration = 0;
		stat_list_frames.clear();
		stat_start_time = 0;
		m_state = 2;
		is_data_ready = false;
		is_check_required=false;

		if(mpegts!=null)
		mpegts.start();

		if (sendThread == null) {
			sendThread = new Thread(this);
			sendThread.start();
		}
	}

	@Override
	public void stop() {
		Log.d("=>stop");


		// Closing the stream first makes a blocked read in run() throw, which ends the thread.
		try {
			if (is != null) is.close(); } catch (IOException e) {}
		if (sendThread != null) sendThread.interrupt();
		sendThread = null;
		if(mpegts!=null)
		mpegts.stop();

		if(fdump_264!=null)
		{
			try {
				fdump_264.close();
			} catch (IOException e) {
				Log.e("Couldn't close fdump_264");
			}
			fdump_264 = null;
		}

		if(fdump_mp4!=null)
		{
			try {
				fdump_mp4.close();
			} catch (IOException e) {
				Log.e("Couldn't close fdump_mp4");
			}
			fdump_mp4 = null;
		}
		// Set last. This also releases a pause() that is waiting for the queue.
		m_state=0;
		Log.d("<=stop");

	}


}
