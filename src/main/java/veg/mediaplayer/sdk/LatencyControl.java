/*
 * Runs a loop on its own thread that, every 100 ms while the player is opening, opened, started or
 * paused, adjusts playback rate through setFFRate, where 1000 is normal speed. In latency-control
 * mode it keeps a running average of queued video frames and steps the rate between down, normal,
 * over and over1 by thresholds. In external-clock mode it compares the render position against a
 * pts pushed in by SetExternalClock. Thresholds come from one of four preset columns or from
 * explicit constructor arguments.
 */
package veg.mediaplayer.sdk;

import android.util.Log;

class LatencyControl implements Runnable
{
	private final static String TAG = "LatecnyControl";

	/**
	 * Each array has one entry per preset, indexed by case_number, so only 0 to 3 are valid;
	 * higher indices allow shorter queues.
	 */
	private static int[] C_mUpperMaxFrames1 			= {100,60,40,20};	// max frames at Video renderer
	private static int[] C_mUpperMaxFrames 				= {60,30,20,5};	// max frames at Video decoder
	private static int[] C_mUpperNormalFrames     		= {50,20,10,1};	// normal frames

	private static int[] C_mLowerMinFrames      		= {30,10,4,0};	// minimum frames
	private static int[] C_mLowerNormalFrames      		= {40,30,10,1};	// normal frames

	/**
	 * run compares sync_mode against these; any other value leaves the loop sleeping without
	 * control.
	 */
	public static int SYNC_MODE_LATENCY_CONTROL = 1;
	public static int SYNC_MODE_EXTERNAL_CLOCK = 2;

	private MediaPlayer mPlayer 			= null;

	private int mMeasurementInterval 		= 100; 				// milliseconds

	private int mSpeed 						= 1000;
	private int mSpeedNormal 				= 1000; 			// 100% speed
	/**
	 * Starts at 0, so the first clock decision always reaches setFFRate.
	 */
	private int mSpeedLast 					= 0;

	private int mSpeedOver 					= 1050; 			// 105% speed
	private int mSpeedOver1 				= 1500; 			// 150% speed
	private int mSpeedDown 					= 950;   			// 95% speed

	private int mUpperMaxFrames1     		= 100;  			// max frames at video renderer
	private int mUpperMaxFrames     		= 60;   			// max frames to decoder
	private int mUpperNormalFrames         	= 50;   			// normal frames
	
	private int mLowerMinFrames           	= 30;   			// minimum frames
	private int mLowerNormalFrames         	= 40;   			// normal frames

	/**
	 * Running average of queued frames; 0 means no sample has been taken yet.
	 */
	private int mVideoFrames 	= 0;

	/**
	 * Preset 2 gives thresholds 40/20/10 upper and 4/10 lower.
	 */
	private int CASE = 2;
	private int debug_log = 0;

	/**
	 * Volatile because SetSyncMode and SetExternalClock may write from another thread while run
	 * reads.
	 */
	private volatile int sync_mode = SYNC_MODE_LATENCY_CONTROL;
	private volatile long external_pts = 0;


	LatencyControl(MediaPlayer player)
	{ 
		mPlayer = player;

		ItitControlCase(CASE);
	}

	LatencyControl(MediaPlayer player, int case_number)
	{ 
		mPlayer = player;

		ItitControlCase(case_number);
	}

	/**
	 * Bypasses the presets; mSpeedNormal cannot be set here and stays 1000.
	 */
	LatencyControl(MediaPlayer player, int SpeedOver, int SpeedOver1, int SpeedDown, int UpperMaxFrames1, int UpperMaxFrames, int UpperNormalFrames, 
		int LowerMinFrames, int LowerNormalFrames)
	{
		if(DebugGuard.LOG){
			Log.e(TAG, "LControl mSpeedOver:"+SpeedOver+
				" mSpeedOver1:"+SpeedOver1+
				" mSpeedDown:"+SpeedDown+
				" mUpperMaxFrames1:"+UpperMaxFrames1 +
				" mUpperMaxFrames:"+UpperMaxFrames +
				" mUpperNormalFrames:"+UpperNormalFrames +
				" mLowerMinFrames:"+LowerMinFrames +
				" mLowerNormalFrames:"+LowerNormalFrames);
		}

		mPlayer = player;

		mSpeed                  = mSpeedNormal;
		mSpeedOver 				= SpeedOver; 		// 105% speed
		mSpeedOver1 			= SpeedOver1; 		// 150% speed
		mSpeedDown 				= SpeedDown;   		// 95% speed

		mUpperMaxFrames1     	= UpperMaxFrames1;  // max frames at video renderer
		mUpperMaxFrames     	= UpperMaxFrames;   // max frames to decoder
		mUpperNormalFrames     	= UpperNormalFrames;// normal frames
		
		mLowerMinFrames         = LowerMinFrames; 	// minimum frames
		mLowerNormalFrames      = LowerNormalFrames;// normal frames
	}


	private void ControlByExternalClock( long lpts, long external_pts)
	{
		// Example: lpts 2000, external 1300 gives 700, over 500 and ahead, so the rate drops to
		// mSpeedDown. A gap from 100 to 500 keeps the current rate.
		long t = Math.abs(lpts - external_pts);
		if(t > 500)
		{
			if( lpts > external_pts)
			{
				mSpeed = mSpeedDown;
			}
			else
			{
				mSpeed = mSpeedOver;
			}

			if(DebugGuard.LOG)
				Log.d(TAG, "LControl Threshold reached, setting playback c_speed to " + mSpeed+" "+lpts+"-"+external_pts+"="+(lpts - external_pts));

			if (mSpeedLast != mSpeed)
			{
				mPlayer.setFFRate(mSpeed);
				mSpeedLast = mSpeed;
			}
		}
		else
		{
			if(t < 100) // 100 millisecond
			{
				mSpeed = mSpeedNormal;

				if(DebugGuard.LOG)
					Log.d(TAG, "LControl Threshold reached, normal speed " + mSpeed+" "+lpts+"-"+external_pts+"="+(lpts - external_pts));

				if (mSpeedLast != mSpeed)
				{
					mPlayer.setFFRate(mSpeed);
					mSpeedLast = mSpeed;
				}
			}
		}
	}


	// internal synchronization
	private void ControlByNumberVideoFrames(MediaPlayer.BuffersState buf_state)
	{
		if(buf_state == null) return;
		// Non-positive upper thresholds switch frame-based control off.
		if(mUpperMaxFrames <=0 || mUpperNormalFrames <= 0) return;

		// Counts frames waiting before the decoder plus those between decoder and renderer.
		int vframes = buf_state.getBufferFramesSourceAndVideoDecoder() + buf_state.getBufferFramesBetweenVideoDecoderAndVideoRenderer();

		// The first sample seeds the average; later ones halve with integer division, e.g. 50 and
		// 71 give 60.
		if(mVideoFrames == 0)
			mVideoFrames = vframes;
		else
			mVideoFrames = (mVideoFrames+vframes)/2;
								
		if(debug_log != 0)
		{
			Log.d(TAG, "LControl Current v_frames: " + vframes + " m:"+mVideoFrames);
		}

		if(mVideoFrames == 0) return;


		// Branch order matters: over1 wins from any rate, over only from normal, normal from
		// either over rate, down only from normal, normal again from down. With preset 2, average
		// 25 at normal gives over; a later average of 10 restores normal.
		if(mVideoFrames >= mUpperMaxFrames1 && mSpeedOver1 != mSpeed)
		{			
			mSpeed = mSpeedOver1;

			if(DebugGuard.LOG)
				Log.d(TAG, "LControl Threshold reached, setting playback c_speed to " + mSpeed + " v:"+vframes+":"+mVideoFrames);

			mPlayer.setFFRate(mSpeed);											
		}
		else if(mVideoFrames >= mUpperMaxFrames && mSpeedNormal == mSpeed)
		{
			// max frames to decoder threshold
			mSpeed = mSpeedOver;

			if(DebugGuard.LOG)
				Log.d(TAG, "LControl Threshold reached, setting playback c_speed to " + mSpeed + " v:"+vframes+":"+mVideoFrames);

			mPlayer.setFFRate(mSpeed);
		}
		else if(mVideoFrames <= mUpperNormalFrames && (mSpeedOver == mSpeed || mSpeedOver1 == mSpeed))
		{			
			// normal frame threshold
			mSpeed = mSpeedNormal;

			if(DebugGuard.LOG)
				Log.d(TAG, "LControl Threshold reached setting playback c_speed " + mSpeed + " v:"+vframes+":"+mVideoFrames);

			mPlayer.setFFRate(mSpeed);					
		}
		else if(mVideoFrames <= mLowerMinFrames && mSpeedNormal == mSpeed)
		{
			// min frames threshold
			mSpeed = mSpeedDown;

			if(DebugGuard.LOG)
				Log.d(TAG, "LControl Threshold reached setting playback c_speed " + mSpeed + " v:"+vframes+":"+mVideoFrames);

			mPlayer.setFFRate(mSpeed);
		}
		else if( mVideoFrames >= mLowerNormalFrames && mSpeedDown == mSpeed)
		{
			mSpeed = mSpeedNormal;
			
			if(DebugGuard.LOG)
				Log.d(TAG, "LControl Threshold reached setting playback c_speed " + mSpeed+ " v:"+vframes+":"+mVideoFrames);

			mPlayer.setFFRate(mSpeed);
		}
		// The clock control sends a rate only when it differs from the last one sent.
		mSpeedLast = mSpeed;
	}

	/**
	 * No bounds check; an index outside 0 to 3 throws ArrayIndexOutOfBoundsException from the
	 * constructor.
	 */
	private void ItitControlCase(int case_number)
	{
		mUpperMaxFrames1       = C_mUpperMaxFrames1[case_number]; 	// max frames at video renderer
		mUpperMaxFrames        = C_mUpperMaxFrames[case_number]; 	// max frames to decoder
		mUpperNormalFrames     = C_mUpperNormalFrames[case_number]; // normal frames
		
		mLowerMinFrames        = C_mLowerMinFrames[case_number]; 	// minimum frames
		mLowerNormalFrames     = C_mLowerNormalFrames[case_number]; // normal frames
	}
	
	/**
	 * Compared directly with getRenderPosition(), so it must use the same units; 0 counts as
	 * unset.
	 */
	public void SetExternalClock(long pts)
	{
		external_pts = pts;
	}

	public void SetSyncMode(int mode)
	{
		sync_mode = mode;
	}

	@Override
	public void run()
	{
		MediaPlayer.BuffersState buf_state;
		long local_pts;
		
		if(debug_log != 0)
			Log.d(TAG, "LControl Start State:"+mPlayer.getState());

		// Only a state change ends the loop; there is no separate stop flag.
		while( mPlayer.getState() == MediaPlayer.PlayerState.Opened ||
				mPlayer.getState() == MediaPlayer.PlayerState.Opening ||
				mPlayer.getState() == MediaPlayer.PlayerState.Started || 
				mPlayer.getState() == MediaPlayer.PlayerState.Paused
			){
			if(sync_mode == SYNC_MODE_LATENCY_CONTROL)
			{
				buf_state = mPlayer.getInternalBuffersState();

				if(debug_log != 0)
					Log.d(TAG, "LControl Frames:"+buf_state.getBufferFramesSourceAndVideoDecoder()+"/"+buf_state.getBufferFramesBetweenVideoDecoderAndVideoRenderer()+
						"  V_L:"+buf_state.getBufferVideoLatency()+"  A_L:"+buf_state.getBufferAudioLatency());

				ControlByNumberVideoFrames(buf_state);				
			}
			else
			if(sync_mode == SYNC_MODE_EXTERNAL_CLOCK)
			{
				local_pts = mPlayer.getRenderPosition();
				
				if(debug_log != 0)
					Log.d(TAG, "LControl FPTS:local_pts:"+local_pts+"  external_pts:"+external_pts);

				// A zero on either side means no position yet, so the rate is left alone.
				if(local_pts != 0 && external_pts != 0)
					ControlByExternalClock(local_pts,external_pts);
			}
			
			// Interruption is printed and ignored, so interrupting the thread does not stop it.
			try {
					Thread.sleep(mMeasurementInterval);
	            } catch (InterruptedException e) {
	                    e.printStackTrace();
	            }
		}

		if(DebugGuard.LOG)
			Log.d(TAG, "LControl finished. Player state: " + mPlayer.getState());
	}
}
