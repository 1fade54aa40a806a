/*
 * Shares one audio capture among several MediaCaptureCallback listeners through a lazily created
 * singleton. addAudioShare registers a listener and starts a capture thread when none is running
 * or the last one was told to finish. removeAudioShare sets finish once the list is empty, and run
 * then stops and releases the recorder. run reads PCM from AudioRecord into one direct buffer and
 * passes that same buffer to every listener under the mListeners lock. For source 171,
 * pushAudioPacket feeds the listeners instead, and setConfig must come before the first
 * addAudioShare because run reads its fields when it starts.
 */
package veg.mediacapture.sdk;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.util.LinkedList;

class MediaCaptureAudioShare implements Runnable {

	public static final int LOG_LEVEL = 2;
	private static final String TAG = "MediaCaptureAudioShare";
	MLog Log = new MLog(TAG, LOG_LEVEL);

	private static volatile MediaCaptureAudioShare sInstance = null;

	volatile Thread mthread;
	public int audioSource,sampleRate,channelConfig, audioFormat, bufferSize;
	/**
	 * Double-checked locking on the volatile sInstance means concurrent first calls still create
	 * exactly one instance.
	 */
	public static final MediaCaptureAudioShare getInstance() {
		if (sInstance == null) {
			synchronized (MediaCaptureAudioShare.class) {
				if (sInstance == null) {
					sInstance = new MediaCaptureAudioShare();
				}
			}
		}
		return sInstance;
	}

	LinkedList<MediaCaptureCallback> mListeners = new LinkedList<MediaCaptureCallback>();

	boolean finish = false;

	/**
	 * Returns the listener count after adding; a null callback adds nothing but can still start
	 * capture.
	 */
	public int addAudioShare(MediaCaptureCallback callback){
		synchronized (mListeners) {
			if (callback!=null)mListeners.add(callback);
			if (mthread==null || finish){
				finish = false;
				// source 171 is fed externally through pushAudioPacket, no capture thread needed
				if (audioSource!=171){
					mthread = new Thread(this,"MediaCaptureAudioShare");
					mthread.start();
				}
			}
			return mListeners.size();
		}
	}

	/**
	 * Returns -2 unless the source is 171 and sharing is active, -22 for a null buffer, and
	 * otherwise 0 after handing the same buffer and pts to each listener.
	 */
	public int pushAudioPacket(ByteBuffer ByteBuf, int length, long pts){
		if (audioSource!=171
		|| finish){
			return -2;
		}
		if (ByteBuf==null){
			return -22;
		}
		if (mListeners != null && mListeners.size() > 0) {
			synchronized (mListeners) {
				for (MediaCaptureCallback act : mListeners) {
					act.OnCaptureReceiveData(ByteBuf, 1, length,
							pts);
				}
			}
		}
		return 0;
	}

	public int removeAudioShare(MediaCaptureCallback callback){
		synchronized (mListeners) {
			if (callback!=null)mListeners.remove(callback);
			// Reaching zero listeners sets finish, which ends the capture loop and makes
			// pushAudioPacket refuse packets until the next addAudioShare.
			if (mListeners.size()<1) finish = true;
			return mListeners.size();
		}
	}

	@Override
	public void run() {
		Log.e("=>MediaCaptureAudioShare");
		AudioRecord audioRecord = null;
		ByteBuffer buf = null;
		if (audioSource!=171) {
			audioRecord = new AudioRecord(audioSource, sampleRate,
					channelConfig, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
			buf = ByteBuffer.allocateDirect(bufferSize);
			audioRecord.startRecording();
		}
		int len = 0;
		long apts =0,apts_elapsed=0, last_apts = 0,last_apts_elapsed=0;
		// A thread started after this one was told to finish takes over, and this one ends.
		while (!finish && mthread == Thread.currentThread()) {
			if (audioRecord != null) {
				// read blocks until data arrives and returns the byte count; only the two listed
				// error codes are retried, after a 10 ms pause.
				len = audioRecord.read(buf,bufferSize);
				if (len==AudioRecord.ERROR_INVALID_OPERATION||len==AudioRecord.ERROR_BAD_VALUE){
					Log.e("An error occured with the AudioRecord API ! ret="+len);	   
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						break;
					}
					continue;
				}
				// Both clocks are in microseconds: nanoTime divided by 1000, and elapsedRealtime
				// milliseconds multiplied by 1000.
				apts = System.nanoTime()/1000;
				apts_elapsed = SystemClock.elapsedRealtime()*1000;
				// keep timestamps increasing: fall back to elapsed realtime delta
				if (last_apts>=apts) {
					// Example: last_apts=5000, elapsed advanced 20000 since last_apts_elapsed, gives
					// apts=25000, so pts never goes backward.
					apts = apts_elapsed-last_apts_elapsed +last_apts;
					Log.e("=MediaCaptureAudioShare audio last_apts="+last_apts+" apts="+apts);
				}
				last_apts=apts;
				last_apts_elapsed=apts_elapsed;

				if (mListeners != null && mListeners.size() > 0) {
					synchronized (mListeners) {
						for (MediaCaptureCallback act : mListeners) {
							act.OnCaptureReceiveData(buf, 1, len,
									apts);
						}
					}
				}

			}else{
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					break;
				}
			}
		}

		// Stopping runs under the listener lock, so no registration or pushed packet delivery
		// interleaves with releasing the recorder.
		synchronized (mListeners) {
			if (audioRecord != null){
				audioRecord.stop();
				audioRecord.release();
			}
        }

		Log.e("<=MediaCaptureAudioShare");
	}

	public void setConfig(int audioSource, int sampleRate, int channelConfig, int audioFormat, int bufferSize) {
		this.audioSource = audioSource;
		this.sampleRate = sampleRate;
		this.channelConfig = channelConfig;
		this.audioFormat = audioFormat;
		this.bufferSize = bufferSize;
	}

}
