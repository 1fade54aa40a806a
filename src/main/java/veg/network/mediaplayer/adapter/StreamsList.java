/*
 * Lists network streams from the channel database as grid rows and fills in their thumbnails in
 * the background. Refresh rebuilds itemList under its lock, applies the name filter, adds per-URL
 * playback data from the item-info database, sorts, and then restarts thumbnail extraction.
 * ExtractLinkThumbs runs one task per pool thread. Each task walks the row indices outward from
 * the visible range and calls update, which uses a cached PNG or opens a Thumbnailer, stores the
 * result back, and posts a redraw to the main thread. Workers and the UI thread share itemList,
 * guarded by synchronized(itemList), and a volatile finish flag that stop sets. Start and Refresh
 * always stop the current extractor before creating a new one.
 */
package veg.network.mediaplayer.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;

import veg.mediaplayer.sdk.Thumbnailer;
import veg.mediaplayer.sdk.ThumbnailerConfig;
import veg.network.mediaplayer.activity.MainActivity;
import veg.network.mediaplayer.controllers.NetworkStreamsController;
import veg.network.mediaplayer.data.GridData;
import veg.network.mediaplayer.data.StreamItem;
import veg.network.mediaplayer.database.ChannelListDatabaseHelper;
import veg.network.mediaplayer.database.ItemInfoDatabaseHelper;
import veg.network.mediaplayer.dialog.ChannelInfo;
import veg.network.mediaplayer.library.R;
import veg.network.mediaplayer.util.ShadowImage;
import veg.network.mediaplayer.util.SharedSettings;
import veg.network.mediaplayer.util.ThreadPool;

public class StreamsList extends GridAdapter {

    static final String TAG = "StreamsList";
    // For sorting, thumbnails, etc
    private NetworkStreamsController mNetworkStreamsController = NetworkStreamsController.getInstance();
    private Context context=null;
    /**
     * Holds the stream rows that Refresh reads; AddItem, UpdateItem and DeleteItem write to it.
     */
    private ChannelListDatabaseHelper dbChannelList = null;
	/**
	 * Holds per-URL data keyed by url: the cached thumbnail PNG, additional info text, resolution,
	 * last playback time and selections. Refresh and the workers read it, and the workers write
	 * extracted thumbnails back to it.
	 */
	private ItemInfoDatabaseHelper dbItemInfo = null;

    /**
     * Placeholder drawables that Draw shows. They are built once in the constructor and shared by
     * every row.
     */
    private veg.network.mediaplayer.util.ShadowImage drawableAudioBlank = null;
    private veg.network.mediaplayer.util.ShadowImage drawableBlank = null;

    /**
     * Starts out in dp. The constructor overwrites these fields with pixel values, so they must be
     * converted exactly once, before the ShadowImage objects are built.
     */
    private float shadowRadius = 1;
    private PointF shadowDirection = new PointF(1,1);

    // Thumbnail size in dp, converted to pixels in the constructor.
    private float thumbWidth = 96.0f;
    private float thumbHeight = 72.0f;

    public StreamsList(Context context, ChannelListDatabaseHelper dbChannelList_, ItemInfoDatabaseHelper dbItemInfo_, GridAdapterCallback cb_, ViewGroup grid_view_) {
        super(context, cb_, grid_view_);

        this.context = context;
        dbChannelList = dbChannelList_;
        dbItemInfo = dbItemInfo_;

		// Conversion must come before the ShadowImage constructions below, because those take
		// these fields as pixel sizes.
		this.thumbWidth = pxFromDp(this.thumbWidth);
		this.thumbHeight = pxFromDp(this.thumbHeight);
		// set() changes the same PointF instance in place, and both placeholders then receive that
		// instance.
		this.shadowDirection.set(pxFromDp(this.shadowDirection.x), pxFromDp(this.shadowDirection.y));
		this.shadowRadius = pxFromDp(this.shadowRadius);

        // The placeholder bitmaps are decoded once per adapter, not once per row.
        drawableAudioBlank = new ShadowImage(
				this.mContext.getResources(),
                BitmapFactory.decodeResource(context.getResources(), R.drawable.blank_audio),
                this.thumbWidth,
                this.thumbHeight,
                shadowDirection,
                shadowRadius);
        drawableBlank = new ShadowImage(
				this.mContext.getResources(),
                BitmapFactory.decodeResource(context.getResources(), R.drawable.blank_stream),
                this.thumbWidth,
                this.thumbHeight,
                shadowDirection,
                shadowRadius);
    }

	@Override
	public boolean Refresh() {
		// Holding the itemList lock keeps workers, which lock it in update, from reading rows
		// while the list is being cleared and refilled. Close first sets finish on any running
		// extractor.
		synchronized (itemList) {
			Close();
			// Only the row name is lowercased, and the filter is used exactly as given with
			// contains. A null filter keeps every row. For example, filter "cam" keeps "Front
			// Cam", because "front cam" contains "cam". When a filter is set, a row with a null
			// name is dropped.
			String item_filter = this.getQuery();

			this.clearList();

			// Reads only the rows stored under the controller's current item tag.
			Cursor cursor = dbChannelList.readChannelForPresentation(mNetworkStreamsController.getItemTag());
			while (cursor.moveToNext()) {

	    		boolean use = true;
	    		GridData item = new StreamItem(
						cursor.getString(cursor.getColumnIndexOrThrow("name")),
	    				cursor.getString(cursor.getColumnIndexOrThrow("url")),
						cursor.getString(cursor.getColumnIndexOrThrow("user")),
						cursor.getString(cursor.getColumnIndexOrThrow("password")),
						cursor.getInt(cursor.getColumnIndexOrThrow("id")),
						cursor.getInt(cursor.getColumnIndexOrThrow("image_url")),
						cursor.getString(cursor.getColumnIndexOrThrow("image_url_str")));

           		// The user and password columns are assigned again after the constructor call,
           		// alongside the columns the constructor does not take.
           		item.user = cursor.getString(cursor.getColumnIndexOrThrow("user"));
           		item.password = cursor.getString(cursor.getColumnIndexOrThrow("password"));
				item.vendor = cursor.getString(cursor.getColumnIndexOrThrow("vendor"));
				item.model = cursor.getString(cursor.getColumnIndexOrThrow("model"));
				item.camerachannel = cursor.getString(cursor.getColumnIndexOrThrow("camerachannel"));
				item.host = cursor.getString(cursor.getColumnIndexOrThrow("host"));
				item.port = cursor.getInt(cursor.getColumnIndexOrThrow("port"));
               if (item_filter != null) {	// TODO: simplify condition
                   String strNameLoweCase = item.name == null ? null : item.name.toLowerCase();
                   if (strNameLoweCase == null || !strNameLoweCase.contains(item_filter)) {
                       use = false;
                   }
               }
	    		if (use) {
	    			// Each of these lookups is keyed by url, so rows that share a url get the same
	    			// stored values.
	    			item.lastTimePlayback = this.dbItemInfo.getItemLastTimePlayback(item.url);
	    			item.fileResolution = this.dbItemInfo.getItemResolution(item.url);

	    			// Passes the index 0, 1 or 2 to getItemSelectedV, and the results go into
	    			// selectR, selectA and selectS respectively.
	    			item.selectR = this.dbItemInfo.getItemSelectedV(item.url, 0);
	    			item.selectA = this.dbItemInfo.getItemSelectedV(item.url, 1);
	    			item.selectS = this.dbItemInfo.getItemSelectedV(item.url, 2);

					// Stored additional info, when there is any, is parsed into the row's fields
					// before the row is added.
					ItemInfoDatabaseHelper.ItemInfo itemInfo = this.dbItemInfo.getItemInfo(item.url, item.lastModified);
					if (itemInfo != null && itemInfo.additional_info != null)
						item.parseAdditionalInfo(itemInfo.additional_info);

                   itemList.add(item);
	    		}
			}
			cursor.close();
		}

		// Sorting runs after the lock is released. Extraction is restarted only once the list is
		// complete, so workers index the final order.
		Sort();

        StartThumbnailUpdate();

		return true;
	}

	/**
	 * This list has no loading step and no back navigation from a selected item, so these hooks
	 * report false.
	 */
	@Override
	public boolean Load() {
		return false;
	}

	@Override
	public boolean GoBackFromSelectedItem() {
		return false;
	}

	@Override
	public boolean IsCanBackFromSelectedItem() {
		return false;
	}

    @Override
	public boolean Draw(Context context, View convertView, GridData.ContentType type, float fWidth, float fHeight, float radius, PointF direction) {
		ImageView imageView = (ImageView)convertView.findViewById(R.id.document_item);
        imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        if (type == GridData.ContentType.Audio)
            imageView.setImageDrawable(drawableAudioBlank);
        else {
            imageView.setImageDrawable(drawableBlank);
        }
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setVisibility(View.VISIBLE);

        // The second image view is hidden, so only the placeholder is visible in this cell.
        ImageView imageView_ = (ImageView)convertView.findViewById(R.id.document_item2);
		imageView_.setVisibility(View.GONE);

		return true;
	}

    /**
     * Background thumbnail extraction for itemList. start() queues one createTask runnable per
     * thread on its own ThreadPool. stop() sets finish and closes the pool. Workers read the
     * GridView's visible range only through the main-thread handler, and they claim rows through
     * update_state under the itemList lock.
     */
    class ExtractLinkThumbs {
        /**
         * The thread count.
         */
        private int nThreadCount = 0;
        /**
         * Counts tasks currently inside run(). It is incremented on entry and decremented on every
         * exit path. RefreshThumbnailUpdate replaces the extractor only when this count is 0 or
         * below.
         */
        private final AtomicInteger nWorkedThreadCount = new AtomicInteger();
        /**
         * The service for process messages.
         */
        private ThreadPool threadPool = null;
        /**
         * Stop thread.
         */
        private volatile boolean finish = false;
        /**
         * All GridView access is posted through this handler because the view may only be touched
         * on the main thread.
         */
        private Handler mainUiHandler = new Handler(mContext.getMainLooper());
        private Runnable runnableUIUpdate = new Runnable() {
            public void run() {
				notifyDataSetChanged();
            }
        };
        /**
         * Set on the main thread by isVisibleChanged. stopVisible is used as an exclusive bound
         * and is extended one past the last visible position when a row exists there. For example,
         * with first 4, last 9 and 20 rows, the bounds are 4 and 10, so the loop from 4 to 9
         * covers the screen. With last 19, stopVisible stays 19, and row 19 falls to the "after"
         * loop.
         */
        private int startVisible = 0;
        private int stopVisible = 0;
        /**
         * Builds the worker body for task taskID. It makes a first walk that uses only cached
         * thumbnails, plus probes of rows whose FPS is "0". It then makes repeated walks that
         * extract thumbnails, starting over from the visible range whenever the first visible
         * position changes.
         */
        private Runnable createTask(final int taskID) {

            return new Runnable() {
                public void run() {
                    // Counted before anything else, so a refresh sees this task as busy as soon as
                    // it starts.
                    nWorkedThreadCount.incrementAndGet();
                    isVisibleChanged();
                    boolean bVisiblePos = true;

                    //Trying to start from the other end.
                    // 0, 2... | 1,3..
                    if (taskID%2==0)
                        bVisiblePos=true;
                    else
                        bVisiblePos=false;

                    // draw or update visible thumbnails For first thread approach only.
                    for (int i = startVisible; i < stopVisible && !finish; i++) {
                        // first_walk true and always false: a row with no cached thumbnail and a
                        // known resolution is given up here instead of being opened.
                        update(i, taskID, true, false);
                    }
                    if (!finish) {
                        // we draw or update thumbnails after the visible. For first thread approach only.
                        if (bVisiblePos) {
                            for (int i = stopVisible; i < itemList.size() && !finish; i++) {
                                update(i, taskID, true, false);
                            }
                            // This loop starts at startVisible inclusive, so that row is visited
                            // again. update returns at once for rows whose state is no longer
                            // none.
                            for (int i = startVisible; i >= 0 && !finish; i--) {
                                update(i, taskID, true, false);
                            }
                        } else {
                            // draw or update before visible thumbnails. For first thread approach only.
                            for (int i = startVisible; i >= 0 && !finish; i--) {
                                update(i, taskID, true, false);
                            }
                            // we draw or update thumbnails after the visible. For first thread approach only.
                            for (int i = stopVisible; i < itemList.size() && !finish; i++) {
                                update(i, taskID, true, false);
                            }
                        }
                        // True when the visible start moved during a pass. The do-while then
                        // restarts from the new visible range, so newly shown rows come first.
                        boolean bVisibleAfter = false;
                        do {
                            // draw or update visible thumbnails in a split screen mode as possible.
                            for (int i = startVisible; i < stopVisible && !finish; i++) {
                                // always is true only when both settings are on. In that case
                                // visible rows are re-extracted without the cache, even if they
                                // were already drawn; only rows still updating are skipped.
                                update(i, taskID, false, SharedSettings.getInstance().showThumbnails&&
                                        SharedSettings.getInstance().thumbnailAlwaysUpdateWhenVisible);
                                // Each check blocks this worker until the main thread has read the
                                // GridView positions, once per processed row.
                                bVisibleAfter = isVisibleChanged();
                                if (bVisibleAfter) {
                                    break;
                                }
                            }
                            if (finish) {
                                // Every return path decrements the counter. Otherwise
                                // RefreshThumbnailUpdate would never see the workers as finished.
                                nWorkedThreadCount.decrementAndGet();
                                return;
                            }
                            if (!bVisibleAfter) {

                                // Drawing after visible elements.
                                if (bVisiblePos) {
                                    for (int i = stopVisible; i < itemList.size() && !finish; i++) {
                                        update(i, taskID, false, false);
                                        bVisibleAfter = isVisibleChanged();
                                        if (bVisibleAfter) {
                                            break;
                                        }
                                    }
                                    if (finish) {
                                        nWorkedThreadCount.decrementAndGet();
                                        return;
                                    }
                                    if (bVisibleAfter) {
                                        // continue jumps to the while condition, which is true
                                        // here, so the pass restarts from the visible range.
                                        continue;
                                    }
                                    // drawing before visible elements
                                    for (int i = startVisible; i >= 0 && !finish; i--) {
                                        update(i, taskID, false, false);
                                        bVisibleAfter = isVisibleChanged();
                                        if (bVisibleAfter) {
                                            break;
                                        }
                                    }
                                    if (finish) {
                                        nWorkedThreadCount.decrementAndGet();
                                        return;
                                    }
                                } else {
                                    // drawing before visible elements
                                    for (int i = startVisible; i >= 0 && !finish; i--) {
                                        update(i, taskID, false, false);
                                        bVisibleAfter = isVisibleChanged();
                                        if (bVisibleAfter) {
                                            break;
                                        }
                                    }
                                    if (finish) {
                                        nWorkedThreadCount.decrementAndGet();
                                        return;
                                    }
                                    if (!bVisibleAfter) {
                                        // Drawing after visible elements.
                                        for (int i = stopVisible; i < itemList.size() && !finish; i++) {
                                            update(i, taskID, false, false);
                                            bVisibleAfter = isVisibleChanged();
                                            if (bVisibleAfter) {
                                                break;
                                            }
                                        }
                                        if (finish) {
                                            nWorkedThreadCount.decrementAndGet();
                                            return;
                                        }
                                    }
                                }
                            }

                        } while (!finish && bVisibleAfter);
                    }

                    nWorkedThreadCount.decrementAndGet();
                }
            };
        }

        // We check is visible changed.
        private boolean isVisibleChanged() {
            // Reports only whether the first visible position changed. If only the last position
            // changes, the updated bounds are stored but false is returned. For example, a start
            // that moves from 4 to 8 returns true.
            final int old_start_pos = startVisible;
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    GridView list_view = (GridView) getAdapterList();
                    startVisible = list_view.getFirstVisiblePosition();
                    stopVisible = list_view.getLastVisiblePosition();
                    if (stopVisible + 1 < itemList.size())
                        stopVisible++;
                    // this is the posted runnable. The worker holds that monitor while posting and
                    // releases it only inside wait(), so this notify cannot run before the worker
                    // is waiting.
                    synchronized (this) {
                        this.notify();
                    }
                }
            };

            synchronized (runnable) {
                mainUiHandler.post(runnable);
                try {
                    // If the worker is interrupted, the wait ends quietly and the comparison uses
                    // whatever bounds were stored at that point.
                    runnable.wait();
                } catch (final InterruptedException e) {
                }
            }
            if (old_start_pos != startVisible)
                return true;
            else
                return false;
        }


        /**
         * Rebinds the on-screen view of _cur_row, if it is currently visible, and blocks until the
         * main thread is done. The wait/notify pairing is the same as in isVisibleChanged. Rows
         * are matched by identity, not by equals.
         */
        private void synchroUpdateItemUI(final int i, final GridData _cur_row) {
            final GridData cur_row = _cur_row;
            Runnable runnable = new Runnable() {
                public void run() {
                    GridView list_view = (GridView) getAdapterList();
                    int start = list_view.getFirstVisiblePosition();
                    int stop = list_view.getLastVisiblePosition();
                    for (int iV = start; iV <= stop; iV++) {
                        Object visible_row = list_view.getItemAtPosition(iV);
                        if (cur_row == visible_row) {
                            // Child views are numbered from the first visible position. For
                            // example, a match at position 6 with first position 4 is child 2.
                            int index = iV - start;
                            final View view = list_view.getChildAt(index);
                            // Calling getView with the existing child view makes the adapter
                            // rebind that view in place rather than building a new one.
                            list_view.getAdapter().getView(iV, view, list_view);
                            break;
                        }
                    }
                    synchronized (this) {
                        this.notify();
                    }
                }
            };

            synchronized (runnable) {
                mainUiHandler.post(runnable);
                try {
                    runnable.wait();
                } catch (InterruptedException e) {
                }
            }
        }

        /**
         * We draw or update thumbnails
         */
        private void update(int i, int taskID, boolean first_walk, boolean always) {
            GridData cur_row = null;
            boolean is_video_resolution_precished = false;
            synchronized (itemList) {
                try {
                    // If the list shrank and i is past its end, cur_row stays null and the checks
                    // below return.
                    cur_row = itemList.get(i);
                } catch (IndexOutOfBoundsException e) {
                }
                if (finish)
                    return;
                if (cur_row != null)
                    is_video_resolution_precished = !cur_row.fileFPS.equals("0");
                // Returns for any of these: no row; already claimed or finished, unless forced;
                // still updating even when forced; already drawn, unless forced; audio-only; or,
                // with is_image_persistent, an image file is present and the FPS is known, unless
                // forced.
                if (cur_row == null || (cur_row.update_state != GridData.UpdateState.none&&!always) ||
						 (cur_row.update_state == GridData.UpdateState.updating && always) || (cur_row.draw != null&&!always) || cur_row.is_audio_only ||
                        (is_image_persistent && cur_row.image_file != null && !cur_row.image_file.isEmpty() && is_video_resolution_precished && !always))
                    return;
                if (finish)
                    return;
                // Setting the state to updating under the lock is what claims the row. Other
                // workers see a state other than none and skip it.
                cur_row.update_state = GridData.UpdateState.updating;
				cur_row.thumbnailer = new Thumbnailer(context);
                if (cur_row == null || cur_row.thumbnailer == null) {
                    if (cur_row != null) {
						cur_row.Destroy();
                    }
                    return;
                }
            }

            Bitmap thumb_bmp = null;
            try {
                byte[] thumbnailCachedBuffer = null;
				// The cache is read outside the lock. While the state is updating, no other worker
				// touches this row.
				ItemInfoDatabaseHelper.ItemInfo itemInfo = dbItemInfo.getItemInfo(cur_row.url, cur_row.lastModified);
                boolean need_update_video_resolution = !is_video_resolution_precished;
                // A forced update ignores the cached info entirely and always goes on to
                // extraction.
                if (itemInfo!=null&&!always){
                    thumbnailCachedBuffer = itemInfo.thumb_img1;
					if (thumbnailCachedBuffer != null) {
						ByteArrayInputStream fin = new ByteArrayInputStream(thumbnailCachedBuffer);
						thumb_bmp = BitmapFactory.decodeStream(fin);
						try {
							if (fin != null)
								fin.close();
						} catch (IOException i_ex) {
						}
					}
					cur_row.lastViewedPosition = itemInfo.last_viewed_position;
					cur_row.flags = itemInfo.flags;
					cur_row.lastTimePlayback = itemInfo.last_time_playback;

                    if (itemInfo.additional_info!=null&&!itemInfo.additional_info.isEmpty()) {
                        long resolution_old = cur_row.fileResolution;
                        cur_row.parseAdditionalInfo(itemInfo.additional_info);
                        // The resolution is written back to the database only when parsing changed
                        // it.
                        if (resolution_old != cur_row.fileResolution) {
							dbItemInfo.setItemResolution(cur_row.url, cur_row.fileResolution);
                        }
                        // After parsing, the stored info alone decides whether the stream still
                        // has to be probed: it does only when the FPS is still "0".
                        if (cur_row.fileFPS.equals("0")) {
                            need_update_video_resolution = true;
                        } else {
                            need_update_video_resolution = false;
                        }
                    }
                }

                // If just show visible/check persistance and skip this.
                if (first_walk&&!always) {
                    // With no cached bitmap and a known resolution, the first walk gives up the
                    // row. The Thumbnailer is released without having been opened.
                    if (thumb_bmp == null && !need_update_video_resolution) {
                        synchronized (itemList) {
							cur_row.thumbnailer = null;
							cur_row.Destroy();
                        }
                        return;
                    }
                }
                // A cached bitmap with a known resolution needs no extraction, so control goes
                // straight to building the drawable.
                if (thumb_bmp!=null&&!need_update_video_resolution){
                }
                else {
                    ByteArrayOutputStream out = null;
                    synchronized (itemList) {
                        if (finish) {
							cur_row.thumbnailer = null;
							cur_row.Destroy();
                            return;
                        }
                    }
                    if (cur_row != null && cur_row.thumbnailer != null)
                    {
                        thumb_bmp = null;
                        // The row is shown as loading, and redrawn synchronously, before the
                        // blocking open.
                        cur_row.isLoading = true;
                        synchroUpdateItemUI(i, cur_row);
                        ThumbnailerConfig config = new ThumbnailerConfig();
                        Object openFinished=null;
                        config.setConnectionUrl(cur_row.url);
                        // The output size is 240x240 when MainActivity.isMediaPlayerPlus is true,
                        // and 192x144 otherwise.
                        if (MainActivity.isMediaPlayerPlus(MainActivity.sMainActivity)) {
                            config.setOutWidth(240);
                            config.setOutHeight(240);
                        }
                        else {
                            config.setOutWidth(192);
                            config.setOutHeight(144);
                        }
                        synchronized (itemList) {
                            if (cur_row==null||cur_row.thumbnailer == null){
                            }
                            else
                            {
                                // Open is called under the lock. It returns an object whose
                                // monitor the worker waits on until the open finishes.
                                openFinished = cur_row.thumbnailer.Open(config);
                            }
                        }

                        // Waiting for thumb finished.
                        if (openFinished!=null) {
                            // wait() needs the monitor of openFinished, so it is called inside a
                            // block synchronized on that object.
                            synchronized (openFinished) {
                                try {
                                    openFinished.wait();
                                } catch (InterruptedException e) {
                                }
                                openFinished = null;
                            }
                        }
                    }

                    // A thumbnailer that was cleared while waiting means the attempt is dropped:
                    // the loading state is reset and the row is released.
                    if (cur_row == null || cur_row.thumbnailer == null) {
                        if (cur_row != null && cur_row.thumbnailer != null) {
							cur_row.thumbnailer.Close();
							cur_row.thumbnailer = null;
                        }
                        if (cur_row != null) {
                            cur_row.isLoading = false;
                            synchroUpdateItemUI(i, cur_row);
                            synchronized (itemList) {
								cur_row.Destroy();
                            }
                        }
                        return;
                    } else {
                        // Anything other than the Opened state is treated as a failed open: the
                        // loading mark is cleared, the row is released, and the thumbnailer is
                        // closed.
                        if (cur_row.thumbnailer.getState() != Thumbnailer.ThumbnailerState.Opened) {
                            cur_row.isLoading = false;
                            synchroUpdateItemUI(i, cur_row);
                            synchronized (itemList) {
								cur_row.Destroy();
                            }
							cur_row.thumbnailer.Close();
							cur_row.thumbnailer = null;
                            return;
                        }
                    }
                    // The frame and the info string are read before Close, because the thumbnailer
                    // is discarded right afterwards.
                    Thumbnailer.ThumbnailFrame frame = cur_row.thumbnailer.getFrame();

                    String strInfo = cur_row.thumbnailer.getInfo();
                    cur_row.isLoading = false;
                    synchroUpdateItemUI(i, cur_row);
					cur_row.thumbnailer.Close();
					cur_row.thumbnailer = null;
                    if (finish) {
                        synchronized (itemList) {
							cur_row.Destroy();
                        }
                        return;
                    }
                    if (frame==null||frame.getData()==null)
                    {
                        // Thumbs not available for this URL.
                        boolean is_audio_new = cur_row.is_audio_only;
                        synchronized (itemList) {
                            cur_row.update_state = GridData.UpdateState.update;
                            ItemInfoDatabaseHelper.ItemInfo itemInfoNew = dbItemInfo.new ItemInfo();
                            itemInfoNew.url = cur_row.url;
                            itemInfoNew.last_modify_date = cur_row.lastModified;
                            itemInfoNew.additional_info = strInfo;
                            itemInfoNew.last_time_playback = cur_row.lastTimePlayback;
                            itemInfoNew.resolution = cur_row.fileResolution;
                            if (cur_row.url != null && !cur_row.url.isEmpty() && cur_row.url.lastIndexOf("/") > 0) {
                                String parent_folder = cur_row.url.substring(0, cur_row.url.lastIndexOf("/"));
                                if (parent_folder != null && !parent_folder.isEmpty()) {
                                    itemInfoNew.folder_path_hash = parent_folder.hashCode();
                                }
                            }
							dbItemInfo.updateOrAddInfo(itemInfoNew);
                            if (itemInfoNew.additional_info!=null&&!itemInfoNew.additional_info.isEmpty()) {
                                long resolution_old_1 = cur_row.fileResolution;
                                cur_row.parseAdditionalInfo(itemInfoNew.additional_info);
                                if (resolution_old_1 != cur_row.fileResolution) {
									dbItemInfo.setItemResolution(cur_row.url, cur_row.fileResolution);
                                }
                                if (cur_row.fileFPS.equals("0")) {
                                }
                            }
                        }
                        if (is_audio_new!=cur_row.is_audio_only)
                        {
                            final GridData cur_row_2 = cur_row;
                            Runnable runnable = new Runnable() {
                                public void run() {
                                    GridView list_view = (GridView) getAdapterList();
                                    int start = list_view.getFirstVisiblePosition();
                                    int stop = list_view.getLastVisiblePosition();
                                    for (int iV = start; iV <= stop; iV++) {
                                        Object visible_row = list_view.getItemAtPosition(iV);
                                        if (cur_row_2 == visible_row) {
                                            int index = iV - start;
                                            final View view = list_view.getChildAt(index);
                                            list_view.getAdapter().getView(iV, view, list_view);
                                            break;
                                        }
                                    }
                                }
                            };
                            mainUiHandler.removeCallbacks(runnable);
                            mainUiHandler.post(runnable);
                        }
                        // The state was already set to update above, so the final state update is
                        // not needed on this path.
                        return;
                    }
                    if (finish) {
                        synchronized (itemList) {
							cur_row.Destroy();
                        }
                        return;
                    }

                    ((Buffer)frame.getData()).rewind();

                    thumb_bmp = Bitmap.createBitmap(frame.getWidth(), frame.getHeight(), Bitmap.Config.ARGB_8888);

                    if (thumb_bmp != null)
                        thumb_bmp.copyPixelsFromBuffer(frame.getData());

                    out = new ByteArrayOutputStream();
                    // The frame is stored as PNG in thumb_img1. Later calls decode that cache
                    // instead of opening the stream again. The quality argument has no effect for
                    // PNG.
                    thumb_bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                    ItemInfoDatabaseHelper.ItemInfo infoItem = dbItemInfo.new ItemInfo();
                    infoItem.url = cur_row.url;
                    infoItem.thumb_width = frame.getWidth();
                    infoItem.thumb_height = frame.getHeight();
                    infoItem.thumb_img1 = out.toByteArray();
					infoItem.last_modify_date = cur_row.lastModified;
					infoItem.additional_info = strInfo;
					infoItem.last_time_playback = cur_row.lastTimePlayback;
					infoItem.resolution = cur_row.fileResolution;
					dbItemInfo.updateOrAddInfo(infoItem);
                    try {
                        if (out != null)
                            out.close();
                    } catch (IOException i_ex) {
                    }
                    // The info is parsed after it is saved, and the resolution column is updated
                    // only if parsing changed it.
                    long resolution_old_1 = cur_row.fileResolution;
                    cur_row.parseAdditionalInfo(infoItem.additional_info);
                    if (resolution_old_1 != cur_row.fileResolution) {
						dbItemInfo.setItemResolution(cur_row.url, cur_row.fileResolution);
                    }
                }
                // When stopping, the row is released and the bitmap is recycled instead of being
                // drawn.
                if (finish) {
                    synchronized (itemList) {
						cur_row.Destroy();
                    }

                    if (thumb_bmp != null) {
                        thumb_bmp.recycle();
                        thumb_bmp = null;
                    }
                    return;
                }
                if (thumb_bmp != null) {
                    // Thumbnails use a fixed 96x72 dp box with a 3 dp shadow offset and a 2 dp
                    // radius, which differ from the placeholders' 1 dp values.
                    cur_row.draw = new ShadowImage(mContext.getResources(), thumb_bmp, pxFromDp(96.0f), pxFromDp(72.0f), new PointF(pxFromDp(3.0f), pxFromDp(3.0f)), pxFromDp(2.0f));
                    cur_row.isUpdate = true;
					cur_row.thumbnailer = null;
					final GridData cur_row_2 = cur_row;
                    Runnable runnable = new Runnable() {
                        public void run() {
                            GridView list_view = (GridView) getAdapterList();
                            int start = list_view.getFirstVisiblePosition();
                            int stop = list_view.getLastVisiblePosition();
                            for (int iV = start; iV <= stop; iV++) {
                                Object visible_row = list_view.getItemAtPosition(iV);
                                if (cur_row_2 == visible_row) {
                                    int index = iV - start;
                                    final View view = list_view.getChildAt(index);
                                    list_view.getAdapter().getView(iV, view, list_view);
                                    break;
                                }
                            }
                        }
                    };
                    mainUiHandler.removeCallbacks(runnable);
                    mainUiHandler.post(runnable);

                    thumb_bmp.recycle();
                    thumb_bmp = null;
                }
                if (finish) {
                    return;
                }
                // Do not occupy this section all the time and in all threads.
                Thread.sleep(1);
            } catch (InterruptedException e) {
                // Within this try, only Thread.sleep throws InterruptedException. The waits above
                // catch their own interrupts.
                synchronized (itemList) {
					cur_row.Destroy();
                }
                thumb_bmp = null;
                return;
            }

            // Reached after a row is drawn or skipped as cached: the row is marked update so no
            // later walk claims it unless forced.
            synchronized (itemList) {
                cur_row.update_state = GridData.UpdateState.update;
            }
        }

        /**
         * Start extracting thumbnails.
         */
        public void start(int nThreadCount) {
            if (threadPool != null || nThreadCount < 1)
                return;
            finish = false;
            this.nThreadCount = nThreadCount;
            if (threadPool == null)
                threadPool = new ThreadPool(nThreadCount);

            for (int i = 0; i < nThreadCount; i++)
                threadPool.runTask(createTask(i));
        }

        /**
         * Stop extracting thumbnails.
         */

        public void stop() {
            if (threadPool != null) {
                // finish is set before the pool is closed, so worker loops and update see the flag
                // and return.
                finish = true;
                threadPool.close();
                threadPool = null;
            }
        }
    }

	@Override
    public boolean Close() {
    	if (linkExtractor != null) {
    		linkExtractor.stop();
    		linkExtractor = null;
    	}
        return false;
    }

	@Override
	public boolean AddItem(ChannelInfo info){
		// The row is added to the database first; -1 means it was not added, and the list is left
		// unchanged. The new row is appended without sorting, and true is returned either way.
		long id = dbChannelList.addChannel(mNetworkStreamsController.getItemTag(), info);
		if (id!=-1)
		{
			itemList.add(new StreamItem(id, info));
			notifyDataSetChanged();
		}
		return true;
	}

    @Override
    public boolean isItemExistByUrl(String url) {
        // Compares each row's url with equals, so the match is exact and case-sensitive.
        for (GridData data: itemList){
            if (data.url.equals(url)) {
                return true;
            }
        }
        return false;
    }

	@Override
	public boolean UpdateItem(long id, ChannelInfo info) {
        boolean result=false;
        GridData data=getItem(id);

        if (data!=null){
            data.name = info.getName();
            data.url = info.getUrl();
            data.user = info.getUsername();
            data.password = info.getPassword();
            data.image = info.getPreviewID();
            data.host = info.getHost();
            data.port = info.getPort();
            data.model = info.getModel();
            data.vendor = info.getVendor();
            data.camerachannel = info.getCameraChannel();
            data.channel_id=info.getChannelID();
            if (info.getImageFile()!=null&&!info.getImageFile().isEmpty()){
                data.image_file = info.getImageFile();
            }

            dbChannelList.updateChannel(data);

            notifyDataSetChanged();
            result=true;
        }
		return result;
	}

	@Override
	public boolean DeleteItem(GridData data) {
		// Deleting by row object is not supported here and reports false.
		return false;
	}

    @Override
	public boolean DeleteItem(long id){
		dbChannelList.deleteChannel(id);
		for (GridData data: itemList) {
			if (data != null && data.id == id) {
				if (data.image_file!=null&&data.image_file.length()>0)
				{
					File temp_file = new File(data.image_file);
					if (temp_file.exists())
						temp_file.delete();
				}
				this.dbItemInfo.setDeleteUrl(data.url);
				itemList.remove(data);
				break;
			}
		}
		notifyDataSetChanged();
		return true;
	}

	@Override
	public int RenameItem(GridData data, String new_item_name){
		return 0;
	}

	@Override
	public boolean SelectItem(GridData data) {
		// Records the selection and invalidates the data set, so the grid rebuilds every cell to
		// show the new selection.
		super.set_sel(data);
		notifyDataSetInvalidated();
		return true;
	}

	@Override
	public boolean SelectItem(long id){
		return false;
	}


    /**
     * Current extractor. It is replaced by Start and Refresh, and nulled by StopThumbnailUpdate
     * and Close.
     */
    private ExtractLinkThumbs linkExtractor = null;
	/**
	 * True as initialized. In update, it lets rows with an image file and a known FPS be skipped.
	 */
	private boolean is_image_persistent=true;

    @Override
    public boolean RefreshThumbnailUpdate(){
    	showThumbnails = SharedSettings.getInstance().showThumbnails;
    	// A new extractor is started only when none exists or when none of its workers is still
    	// running. This keeps a refresh from stacking a second pool on top of one that is still
    	// busy. The old extractor, its workers done, is stopped first, so its pool's threads end.
    	if (!mNetworkStreamsController.isSelectedTabBroadcasts()&&showThumbnails&&(linkExtractor==null||linkExtractor.nWorkedThreadCount.get()<=0)) {
    		// The thread count is clamped to at most 20; a count below 1 starts nothing. For
    		// example, a setting of 25 runs 20 tasks.
    		int nThreadCount=SharedSettings.getInstance().thumbnailThreadCount;
			//Check if we have some tasks...
			if (nThreadCount<1)
				return true;
			if (nThreadCount>20)
				nThreadCount=20;

	    	// Stopping first ensures the old pool is closed before the new one is created.
	    	StopThumbnailUpdate();
	    	linkExtractor = new ExtractLinkThumbs();
	    	linkExtractor.start(nThreadCount);
    	}
		return true;
    }
	
	@Override
	public boolean StartThumbnailUpdate() {
    	StopThumbnailUpdate();
    	
    	showThumbnails = SharedSettings.getInstance().showThumbnails;
    	if (!mNetworkStreamsController.isSelectedTabBroadcasts()&&showThumbnails) {
    		int nThreadCount=SharedSettings.getInstance().thumbnailThreadCount;
			//Check if we have some tasks...
			if (nThreadCount<1)
				return true;
			if (nThreadCount>20)
				nThreadCount=20;

	    	linkExtractor = new ExtractLinkThumbs();
	    	linkExtractor.start(nThreadCount);
    	}
		return true;
    }

	@Override
    public boolean StopThumbnailUpdate() {
        if (linkExtractor != null) {
            linkExtractor.stop();
            linkExtractor = null;
        }
        return true;
    }

	@Override
	public GridData getSelectedItem(){return get_sel();}

	/**
	 * Returns the row after the one with id. It returns null when id is the last row or is not
	 * found.
	 */
	@Override
	public GridData getNextSelectedItem(long id) {
        // bCatchThis is set on the match, and the following iteration captures the next row. If
        // ids repeat, the first match wins. For example, with ids 3, 7, 9, asking for 7 gives 9.
        boolean bCatchThis = false;
        GridData real_item_next = null;
        Iterator<GridData> i = itemList.iterator();
        while (i.hasNext() && real_item_next == null) {
            GridData cur_item = i.next();
            if (bCatchThis)
                real_item_next = cur_item;
            if (cur_item.id== id) {
                bCatchThis = true;
            }
        }
        if (bCatchThis&&real_item_next!=null)
            return real_item_next;
        else
            return null;
    }

	@Override
	public GridData getPreviousSelectedItem(long id) {
        GridData real_item_previous = null;
        Iterator<GridData> i = itemList.iterator();
        boolean bCatchThis = false;
        while (i.hasNext() ) {
            GridData cur_item = i.next();
            if (cur_item.id== id) {
                break;
            }
            bCatchThis = true;
            real_item_previous = cur_item;
        }
        if (bCatchThis&&real_item_previous!=null)
            return real_item_previous;
        else
            return null;
    }
	
	@Override
	public GridData getItem(long id){
		for (GridData item: itemList){
			if (item.id == id)
				return item;
		}
		return null;
	}

    @Override
    public GridData getFirstItem() {
        GridData item = null;
        for (int i = 0; i < this.getCount(); i++)
        {
            item = (GridData)this.getItem(i);
            if (!item.isDirectory)
                return item;
        }
        return null;
    }
}
