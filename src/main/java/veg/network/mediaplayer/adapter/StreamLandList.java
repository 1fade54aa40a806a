/*
 * Shows a grid of network streams whose channel list is downloaded as XML over HTTP and kept in a
 * channel database. A background thread fetches the list and parses each usable Channel element
 * into a ChannelInfo. It posts each one to the UI thread, where AddItem stores it and appends it
 * to the list. When the download thread finishes, it dismisses the progress dialog, reports
 * completion and calls Refresh, which rebuilds the list from the database and stops any thumbnail
 * workers. The inner ExtractLinkThumbs runs worker tasks that open each item's URL with a
 * Thumbnailer, cache frame and stream info in the item-info database and redraw the matching row.
 * Workers and UI share itemList under its own monitor.
 */
package veg.network.mediaplayer.adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import veg.mediaplayer.sdk.Thumbnailer;
import veg.mediaplayer.sdk.ThumbnailerConfig;
import veg.network.mediaplayer.activity.MainActivity;
import veg.network.mediaplayer.controllers.StreamLandController;
import veg.network.mediaplayer.data.CameraItem;
import veg.network.mediaplayer.data.GridData;
import veg.network.mediaplayer.data.StreamItem;
import veg.network.mediaplayer.database.ChannelListDatabaseHelper;
import veg.network.mediaplayer.database.ItemInfoDatabaseHelper;
import veg.network.mediaplayer.dialog.ChannelInfo;
import veg.network.mediaplayer.library.R;
import veg.network.mediaplayer.util.HttpClientFactory;
import veg.network.mediaplayer.util.ShadowImage;
import veg.network.mediaplayer.util.SharedSettings;
import veg.network.mediaplayer.util.ThreadPool;

public class StreamLandList extends GridAdapter {

	private static final String TAG = StreamLandList.class.getSimpleName();
	private Context context = null;
	private Activity owner = null;	
	private ChannelListDatabaseHelper dbChannelList = null;
	private ItemInfoDatabaseHelper dbItemInfo = null;
	/**
	 * The shadow and thumbnail sizes start as dp values and are turned into pixels once by the
	 * constructor; update builds its ShadowImage from its own dp constants instead.
	 */
	private float shadowRadius = 1;
	private PointF shadowDirection = new PointF(1, 1);
	private float thumbWidth = 96;
	private float thumbHeight = 72;
	/**
	 * Static so the download thread's completion runnable can dismiss whichever dialog Load last
	 * showed.
	 */
	private static ProgressDialog	cancelDialog = null;
	/**
	 * Process-wide controller; its item tag groups channels in the database, and it reports which
	 * tab is selected.
	 */
	private StreamLandController	mStreamLandController = StreamLandController.getInstance();
	/**
	 * Null while no thumbnail workers exist; StopThumbnailUpdate, Close and Refresh stop it and
	 * reset it to null.
	 */
	private ExtractLinkThumbs		linkExtractor = null;
    /**
     * While true, update skips an item that already has an image file and a fileFPS other than
     * "0", unless forced.
     */
    private boolean is_image_persistent = true;	
	
	//http data download statics
	public static boolean HttpDataDownloadWorking = false;
	/**
	 * Set by Cancel_DownloadList and stop_http_data_download; the download thread checks it only
	 * once, after the fetch returns, to decide whether to parse.
	 */
	public static boolean HttpDataDownloadCancel = false;
	/**
	 * Created with a count of one for each download and counted down by the download thread after
	 * parsing; stop_http_data_download waits on it.
	 */
	public static CountDownLatch HttpDataDownloadFinish = null;
	public static Thread HttpDataDownload_thread = null;
	/**
	 * Kept static so Cancel_DownloadList can cancel the request that is in flight; it is created
	 * only by start_http_data_download.
	 */
	public static HttpClientFactory HttpDataDownloadClient = null;
	/**
	 * Address of the channel XML that the download thread fetches.
	 */
	public static String HttpChannelsUrl ="https://channels.example/rtsp_player_channels/webcams.xml";
	
	/**
	 * The base adapter and both database helpers get the application context, and sizes are
	 * converted to pixels here. The activity itself is kept only to show the progress dialog and
	 * to post work to the UI thread.
	 */
	public StreamLandList(Activity owner, GridAdapterCallback callback, ViewGroup parent) {
		super(owner.getApplicationContext(), callback, parent);
		this.context = owner.getApplicationContext();	
		this.dbChannelList = new ChannelListDatabaseHelper(this.context);
		this.dbItemInfo = new ItemInfoDatabaseHelper(this.context);
		this.owner = owner;
		this.thumbWidth = pxFromDp(this.thumbWidth);
		this.thumbHeight = pxFromDp(this.thumbHeight);
		this.shadowDirection = new PointF(pxFromDp(this.shadowDirection.x), pxFromDp(this.shadowDirection.y));
		this.shadowRadius = pxFromDp(this.shadowRadius);				
	}
	
	/**
	 * Must run on the UI thread, which is where Load calls it. The dialog's button cancels the
	 * download without waiting for it. The dialog goes into the static field so the download
	 * thread can dismiss it later.
	 */
	private void createCancelProgressDialog(String title, String message, String cancelButtonStr){
			cancelDialog = new ProgressDialog(this.owner);
			cancelDialog.setTitle(title);
			cancelDialog.setMessage(message);
			cancelDialog.setButton(cancelButtonStr, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
						Cancel_DownloadList();					
			}
		});		
			cancelDialog.show();
	}	
	
	/**
	 * Runs on the download thread. It returns false for null or empty input, on parser errors, and
	 * when no Channel element exists. A non-numeric datareceive_timeout throws
	 * NumberFormatException, which ends the whole loop with false. Channels posted before that
	 * point are still added.
	 */
	private boolean parseChannelList2(String channelsXmlStr)
	{
		boolean res = false;
		
		try 
		{	
			if(channelsXmlStr==null || channelsXmlStr.isEmpty()) return false;
			
			NodeList nodeList = null;
			channelsXmlStr.replace("\"", "\\\"");

			DocumentBuilderFactory xmlFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder xmlBuilder = xmlFactory.newDocumentBuilder();
			InputSource inputSource = new InputSource();
			inputSource.setCharacterStream(new StringReader(channelsXmlStr));
			Document doc = xmlBuilder.parse(inputSource);
				
			if (doc == null) {
			 return false;
			}
			String main_tag = "";
							
			// getElementsByTagName searches all descendants, so Channel elements at any depth are
			// read, in document order.
			nodeList = doc.getElementsByTagName("Channel");
			if (nodeList != null && nodeList.getLength() > 0) 
			{
				for (int i = 0; i < nodeList.getLength(); i++) 
				{
					Element nodeEl = (Element) nodeList.item(i);
					if (nodeEl != null) 
					{
						// DOM getAttribute returns an empty string for an absent attribute, so a
						// Channel with no ID attribute is skipped.
						if (!nodeEl.getAttribute("ID").toString().isEmpty()) 
						{								
							String tag = "";
							boolean favorite = false;
							String status = "";
							long datareceive_timeout = 0;
							String qualitySubchannel = "";
							String connectiontypeSubchannel = "";
							
							if (nodeEl.getAttribute("favorite") != null) 
							{
								// Any attribute text containing a 1 counts, for example "1" or
								// "10".
								if (nodeEl.getAttribute("favorite").contains("1")) favorite = true;								
							}
							
							if (nodeEl.getAttribute("datareceive_timeout") != null) 
							{
							if (!nodeEl.getAttribute("datareceive_timeout").isEmpty()) datareceive_timeout = Integer.parseInt(nodeEl.getAttribute("datareceive_timeout"));
							}
							
							if (nodeEl.getAttribute("status") != null) 
							{
								status = nodeEl.getAttribute("status");
							}
							
							if (nodeEl.getAttribute("tag") != null) 
							{
								tag = nodeEl.getAttribute("tag");
							}
							
							if (nodeEl.getAttribute("main_tag") != null) 
							{
								main_tag = nodeEl.getAttribute("main_tag");															
							}
                            else
                            {
                                main_tag = "";
                            }
							
							String name = "";
							
							String url = "";
							boolean working_suburl = false;
							
							// The tag is joined with main_tag only when both are non-empty, for
							// example "news" and "city" give "news,city".
							if (!tag.isEmpty() && !main_tag.isEmpty())
							{
								tag = tag + ","+main_tag;
							}
							
							boolean Deleted = false;
							// Any status starting with "deleted", such as "deleted_old", drops the
							// channel.
							if (status.startsWith("deleted")) Deleted = true;
							if (Deleted) continue;
								
							name = nodeEl.getAttribute("name");
							
							ArrayList<String> subURL = new ArrayList<String>();
							NodeList suburlList = nodeEl.getElementsByTagName("subchannel");							
														
							if (suburlList != null)	
							{
								// working subchannels go first, in document order
								int workingCount = 0;

								for (int k1 = 0; k1 < suburlList.getLength(); k1++)
								{    
									Element nodeEl1 = (Element) suburlList.item(k1);
									
									if (nodeEl1!=null)
									{
										url = nodeEl1.getAttribute("url");
										
										boolean working = nodeEl1.getAttribute("working").contains("1");
										// Inserting at workingCount keeps working URLs ahead of
										// the rest, and each group stays in document order. With
										// A(0), B(1), C(0), D(1) the list grows [A], [B,A],
										// [B,A,C], [B,D,A,C].
										if (working) {subURL.add(workingCount, url); workingCount++;} 
										else 
										{
											subURL.add(url);
										}
										
										if (!working_suburl) working_suburl = working;
										
										qualitySubchannel = nodeEl1.getAttribute("quality");
										connectiontypeSubchannel = nodeEl1.getAttribute("connectiontype");
										
									}
								}
							}
							
						    String subURL_join = "";
						    // Only index 0 is kept. This is the first working subchannel if there
						    // is one, otherwise the first listed. A channel with no subchannels
						    // gets an empty URL.
						    for(int subIndex=0; subIndex < subURL.size() ; subIndex++)
						    {
						    	  if(subIndex==0)
						    	  {
						    		  subURL_join = subURL.get(subIndex);
						    	  }
						    }
							
						    final	String name_2=name;
							final String url_2 =subURL_join;
							
							// AddItem changes itemList and notifies the adapter, so it runs on the
							// UI thread. These runnables are queued before the download thread's
							// completion runnable, so Refresh sees every added channel.
							owner.runOnUiThread(new Runnable() {
								public void run() {	
									ChannelInfo channelInfo = new ChannelInfo();
									channelInfo.setName(name_2);
									channelInfo.setUrl(url_2);
									// The list carries no database id, so zero is used for both
									// the channel id and the preview.
									channelInfo.setChannelID(0L);//channel id is not known
									channelInfo.setPreviewID(0);
									AddItem(channelInfo);									
								}
							});				

						}						
							
						}					
					}
					res = true;
				}
			}	 		
		catch (ParserConfigurationException e1) 
		{
			e1.printStackTrace();
		} 
		catch (SAXException e1) 
		{
			e1.printStackTrace();
		} 
		catch (IOException e1) 
		{
			e1.printStackTrace();
		} 
		catch (ArrayIndexOutOfBoundsException e1) 
		{
			e1.printStackTrace();
		}		
		catch (NumberFormatException e1) 
		{
			e1.printStackTrace();
		}	
		return res;
	}
	
	/**
	 * Does nothing while a download is marked running. The cancel flag, latch and client are reset
	 * before the thread starts, so Cancel_DownloadList and WaitComplete_DownloadList act on this
	 * run.
	 */
	private void start_http_data_download()
	{
		if(HttpDataDownloadWorking) return;
		
		HttpDataDownloadCancel =  false;
		HttpDataDownloadFinish = new  CountDownLatch(1);
		HttpDataDownloadClient = new HttpClientFactory();
		
		HttpDataDownload_thread = new Thread() {
											    	public void run() {
											    	    								    	    
											    		// The flag is only set once the new thread runs, so
											    		// a second call made before that point is not
											    		// blocked by it.
											    		HttpDataDownloadWorking = true;
		
											    		HttpClientFactory client = HttpDataDownloadClient;
		 					                     		// This call blocks the thread until the server
		 					                     		// answers or the client is cancelled.
		 					                     		String result = client.getDataAsStringFromServerSynchro(StreamLandList.HttpChannelsUrl);
		 					                     		
		 					                     		// If cancelled, parsing is skipped but the
		 					                     		// completion steps below still run: the dialog is
		 					                     		// dismissed, onLoadComplete(true) is called and
		 					                     		// Refresh runs.
		 					                     		if (!HttpDataDownloadCancel) parseChannelList2(result);
		 					                     		
		 					                     		HttpDataDownloadWorking=false; 					                     		 					                     		
		 					                     		
		 					                     		// The latch is released before the UI work is
		 					                     		// posted. A waiter can therefore resume while posted
		 					                     		// AddItem calls and the Refresh are still queued.
		 					                     		HttpDataDownloadFinish.countDown();
		 					                     		
		 					                     		owner.runOnUiThread(new Runnable() {
															public void run() {																
																if(cancelDialog!=null){
																				cancelDialog.dismiss();
																}
																notifyDataSetChanged();																
																if(callback!=null)
																	callback.onLoadComplete(true);
																// Rebuilds the list from the database, so the order
																// and filter follow the stored rows rather than the
																// order in which items were added.
																Refresh();
															}
												    	});
		
									    }										    											    
						    };
						    HttpDataDownload_thread.start();
	}
	
	/**
	 * Blocks the caller until the current download thread has finished parsing. It returns at once
	 * if no download was ever started. The fetch itself is not cancelled here, so the wait can
	 * last until the server answers.
	 */
	private void stop_http_data_download()
	{
					HttpDataDownloadCancel =  true;

					try 
					{
						if(HttpDataDownloadFinish!=null) HttpDataDownloadFinish.await();
					} 
					catch (InterruptedException e) 
					{
						e.printStackTrace();
					}  
	}
	
	
	@Override
	public boolean AddItem(ChannelInfo channelInfo) {
		// Stored under the controller's current item tag. A result of -1 leaves the list
		// unchanged, yet the method still reports true.
		long id = dbChannelList.addChannel(mStreamLandController.getItemTag(), channelInfo);
		if (id != -1) {
			itemList.add(new StreamItem(id, channelInfo));
			notifyDataSetChanged();
		}
		return true;
	}
	
	@Override
	public boolean UpdateItem(long channel_db_id, ChannelInfo info) {
		
		GridData data = getItem(channel_db_id);
		if(data==null) return false;

		data.name = info.getName();
		data.url = info.getUrl();
		data.user = info.getUsername();
		data.password = info.getPassword();
		data.image =  info.getPreviewID();
		data.vendor = info.getVendor();
		data.model = info.getModel();
		data.camerachannel = info.getCameraChannel();
		data.host = info.getHost();
		data.port = info.getPort();
		if (info.getImageFile()!=null && !info.getImageFile().isEmpty()) data.image_file = info.getImageFile();
		
		dbChannelList.updateChannel(data);

		notifyDataSetChanged();
		
		return true;
		
	}
	
	@Override
	public boolean IsCanBackFromSelectedItem() {
		
		return false;
	}
	
	@Override
	public boolean GoBackFromSelectedItem() {
		
		return false;
	}
	
	/**
	 * Unlike StartThumbnailUpdate, this starts workers only when there is no extractor or all its
	 * workers have left their task. A thread count below 1 starts nothing, and counts above 20 are
	 * clamped, so 32 runs 20 workers.
	 */
	@Override
	public boolean RefreshThumbnailUpdate() {
		showThumbnails = SharedSettings.getInstance().showThumbnails;
		if (showThumbnails)
		{
			if(linkExtractor==null || linkExtractor.nWorkedThreadCount.get()<=0)	
			{
				int nThreadCount = SharedSettings.getInstance().thumbnailThreadCount;
				if (nThreadCount >= 1) 
				{
					if (nThreadCount > 20) 	nThreadCount = 20;
					StopThumbnailUpdate();
					linkExtractor = new ExtractLinkThumbs();
					linkExtractor.start(nThreadCount);
				}
			}
		}
		return true;
	}
	
	@Override
	public boolean StartThumbnailUpdate() {
		StopThumbnailUpdate();
		showThumbnails = SharedSettings.getInstance().showThumbnails;
		if (showThumbnails) 
		{
			int nThreadCount = SharedSettings.getInstance().thumbnailThreadCount;
			if (nThreadCount >= 1) 
			{
				if (nThreadCount > 20) 	nThreadCount = 20;				
				linkExtractor = new ExtractLinkThumbs();
				linkExtractor.start(nThreadCount);
			}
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
	public boolean Close() {
		if (linkExtractor != null) {
			linkExtractor.stop();
			linkExtractor = null;
		}
		return false;
	}	
	
	public void DownloadList()
	{
		start_http_data_download();		
	}
	
	public void Cancel_DownloadList()
	{
		// called on the UI thread: ends the request and lets the download thread finish on its own
		HttpDataDownloadCancel =  true;
		// Needs a prior start_http_data_download, since that is what creates the client.
		HttpDataDownloadClient.cancel();
	}
	
	/**
	 * Blocks the caller until the download thread has parsed or skipped its result; see
	 * stop_http_data_download.
	 */
	public void WaitComplete_DownloadList()
	{
		stop_http_data_download();		
	}	
	
	@Override
	public boolean Load(){
		
		String title = this.context.getResources().getString(R.string.download_cameras_title);
		String message = this.context.getResources().getString(R.string.download_cameras_message);
		String cancel = this.context.getResources().getString(R.string.download_cameras_cancel);
		
		createCancelProgressDialog(title, message, cancel);
		DownloadList();
		return true;
	}
	
	@Override
	public boolean Draw(Context context, View view, GridData.ContentType type, float fWidth, float fHeight, float radius, PointF direction) {
		
		ImageView imageView = (ImageView) view.findViewById(R.id.document_item);
		imageView.setVisibility(View.GONE);
		
		ImageView imageView2 = (ImageView) view.findViewById(R.id.document_item2);
		boolean isPlayTab = mStreamLandController.isSelectedTabPlay();
		int res =  (isPlayTab) ? R.drawable.ic_watch_gray : R.drawable.ic_stream_gray;
		imageView2.setImageResource(res);
		imageView2.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView2.setVisibility(View.VISIBLE);
				
		return true;
	}
	
	@Override
	public boolean Refresh() 
	{
		synchronized (itemList) {
			
			Close();//stops the thumbnail extractor
			
			String filter = getQuery();
			clearList();
			Cursor cursor = dbChannelList.readChannelForPresentation(mStreamLandController.getItemTag());			
			while (cursor.moveToNext()) {
				// With a filter, a row is kept when its channel_id text or lower-cased name
				// contains it. Filter "12" keeps id 3120 or name "cam12". The filter is used
				// exactly as getQuery returns it.
				if (filter != null) {
					String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
					String id = "" + cursor.getLong(cursor.getColumnIndexOrThrow("channel_id"));
					if (name != null) name = name.toLowerCase();

					// match by id or name
					if (!id.contains(filter) && (name == null || !name.contains(filter)))
						continue;
				}
				CameraItem item = new CameraItem(cursor.getString(cursor.getColumnIndexOrThrow("name")), cursor.getString(cursor.getColumnIndexOrThrow("url")),
						cursor.getString(cursor.getColumnIndexOrThrow("user")), cursor.getString(cursor.getColumnIndexOrThrow("password")),
						(cursor.getInt(cursor.getColumnIndexOrThrow("id"))),
						(cursor.getInt(cursor.getColumnIndexOrThrow("image_url"))),cursor.getString(cursor.getColumnIndexOrThrow("image_url_str")));
				item.user = cursor.getString(cursor.getColumnIndexOrThrow("user"));
				item.password = cursor.getString(cursor.getColumnIndexOrThrow("password"));
				item.vendor = cursor.getString(cursor.getColumnIndexOrThrow("vendor"));
				item.model = cursor.getString(cursor.getColumnIndexOrThrow("model"));
				item.camerachannel = cursor.getString(cursor.getColumnIndexOrThrow("camerachannel"));
				item.host = cursor.getString(cursor.getColumnIndexOrThrow("host"));
				item.port = cursor.getInt(cursor.getColumnIndexOrThrow("port"));
				item.channel_id = cursor.getLong(cursor.getColumnIndexOrThrow("channel_id"));
				// The database column "working" becomes the item's channel state.
				item.channel_state = cursor.getInt(cursor.getColumnIndexOrThrow("working")); 
				// Playback time, resolution and the three selections are looked up in the
				// item-info database by URL, so items that share a URL share these values.
				item.lastTimePlayback = dbItemInfo.getItemLastTimePlayback(item.url);
				item.fileResolution = dbItemInfo.getItemResolution(item.url);
				item.selectR = dbItemInfo.getItemSelectedV(item.url,0);
				item.selectA = dbItemInfo.getItemSelectedV(item.url,1);
				item.selectS = dbItemInfo.getItemSelectedV(item.url,2);
				ItemInfoDatabaseHelper.ItemInfo ii = dbItemInfo.getItemInfo(item.url, item.lastModified);
				if (ii != null && ii.additional_info != null) {
					item.parseAdditionalInfo(ii.additional_info);
				}
				
				itemList.add(item);
			}
			cursor.close();
		}
		// Sorting happens after the lock is released.
		Sort();
		return true;
	}

	@Override
	public boolean DeleteItem(long id) {
		// The database row is deleted even when no listed item has this id. Only the first
		// matching item is removed, along with its image file and its URL's info entry.
		dbChannelList.deleteChannel(id);
		
		for (Iterator<GridData> i = itemList.iterator(); i.hasNext();) {
			GridData item = i.next();
			if (item!=null && item.id == id) {
				if (item.image_file!=null && item.image_file.length()>0)
				{
					File file =  new File(item.image_file);
					if (file.exists()) file.delete();
				}
				dbItemInfo.setDeleteUrl(item.url);
				i.remove();
				break;
			}
		}
		notifyDataSetChanged();
		return true;
	}
	
	@Override
	public boolean DeleteItem(GridData item) {
		return false;
	}	
	
	@Override
	public int RenameItem(GridData item, String newName) {
		return 0;
	}

	@Override
	public boolean SelectItem(GridData newLandSelected) {
		set_sel(newLandSelected);
		notifyDataSetInvalidated();
		return true;
	}
	
	@Override
	public boolean SelectItem(long id) {
		return false;
	}
	
	@Override
	public GridData getSelectedItem() {
		return get_sel();
	}
	
	@Override
	public GridData getItem(long id) {
		// Linear search that returns the first item with this id, or null. It does not take the
		// itemList lock.
		for (GridData item : itemList) {
			if (item.id == id)
				return item;
		}
		return null;
	}
	
	@Override
	public GridData getFirstItem() {
		for (int i = 0; i < getCount(); i++) {
			GridData item = (GridData)getItem(i);
			if (!item.isDirectory)
				return item;
		}
		return null;
	}
	
	
	@Override
	public boolean isItemExistByUrl(String url) {
		for (GridData item:itemList) {
			// Exact, case-sensitive URL comparison.
			if (item.url.equals(url)) return true;
		}
		return false;
	}
	
	public boolean isSelectedTabPlay() {
		return mStreamLandController.isSelectedTabPlay();
	}
	
	@Override
	public GridData getPreviousSelectedItem(long id)
	{
		boolean flag = false;
		GridData res  = null;
		for (GridData item:itemList)
		{
			if (item.id == id) 
			{break;}
			         
			flag=true;
			res = item;
		}
		
		if (!flag) res = null;
		
		return res;
	}
	
	@Override
	public GridData getNextSelectedItem(long id)
	{
		boolean flag = false;
		GridData res  = null;
		for (GridData item:itemList)
		{
			if (flag) {res = item;break;}
			         
			if (item.id == id)flag=true;
		}
		
		if (!flag) res = null;
		
		return res;
	}	
	
	/**
	 * One extractor owns a thread pool whose tasks all walk the same itemList. They coordinate
	 * through the volatile finish flag, a live-worker counter and a visible range that is read on
	 * the UI thread.
	 */
	class ExtractLinkThumbs 
	{
		private int nThreadCount = 0;
		/**
		 * Incremented when a task begins and decremented on every exit path of the task;
		 * RefreshThumbnailUpdate reads it.
		 */
		private final AtomicInteger nWorkedThreadCount = new AtomicInteger();
		private ThreadPool threadPool = null;
		private volatile boolean finish = false;
		/**
		 * Grid views may only be queried on the main thread, so workers post their view work
		 * through this handler.
		 */
		private Handler mainUiHandler = new Handler(mContext.getMainLooper());
		private Runnable runnableUIUpdate = new Runnable() 
											{											
												@Override
													public void run() 
													{															
														notifyDataSetChanged();
													}
											};									
		/**
		 * Shared by all tasks and written on the UI thread by isVisibleChanged. stopVisible is one
		 * past the last visible position while that is still inside the list, and serves as the
		 * exclusive end of the visible loops.
		 */
		private int startVisible = 0;
		private int stopVisible = 0;
		
		/**
		 * The first pass calls update with cache true: the visible range, then past it (even
		 * tasks), then from startVisible down to 0, then past it (odd tasks). The second pass
		 * repeats that order with cache false, rechecking visibility after each item. If the first
		 * visible position moved, it starts the pass again, and it ends once a full pass runs
		 * unchanged. With 30 items and rows 10 to 15 visible, an even task visits 10–15, 16–29,
		 * then 10 down to 0.
		 */
		private Runnable createTask(final int taskID) {
			return new Runnable() {
				@Override
				public void run() {

					nWorkedThreadCount.incrementAndGet();
					
	                boolean changed = false;
	                // Loads the visible range before the first pass reads it.
	                isVisibleChanged();
	                // odd tasks walk backwards first, even tasks forwards first
	    		    boolean back = taskID % 2 != 0;

	                for (int i=startVisible; i<stopVisible; i++) 
	                {
	                    if (finish) break;
	                    else update(i, taskID, true,false);
	                }	                
	                if (finish) { nWorkedThreadCount.decrementAndGet(); return; }
	                
	    		    if (!back)
	                    for (int i=stopVisible; i<itemList.size(); i++)
	                    {
	                        if (finish) break;
	                        else update(i, taskID, true,false);
	                    }

	                if (finish) { nWorkedThreadCount.decrementAndGet(); return; }
	                
	    		    for (int i=startVisible; i>=0; i--) 
	                {                    
	                    if (finish) break;
	                    else update(i, taskID, true,false);
	                }	                
	    		    
	    		    if (finish) { nWorkedThreadCount.decrementAndGet(); return; }
	                
	    		    if (back)
	                    for (int i=stopVisible; i<itemList.size(); i++)
	                    {
	                        if (finish) break;
	                        else update(i, taskID, true,false);
	                    }	                
	    		    
				    if(finish) { nWorkedThreadCount.decrementAndGet(); return; }
						                
				    do
					{
				    	
	                for (int i=startVisible; i<stopVisible; i++) 
	                {
	                    if (finish) break;
	                    else update(i, taskID, false,(SharedSettings.getInstance().showThumbnails && SharedSettings.getInstance().thumbnailAlwaysUpdateWhenVisible));
	                    changed = isVisibleChanged();
	                    if (changed) 
	                    {break;}
	                }

	                if (finish) { nWorkedThreadCount.decrementAndGet(); return; }
	                if (changed) continue;

	    		    if (!back)
	                    for (int i=stopVisible; i<itemList.size(); i++)
	                    {
	                        if (finish) break;
	                        else update(i, taskID, false,false);
	                        changed = isVisibleChanged();
	                        if (changed) 
	                        {break;}
	                    }	                

	    		    if(finish) { nWorkedThreadCount.decrementAndGet(); return; }
	                if (changed) continue;
	                
	    		    for (int i=startVisible; i>=0; i--) 
	                {                    
	                    if (finish) break;
	                    else update(i, taskID, false,false);
	                    changed = isVisibleChanged();
	                    if (changed) 
	                    {break;}
	                }	                

	    		    if(finish) { nWorkedThreadCount.decrementAndGet(); return; }
	                if (changed) continue;
	                
	    		    if (back)
	                    for (int i=stopVisible; i<itemList.size(); i++)
	                    {
	                        if (finish) break;
	                        else update(i, taskID, false,false);
	                        changed = isVisibleChanged();
	                        if (changed) 
	                        {break;}
	                    }	                

	    		    if(finish) { nWorkedThreadCount.decrementAndGet(); return; }
	                if (changed) continue;
	                
					}while(!finish && changed);		
	                
		    		nWorkedThreadCount.decrementAndGet();
							
				}
			};
		}

    	/**
    	 * Posts a query to the main thread and blocks until it reports back. The worker holds the
    	 * runnable's monitor from before posting until wait releases it, so the runnable's notify
    	 * cannot fire before the wait begins. Only a change in the first visible position counts
    	 * as changed. With 30 items and last visible 15, stopVisible becomes 16; with last visible
    	 * 29 it stays 29.
    	 */
    	private boolean isVisibleChanged()
    	{
    		final int cur_startVisible = startVisible;
    		
    		Runnable task = new Runnable() 
    		{
              public void run() 
              {
    			  GridView gridView = (GridView) getAdapterList();
    			  startVisible = gridView.getFirstVisiblePosition();
    			  stopVisible = gridView.getLastVisiblePosition();
                  if ((stopVisible+1) < itemList.size()) 
                  {
                	  stopVisible++;
                  }                
  					synchronized (this) 
						{
							this.notify();
						}
              }              
    		};
    		
    		synchronized(task) 
    		{
    			mainUiHandler.post(task);
				try 
				{
					task.wait();
				} 
				catch (InterruptedException e) 
				{
				}
    		}			    		   
    			return (cur_startVisible != startVisible);    		
    	}
    	
		/**
		 * Blocks the worker while the main thread re-binds the row, using the same handshake as
		 * isVisibleChanged. The row is matched by object identity among the visible positions, and
		 * getView is called with the existing child view. Nothing is redrawn when the item is off
		 * screen.
		 */
		private void synchroUpdateItemUI(final int item_index, GridData item) 
		{
        final GridData cur_row = item;
		
        	Runnable task1 = new Runnable() 
        	{
             public void run() 
             {
            	 GridView gridView = (GridView) getAdapterList();
                 int firstListItemPosition = gridView.getFirstVisiblePosition();
                 int lastListItemPosition = gridView.getLastVisiblePosition();
                 
                 for (int i = firstListItemPosition; i <= lastListItemPosition; i++) 
                 {
                     final Object visibleItem = gridView.getItemAtPosition(i);
                     
                     if (cur_row == visibleItem)
                     {
                         final int pos = i -firstListItemPosition;
                         final View itemView = gridView.getChildAt(pos);
                         gridView.getAdapter().getView(i, itemView, gridView);
                         break;
                     }
                 }

 					synchronized (this) 
						{
							this.notify();
						}
             }              
        };
        
		synchronized(task1) 
		{
			mainUiHandler.post(task1);
				try 
				{
					task1.wait();
				} 
				catch (InterruptedException e) 
				{
				}
		}     				

		}
		
		/**
		 * Handles one list index. The item is skipped if absent, already queued or updated (unless
		 * forced), being updated (when forced), already drawn, or audio-only. Otherwise the stored
		 * thumbnail and info are used, or the stream is opened for a frame. Results go to the
		 * item-info database and the row is redrawn. On the normal path the item ends marked as
		 * updated.
		 */
		private void update(int i, int taskID, boolean cache, boolean forcedUpdate) 
		{
			GridData item=null;
			Bitmap thumb = null;
			boolean update_thumb = true;
			
			synchronized (itemList)
			{
			try 
				{
					// An index past the end yields null, which makes the next checks return, since
					// the list may shrink during a Refresh.
					item = itemList.get(i);
				} 
				catch (IndexOutOfBoundsException e) {}
				
				if (finish) return;
				
				// Here update_thumb ends up true only when fileFPS equals "0". Such items still
				// open their stream even on the cache pass.
				if(item!=null) if(!item.fileFPS.equals("0")) update_thumb = false;
				
				if(item==null || (item.update_state != GridData.UpdateState.none && !forcedUpdate) ||
						(item.update_state == GridData.UpdateState.updating && forcedUpdate) ||
						(item.draw != null && !forcedUpdate) || item.is_audio_only) return;
				if(is_image_persistent && item!=null && item.image_file!=null && !item.image_file.isEmpty() && !update_thumb && !forcedUpdate)	return;
				if (finish) return;
				// Marking the item as updating under the lock keeps other workers from taking the
				// same item.
				item.update_state = GridData.UpdateState.updating;
				item.thumbnailer = new Thumbnailer(context);					
				if (item == null || item.thumbnailer ==null)
				{
					if (item!=null) item.Destroy();
					return;
				}
			}

				try {
					
					ItemInfoDatabaseHelper.ItemInfo ii = dbItemInfo.getItemInfo(item.url, item.lastModified);
					String info = null;																			
					// Forced updates ignore the stored row entirely. Otherwise the stored PNG is
					// decoded, the playback fields are copied, and a changed resolution is written
					// back.
					if (ii != null && !forcedUpdate) 
						{
							if (ii.thumb_img1 != null) 
								{
									ByteArrayInputStream bs = new ByteArrayInputStream(ii.thumb_img1);
									thumb = BitmapFactory.decodeStream(bs);
									try {
										bs.close();
										} catch (IOException e) {}
			 					}
							else
								thumb = null;

							item.lastViewedPosition = ii.last_viewed_position;
							item.flags = ii.flags;
							item.lastTimePlayback = ii.last_time_playback;
								
							if (ii.additional_info != null && !ii.additional_info.isEmpty()) 
								{
									long old = item.fileResolution;
									item.parseAdditionalInfo(ii.additional_info);
									if(old!=item.fileResolution)dbItemInfo.setItemResolution(item.url, item.fileResolution);
									update_thumb = item.fileFPS.equals("0");
								}
						}
					
					// On the cache pass, an item with no stored thumbnail and a fileFPS other than
					// "0" is left for the second pass.
					if (cache && !forcedUpdate && thumb == null && !update_thumb)
					{
						synchronized(itemList)
						{
							item.thumbnailer = null;
							item.Destroy();
							return;
						}
					}
	
					
					if(thumb==null || update_thumb)
					{
						if (finish) 
									synchronized(itemList) 
									{
										item.thumbnailer = null;
										item.Destroy();
										return;
									}	
				
				if (item!=null && item.thumbnailer!=null) 
				{
					// The row is redrawn with its loading state before the blocking open, so the
					// grid can show progress.
					item.isLoading = true;
					synchroUpdateItemUI(i,item);
					
					ThumbnailerConfig conf = new ThumbnailerConfig();		
					
					// MediaPlayerPlus thumbnails are 240x240, MediaPlayer thumbnails are 192x144
					conf.setConnectionUrl(item.url);
					// MediaPlayerPlus thumbnails use 240x240 output and the other build uses
					// 192x144.
					if(MainActivity.isMediaPlayerPlus(MainActivity.sMainActivity)){
						conf.setOutWidth(240);
						conf.setOutHeight(240);
					}else{
						conf.setOutWidth(192);
						conf.setOutHeight(144);
					}
					Object waitObject = null;
					synchronized (itemList) 
					{
						waitObject = (item!=null && item.thumbnailer!=null) ? item.thumbnailer.Open(conf) : null;							
					}
	
					// Open returns an object to wait on, and the worker sleeps on its monitor
					// until it is notified.
					if (waitObject != null)
						synchronized (waitObject) 
						{
							try {waitObject.wait();	} catch (InterruptedException e) {}
						}
	
				}
				
				if (item == null || item.thumbnailer ==null)
				{
					if (item == null || item.thumbnailer ==null)
					{
						if (item!=null) 
							{
								item.isLoading = false;
								synchroUpdateItemUI(i,item);
				                synchronized (itemList) 
								{
				                	item.Destroy();
								}
							}
						return;
					}							
					
					item.thumbnailer.Close();
					item.thumbnailer = null;										
					return;
				}
				
				// A Thumbnailer that failed to reach Opened clears the loading state and releases
				// the item without storing anything.
				if(item.thumbnailer.getState()!=Thumbnailer.ThumbnailerState.Opened)
				{					
					item.isLoading = false;
					synchroUpdateItemUI(i,item);
	                synchronized (itemList) 
					{
	                	item.Destroy();
					}
					item.thumbnailer.Close();
					item.thumbnailer = null;
					return;
				}
	
				Thumbnailer.ThumbnailFrame frame = item.thumbnailer.getFrame();
				info = item.thumbnailer.getInfo();
				item.isLoading = false;
				synchroUpdateItemUI(i,item);
				item.thumbnailer.Close();
				item.thumbnailer = null;
				
				if(finish)
				{
	                synchronized (itemList) 
					{
	                	item.Destroy();
					}
	                return;
				}
				
				// Without frame data, only the stream info is saved, with the old resolution and
				// no image, and the item is marked updated. If audio-only status flipped, the row
				// is redrawn without waiting.
				if(frame==null || frame.getData()==null)
				{
					boolean old_is_audio_only = item.is_audio_only;
					
					synchronized (itemList) 
					{									
						item.update_state = GridData.UpdateState.update;
						
						ItemInfoDatabaseHelper.ItemInfo ii1 = dbItemInfo.new ItemInfo();
						ii1.url = item.url;
						ii1.last_modify_date = item.lastModified;
						ii1.additional_info = info;
						ii1.last_time_playback = item.lastTimePlayback;
						ii1.resolution = item.fileResolution;//keep the old resolution
						
										// The folder hash covers the URL up to its last slash, so
										// "x/y/z" hashes "x/y". A URL with no slash, or only a
										// leading one, leaves it unset.
										if(item.url!=null && !item.url.isEmpty() && item.url.lastIndexOf("/")>0)
										{
										String folderURL = item.url.substring(0,item.url.lastIndexOf("/"));
										if(folderURL!=null && !folderURL.isEmpty()) ii1.folder_path_hash = folderURL.hashCode();
										}
				
						dbItemInfo.updateOrAddInfo(ii1);
						
										if (ii1.additional_info != null && !ii1.additional_info.isEmpty())
											{
												long old = item.fileResolution;
												item.parseAdditionalInfo(ii1.additional_info);
												if(old!=item.fileResolution) dbItemInfo.setItemResolution(item.url, item.fileResolution);
												if(!old_is_audio_only && !item.fileFPS.equals("0"))
													{
														update_thumb = false;												
													}
											}					
					}
					
	                if(old_is_audio_only!=item.is_audio_only)
	                {				                	
	                	final GridData cur_row = item;
	                	Runnable task1 = new Runnable() 
	            		{
	                         public void run() 
	                         {
	                        	 GridView gridView = (GridView) getAdapterList();
	                             int firstListItemPosition = gridView.getFirstVisiblePosition();
	                             int lastListItemPosition = gridView.getLastVisiblePosition();
	                             
	                             for (int i = firstListItemPosition; i <= lastListItemPosition; i++) 
	                             {
	                                 final Object visibleItem = gridView.getItemAtPosition(i);
	                                 
	                                 if (cur_row == visibleItem)
	                                 {
	                                     final int pos = i -firstListItemPosition;
	                                     final View itemView = gridView.getChildAt(pos);
	                                     gridView.getAdapter().getView(i, itemView, gridView);
	                                     break;
	                                 }
	                             }
	                         }              
	            		};
	                    
	        			mainUiHandler.removeCallbacks(task1);
	        			mainUiHandler.post(task1);

	                }
	                
					return;
				}
	
				if (finish)
				{
	                synchronized (itemList) 
					{
	                	item.Destroy();
					}
	                return;
				}	
				
				// copyPixelsFromBuffer reads from the buffer's current position, so rewinding
				// makes the copy start at the first pixel.
				frame.getData().rewind();
				thumb = Bitmap.createBitmap(frame.getWidth(), frame.getHeight(),
						Bitmap.Config.ARGB_8888);
				if (thumb != null) 
				{									
					thumb.copyPixelsFromBuffer(frame.getData());
				}
	
				ByteArrayOutputStream bs = new ByteArrayOutputStream();
				// PNG is lossless, so the quality argument has no effect.
				thumb.compress(Bitmap.CompressFormat.PNG, 100, bs);
	
				ItemInfoDatabaseHelper.ItemInfo ii1 = dbItemInfo.new ItemInfo();
				ii1.url = item.url;
				ii1.thumb_width = frame.getWidth();
				ii1.thumb_height = frame.getHeight();
				ii1.thumb_img1 = bs.toByteArray();
				ii1.last_modify_date = item.lastModified;
				ii1.additional_info = info;
				ii1.last_time_playback = item.lastTimePlayback;
				ii1.resolution = item.fileResolution;
				
				dbItemInfo.updateOrAddInfo(ii1);
	
				try {bs.close();} catch (IOException e) {}
								
				long old = item.fileResolution;
				item.parseAdditionalInfo(ii1.additional_info);
				if(old!=item.fileResolution) dbItemInfo.setItemResolution(item.url, item.fileResolution);

				}
				
				
				if (finish) 
					{
	                synchronized (itemList) 
						{
	                	item.Destroy();
						}
					
	                	if(thumb!=null) thumb.recycle();
					
	                	return;
					}

				if (thumb != null)
				{
					// The thumbnail is drawn at 96x72 dp with a 3 dp shadow offset and a 2 dp
					// radius, whatever size the frame has.
					item.draw = new ShadowImage(mContext.getResources(), thumb, pxFromDp(96), pxFromDp(72), new PointF(pxFromDp(3),
							pxFromDp(3)), pxFromDp(2));
					item.isUpdate = true;
					item.thumbnailer = null;					
					
					final GridData cur_row = item;
					Runnable task1 = new Runnable() 
					{
						public void run() 
						{
							GridView gridView = (GridView) getAdapterList();
							int firstListItemPosition = gridView.getFirstVisiblePosition();
							int lastListItemPosition = gridView.getLastVisiblePosition();

							for (int i = firstListItemPosition; i <= lastListItemPosition; i++) 
							{
								final Object visibleItem = gridView.getItemAtPosition(i);
								if (cur_row == visibleItem) 
								{
									final int pos = i -firstListItemPosition;
									final View itemView = gridView.getChildAt(pos);
									gridView.getAdapter().getView(i, itemView, gridView);
		
	
									break;
								}
							}
		
				
						}
					};
					
			// The redraw is posted without waiting, so the worker moves on to the next item at
			// once.
			mainUiHandler.removeCallbacks(task1);
			mainUiHandler.post(task1);
								
					thumb.recycle();
				}
	
								
				if (finish)  return;
					
				// Inside this try, only this sleep can raise an InterruptedException that reaches
				// the catch. An interrupt here releases the item and skips the final state change.
				Thread.sleep(1);
					
			} catch (InterruptedException ex) 
							{
								synchronized(itemList) 
								{
									item.Destroy();
									return;
								}
							}
				
							// Marking the item as updated keeps later passes from processing it
							// again unless they force it.
							synchronized (itemList) 
							{
								item.update_state = GridData.UpdateState.update;
							}							
		}
		
		/**
		 * Does nothing while a pool exists. Task IDs run from 0 to threadCount-1, so with several
		 * threads the even and odd tasks spread out in opposite directions.
		 */
		public void start(int threadCount) {
			if (threadPool == null) 
			{
				if (threadCount > 0 ) 
				{
					finish = false;
					this.nThreadCount = threadCount;
					if (threadPool == null)
						threadPool = new ThreadPool(threadCount);
					for (int i = 0; i < threadCount; ++i)
						threadPool.runTask(createTask(i));
				}
			}
		}
		
		public void stop() {
			if (threadPool != null) {
				// finish is raised before the pool is closed so each worker leaves at its next
				// check. Clearing the pool lets start run again on this extractor.
				finish = true;
				threadPool.close();
				threadPool = null;
			}
		}
	}
	
}
