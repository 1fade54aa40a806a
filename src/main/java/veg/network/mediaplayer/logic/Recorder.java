/*
 * Wraps a MediaPlayer in record mode and drives it through a background RecorderWorker thread.
 * Open copies the configuration and starts the worker, which opens the player; Start begins
 * recording and playback, Stop ends recording, and Close makes the worker close the player, then
 * joins it. Player callbacks arrive at this object, which forwards each to the caller's player
 * callback and turns record notifications into RecorderCallback events. This object and the worker
 * share the configuration, the player, the finish flag and three monitors.
 */
package veg.network.mediaplayer.logic;

import android.content.Context;
import android.util.Log;

import java.nio.ByteBuffer;

import veg.mediaplayer.sdk.DebugGuard;
import veg.mediaplayer.sdk.MediaPlayer;
import veg.mediaplayer.sdk.MediaPlayer.MediaPlayerCallback;
import veg.mediaplayer.sdk.MediaPlayer.PlayerModes;
import veg.mediaplayer.sdk.MediaPlayer.PlayerNotifyCodes;
import veg.mediaplayer.sdk.MediaPlayer.PlayerRecordFlags;
import veg.mediaplayer.sdk.MediaPlayer.PlayerRecordStat;
import veg.mediaplayer.sdk.MediaPlayer.PlayerState;

//------------------------------------------------------------
// Recorder class
//------------------------------------------------------------

public class Recorder implements MediaPlayerCallback {
    private final String TAG = "Recorder(" + hashCode() + ")";

    /**
     * Events for the owner: Openned after the worker opens the player, Update about once a second
     * while it runs, Started, Stopped and Closed as recording changes, and onError with an error
     * code.
     */
    public interface RecorderCallback {
        void Openned(MediaPlayer mp);
        void Started(MediaPlayer mp);
        void Stopped(MediaPlayer mp);
        void Closed(MediaPlayer mp);
        void Update(MediaPlayer mp);
        void onError(MediaPlayer mp, long lastError);
    }

    protected transient Context               context = null;

    protected transient RecorderCallback      callbackRecorder = null;
    protected transient MediaPlayerCallback   callbackPlayer = null;

    protected MediaPlayer         recorder        = null;

    protected RecorderConfig      recorderConfig  = null;
    protected RecorderWorker      recorderWorker  = null;
    protected Thread              recorderThread  = null;

    /**
     * Monitors used for waiting: the worker notifies waitOpen after opening or after failing its
     * storage check, Status notifies waitInternalOpen once the player leaves Opening, and Close
     * notifies waitStartClose.
     */
    protected Object waitOpen         = new Object();
    protected Object waitInternalOpen = new Object();
    protected Object waitStartClose   = new Object();

    public Recorder(Context context)
    {
        if (DebugGuard.LOG) Log.v(TAG, "Recorder constructor");
        this.context = context;

        recorderConfig = new RecorderConfig ();
        recorderConfig.setRecordPath("");

        // The default flag set is PP_RECORD_NO_START; recording is begun explicitly by RecordStart
        // in Start.
        int recFlags      =  PlayerRecordFlags.forType(PlayerRecordFlags.PP_RECORD_NO_START);
        recorderConfig.setRecordFlags(recFlags);
        recorderConfig.setMode(PlayerModes.PP_MODE_RECORD);

        recorderConfig.setRecordSplitTime(0);
        recorderConfig.setRecordSplitSize(0);

        recorder = new MediaPlayer(context, false);
    }

//------------------------------------------------------------
// Close recorder
//------------------------------------------------------------
    public void Close()
    {
        // Only a running worker on a player not yet Closed is stopped: finish ends its loop after
        // the current one-second sleep, it then stops recording and closes the player, and join
        // blocks until it has. Both references are cleared in every case.
        if (recorderThread != null && recorderWorker != null && getState() != PlayerState.Closed) {
            synchronized (waitStartClose){
                waitStartClose.notifyAll();
            }
            recorderWorker.finish = true;

            // wait thread
            try {
                recorderThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            recorderThread = null;
            recorderWorker = null;

            if (DebugGuard.LOG) Log.e(TAG, "Closed.");
        }
        else {
            recorderThread = null;
            recorderWorker = null;
            if (DebugGuard.LOG) Log.e(TAG, "Already closed.");
        }
    }

//------------------------------------------------------------
// Player data callback
//------------------------------------------------------------
    @Override
    public int 	OnReceiveData  (ByteBuffer buffer, int trackno, long timeUS)
    {
        // Data goes unchanged to the caller's player callback; 0 is returned either way.
        if (callbackPlayer != null) {
            callbackPlayer.OnReceiveData(buffer, trackno, timeUS);
        }
        return 0;
    }

//------------------------------------------------------------
// Open as asyn function
//------------------------------------------------------------
    public Object Open(RecorderConfig configuration, RecorderCallback recCallback, MediaPlayerCallback playerCallback)
    {
        // A running worker is closed first, which blocks until it ends, so each Open leaves at
        // most one worker driving the player.
        if (recorderThread != null) {
            Close();
        }

        if (recorderThread == null) {

            // The configuration is copied, so later edits by the caller do not reach the recorder,
            // and its mode is forced to record; null keeps the previous configuration.
            if( configuration != null ) {
                this.recorderConfig = new RecorderConfig(configuration);
                recorderConfig.setMode(PlayerModes.PP_MODE_RECORD);
            }

            if (DebugGuard.LOG) Log.e(TAG, "Open recorder: " + recorderConfig.getConnectionUrl());

            callbackPlayer   = playerCallback;
            callbackRecorder = recCallback;
            // This object, not playerCallback, is given to the worker as the player callback, so
            // player events pass through Status and OnReceiveData before being forwarded.
            recorderWorker = new RecorderWorker(this, recCallback, this, TAG);
            recorderWorker.finish = false;
            recorderThread = new Thread(recorderWorker, "RecorderThread");
            recorderThread.start();
        }

        // The worker notifies this monitor once opening ends or the storage check fails; a caller
        // may wait on it while holding its lock.
        return waitOpen;
    }

//------------------------------------------------------------
// Start Recorder using configuration from Open
//------------------------------------------------------------
    public void Start()
    {
        // Nothing happens without a worker or while the player is Closed, Closing or Opening; if
        // already Started, recording is not restarted, otherwise it records and plays with the
        // settings from Open.
        if (recorderThread != null && recorderWorker != null && getState() != PlayerState.Closed && getState() != PlayerState.Closing && getState() != PlayerState.Opening) {
            if (DebugGuard.LOG) Log.i(TAG, "Start: " + getState());

            if(getState() != PlayerState.Started) {
                recorder.RecordStart();
                recorder.Play();
            }
        }
    }

//------------------------------------------------------------
// Start Recorder using new configuration
//------------------------------------------------------------
    public void Start(RecorderConfig configuration)
    {
        // Unlike Start(), this also refuses when Started; the five recording settings are copied
        // into the stored configuration and passed to RecordSetup before recording and playback
        // begin.
        if (recorderThread != null && recorderWorker != null && getState() != PlayerState.Closed && getState() != PlayerState.Closing && getState() != PlayerState.Opening && getState() != PlayerState.Started) {

            recorderConfig.setRecordPath     (configuration.getRecordPath());
            recorderConfig.setRecordFlags    (configuration.getRecordFlags());
            recorderConfig.setRecordSplitTime(configuration.getRecordSplitTime());
            recorderConfig.setRecordSplitSize(configuration.getRecordSplitSize());
            recorderConfig.setRecordPrefix   (configuration.getRecordPrefix());

                recorder.RecordSetup(configuration.getRecordPath(), configuration.getRecordFlags(), configuration.getRecordSplitTime(), configuration.getRecordSplitSize(), configuration.getRecordPrefix());
                recorder.RecordStart();
                recorder.Play();
        }
    }

//------------------------------------------------------------
// Status Recorder (for internal use)
//------------------------------------------------------------
    @Override
    public int Status(int arg)
    {
        // Every status goes first to the caller's player callback; any status arriving while the
        // player is neither Opening nor Closed wakes the worker waiting in its open loop.
        if (callbackPlayer != null) {
            callbackPlayer.Status(arg);
        }

        if ((recorder.getState() != PlayerState.Opening) && (recorder.getState() != PlayerState.Closed)) {
            if (DebugGuard.LOG) Log.i(TAG, "Status: " + arg + " state: " + recorder.getState());
            synchronized (waitInternalOpen) {
                waitInternalOpen.notifyAll();
            }
        }

        PlayerNotifyCodes code = PlayerNotifyCodes.forValue(arg);

        if (DebugGuard.LOG) Log.i(TAG, "Status: arg:" + arg + " code: " + code + " state: " + recorder.getState());

        switch(code) {
            case CP_RECORD_STARTED:
                if ((callbackRecorder != null)) {
                    callbackRecorder.Started(recorder);
                }
                break;

            case CP_RECORD_STOPPED:
                if ((callbackRecorder != null)) {
                    // When the player reports a non-zero last record error, onError is sent before
                    // Stopped.
                    long lastError = recorder.RecordGetStat(PlayerRecordStat.forType(PlayerRecordStat.PP_RECORD_STAT_LASTERROR));
                    if (lastError != 0) {
                        callbackRecorder.onError(recorder, lastError);
                    }
                    callbackRecorder.Stopped(recorder);
                }
                break;

            case CP_RECORD_CLOSED:
                if ((callbackRecorder != null)) {
                    callbackRecorder.Closed(recorder);
                }
                // A CP_RECORD_CLOSED notification also ends the worker's loop, which then closes
                // the player itself.
                recorderWorker.finish = true;
                break;
        }
        return 0;
    }

//------------------------------------------------------------
// Stop Recorder
//------------------------------------------------------------
    public void Stop()
    {
        // Only recording stops; the worker and open player remain, so Start can record again.
        if (recorderThread != null && recorderWorker != null && getState() != PlayerState.Closed && getState() != PlayerState.Closing && getState() != PlayerState.Opening) {

            recorder.RecordStop();
        }
    }

//------------------------------------------------------------
// Get configuration
//------------------------------------------------------------
    public RecorderConfig getConfig(){
        return recorderConfig;
    }

//------------------------------------------------------------
// Get Player object for direct access
//------------------------------------------------------------
    public MediaPlayer getPlayer(){
        return recorder;
    }

//------------------------------------------------------------
// Get state
//------------------------------------------------------------
    public PlayerState getState() {
        // With no player the state counts as Closed, so every guard here refuses to act.
        if(recorder == null) return PlayerState.Closed;
        return recorder.getState();
    }
}
