/*
 * Runs a background thread that scans the inherited input stream for ADTS headers, sends each AAC
 * frame's payload as RTP packets that carry a 4-byte AU header, and sends RTCP sender reports
 * periodically. The first header after start sets the sampling rate and the audio config given to
 * the muxers. While m_state is 2, each whole frame is also collected into a ByteBuffer with a
 * sample-count pts and is passed to the HRV and LRV muxers, or to the media callback when neither
 * muxer is set. start must run before data flows, and stop closes the stream and interrupts the
 * thread to end run.
 */
package veg.mediacapture.sdk.streaming.rtp;

import android.os.Environment;
import android.os.SystemClock;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

import veg.mediacapture.sdk.MLog;
import veg.mediacapture.sdk.streaming.audio.AACStream;
import veg.mediacapture.sdk.streaming.mp4.AudioPacket;

/**
 * Reads ADTS framed AAC and sends it as RTP packets with AU headers (RFC 3640).
 */
public class AACADTSPacketizer extends AbstractPacketizer implements Runnable {

	private final static String TAG                   = "AACADTSPacketizer";
  public static final int LOG_LEVEL 							 = 2;
  static MLog Log = new MLog (TAG, LOG_LEVEL );

  /**
   * Each RTP packet carries at most this many bytes minus the RTP header and the 4-byte AU header
   * of payload.
   */
  private static final int MAXPACKETSIZE = 1400;
  public static final int MEDIA_TYPE_AUDIO_AAC = 4;

	private Thread thread;
	private RandomAccessFile fdump_aac = null;
	private boolean VERBOSE = false;
  /**
   * Used until the first ADTS header replaces it through the sampling-frequency index lookup.
   */
  private int samplingRate = 8000;
  /**
   * Cleared by start so that the stream parameters are read from the first header of each session
   * only.
   */
  boolean is_ADTS_checked  = false;
  int frames_in_sec = 0;
  long time_statis  = 0;
  long tot_duration = 0;

	public AACADTSPacketizer() throws IOException {
		super();
	}
  //-------------------------------------------------------------------------------------------------
  private static File getOutputMediaFile(int type)
  {
    // Returns null when the directory can't be created or the type is not AAC. Because of the
    // isDirectory check, a directory that exists by the time mkdirs fails is still accepted.
    File mediaFile = null;

    File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "androidcamtrans");

    if (! mediaStorageDir.exists()){
      if (! mediaStorageDir.mkdirs()){
        if (! mediaStorageDir.isDirectory()) {
          Log.e ("failed to create directory");
          return null;
        }
      }
    }

    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
    if (type == MEDIA_TYPE_AUDIO_AAC)
      mediaFile = new File(mediaStorageDir.getPath() + File.separator +  "IMG_" + timeStamp + ".aac");

    return mediaFile;
  }


  //-------------------------------------------------------------------------------------------------
  @Override
  public boolean is_data_ready()
  {
  	return is_data_ready;
  }
  //-------------------------------------------------------------------------------------------------
	@Override
	public void start(long start_time) {
    // Setting mpts to -1 makes run recompute the initial pts from start_time. m_state 2 enables
    // delivery to the muxers and callback.
    mpts = -1; mpts_prev = -1;
    mstart_time = start_time;
    is_ADTS_checked = false;
    mpts0 = SystemClock.elapsedRealtime();

    frames_in_sec = 0;
    time_statis   = mstart_time;
    tot_duration  = 0;
    m_state       = 2;

    is_data_ready = false;
    // A thread is only created when none exists, so a repeated start only resets the counters.
    if (thread == null)
    {
      thread    = new Thread(this);
      thread.start();
    }
	}

  @Override
  public void pause()
  {
  	Log.d ("=>pause");
  	// With state 1 run keeps reading and sending RTP, but it no longer passes frames to the muxers
  	// or the callback.
  	m_state = 1;
  	Log.d ("<=pause");
  }
	@Override
	public void stop() {
		try {
			// After the stream is closed, reads in run fail with IOException, and the interrupt
			// ends any sleep, so the loop exits either way.
			if (is != null) is.close();
		} catch (IOException ignore) {}
		if (thread != null) thread.interrupt();
		thread = null;
		m_state = 0;
		if (fdump_aac != null)
		{
			try {
				fdump_aac.close();
			} catch (IOException e) {
				Log.e("Couldn't close fdump_aac");
			}
			fdump_aac = null;
		}
	}
  public void setSamplingRate (int rate) 
  {
  	
  	Log.d ("samplingRate="+rate);
  	samplingRate = rate;
  }


  /**
   * mpts and mpts_prev are in samples. mpts0 is the elapsedRealtime taken in start.
   */
  long 				mstart_time = 0, mpts, mpts0, mpts_prev;
  boolean 		is_data_ready = false;
	@Override
	public void run() {
		// len counts milliseconds since the last RTCP report. Because it starts at 5000, the first
		// report goes out on the second frame, after any time has passed.
		long delta = 5000, now  = SystemClock.elapsedRealtime(), len = 5000, oldnow = now;
		int samplingRateIndex = 0, frameLength = 0;
		try 
		{
			while (!Thread.interrupted()) 
			{
				// Skip all header bytes except the first one
				for (int c = is.read(); c != 0xFF; c = is.read()) if (c < 0) throw new IOException("End of stream");
				// Parse adts header (ADTS packets start with 12bit to 0xFFF)
				buffer[13] = (byte) is.read();
				if ((buffer[13] & 0xF0) != 0xF0) continue;
				is_data_ready  = true;
				new DataInputStream(is).readFully(buffer,14,5);
				int av 					= is.available ();
        if (av > 4000) Log.i ("delta. canread="+av);
				if (fdump_aac !=  null)
				{
					fdump_aac.write(0xFF);
					fdump_aac.write(buffer,13,6);
				}
				
				// With the bit set the header is 7 bytes. With it clear, a 2-byte CRC follows, for
				// 9 bytes in all.
				boolean protection 						= (buffer[13]&0x01)>0 ? true : false;
				// The 13-bit frame length includes the header. For example, header bytes 0x00,
				// 0x2E, 0xE0 give 368+7=375, and 375-7 leaves 368 payload bytes.
				frameLength 					= (buffer[15]&0x03)<<11 | (buffer[16]&0xFF)<<3 | (buffer[17]&0xFF)>>5;
  			frameLength -= (protection ? 7 : 9);
  			
  			if (!is_ADTS_checked)
  			{
  				is_ADTS_checked	= true;
	  			samplingRateIndex 			= (buffer[14]&0x3C) >> 2;
	  			int profile 						= ((buffer[14]&0xC0) >> 6) + 1;
	  			// Every profile other than LC is replaced, so the config always advertises AAC-LC.
	  			if (profile != 2) { profile = 2; Log.w ("force profile to AAC-LC"); }
	  			int nchannel						= ((buffer[14]&0x01)<<2) | ((buffer[15]&0xC0) >> 6);
	  			samplingRate  = AACStream.sADTSSamplingRates[samplingRateIndex];
	  			
	  			// Object type takes 5 bits, frequency index 4 and channels 4. For LC (2), index 4
	  			// and 2 channels: 4096|512|16 = 4624.
	  			int audio_config = (samplingRateIndex<<7)|(profile << 11)|(nchannel << 3) ;
	  			Log.i ("MPEG VERSION: "+ ((buffer[13]&0x08)>>3));
	  			Log.i ("PROTECTION: "+ (buffer[13]&0x01));
	  			Log.i ("PROFILE: "+ AACStream.sAudioObjectTypes[profile]);
		      Log.i ("SAMPLING FREQUENCY: "+ samplingRate);
		      Log.i ("CHANNEL: "+ nchannel);
	  			if (mp4muxHRV != null)
	  				mp4muxHRV.setAudioConfig (audio_config);
	  			if (mp4muxLRV != null)
	  				mp4muxLRV.setAudioConfig (audio_config);
  			}
  			if (mpts == -1)
  			{
  				// The offset between start_time and the moment start ran is converted to samples.
  				// For example, 200 ms at 44100 Hz gives 8820 samples.
  				mpts   = mpts0 - mstart_time;

  				Log.w ("a delta PTS0="+mpts+" samplingRate="+samplingRate);
  				mpts   = mpts * samplingRate / 1000; // convert mSec to samples
  			}
				int numAU 							= ((buffer[18]&0x03)) + 1;
				// number of RTP packets this frame is split into
				int numPackets 					= frameLength / MAXPACKETSIZE + 1;
				// The per-packet frame duration in ms is used by the pacing below. For example,
				// 44100 Hz and 368 bytes give 1 packet and 1024000/44100 = 23 ms.
				int sampleDuration 			= 1024*1000/(samplingRate*numPackets);
		    
		    if (!protection)  
		    {
		        // The CRC is consumed so the payload read stays aligned. It goes to the dump file
		        // but is not sent.
		        new DataInputStream(is).readFully(buffer,12,2);
		        if (fdump_aac !=  null)
		        {
							fdump_aac.write(buffer,12,2);
		        }
		    }
		    
		    socket.updateTimestamp(ts);
		    
		    // Periodic RTCP sender report
		    if (len>5000) {
		        len = 0;
		        report.setRtpTimestamp(ts);
		        report.setNtpTimestamp(SystemClock.elapsedRealtime());
		        report.send();
		    }
				// A frame length of zero or less, or one above 1 MiB, is rejected without reading
				// its payload, so the scan resyncs inside those bytes.
				if (frameLength > 0 && frameLength <= 1048576)
				{
					ByteBuffer bb    = ByteBuffer.allocate (frameLength);
					int numBytes = 0;
					while (numBytes < frameLength) 
					{
						int chunkLength = -1;
						if (frameLength-numBytes > MAXPACKETSIZE-RtpSocket.RTP_HEADER_LENGTH-4)
							chunkLength = MAXPACKETSIZE-RtpSocket.RTP_HEADER_LENGTH-4;
	 					else   
	 					{
	 						chunkLength = frameLength-numBytes;
	 						// The last chunk of a frame gets the RTP marker.
	 						socket.markNextPacket();
	 					}
						numBytes += chunkLength;
						// The payload is read straight after the space for the RTP and AU headers,
						// so send uses buffer in place.
						new DataInputStream(is).readFully(buffer,RtpSocket.RTP_HEADER_LENGTH+4,chunkLength);	
						if (fdump_aac !=  null)
						{
							fdump_aac.write(buffer,RtpSocket.RTP_HEADER_LENGTH+4,chunkLength);
						}
						
						
						bb.put (buffer, RtpSocket.RTP_HEADER_LENGTH+4, chunkLength);
						// AU-headers-length field: contains the size in bits of a AU-header
						// 13+3 = 16 bits -> 13bits for AU-size and 3bits for AU-Index / AU-Index-delta 
						// 13 bits will be enough because ADTS uses 13 bits for frame length
						buffer[RtpSocket.RTP_HEADER_LENGTH]   = 0; 
						buffer[RtpSocket.RTP_HEADER_LENGTH+1] = 0x10;

						// AU-size
						buffer[RtpSocket.RTP_HEADER_LENGTH+2] = (byte) (frameLength>>5);
						buffer[RtpSocket.RTP_HEADER_LENGTH+3] = (byte) (frameLength<<3);

						// AU-Index
						buffer[RtpSocket.RTP_HEADER_LENGTH+3] &= 0xF8;
						buffer[RtpSocket.RTP_HEADER_LENGTH+3] |= 0x00;
	
						send(chunkLength + RtpSocket.RTP_HEADER_LENGTH + 4);
					}// while
					
					now = SystemClock.elapsedRealtime();
			
	        // The first frame keeps the initial offset, and each later frame adds 1024 samples, so
	        // pts counts frames and not wall-clock time.
	        mpts_prev = mpts_prev==-1 ? mpts : mpts_prev + 1024;
	        mpts      = mpts_prev;
	        
	        if (m_state == 2)
	        {
		        if (mp4muxHRV == null &&
		        		mp4muxLRV == null)
		        {
		        	AudioPacket audio = new AudioPacket ();
		        	audio.bb    = bb;
		        	audio.pts   = mpts; 
		        	// The callback gets pts in ms. For example, 9844 samples at 44100 Hz gives 223
		        	// ms.
		        	audio.pts   = audio.pts*1000 / samplingRate;
		        	audio.duration = 1024;
		        	
		        	int pos = audio.bb.position();
		        	((Buffer) audio.bb).rewind ();
	
	        		if (VERBOSE)
	        		{
	        		if (audio.bb.limit() > 11)
		        		{
		             String abstr = String.format(" pos(%d) %02x %02x %02x %02x %02x %02x %02x %02x %02x %02x %02x %02x",pos,
						             		audio.bb.get(0),
						             		audio.bb.get(1),
						             		audio.bb.get(2),
						             		audio.bb.get(3),
						             		audio.bb.get(4),
						             		audio.bb.get(5),
						             		audio.bb.get(6),
						             		audio.bb.get(7),
						             		audio.bb.get(8),
						             		audio.bb.get(9),
						             		audio.bb.get(10),
						             		audio.bb.get(11));
	                
	             Log.v ("AAC frame="+audio.bb + abstr);
		        		}
		        		else
		        			Log.v ("=AAC frame ="+audio.bb);
	        		}
	        		if (media_callback != null)
              	media_callback.OnMediaFrameAudio(audio) ;
         }
	         
		        if (mp4muxLRV != null)
		        {
		        	/* make 2nd AAC HRV copy for LRV */
		        	ByteBuffer bbLRV = ByteBuffer.allocate(bb.limit());
		        	((Buffer) bb).rewind();
		        	bbLRV.put (bb);
		        	mp4muxLRV.putAudio(bbLRV, mpts, 1024);
		        }
		        
	        	if (mp4muxHRV != null)
						{
							mp4muxHRV.putAudio(bb, mpts, 1024);
						}
	        } // if stage
	        frames_in_sec ++;
	        
	        if (SystemClock.elapsedRealtime() - time_statis > 1000)
	        {
		        time_statis = SystemClock.elapsedRealtime();
		        Log.v ("= stat AAC fps="+frames_in_sec);
		        frames_in_sec = 0;
	        }
	        
				} else
				{
					Thread.sleep(100);
					Log.e ("invalid AAC sample frameLength="+frameLength);
					continue;
				}
	
				long elapsed = now - oldnow;
				len   += elapsed;
				// When the previous delta was below two thirds of the frame duration, the
				// shortfall is taken from this elapsed time. With 23 ms frames the threshold is
				// 15, so a previous delta of 5 and 12 ms elapsed give 12-10 = 2, and the loop
				// sleeps 10 ms when fewer than 256 bytes are waiting.
				delta = elapsed - (delta < 2L*sampleDuration/3L ? 2L*sampleDuration/3L - delta : 0L);
				if (av<256 && delta<2L*sampleDuration/3L) Thread.sleep (10);
				oldnow = now;
			}
		} catch (IOException e) {  
		} catch (ArrayIndexOutOfBoundsException e) {
			Log.e ("ArrayIndexOutOfBoundsException: " +(e.getMessage()!=null?e.getMessage():"unknown error"));
			e.printStackTrace ();
		} catch (InterruptedException ignore) {}
		Log.d("AAC packetizer stopped !");
	}

}
