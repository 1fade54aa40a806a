/*
 * Runs one recording session on its own thread for a Recorder. It checks free space on the first
 * storage entry against RecordQuota, opens the owner's player, waits until it leaves Opening,
 * signals waitOpen and sends Openned. It then loops until finish is set or the player closes,
 * sending Update and rechecking space about once a second. On a normal exit it stops recording,
 * closes the player, sends Closed and clears finish; a space shortage stops and closes early.
 */
package veg.network.mediaplayer.logic;

import android.util.Log;

import java.util.List;

import veg.mediaplayer.sdk.DebugGuard;
import veg.mediaplayer.sdk.MediaPlayer;
import veg.mediaplayer.sdk.MediaPlayer.MediaPlayerCallback;
import veg.mediaplayer.sdk.MediaPlayer.PlayerModes;
import veg.mediaplayer.sdk.MediaPlayer.PlayerState;
import veg.network.mediaplayer.activity.MainActivity;
import veg.network.mediaplayer.util.SharedSettings;
import veg.network.mediaplayer.util.StorageDrives;

//------------------------------------------------------------
// Worker class - support thread
//------------------------------------------------------------
class RecorderWorker implements Runnable
{
    private String TAG = "Thread:";
    /**
     * Volatile because Recorder sets it from other threads, in Close and on a record-closed
     * status, while run reads it on each pass.
     */
    public volatile boolean finish = false;

    private Recorder                     owner = null;
    private Recorder.RecorderCallback    callbackRecorder = null;
    private MediaPlayer.MediaPlayerCallback  callbackPlayer = null;

    private StorageDrives stor_drives          = null;

    public RecorderWorker(Recorder _owner, Recorder.RecorderCallback _callbackRecorder, MediaPlayerCallback _callbackPlayer, String tag)
    {
        owner            = _owner;
        callbackRecorder = _callbackRecorder;
        callbackPlayer   = _callbackPlayer;

        TAG += tag;

        // Storage is looked up through the activity held in MainActivity.sMainActivity when the
        // worker is created.
        stor_drives = new StorageDrives(MainActivity.sMainActivity);
    }

    @Override
    public void run()
    {
        if (DebugGuard.LOG) Log.i(TAG, "Starting...");

        stor_drives.update_stor_space();

        List<StorageDrives.StorageInfo> storageInfos = stor_drives.get_storInfo();
        // Only the first storage entry is checked; with no entries, no quota check is made here or
        // in the loop.
        if(storageInfos.size() > 0)
        {
            StorageDrives.StorageInfo si = storageInfos.get(0);
            long rec_free = stor_drives.get_storFreeMemory(si.path);
            if (DebugGuard.LOG) Log.v(TAG, "=storinfo rec_free=" + rec_free + " si=" + si);
            // If free space is below RecordQuota, the error -2 is reported and waitOpen is
            // notified so a waiting caller wakes, and the player is never opened.
            if(rec_free < SharedSettings.getInstance().RecordQuota) {
                callbackRecorder.onError(owner.recorder, -2);
                finish = true;

                if (DebugGuard.LOG) Log.i(TAG, "Finished: " + finish + " storinfo rec_free=" + rec_free + " < RecordQuota=" + SharedSettings.getInstance().RecordQuota);

                // Signal about open
                synchronized (owner.waitOpen) {
                    owner.waitOpen.notifyAll();
                }
                return;
            }
        }

        // set configuration
        owner.recorderConfig.setMode(PlayerModes.PP_MODE_RECORD);

        if (DebugGuard.LOG) Log.i(TAG, "Trim: recpath: " + owner.recorderConfig.getRecordPath() + " pos:" + owner.recorderConfig.getRecordTrimPosStart() + ", " + owner.recorderConfig.getRecordTrimPosEnd());

        // Open stream
        owner.recorder.Open(owner.recorderConfig, callbackPlayer);

        // wait while internal open
        synchronized (owner.waitInternalOpen) {
            try {
                while (owner.recorder.getState() == PlayerState.Opening) owner.waitInternalOpen.wait(100); // a Status before this wait, or a failed open, is not missed
            } catch (InterruptedException e) {
            }
        }

        if (DebugGuard.LOG) Log.i(TAG, "Started");

        // Signal about open
        synchronized (owner.waitOpen) {
            // Callers waiting on waitOpen are released only after the player has left Opening,
            // whether it opened or not.
            owner.waitOpen.notifyAll();
        }

        if ((callbackRecorder != null)) {
            callbackRecorder.Openned(owner.recorder);
        }

        // do work
        while(!finish) {
            // Each pass sends Update, rechecks free space, sleeps one second and then reads the
            // state, so a close is noticed within about a second.
            if ((callbackRecorder != null)) {
                callbackRecorder.Update(owner.recorder);
            }

            long rec_free = 0;

            if(storageInfos.size() > 0)
            {
                StorageDrives.StorageInfo si = storageInfos.get(0);

                rec_free = stor_drives.get_storFreeMemory(si.path);
                if (DebugGuard.LOG) Log.v(TAG, "=storinfo rec_free=" + rec_free + " si=" + si);
                // A shortage during recording stops and closes the player here and returns with
                // finish left true.
                if(rec_free < SharedSettings.getInstance().RecordQuota) {
                    callbackRecorder.onError(owner.recorder, -2);
                    finish = true;

                    if (DebugGuard.LOG) Log.i(TAG, "thread Finished: " + finish + " storinfo rec_free=" + rec_free + " < RecordQuota=" + SharedSettings.getInstance().RecordQuota);

                    // stop recorder
                    owner.recorder.RecordStop();

                    if ((callbackRecorder != null)) {
                        callbackRecorder.Stopped(owner.recorder);
                    }

                    // and close full
                    owner.recorder.Close();

                    if ((callbackRecorder != null)) {
                        callbackRecorder.Closed(owner.recorder);
                    }

                    // already closed here, skip the common close below
                    return;
                }
            }

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }

            PlayerState state = owner.recorder.getState();

            // A player closed from elsewhere ends the loop with Stopped; the common path below
            // still calls RecordStop and Close on it.
            if (state == PlayerState.Closing || state == PlayerState.Closed) {
                if ((callbackRecorder != null)) {
                    callbackRecorder.Stopped(owner.recorder);
                }
                break;
            }
        }

        owner.recorder.RecordStop();

        // Close stream
        owner.recorder.Close();

        if ((callbackRecorder != null)) {
            callbackRecorder.Closed(owner.recorder);
        }

        // finish is reset to false only on this path; the early returns leave it true.
        finish = false;

        if (DebugGuard.LOG) Log.i(TAG, "Finished: " + finish);
    }
}
