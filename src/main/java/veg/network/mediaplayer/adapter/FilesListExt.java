/*
 * Lists the files with one extension (mFileExt) on device storage and extra drives as grid items,
 * with the Android MediaStore as the source. Refresh and SelectItem rebuild itemList under its
 * lock from MediaStore rows whose MIME type matches the extension. Those rows are filtered by
 * parent folder and search query, then sorted by the shared SortOrder setting. ScanThread walks
 * the folders on disk, drops directories and files the MediaStore already knows, registers the
 * rest, then broadcasts a media scan and reports to MainActivity. Delete and rename change files
 * on disk and keep MediaStore rows and the item-info database in step. fill_list_from_dir rewrites
 * mDir and m_prev as a side effect of every call.
 */
package veg.network.mediaplayer.adapter;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import veg.network.mediaplayer.activity.MainActivity;
import veg.network.mediaplayer.data.FileItem;
import veg.network.mediaplayer.data.GridData;
import veg.network.mediaplayer.database.ChannelListDatabaseHelper;
import veg.network.mediaplayer.database.ItemInfoDatabaseHelper;
import veg.network.mediaplayer.dialog.ChannelInfo;
import veg.network.mediaplayer.library.R;
import veg.network.mediaplayer.util.ShadowImage;
import veg.network.mediaplayer.util.SharedSettings;
import veg.network.mediaplayer.util.StorageDrives;

/**
 * 
 * adapter to control files lists from external storages (removable drives, SD cards, etc)
 * 
 */

public class FilesListExt extends GridAdapter
{
	public final static String TAG = "FilesListExt";
	public static final boolean USE_THUMB_ANDROID = false;

	/**
	 * Directory most recently listed by fill_list_from_dir; each call overwrites it, including
	 * calls made by scan, delete and rename.
	 */
	private File mDir = null;
	/**
	 * Parent of the public DCIM directory, set once in the constructor; it is the listing root and
	 * the first test in isRootDir.
	 */
	private File mRootDir = null;
	/**
	 * Extension without its dot; it is matched as the suffix "." + mFileExt and also mapped to the
	 * MIME type used in MediaStore queries and inserts.
	 */
	private String mFileExt = "";
	private ItemInfoDatabaseHelper   dbItemInfo = null;

	    
	/**
	 * Placeholder image that Draw puts on every item, built once at thumbnail size.
	 */
	private ShadowImage drawableVideoBlank = null;

	/**
	 * Shadow and thumbnail sizes below start in dp and are converted to pixels in the constructor
	 * before the placeholder is built.
	 */
	private float shadowRadius = 1f;
	private PointF shadowDirection = new PointF(1f, 1f);
	private float thumbWidth= 96.0f;
	private float thumbHeight= 72.0f;
	
	/**
	 * In the storage list, the first entry is treated as the primary storage and skipped; entries
	 * after it are offered as extra drives.
	 */
	private StorageDrives stor_drives = null;

	/**
	 * Stopped and cleared by both Close and StopThumbnailUpdate.
	 */
	private StreamsList.ExtractLinkThumbs linkExtractor = null;
    /**
     * Refresh resets this to 0 whenever a parent folder is set; IsCanBackFromSelectedItem reports
     * true only while it is nonzero.
     */
    private int fileslistGroupBy = 0;
    private boolean fileslistAddAudio = false;

	private Context context;
    
    /**
     * Set true by ScanStart before the thread starts and false at the end of ScanThread.runt;
     * isScanning reads it only once a thread object exists.
     */
    boolean is_scan_running = false;
    ScanThread mScanThread = null;
    
    /**
     * Folder whose direct children Refresh shows and where ScanThread starts walking; null means
     * the storage root.
     */
    GridData mParentFolder = null;
    
    class MediaViewInfo
    {
    	/**
    	 * Holder for one media entry; count starts at 1 and is raised by MediaViewInfoComparator.
    	 */
    	String filePath = "";
    	String mimeType = "";
    	String title = "";
    	String thumbPath = "";
    	long thumbId = -1;
    	int count = 1;
    }
    
    class MediaViewInfoComparator implements Comparator<MediaViewInfo>{

    	@Override
    	public int compare(MediaViewInfo left, MediaViewInfo right) {
    		// Orders entries by filePath; as a side effect, every comparison of two equal paths
    		// increments count on both entries.
    		if(left.filePath.compareTo(right.filePath) == 0)
    		{
    			left.count++;
    			right.count++;
    		}
    		return left.filePath.compareTo(right.filePath);
    	}
    }

    /**
     * Background scan that registers matching files on disk with the MediaStore.
     */
    class ScanThread extends ThreadHelper {
		@Override
		public void runt() {
			Uri scanResult = null;
			
	        Uri external = MediaStore.Files.getContentUri("external");

	        // The walk starts at mParentFolder, or at the root (with extra drives) when it is
	        // null.
	        List<GridData> filePathList = new ArrayList<GridData>();

	        if(mParentFolder != null) {
	        	File dir = new File(mParentFolder.url);
	        	fill_list_from_dir(dir, filePathList);
	        } else {
	            fill_list_from_dir(null, filePathList);
	        }
	        
	        
	        // add all directories file list
	        GridData directory = null;
	        // Breadth-first walk in which filePathList is both the queue and the result. Each
	        // directory entry at index iNum appends its children to the end. Example: [A/, x.ext]
	        // becomes [A/, x.ext, A/y.ext] when A is expanded, and the loop stops once iNum
	        // reaches the size, 3. Only directories that contain a matching file somewhere below
	        // them are ever added.
	        int iNum = 0;
	        if(filePathList.size() > 0) {
	        	directory = filePathList.get(0);
	        }
	        while(directory != null)
	        {
	        	if(directory.isDirectory)
	        	{
	        		File dir = new File(directory.url);
	        		if(dir != null && dir.exists()) {
	        			fill_list_from_dir(dir, filePathList);
	        		}
	        	}
	        	iNum++;
	        	if(filePathList.size() > iNum) {
	        		directory = filePathList.get(iNum);
	        	} else {
	        		directory = null;
	        	}
	        }
	        
			// Sorted before the MediaStore comparison, so inserts happen in the user's chosen
			// order.
			int sortOrder = SharedSettings.getInstance().getIntValueForKey("SortOrder");
			Collections.sort(filePathList, new GridData.GridDataComparator(sortOrder));
	        
	        
	        // One query fetches every external MediaStore row with the extension's MIME type; both
	        // passes below rely on it.
	        ContentResolver cr = context.getContentResolver();
	        // Columns we want to return in the cursor
	        String[] columns = new String[] {
	            MediaStore.Files.FileColumns._ID,
	            MediaStore.Files.FileColumns.DATA,
	            MediaStore.Files.FileColumns.MEDIA_TYPE,
	            MediaStore.Files.FileColumns.MIME_TYPE
	          };

	        // Only pull back rows with the mime type of the file extension
	        String mediaMime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(mFileExt);
	        String selection = MediaStore.Files.FileColumns.MIME_TYPE+"=?";
	        String[] selectionArgs = new String[] {
	                mediaMime
	        };
	        Cursor cursor = null;
	        
    		// If the query throws, cursor stays null, nothing is inserted, and the finish callback
    		// receives 1.
    		try {
    			cursor = cr.query(external, columns, selection, selectionArgs, null);
            }catch (Exception e) {
            	e.printStackTrace();
            }
    	
    		if(cursor != null)
    		{
		    	// First pass removes directories and already-registered files. After a removal
		    	// iNum is not advanced, because the next element has shifted into that index.
		    	GridData fileToInsert = filePathList.size() > 0 ? filePathList.get(0) : null;
				iNum = 0;
		    	
		    	// drop directories and files already present in the media store
		    	while(fileToInsert != null)
		    	{
		    		if(fileToInsert.isDirectory) {
		    			filePathList.remove(iNum);
		    			fileToInsert = filePathList.size() > iNum ? filePathList.get(iNum) : null;
		    			continue;
		    		}
		    		
		    		boolean presentInDb = false;
		    		// The cursor is rewound for every file, so this pass costs files times rows.
		    		if(cursor != null && cursor.moveToFirst()) {
			    		do {
				    		 // The DATA value is parsed as a Uri and its path taken, so a plain
				    		 // absolute path compares unchanged against the file's absolute url.
				    		 String vidPath = Uri.parse(cursor.getString(
				    				 cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA))).getPath();
				    		 if(vidPath != null && !vidPath.isEmpty()) {
				    			 if(vidPath.equals(fileToInsert.url)) {
				    				 presentInDb = true;
				    		     }
				    		 }
				    		 if(presentInDb) {
				    		     break;
				    		 }
			    		} while (cursor.moveToNext());
		    		}
		    		if(presentInDb) {
		    			filePathList.remove(iNum);
		    			fileToInsert = filePathList.size() > iNum ? filePathList.get(iNum) : null;
		    			continue;
		    		}
		    		
		    		iNum++;
		    		fileToInsert = filePathList.size() > iNum ? filePathList.get(iNum) : null;
		    	}
		    	cursor.close();
		    	
		    	// Second pass: every remaining entry is a file on disk that the MediaStore does
		    	// not have yet.
		    	iNum = 0;
		    	fileToInsert = filePathList.size() > 0 ? filePathList.get(0) : null;
		    	while(fileToInsert != null)
		    	{
		    		String fileName = fileToInsert.url;
		    		// Splits the title from the path; for example ".../Movies/clip.ext" gives the
		    		// title "clip".
		    		int lastDelimiter = fileName.lastIndexOf(System.getProperty("file.separator"));
		    		if(lastDelimiter!=-1)
		    		{
		    			fileName = fileName.substring(lastDelimiter+1);
		    		}
		
		    		String extension = "";
		    		int lastDotPos = fileName.lastIndexOf(".");
		    		if(lastDotPos!=-1)
		    		{
		    			extension = fileName.substring(lastDotPos+1);
		    			fileName = fileName.substring(0, lastDotPos);
		    		}
		    		
		    		// Insert the database record
		    		ContentValues values = new ContentValues(4);
		    		values.put(MediaStore.Files.FileColumns.TITLE, fileName);
		    		// DATE_ADDED is stored in seconds, hence the division of the millisecond clock
		    		// by 1000.
		    		values.put(MediaStore.Files.FileColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
		    		values.put(MediaStore.Files.FileColumns.MIME_TYPE, mediaMime);
		    		values.put(MediaStore.Files.FileColumns.DATA, fileToInsert.url);

		    		Uri insertedUri = null;
		    		// A failed insert is swallowed; a null result sends the file to the update
		    		// fallback below.
		    		try {
		    			insertedUri = context.getContentResolver().insert(external, values);
		            }catch (Exception e) {
		            }
		    		
			    	// Fallback: look the file up by its _data path and update that row in place.
			    	if(insertedUri == null) // try update insert by file_path
			    	{
		    	        // Columns we want to return in the cursor
		    	        String[] updateColumns = new String[] {
		    	            MediaStore.Files.FileColumns._ID,
		    	            MediaStore.Files.FileColumns.TITLE
		    	          };

		    	        String updateSelection = "_data = ?";
		    	        String[] updateSelectionArgs = new String[] {
		    	        		fileToInsert.url
		    	        };
		    	        Cursor updateCursor = null;

		        		try {
		        			updateCursor = context.getContentResolver().query(MediaStore.Files.getContentUri("external"),
		        					updateColumns, updateSelection, updateSelectionArgs, null);
		                }catch (Exception e) {
		                }
		        		
				    	// The update only happens when exactly one row matches. With zero or
				    	// several matches the file is skipped.
				    	if(updateCursor != null && updateCursor.getCount() == 1)    	
				    	{    
				    		updateCursor.moveToFirst();
				    		int index = updateCursor.getColumnIndex(MediaStore.Files.FileColumns._ID);
				    		long fileId = updateCursor.getLong(index);
				    		updateCursor.close();
				    		
				    		Uri updateUrl = MediaStore.Files.getContentUri("external", fileId);
				    		if(updateUrl!=null)
				    		{
								// An update touching zero rows counts as failure, leaving
								// insertedUri null.
								if(context.getContentResolver().update(updateUrl, values, null, null)==0)
					    		{
					    			updateUrl = null;
					    		}
								insertedUri = updateUrl;
				    		}
				    	} else if(updateCursor != null) updateCursor.close();
			    	}
			    	
			    	// Only the URI of the last successful insert or update is kept, and it is the
			    	// only one broadcast.
			    	if(insertedUri != null)
			    	{
			    		scanResult = insertedUri;
			    	}
			    	
		    		iNum++;
		        	if(filePathList.size() > iNum) {
		        		fileToInsert = filePathList.get(iNum);
		        	} else {
		        		fileToInsert = null;
		        	}
		    	}
    		}
	    	
        	if(scanResult != null) {
				// Broadcasts a media scanner request for the last registered URI so the system
				// scans that file.
				context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scanResult));
        	}
        	

			// Cleared before the callback, so isScanning already returns false when MainActivity
			// handles the result.
			is_scan_running = false;
        	if(MainActivity.sMainActivity != null) {
        		// Passes 0 when at least one file was inserted or updated, 1 otherwise.
        		MainActivity.sMainActivity.onScanRefreshFinished(
        				(scanResult != null ? 0 : 1));
        	}
	    	
		}
    }
    
	/**
	 * Builds the root from the DCIM location, sizes the thumbnails and creates the shared
	 * placeholder image; the list stays empty until Refresh or SelectItem.
	 */
	public FilesListExt(Context ctx, ChannelListDatabaseHelper dbUrls, ItemInfoDatabaseHelper dbInfo, 
			GridAdapterCallback gridAdapterCallback, ViewGroup parent, String fileExt)
	{
		super(ctx, gridAdapterCallback, parent);

		context = ctx;
		stor_drives = new StorageDrives(ctx);
		   
		dbItemInfo = dbInfo;
		mFileExt = fileExt;
		mDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		if(mDir!=null)
		{
			// The root is DCIM's parent, for example /storage/emulated/0 when DCIM is
			// /storage/emulated/0/DCIM.
			mDir = mDir.getParentFile();
		}
		stor_drives.update_stor_space();
		
		mRootDir = mDir;
		
		thumbWidth = pxFromDp(thumbWidth);
		thumbHeight = pxFromDp(thumbHeight);
		
		shadowDirection = new PointF(pxFromDp(shadowDirection.x), pxFromDp(shadowDirection.y));
		shadowRadius = pxFromDp(shadowRadius);	

		// create icon for blank item (file or directory)
		drawableVideoBlank = new ShadowImage(ctx.getResources(),
             BitmapFactory.decodeResource(ctx.getResources(), R.drawable.blank_m3u),
             thumbWidth, thumbHeight, shadowDirection, shadowRadius);
	}

	/**
	 * Formats seconds as HH:MM:SS when there is at least an hour, otherwise MM:SS. Example: 3725
	 * gives 1 h, 125 s left, 2 min, 5 s, so "01:02:05"; 65 gives "01:05". Zero or any negative
	 * input gives "", because no part is above zero.
	 */
	private String convertStreamPositionToTime2(long StreamPositionInSeconds) {
        String duration = "";

         long secondsWork = StreamPositionInSeconds;
         long hours = secondsWork / 3600;
         secondsWork = secondsWork % 3600;
         long minutes = secondsWork / 60;
         long seconds = secondsWork % 60;
    	if (hours > 0 || minutes > 0 || seconds > 0) {
			if (hours > 0) {
				 duration = String.format("%02d:%02d:%02d", hours, minutes, seconds);
			} else {
				 duration = String.format("%02d:%02d", minutes, seconds);
			}
    	}

        return duration;
    }
	
	/**
	 * Replaces itemList with the MediaStore's matching files that still exist, optionally limited
	 * to direct children of parentFolder; the whole rebuild holds the itemList lock.
	 */
	private void fill_list_from_mediastore(GridData parentFolder) {
	
		synchronized(itemList) {
	
			// The query is compared against the lower-cased file name, so it only matches
			// case-insensitively if the query is itself lower case.
			String query = getQuery();
			
			clearList();
			
			ContentResolver cr = context.getContentResolver();
			Uri uri = MediaStore.Files.getContentUri("external");
			
	        String[] columns = new String[] {
	            MediaStore.Files.FileColumns._ID,
	            MediaStore.Files.FileColumns.DATA,
	            MediaStore.Files.FileColumns.MEDIA_TYPE,
	            MediaStore.Files.FileColumns.MIME_TYPE
	          };
	
	        // Only pull back rows with the mime type of the file extension
	        String mediaMime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(mFileExt);
	        String selection = MediaStore.Files.FileColumns.MIME_TYPE+"=?";
	        String[] selectionArgs = new String[] {
	        		mediaMime
	        };
			Cursor cursor = null;
			try {
		        cursor = cr.query(uri, columns, selection, selectionArgs, null);
			}
			catch(Exception ex)
			{
				// On a failed query the list has already been cleared, so it stays empty and
				// unsorted.
				ex.printStackTrace();
				return;
			}
	
			String channellNameLong = null;
			
			if (cursor != null && cursor.moveToFirst()) {
				do {
					FileItem gridData = null;					
					try
					{
	
						long rowId = -1;	channellNameLong = null;
						
						rowId = cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns._ID));
						
							// getColumnIndexOrThrow throws IllegalArgumentException rather than
							// returning -1; that exception is caught below and skips the row.
							int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
							if(columnIndex == -1)
							{
								// Inside do-while, continue jumps to the moveToNext condition, so
								// a skipped row still advances the cursor.
								continue;
							}
							String sdCardPath = cursor.getString(columnIndex);
							if(sdCardPath == null || (sdCardPath != null && sdCardPath.isEmpty())) {
								continue;
							}
							
							String fileName = null;
							try {
								// A path with no "/" makes substring throw, and the row is
								// skipped. The parent is compared case-insensitively, so only
								// direct children of the folder are shown, not files in its
								// subfolders.
								String parentPath = sdCardPath.substring(0, sdCardPath.lastIndexOf("/"));
							
								if(parentFolder != null && !parentPath.equalsIgnoreCase(parentFolder.url)) {
									continue;
								}
							
								fileName = sdCardPath.substring(sdCardPath.lastIndexOf("/") +1);
								
							} catch (IndexOutOfBoundsException e) {
								e.printStackTrace();
								continue;
							}  
							
							
							// Rows whose file has left the disk are skipped, not deleted.
							File newFile = new File(sdCardPath);
							if(newFile == null || (newFile != null && !newFile.exists())) {
								continue;
							}
							
							channellNameLong = newFile.getName();
							
					    	// do filter
					    	if(query != null && channellNameLong != null && !channellNameLong.toLowerCase().contains(query))
					    	{
					    		continue;
					    	}

					    	if(channellNameLong == null || channellNameLong.isEmpty()) {
					    		channellNameLong = fileName;
					    	}
					    	

				    		gridData = new FileItem(channellNameLong, sdCardPath, "", "", 0, 0, "", rowId);
				    		gridData.lastModified = newFile.lastModified();

				    		if(gridData!=null && channellNameLong != null && !channellNameLong.isEmpty()) {
			    				// When a duration column is present, a value without ':' is taken
			    				// as milliseconds. For example, "125000" becomes 125 s, shown as
			    				// "02:05".
			    				columnIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
				    			if(columnIndex!=-1) {
				    				columnIndex = cursor.getColumnIndex(MediaStore.Video.VideoColumns.DURATION);
				    				if(columnIndex!=-1)
				    				{
				    					String durationString = cursor.getString(columnIndex);
				    					if(durationString!=null && !durationString.isEmpty())
				    					{
											if(!durationString.contains(":"))
											{
												durationString = convertStreamPositionToTime2(Long.valueOf(durationString).longValue() / 1000);
											}
											
											if(!durationString.isEmpty())
											{
												gridData.addAdditionalInfo("", durationString);
											}
				    					}
				    				}
				    			}
				    		}
					    	// Playback position and resolution come from the item-info database,
					    	// keyed by absolute path.
					    	gridData.lastTimePlayback = dbItemInfo.getItemLastTimePlayback(sdCardPath);
					    	gridData.fileResolution = dbItemInfo.getItemResolution(sdCardPath);
					    	itemList.add(gridData);
						
					}
					catch(IllegalArgumentException ex)
					{
						ex.printStackTrace();
					}
	
				} while (cursor.moveToNext() );
	
				cursor.close();
			} else if(cursor != null) cursor.close();
			
	 		if(!itemList.isEmpty()) {
					// sort items by the configured order
		    	int sortOrder = SharedSettings.getInstance().getIntValueForKey("SortOrder");
	
		    	// Sorting happens inside the lock, so observers never see a partly sorted list.
		    	Collections.sort(itemList, new GridData.GridDataComparator(sortOrder));
	
			}
			
			return;
		}
	}
	
    @Override
    public boolean Draw(Context c, View v, GridData.ContentType type, float fWidth, float fHeight, float radius, PointF direction)
    {
		// Every item gets the same blank placeholder in the first image view, and the second view
		// is hidden; always returns true.
		ImageView im = (ImageView)v.findViewById(R.id.document_item);
        im.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        
    	im.setImageDrawable(drawableVideoBlank);
        im.setScaleType(ImageView.ScaleType.FIT_CENTER);

        im.setVisibility(View.VISIBLE);

        ImageView im2 = (ImageView)v.findViewById(R.id.document_item2);
        im2.setVisibility(View.GONE);

        return true;
    }
	    
	@Override
	public boolean Refresh()
	{

		// Stops any link extractor, rebuilds the list for mParentFolder under the lock, then
		// notifies observers outside the lock.
		synchronized(itemList)
		{
			Close();
						
			// The query result is ignored here; fill_list_from_mediastore reads it again itself.
			getQuery();
	
			if(mParentFolder != null) {
				fileslistGroupBy = 0;
			}
			fill_list_from_mediastore(mParentFolder);
		}
		
		notifyDataSetChanged();
		
		return true;
	}
	
	@Override
	public boolean RefreshThumbnailUpdate() 
	{
		return true;
	}

	
	@Override
	public boolean IsCanBackFromSelectedItem()
	{
    	// Backing out is possible only when something is selected and grouping is active.
    	GridData p = get_sel(); 
		
		if(p!=null && getGroupBy() != 0)
				return true;

		return false;
	}

	@Override
	public boolean GoBackFromSelectedItem()
	{
		// Returns false in every case.
		GridData p = null;
		p = get_sel();
		return false;
	}


	
	@Override
	public boolean Load()
	{
		// Loading happens through Refresh; this always returns false.
		return false;
	}
	
	@Override
	public boolean Close()
	{

		if(linkExtractor!=null)
		{
			linkExtractor.stop();
			linkExtractor = null;
		}
		
		return true;
	}
	
	
	private void set_root_dir()
	{
		mDir  = mRootDir;
	}
	
	/**
	 * True when dir equals mRootDir or equals the parent of any storage path after the first.
	 * Example: with drives /storage/emulated/0 and /storage/sdcard1, /storage also counts as a
	 * root.
	 */
	private boolean isRootDir(File dir)
	{
		boolean ret = false;
		
		if (dir!=null)
		{
			if(mRootDir.compareTo(dir)==0)
				ret = true;
					
			if(ret==true)
				return ret;
			
			List<StorageDrives.StorageInfo> list = stor_drives.get_storInfo();
			// With fewer than two drives there are no extra roots, and only mRootDir counts.
			if(list.size() < 2)
				return ret;
			
			int itemNo = 0;
			for (StorageDrives.StorageInfo t : list)
			{
				itemNo++;
				if(itemNo==1)
					continue;
				
				String s = t.path;
				File dir_temp = new File(s).getParentFile();
				if (dir_temp!=null)
				{
					if(dir_temp.compareTo(dir)==0)
						return true;
				}
			}
		}
		return ret;
	}
	
	/**
	 * Appends the visible matching files and non-empty subdirectories of dir to filePathList
	 * without clearing it. A null or root dir lists mRootDir and then adds the extra drives. It
	 * sets mDir and, for non-root folders, m_prev as side effects.
	 */
	public void fill_list_from_dir(File dir, List<GridData> filePathList)
	{    
		//only to set up mDir to dir from selection
		if(dir!=null && !isRootDir(dir))
		{
			mDir = dir;
		}
		else
		{
			mDir = mRootDir;
		}
			
		if (mDir==null)
			return;
        // Accepts every name; hidden names, the extension and empty folders are filtered in the
        // loop below.
        FilenameFilter fileFilter =  new FilenameFilter() 
        {
             @Override
             public boolean accept(File dir, String filename)
             {
                 return true;
             }
        };
        
        // list returns null for a missing or unreadable directory, and then nothing is added.
        String[] names = mDir.list(fileFilter);
        

        if(names!=null )
        {
	        if(mDir.getParentFile()!=null && !isRootDir(mDir))
	        {
	        	// The ".." entry carries the current directory's path, not its parent's, and is
	        	// stored in m_prev rather than added to the list.
	        	GridData p = new GridData("..", mDir.getAbsolutePath(), "", "", 0, 0, "", "", 1L);
	        	p.isBack = true;
	        	p.isDirectory = true;

	         	p.isUpdate = true;

	         	m_prev = p;    		
	        }
	       
	        for (String name : names)
	        {
	        	File lFile =  new File(mDir.getAbsolutePath(), name);
	        	if(name.startsWith("."))
	        		continue;

	        	// Files must end in "." + mFileExt; directories pass here and are checked for
	        	// content below.
	        	if(lFile.isDirectory() == false && name.endsWith(
	        			"."+mFileExt)==false)
	        	{
	        			continue;
	        	}
	        	
	        	// The display name drops the extension; url is replaced with the absolute path a
	        	// few lines on.
	        	FileItem item = new FileItem(removeExtension(name), name,
	        			"", "", 0, 0, "");

	        	if(lFile.isDirectory() == true)
	        	{
	        		item.isDirectory = true;
	        		item.isUpdate = true;
	        		// Directories with no matching file anywhere below them are left out.
	        		if (isFilesToPlayRecursive(lFile) == false)
	        		{
	        			continue;
	        		}
	        	}
	        	
	        	item.url = lFile.getAbsolutePath();
	        	
	        	item.lastModified = lFile.lastModified();

				filePathList.add(item);
	        }

	        if(isRootDir(mDir))
	        {
	        	// Extra drives appear only at the root. The first storage entry is skipped as
	        	// primary, and paths that do not exist are skipped.
	        	List<StorageDrives.StorageInfo> list = stor_drives.get_storInfo();
	        	if(list!=null && list.size() > 1) {
		        	int itemNo = 0;
		        	for(StorageDrives.StorageInfo tt : list) {
		        		itemNo++;
		        		if(itemNo==1)
		        			continue;
		        		
		        		File dir1 = null;
		        		String s = tt.path;
		        		dir1 = new File(s);
			        	if(dir1!=null)
			        	{
			        		if(dir1.exists() == false) {
			        			continue;
			        		}
			        		
			        		FileItem item = new FileItem(tt.getDisplayName(), s, "", "", 0, 0, "");
			        		if(dir1.isDirectory()) {
			        			item.isDirectory = true;
			        			item.isUpdate = true;
    			        		if (isFilesToPlayRecursive(dir1) == false)
    			        		{
    			        			continue;
    			        		}
			        		}
			        	
			        		item.url = dir1.getAbsolutePath();
			        		
			        		item.lastModified = dir1.lastModified();
	
						filePathList.add(item);
			        	}
		        	}
	        	}
	        }

        }

    }

    /**
     * Returns true as soon as the iterator reaches a non-directory entry; the filter admits those
     * only when the name is visible and ends in the extension. Directories met on the way are
     * removed, and their filtered children are added through the iterator.
     */
    private  boolean isFilesToPlayNonRecursive(File dir)
    {
        if(dir == null || !dir.isDirectory())
        	return false;

        FileFilter fileFilter =  new FileFilter() 
        {
             @Override
             public boolean accept(File file)
             {
            	 boolean ret = false;
                 if (file != null)
                 {
                	 if (file.isDirectory())
                		 return true;
                	
                	String name = file.getName();
                	if(name!=null) {
         	    		if (!name.startsWith(".") && name.endsWith("."+mFileExt))
         	    			ret = true;
                	}
                 }
                 return  ret;
             }
        };
        
        File[] files = dir.listFiles(fileFilter);
    	if(files==null)
    	{
    		return false;
    	}
        List<File> des = new LinkedList<File>();
        des.addAll(Arrays.asList(files));
        
        if(des!=null  && des.isEmpty() ==false)
        {
            for(ListIterator<File> desIT =  des.listIterator(); desIT.hasNext();)
            {
            	File temp = desIT.next();
                if(temp!=null)
                {
                    if(temp.isDirectory())
                    {
                 	   desIT.remove();
     		        	files = temp.listFiles(fileFilter);
     		        	if(files != null)
     		        	{
	     		        	for (File lFile : files)
	     		        	{
	     		        				desIT.add(lFile);
	     		        	}
     		        	}
                    }
                    else
                    {
                    	return true;
                    }
                }
            }
        }
       
    	    return false;
    }
    
    /**
     * Depth-first search that returns true at the first visible file ending in the extension.
     * Example: dir/sub/clip.ext makes both dir and sub true. Directory names are not checked for a
     * leading dot, so hidden folders are still searched. A null entry stops the loop.
     */
    private  boolean isFilesToPlayRecursive(File dir)
    {
        if(dir == null || (dir != null && !dir.isDirectory()))
        	return false;

        boolean isFile = false;
        File[] files = dir.listFiles();
        if(files!= null) {
        	for (File file : files)
        	{
        		if(file==null)
        			break;
        		if (file.isDirectory())
        		{
        			isFile = isFilesToPlayRecursive(file); // Calls same function
        			if(isFile == true)
        				return isFile;
        		 
        		}
        		else
        		{
        			String name = file.getName();
        			if(name!=null) {
        				if (!name.startsWith(".") && name.endsWith("."+mFileExt))
        					return true;
        			}
        		}
        	}
        }
        
    	return isFile;
    }

	
	
	@Override
	public boolean StartThumbnailUpdate()
	{
		// Stops any running extractor, then copies the showThumbnails setting into the inherited
		// field; always returns true.
		StopThumbnailUpdate();
		
		showThumbnails = SharedSettings.getInstance().showThumbnails;
		if (showThumbnails == true)
		{
    		int iThreads = SharedSettings.getInstance().thumbnailThreadCount;
		}
		
		return true;
	}
	@Override
	public boolean StopThumbnailUpdate()
	{
		if(linkExtractor!=null)
		{
			linkExtractor.stop();
			linkExtractor = null;
		}
		
		return true;
	}
	
    public boolean ScanStart() 
    {
    	// The flag is set before start so isScanning is already true on return; one ScanThread
    	// object is reused for every scan and has stop(-1) called on it before each start.
    	if(isScanning() == false) {
    		is_scan_running = true;
    		
    		if(mScanThread == null) {
    			mScanThread = new ScanThread();
    		}
    		mScanThread.stop(-1);
    		mScanThread.start();
    	}
    	
    	return true;
    }
    

    public void ScanStop() 
    {
    	// Calls stop(1000) on the thread only while a scan is marked running.
    	if(isScanning() == true) {
    		mScanThread.stop(1000);
    	}
    }


    public boolean isScanning()
    {
    	// Before the first ScanStart there is no thread, so this reports false whatever the flag
    	// holds.
    	if(mScanThread != null)
    	{
	    	return is_scan_running;
    	} else {
    		return false;
    	}
    }

	/**
	 * Selecting a directory rebuilds the list with that folder's MediaStore files and returns
	 * false. Selecting a file only invalidates the view and returns true. mParentFolder is left
	 * unchanged, so a later Refresh lists mParentFolder again.
	 */
	@Override
	public boolean SelectItem(GridData item)
	{
		boolean ret = false;
		if(item!=null)
		{
			set_sel(item);
			if(item.isDirectory)
			{
				fill_list_from_mediastore(item);
				
				notifyDataSetChanged();
			}
			else
			{
				notifyDataSetInvalidated();
				ret = true;
			}
		}
		
		return ret;
	}
	    
	@Override
	public boolean SelectItem(long id)
	{
		return false;
	}	
	    
	
	@Override
	public boolean UpdateItem(long id, ChannelInfo chInf)
	{
		return false;
	}
	
	@Override
	public boolean AddItem(ChannelInfo ci)
	{
		return false;
	}
	
	@Override
	public boolean DeleteItem(long id)
	{
		return false;
	}

	/**
	 * Deletes a file, or the listed contents of a directory, from disk. Matching MediaStore rows
	 * and item-info records go with them, and on success the entry leaves itemList.
	 */
	@Override
	public boolean DeleteItem(GridData gd)
	{
		boolean ret = false;

		if(gd != null)
		{
			File f = new File(gd.url);
			
			if(f.exists())
			{
				if(gd.isDirectory)
				{
					
					// fill_list_from_dir yields only direct children, and it rewrites mDir and
					// m_prev. Non-empty subdirectories therefore usually fail to delete, and the
					// directory itself is not removed.
					ArrayList<GridData> filePathList = new ArrayList<GridData>();
					fill_list_from_dir(f, filePathList);
					boolean files_found = false;
					for (GridData file : filePathList)
					{
						File f1 = new File(file.url);
						boolean delete_state = false;
						if(f1.exists() == false)
						{
							DB_DeleteItem(file);		
							dbItemInfo.setDeleteUrl(file.url);
						}
						else
						{	
							delete_state = f1.delete();
							if(delete_state == true)
							{
								// For an existing directory, ret is true if at least one child was
								// deleted.
								ret = true;
								//remove from list if present
								if(itemList!=null)
								{
									itemList.remove(file);
								}
								DB_DeleteItem(file);		
								dbItemInfo.setDeleteUrl(file.url);
							}
							files_found = true;
						}
					}
					
					// nothing to delete on disk counts as success
					if(files_found == false)
					{
						// An existing directory with no child on disk still reports success.
						ret = true;
					}
				}
				else
				{
					boolean delete_state = false;
					if(f.exists() == false)
					{
						DB_DeleteItem(gd);
						dbItemInfo.setDeleteUrl(gd.url);
						
						ret = true;
					}
					else
					{	
						delete_state = f.delete();
						if(delete_state == true)
						{
							DB_DeleteItem(gd);
							dbItemInfo.setDeleteUrl(gd.url);
							
							ret = true;
						}
					}
				}
				
			}
			else
			{
				// The path is already gone from disk, so only records are cleaned up. For a
				// directory, the listing of a missing path is empty, so only the list entry itself
				// is removed.
				if(gd.isDirectory)
				{
					ArrayList<GridData> filePathList = new ArrayList<GridData>();
					fill_list_from_dir(f, filePathList);
					for (GridData file : filePathList)
					{
						DB_DeleteItem(file);
						dbItemInfo.setDeleteUrl(file.url);
					}
				}
				else
				{
					DB_DeleteItem(gd);
					dbItemInfo.setDeleteUrl(gd.url);
				}
				
				ret = true;
			}
			
			// Any success removes the entry from itemList and notifies observers.
			if(ret == true)
			{
				//remove from list if present
				if(itemList!=null)
				{
					itemList.remove(gd);
				}
				// notify list about changes
				notifyDataSetChanged();
			}
		}
		
		return ret;
	}

	/**
	 * Registers one file in the MediaStore with its title minus extension and the extension's MIME
	 * type. If the insert fails and exactly one row already has that path, the row is updated
	 * instead. Returns true if either succeeded.
	 */
	private boolean DB_InsertItem(GridData file)
	{
		boolean ret = false;
		if(file == null) {
			return ret;
		}
		
        Uri external = MediaStore.Files.getContentUri("external");

        String mediaMime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(mFileExt);
        
        String fileUrl = file.url;
		int lastDelimiter = fileUrl.lastIndexOf(System.getProperty("file.separator"));
		if(lastDelimiter!=-1)
		{
			fileUrl = fileUrl.substring(lastDelimiter+1);
		}

		String extension = "";
		int lastDotPos = fileUrl.lastIndexOf(".");
		if(lastDotPos!=-1)
		{
			extension = fileUrl.substring(lastDotPos+1);
			fileUrl = fileUrl.substring(0, lastDotPos);
		}
		
		// Insert the database record
		ContentValues values = new ContentValues(4);
		values.put(MediaStore.Files.FileColumns.TITLE, fileUrl);
		values.put(MediaStore.Files.FileColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
		values.put(MediaStore.Files.FileColumns.MIME_TYPE, mediaMime);
		values.put(MediaStore.Files.FileColumns.DATA, file.url);

		Uri insertedUri = null;
		try {
			insertedUri = context.getContentResolver().insert(external, values);
        }catch (Exception e) {
        	// An insert exception falls through to the update attempt, the same as a null result.
        	ret = false;
        }
		
		if(insertedUri!=null)
			ret = true;
		
    	if(ret == false) // try update insert by file_path
    	{
	        // Columns we want to return in the cursor
	        String[] columns = new String[] {
	            MediaStore.Files.FileColumns._ID,
	            MediaStore.Files.FileColumns.TITLE
	          };

	        String selection = "_data = ?";
	        String[] selectionArgs = new String[] {
	        		file.url
	        };
	        Cursor cursor = null;

    		try {
    			cursor = context.getContentResolver().query(external, columns, selection, selectionArgs, null);
            }catch (Exception e) {
            }
    		
	    	// With zero or several rows for the path, no update is tried and the method returns
	    	// false.
	    	if(cursor!=null && cursor.getCount() == 1)    	
	    	{       		    	
	    		cursor.moveToFirst();
	    		int index = cursor.getColumnIndex(MediaStore.Files.FileColumns._ID);
	    		long fileId = cursor.getLong(index);
	    		cursor.close();
	    		
	    		Uri updateUrl = MediaStore.Files.getContentUri("external", fileId);
	    		if(updateUrl!=null)
	    			insertedUri = context.getContentResolver().update(updateUrl, values, null, null)> 0 ? updateUrl : null;
	    	} else if(cursor != null) cursor.close();

    		if(insertedUri!=null)
    			ret = true;
    	}

		return ret;
	}

	
	/**
	 * Deletes only the first media store row matching the path.
	 */
	private boolean DB_DeleteItem(GridData file)
	{
		// Looks up _ID by the _data path and deletes through the id URI. Returns true only when
		// the delete reports at least one row; a failed query or no match returns false.
		boolean ret = false;
		if(file == null) {
			return ret;
		}
        Uri external = MediaStore.Files.getContentUri("external");

        // Columns we want to return in the cursor
        String[] columns = new String[] {
            MediaStore.Files.FileColumns._ID
          };

        String selection = "_data = ?";
        
        String[] selectionArgs = new String[] {
                file.url
        };
        Cursor cursor = null;

		try {
			cursor = context.getContentResolver().query(external, columns, selection, selectionArgs, null);
        }catch (Exception e) {
        }

    	if(cursor!=null && cursor.getCount() > 0)    	
    	{
    		cursor.moveToFirst();
    		int index = cursor.getColumnIndex(MediaStore.Files.FileColumns._ID);
    		long fileId = cursor.getLong(index);
    		cursor.close();
        	
    		Uri deleteUrl = MediaStore.Files.getContentUri("external", fileId);
    		if(deleteUrl!=null)
    		{
    			int res = context.getContentResolver().delete(deleteUrl, null, null);
    			if(res > 0)
    				ret = true;
    		}
    	} else if(cursor != null) cursor.close();

		return ret;
	}

	@Override
	public int RenameItem(GridData gd, String newName)
	{
		// Return codes: -1 null item, -2 source missing, -4 empty name or one containing / \ * ? :
		// < > |, -3 target exists, 1 rename failed, 0 renamed.
		int ret = -1;
		if(gd == null)
			return ret;
		
		File old_file = new File(gd.url);
		boolean old_exs = old_file.exists();
		if(old_exs == false)
		{
			return -2;
		}
		
		String extension = "";
		// A file keeps its extension only when the last dot comes after the last slash, so
		// "clip.ext" renamed to "new" becomes "new.ext". Directories never get an extension
		// appended.
		int index = gd.url.lastIndexOf('.');
		if (index > gd.url.lastIndexOf('/') && gd.isDirectory == false)
			extension = gd.url.substring(index);
		

		boolean res = false;
		File new_file = null;
		if(newName.length() >= 1)
		{
	        boolean validName = true;	
	        
	        index = newName.indexOf('/');
	        if(index != -1) {
	        	validName = false;
	        }
	        
	        index = newName.indexOf('\\');
	        if(index != -1) {
	        	validName = false;
	        }
	        
	        index = newName.indexOf('*');
	        if(index != -1) {
	        	validName = false;
	        }
	        
	        index = newName.indexOf('?');
	        if(index != -1) {
	        	validName = false;
	        }

	        index = newName.indexOf(':');
	        if(index != -1) {
	        	validName = false;
	        }
	        
	        index = newName.indexOf('<');
	        if(index != -1) {
	        	validName = false;
	        }
	        
	        index = newName.indexOf('>');
	        if(index != -1) {
	        	validName = false;
	        }
	        
	        index = newName.indexOf('|');
	        if(index != -1) {
	        	validName = false;
	        }
	        
			if(validName == false)
			{
				return -4;
			}
			
			// The new file stays in the same parent directory; only the last path segment changes.
			new_file = new File(old_file.getParent() + File.separator + newName + extension);
		
		}
		else
		{
			return -4;
		}
		
		ArrayList<GridData> filePathListOld = new ArrayList<GridData>();
		ArrayList<GridData> filePathListNew = new ArrayList<GridData>();
		
		if(gd.isDirectory == true)
		{
			// The old contents are listed before the rename, while the old path still exists, so
			// their records can be moved afterwards.
			fill_list_from_dir(old_file, filePathListOld);
		}
		
		boolean new_exs = new_file.exists();
		
		if(new_exs == true)
		{
			return -3;
		}
		else
		{
			res = old_file.renameTo(new_file);

			if(res == true)
			{
				ret = 0;
			}
			else
			{
				ret = 1;
			}
		}
		
		if(res == true)
		{
			String old_url = gd.url;
			
			// For a file, the old MediaStore row goes first, then gd takes the new path and a row
			// is inserted for it. gd.name becomes the full new file name, extension included.
			if(gd.isDirectory == false) {
				DB_DeleteItem(gd);
			}

			gd.url = new_file.getAbsolutePath();
			gd.name = new_file.getName();
			
			if(gd.isDirectory == false)
			{
				DB_InsertItem(gd);
				dbItemInfo.setRenameUrl(old_url, gd.url);
			}
			else
			{
				// renamed directory, change attributes and names 
				
				for (GridData file : filePathListOld)
				{
					DB_DeleteItem(file);
				}
				
				// Directory case: the relisted children keep their file names under the new
				// parent, so they are matched to old entries by name. Each successful match moves
				// its item-info record to the new path. Example: old/a.ext and new/a.ext match,
				// and the record moves from the first path to the second.
				fill_list_from_dir(new_file, filePathListNew);

				for (GridData f : filePathListNew)
				{
					GridData buf_gd = null;
					boolean t_res = false;

					if(f.isDirectory == false)
						DB_InsertItem(f);
					
					for (GridData file : filePathListOld)
					{
						if(file.name.equals(f.name))
						{
							t_res = dbItemInfo.setRenameUrl(file.url, f.url);
							if(t_res == true)
							{
								buf_gd = file;
							}
						}
					}
					
					if(buf_gd != null)
					{
						// The matched old entry is removed after the inner loop, not during it, so
						// iterating filePathListOld is not disturbed.
						filePathListOld.remove(buf_gd);
					}
				}
				
				// Old children with no successful match lose their item-info records.
				for (GridData file : filePathListOld)
				{
					dbItemInfo.setDeleteUrl(file.url);
				}
				
			}
		
			notifyDataSetChanged();
		}
		
		return ret;
	}
		


    /**
     * Strips the directory part and the last extension: ".../clip.ext" gives "clip", "noext" stays
     * "noext", and ".hidden" gives "".
     */
    private String removeExtension(String file) {
    	String filename = file;

        int lastDelimiter = file.lastIndexOf(System.getProperty("file.separator"));
        if(lastDelimiter!=-1) {
        	filename = file.substring(lastDelimiter+1);
        }
        
        
        int index = filename.lastIndexOf(".");
        if (index != -1) {
            return filename.substring(0, index);
        } else return filename;
    }

	@Override
	public GridData getSelectedItem()
	{
		return get_sel();
	}

	@Override
	public GridData getItem(long id)
	{
		GridData item = null;
		// Linear search of itemList by id; returns null when no item matches.
		for(GridData g : itemList)
		{
			if(g.id==id)
			{
				return g;
			}
		}
		return item;
	}

	@Override
	public boolean isItemExistByUrl(String url)
	{
		boolean found_item = false;
		// Exact, case-sensitive url match against the loaded items.
		for(GridData g : itemList)
		{
			if(g.url.equals(url))
			{
				found_item = true;
				return found_item;
			}
		} 
		return found_item;
	}

	@Override
	public GridData getNextSelectedItem(long id) {
		// Walks items 0..getCount()-1, finds the selected file by case-insensitive url, and
		// returns the next non-directory after it. Example: [dir, a, b] with a selected gives b.
		// Returns null with no selection, when the selection is not found, or when it is the last
		// file.
		GridData next_item = null;
		GridData sel = get_sel();
		if(sel != null) {
			GridData p = null;

			int count = getCount();
			boolean found_sel = false;
			
			for(int i = 0; i < count; i ++) {
				p = null;
				p = (GridData) getItem(i);
				if(p.isDirectory == false && found_sel == true) {
					next_item = p;
					break;
				}
				if(found_sel == false && p.isDirectory == false && p.url != null &&  p.url.equalsIgnoreCase(sel.url)) {
					found_sel = true;
				}
			}
			
			if(found_sel == true && next_item != null)
				return next_item;
			else
				return null;
		}
		
		return next_item;
	}

	@Override
	public GridData getPreviousSelectedItem(long id) {
		// Returns the last non-directory before the selected file. Example: [a, dir, b, c] with c
		// selected gives b. With the selection first, or no selection, the result is null. If no
		// item matches the selection, the loop runs to the end and the last file is returned.
		GridData next_item = null;
		GridData sel = get_sel();
		if(sel != null) {
			GridData p = null;
			GridData prev = null;
			
			int count = getCount();
			boolean found_sel = false;
			
			for(int i = 0; i < count; i ++) {
				p = null;
				p = (GridData) getItem(i);

				if(p.isDirectory == false && p.url != null &&  p.url.equalsIgnoreCase(sel.url)) {
					break;
				}
				
				if(p.isDirectory == false) {
					found_sel = true;
					prev = p;
				}
			}
			
			if(found_sel == true && prev != null)
				return prev;
			else
				return null;
		}
		
		return next_item;
	}

	@Override
	public GridData getFirstItem() {
		// First non-directory item in adapter order, or null if the list holds only directories or
		// nothing.
		GridData p = null;
		int count = getCount();
		
		for(int i = 0; i < count; i ++) {
			p = null;
			p = (GridData) getItem(i);

			if(p.isDirectory == false) {
				return p;
			}
			
		}
		
		return null;
	}
	
    /**
     * Only stores the folder; Refresh and the next scan read it.
     */
    public void setParentFolder(GridData folder) {
    	mParentFolder = folder;
    }

    public GridData getParentFolder() {
    	return mParentFolder;
    }

    public int getGroupBy()
	{
		return fileslistGroupBy;
	}
    
    public boolean getAddAudio()
	{
		return fileslistAddAudio;
	}
}
