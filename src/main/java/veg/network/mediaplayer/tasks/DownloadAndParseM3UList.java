/*
 * Downloads an M3U playlist in the background and adds each non-audio channel to the main
 * activity's stream list while a cancelable progress dialog is shown. The background thread parses
 * the playlist, then for each kept entry posts a shared Runnable to the UI thread and blocks until
 * that Runnable has added the channel and notified it. The `stop` flag and the task's cancelled
 * state are checked before each entry, so the Cancel button ends the loop at the next iteration.
 * Both completion paths dismiss the dialog, clear the activity's task reference and restart
 * thumbnail updates.
 */
package veg.network.mediaplayer.tasks;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import java.util.List;

import veg.network.mediaplayer.activity.MainActivity;
import veg.network.mediaplayer.dialog.ChannelInfo;
import veg.network.mediaplayer.library.R;
import veg.network.mediaplayer.util.M3U;

public class DownloadAndParseM3UList extends AsyncTask<String, Void, Boolean>
{
	static final String TAG = "DownloadAndParseM3UList";
	private MainActivity mMainActivity = null;
	private ProgressDialog mDialog = null;
	/**
	 * Set from the UI thread by Stop() and read by the background loop before each entry; it is
	 * cleared again in onPreExecute, onPostExecute and onCancelled.
	 */
	private boolean stop = false;
	/**
	 * Index into `list` of the entry the UI-thread Runnable should add next; it is written only
	 * while the background thread holds the updater's monitor.
	 */
	private int iIndex = 0;
	/**
	 * Parsed channels, shared between the background loop and the UI-thread Runnable; it is set to
	 * null when doInBackground finishes.
	 */
	private List<M3U.M3UChannel> list = null;

	public DownloadAndParseM3UList(MainActivity activity)
	{
		mMainActivity = activity;
		mDialog = new ProgressDialog(mMainActivity);
	}

	/**
	 * Only raises the flag; the loop sees it before the next entry, so an entry already handed to
	 * the UI thread is still added.
	 */
	public void Stop()
	{
		stop = true;
	}

	@Override
	protected Boolean doInBackground(String... sUrls)
	{
        // Runs on the UI thread for one entry and then wakes the background thread waiting on this
        // same object, because `this` inside run() is the Runnable.
        final Runnable updater = new Runnable()
        {
            @Override
            public void run()
            {
                if( list != null && iIndex >= 0 )
                {
                    ChannelInfo details = new ChannelInfo();

                    details.setName(list.get(iIndex).title);
                    details.setUrl(list.get(iIndex).url);
                    // Every channel added here gets the same fixed preview and channel IDs, 1 and
                    // 1L.
                    details.setPreviewID(1);
                    details.setChannelID(1L);

                    mMainActivity.addChannel(mMainActivity.getStreamsList(), details);
                }

                // The background thread holds this monitor from posting until wait() releases it,
                // so run() blocks here until the waiter is ready and the notify cannot be lost.
                synchronized(this)
                {
                    this.notify();
                }
            }
        };

		try
		{
            try
            {
                M3U m3u = new M3U();

                m3u.getDataAndParse(sUrls[0]);

                list = m3u.getChannelList();

                // The loop ends early when Stop() was called, the task was cancelled or an
                // interrupt or parse error set the flag.
                for( int i = 0; i < list.size() && !stop && !isCancelled(); ++i)
                {
                    // Only the last five characters of the URL are checked, or the whole URL if it
                    // is five characters or fewer, so a URL ending in "/song.MP3" gives ".MP3" and
                    // then ".mp3".
                    String ext = (list.get(i).url.length() > 5 ? list.get(i).url.substring(list.get(i).url.length() - 5) : list.get(i).url);

                    ext = ext.toLowerCase();

                    // Matching is by substring anywhere in those five characters; an entry
                    // matching any listed audio extension is skipped and never added.
                    if( ext.indexOf(".3ga") != -1 ||
                        ext.indexOf(".a52") != -1 ||
                        ext.indexOf(".aac") != -1 ||
                        ext.indexOf(".ac3") != -1 ||
                        ext.indexOf(".adt") != -1 ||
                        ext.indexOf(".adts") != -1 ||
                        ext.indexOf(".aif") != -1 ||
                        ext.indexOf(".aifc") != -1 ||
                        ext.indexOf(".aifc") != -1 ||
                        ext.indexOf(".aiff") != -1 ||
                        ext.indexOf(".amr") != -1 ||
                        ext.indexOf(".aob") != -1 ||
                        ext.indexOf(".ape") != -1 ||
                        ext.indexOf(".awb") != -1 ||
                        ext.indexOf(".caf") != -1 ||
                        ext.indexOf(".dts") != -1 ||
                        ext.indexOf(".flac") != -1 ||
                        ext.indexOf(".it") != -1 ||
                        ext.indexOf(".m4a") != -1 ||
                        ext.indexOf(".m4p") != -1 ||
                        ext.indexOf(".mid") != -1 ||
                        ext.indexOf(".mka") != -1 ||
                        ext.indexOf(".mlp") != -1 ||
                        ext.indexOf(".mod") != -1 ||
                        ext.indexOf(".mpa") != -1 ||
                        ext.indexOf(".mp1") != -1 ||
                        ext.indexOf(".mp2") != -1 ||
                        ext.indexOf(".mp3") != -1 ||
                        ext.indexOf(".mpc") != -1 ||
                        ext.indexOf(".mpga") != -1 ||
                        ext.indexOf(".oga") != -1 ||
                        ext.indexOf(".ogg") != -1 ||
                        ext.indexOf(".oma") != -1 ||
                        ext.indexOf(".opus") != -1 ||
                        ext.indexOf(".ra") != -1 ||
                        ext.indexOf(".ram") != -1 ||
                        ext.indexOf(".rmi") != -1 ||
                        ext.indexOf(".s3m") != -1 ||
                        ext.indexOf(".spx") != -1 ||
                        ext.indexOf(".tta") != -1 ||
                        ext.indexOf(".voc") != -1 ||
                        ext.indexOf(".vqf") != -1 ||
                        ext.indexOf(".w64") != -1 ||
                        ext.indexOf(".wav") != -1 ||
                        ext.indexOf(".wma") != -1 ||
                        ext.indexOf(".wv") != -1 ||
                        ext.indexOf(".xa") != -1 ||
                        ext.indexOf(".xm") != -1
                       ) continue;

                    synchronized(updater)
                    {
                        iIndex = i;
                        // Hands the entry to the UI thread, then wait() releases the monitor and
                        // blocks until run() has added the channel and called notify().
                        mMainActivity.runOnUiThread(updater);

                        try
                        {
                            updater.wait();
                        }
                        catch( InterruptedException e )
                        {
                            // An interrupt ends the loop at its next check instead of going on to
                            // the next entry.
                            stop = true;
                        }
                    }
                }
            }
            catch(Exception e)
            {
                Log.e(TAG, "Error m3u: " + e.getMessage());
                e.printStackTrace();
                // A download or parse failure ends processing; channels added before the failure
                // stay in the list.
                stop = true;
            }
		}
        catch( Exception e )
        {
            Log.e(TAG, "Error m3u: " + e.getMessage());
            e.printStackTrace();
        }

        // Resets the shared state so no stale list is kept after the task ends; the result is
        // always true, whether or not parsing succeeded.
        iIndex = 0;
        list = null;

		return true;
	}

	@Override
	protected void onCancelled()
	{
		super.onCancelled();
		if(mDialog.isShowing()) mDialog.dismiss();
		// Lets the activity drop its reference to this task, so a new download can be started.
		mMainActivity.resetPlayerM3UDownloadTask();
		stop = false;
		// Thumbnail updates are restarted only if the activity currently has a list.
		if( mMainActivity.getCurrentList() != null )
			mMainActivity.getCurrentList().StartThumbnailUpdate();
	}

	@Override
	protected void onPostExecute(Boolean result)
	{
		super.onPostExecute(result);
		if(mDialog.isShowing()) mDialog.dismiss();
		mMainActivity.resetPlayerM3UDownloadTask();
		stop = false;
		if( mMainActivity.getCurrentList() != null )
			mMainActivity.getCurrentList().StartThumbnailUpdate();
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
		mDialog.setMessage(mMainActivity.getResources().getString(R.string.download_streams_message));
		// Back and outside taps cannot close the dialog, so its Cancel button is the only way to
		// stop the download from the dialog.
		mDialog.setCancelable(false);
		mDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mMainActivity.getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Sets the flag rather than cancelling the AsyncTask, so doInBackground finishes
				// and onPostExecute still runs the cleanup.
				Stop();
				dialog.dismiss();
			}
		});
		mDialog.show();
		// Clears any flag left set by an earlier run before the background work starts.
		stop = false;
	}

}
