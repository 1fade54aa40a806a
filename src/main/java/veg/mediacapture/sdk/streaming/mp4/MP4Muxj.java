/*
 * Holds a muxer's track type, HRV or LRV, and a started flag that the synchronized start and stop
 * set and clear. The audio, frame, SPS and PPS put methods and the setters take their arguments
 * but change none of this state, so IsStarted only reflects calls to start and stop.
 */
package veg.mediacapture.sdk.streaming.mp4;

import android.content.Context;

import java.nio.ByteBuffer;

import veg.mediacapture.sdk.MLog;

public class MP4Muxj 
{
 public static final int LOG_LEVEL = 4;
 static final String TAG = "MP4Muxj";
 static MLog Log = new MLog(TAG,LOG_LEVEL);

 public static final int MP4MUX_TYPE_HRV	= 1;
 public static final int MP4MUX_TYPE_LRV	= 2;
 boolean VERBOSE = false;

 private boolean is_started = false;

 /**
  * Defaults to HRV until the constructor stores its argument, which is not checked, so a value
  * other than 1 or 2 makes both IsHRV and IsLRV return false.
  */
 private int mtype          = MP4MUX_TYPE_HRV;
 String sSessionName        = "";
 int    nClipin             = 0;

 public MP4Muxj (int type, Context context) 
 {
  Log.v ("=>type="+type);
  mtype = type;
 }
 public boolean IsHRV()     { return mtype == MP4MUX_TYPE_HRV;   }
 public boolean IsLRV()     { return mtype == MP4MUX_TYPE_LRV;   }
 public boolean IsStarted() { return is_started; }

 public void setAudioConfig (int audio_config) {}
 public void setSamplingRate (int rate) {}

 public void SetFile (String fname) 
 {
  if (is_started)
   {

   }
 }
 public void SetMaxDuration (int duration) {}

 public int getFramesCount_in () { return 0; }
 public void pause() {}

 public synchronized void start (long pts) 
 {
  // A repeated start while already started does nothing, so the type is logged once per start/stop
  // cycle.
  if (is_started == false)
  {
    Log.v ("=>start type="+mtype);
    is_started = true;
  }
 }

 public synchronized void putSPS (ByteBuffer sps) 
 {
  if (!is_started)
   {

   }
 }
 public synchronized void putPPS (ByteBuffer pps) 
 {
  if (!is_started)
   {

   }
 }
 public void putAudio(ByteBuffer data,  long pts, long duration) 
 {
  if (!is_started)
   {

   }
 }

 public void putFrame(VideoFrame vframe) 
 {
  if (!is_started)
   {

   }
 }

 public synchronized void stop() 
 {
  // Stopping a muxer that was never started leaves the flag false and does nothing else.
  if (is_started)
  {
    is_started = false;
  }
 }
 public void stat_print() {}
}
