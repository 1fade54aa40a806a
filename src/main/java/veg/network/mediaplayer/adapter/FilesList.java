/*
 * Lists playable video files, and audio files when that setting is on, from the Android media
 * index, either grouped into one entry per folder or as the files of a single folder. Refresh
 * picks the fill path from the search query, the group-by setting and mParentFolder, and
 * SelectItem and GoBackFromSelectedItem switch between the two views. ExtractLinkThumbs runs
 * worker threads that walk itemList outward from the visible rows, take thumbnails and media info
 * from the item info database or a Thumbnailer, store them, and redraw the row on the UI thread.
 * itemList is the lock shared by those workers and the fill methods. ScanThread walks the file
 * system and registers files the media index lacks, and delete and rename keep the media index and
 * item info database in step with disk changes.
 */
package veg.network.mediaplayer.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.MediaStore.Files;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.Buffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.TreeSet;

import veg.mediaplayer.sdk.Thumbnailer;
import veg.mediaplayer.sdk.Thumbnailer.ThumbnailFrame;
import veg.mediaplayer.sdk.Thumbnailer.ThumbnailerState;
import veg.mediaplayer.sdk.ThumbnailerConfig;
import veg.network.mediaplayer.activity.MainActivity;
import veg.network.mediaplayer.data.FileItem;
import veg.network.mediaplayer.data.GridData;
import veg.network.mediaplayer.data.GridData.ContentType;
import veg.network.mediaplayer.data.GridData.GridDataComparator;
import veg.network.mediaplayer.data.GridData.UpdateState;
import veg.network.mediaplayer.database.ChannelListDatabaseHelper;
import veg.network.mediaplayer.database.ItemInfoDatabaseHelper;
import veg.network.mediaplayer.database.ItemInfoDatabaseHelper.ItemInfo;
import veg.network.mediaplayer.dialog.ChannelInfo;
import veg.network.mediaplayer.library.R;
import veg.network.mediaplayer.util.ShadowImage;
import veg.network.mediaplayer.util.SharedSettings;
import veg.network.mediaplayer.util.StorageDrives;
import veg.network.mediaplayer.util.StorageDrives.StorageInfo;
import veg.network.mediaplayer.util.SupportedFormats;
import veg.network.mediaplayer.util.ThreadPool;

public class FilesList extends GridAdapter {
	public static final String TAG = "FilesList";
	public static final boolean USE_THUMB_ANDROID = false;

	private Context context = null;
	/**
	 * Current directory of the file-system walk; fill_list_from_dir overwrites it on every call,
	 * so a scan or a directory delete or rename moves it as a side effect.
	 */
	private File mDir = null;//current dir
	/**
	 * Parent of the public DCIM directory, taken as the primary storage root; fill_list_from_dir
	 * falls back to it and isRootDir compares against it.
	 */
	private File mRootDir = null;
	private ItemInfoDatabaseHelper dbItemInfo = null;
	private ShadowImage drawableAudioBlank = null;
	private ShadowImage drawableVideoBlank = null;
	/**
	 * The shadow and thumbnail sizes below start in dp and are converted to pixels once in the
	 * constructor, before the placeholder images are built from them.
	 */
	private float shadowRadius = 1.0f;
	private PointF shadowDirection = new PointF(1.0f, 1.0f);
	private float thumbWidth = 96.0f;
	private float thumbHeight = 72.0f;
	private StorageDrives stor_drives = null;
	/**
	 * Background pass that finds supported media files on disk and inserts into the media index
	 * those it does not already list, then reports to the main activity.
	 */
	class ScanThread extends ThreadHelper {
		@Override
		public void runt() {
			// The walk starts from the selected folder when one is set, otherwise from the storage
			// root, which also adds secondary storages as entries.
			ArrayList<GridData> in_itemList = new ArrayList<GridData>();
			if(mParentFolder!=null) {
				File mDir = new File(mParentFolder.url);
				fill_list_from_dir(mDir, in_itemList);
			} else
				fill_list_from_dir(null, in_itemList);
			// Breadth-first walk in a single list: each directory's entries are appended to the
			// end, and the index keeps moving forward, so subfolders found later are listed in
			// turn until the index passes the end.
			int scan_index = 0;
			GridData scan_folder = in_itemList.size()>0?in_itemList.get(0):null;
			while(scan_folder!=null) {
				if(scan_folder.isDirectory) {
					File mDir = new File(scan_folder.url);
					if(mDir!=null&&mDir.exists()==true)
						fill_list_from_dir(mDir, in_itemList);
				}
				++scan_index;
				if(in_itemList.size()>scan_index)
					scan_folder = in_itemList.get(scan_index);
				else 
					scan_folder = null;
			}
			// Sorted once the walk is complete; the passes below only remove or read entries, so
			// this order is kept.
			Collections.sort(in_itemList, new GridDataComparator(0));

			// A failed query leaves the cursor null; then no file counts as already known and
			// every file reaches the insert pass.
			Cursor m_videocursor = null;
			try {
				m_videocursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
			} catch(Exception e) {
			}
			Cursor m_audiocursor = null;
			try {
				m_audiocursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
			} catch(Exception e) {
			}
			
			//exclude found file
			int scan_index_excl = 0;
			scan_folder = in_itemList.size()>0?in_itemList.get(0):null;
			while(scan_folder!=null) {
				if(scan_folder.isDirectory) {
					in_itemList.remove(scan_index_excl);
					scan_folder = in_itemList.size()>scan_index_excl?in_itemList.get(scan_index_excl):null;
					continue;
				}

				boolean file_found = false;
				ContentType cur_content_type = scan_folder.getContentType();
				if(cur_content_type == ContentType.Video) {
					// Linear search from the first row for every file, so the cost is files times
					// media rows; the loop stops at the first path that equals the file's url.
					if(m_videocursor != null && m_videocursor.moveToFirst()) 
						do {
							//Get file's absolute path
							String sFullFileName = m_videocursor.getString(m_videocursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
							Uri urlImage = Uri.parse(sFullFileName);
							String urlFileName = urlImage.getPath();
							if(urlFileName != null && !urlFileName.isEmpty() && urlFileName.equals(scan_folder.url) == true) file_found = true;
						} while(file_found == false && m_videocursor.moveToNext() == true);
				} else if(cur_content_type == ContentType.Audio) {
					if(m_audiocursor != null && m_audiocursor.moveToFirst()) 
						do {
							//Get file's absolute path
							String sFullFileName = m_audiocursor.getString(m_audiocursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
							Uri urlImage = Uri.parse(sFullFileName);
							String urlFileName = urlImage.getPath();
							if(urlFileName != null && !urlFileName.isEmpty() && urlFileName.equals(scan_folder.url) == true) file_found = true;
						} while(file_found == false && m_audiocursor.moveToNext() == true);
				}
				if(file_found == true) 
					in_itemList.remove(scan_index_excl);
				else
					++scan_index_excl;
				scan_folder = in_itemList.size()>scan_index_excl?in_itemList.get(scan_index_excl):null;
			}
			if(m_videocursor != null) m_videocursor.close();
			if(m_audiocursor != null) m_audiocursor.close();
			//insert not found file
			Uri vid_uri = null;
			Uri aud_uri = null;
			scan_folder = in_itemList.size()>0?in_itemList.get(0):null;
			int scan_index_incl = 0;
			while(scan_folder!=null) {
				// Splits the url into base name and extension, e.g. "/sdcard/Movies/clip.mp4"
				// gives name "clip" and type "mp4", so the MIME type becomes "video/mp4"; with no
				// dot the type is empty and the MIME type is just "video/".
				String name = scan_folder.url;
				String type = "";
				int ext_pos = name.lastIndexOf(System.getProperty("file.separator"));
				if (ext_pos != -1) {
					name = name.substring(ext_pos + 1);
				}
				ext_pos = name.lastIndexOf(".");
				if (ext_pos != -1) {
					type = name.substring(ext_pos + 1);
					name = name.substring(0, ext_pos);
				}
				ContentType cur_content_type = scan_folder.getContentType();
				if(cur_content_type == ContentType.Video) {
					ContentValues v = new ContentValues(
							4);
					v.put(MediaStore.Video.Media.TITLE, name);
					v.put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
					v.put(MediaStore.Video.Media.MIME_TYPE, "video/" + type);
					v.put(MediaStore.Video.Media.DATA, scan_folder.url);
					
					//add to database
					Uri uri = null;
					try {
						uri = context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, v);
					} catch(Exception e) {
					}
					// A null result means the insert failed or threw; the code then looks up a
					// Files row with the same DATA path and, only when exactly one matches,
					// deletes it and tries the insert once more.
					if(uri == null) { 
						Uri find_uri = Files.getContentUri("external");
						String[] projection = new String[] {
							MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.TITLE
						};
						String selection = MediaStore.Files.FileColumns.DATA + " = ?";
						String[] selectionArgs = new String[] { scan_folder.url };
						Cursor c = null;
						try {
							c = context.getContentResolver().query(find_uri, projection, selection, selectionArgs, null);
						} catch(Exception e) {
						}
						if(c != null && c.getCount() == 1) {
							c.moveToFirst();
							long rowId = c.getLong(c.getColumnIndex(MediaStore.Files.FileColumns._ID));
							c.close();
							find_uri = Files.getContentUri("external", rowId);
							if(find_uri != null) {
								context.getContentResolver().delete(find_uri, null, null);
								uri = null;
								try {
									uri = context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, v);
								} catch(Exception e) {
								}
							} 
						} else if(c != null) c.close();
					}
					if(uri != null) {
						vid_uri = uri;
					}
				} else {
					ContentValues values = new ContentValues(
							4);
					values.put(MediaStore.Audio.Media.TITLE, "audio" + name);
					values.put(MediaStore.Audio.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
					values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/" + type);
					values.put(MediaStore.Audio.Media.DATA, scan_folder.url);
					
					//insert into database
					Uri uri = null;
					try {
						uri = context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
					} catch(Exception e) {
					}
					if(uri != null) {
						aud_uri = uri;
					} else {
						Uri find_uri = Files.getContentUri("external");
						String[] projection = new String[] {
							MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.TITLE
						};
						String selection = MediaStore.Files.FileColumns.DATA + " = ?";
						String[] selectionArgs = new String[] { scan_folder.url };
						Cursor c = null;
						try {
							c = context.getContentResolver().query(find_uri, projection, selection, selectionArgs, null);
						} catch(Exception e) {
						}
						if(c != null && c.getCount() == 1) {
							c.moveToFirst();
							long rowId = c.getLong(c.getColumnIndex(MediaStore.Files.FileColumns._ID));
							c.close();
							find_uri = Files.getContentUri("external", rowId);
							if(find_uri != null) {
								context.getContentResolver().delete(find_uri, null, null);
								uri = null;
								try {
									uri = context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
								} catch(Exception e) {
								}
								if(uri != null) {
									aud_uri = uri;
								}
							}
						} else if(c != null) c.close();
					}
				}
				++scan_index_incl;
				scan_folder = in_itemList.size()>scan_index_incl?in_itemList.get(scan_index_incl):null;
			}
			if(vid_uri != null) {
				context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, vid_uri));
			}
			if(aud_uri != null) {
				context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, aud_uri));
			}
			// The flag is cleared before the callback, so isScanning already reports false when
			// the activity handles the result; the argument is 1 when nothing was inserted and 0
			// otherwise.
			is_scan_running = false;
			if(MainActivity.sMainActivity != null) {
				MainActivity.sMainActivity.onScanRefreshFinished(vid_uri == null && aud_uri == null ? 1 : 0);
			}
		}
	}
	/**
	 * Set by ScanStart and cleared at the end of ScanThread.runt; isScanning combines it with
	 * mScanThread being non-null.
	 */
	boolean is_scan_running = false;
	/**
	 * While false, update ignores image_file and does not skip rows that already have a stored
	 * image.
	 */
	private boolean is_image_persistent = false;
	ScanThread mScanThread = null;
	/**
	 * 0 lists files directly; any other value groups them by folder. Refresh forces 0 while a
	 * query is active or a parent folder is set.
	 */
	private int fileslistGroupBy = 1;
	private boolean fileslistAddAudio = false;
	/**
	 * Folder whose files are listed when set; ScanThread also starts its walk from this folder's
	 * url.
	 */
	GridData mParentFolder = null;
	
	/**
	 * The root becomes the parent of the public DCIM directory; sizes are converted from dp to
	 * pixels before the two placeholder ShadowImages are built from them, so the conversion must
	 * stay ahead of that construction.
	 */
	public FilesList(Context context, ChannelListDatabaseHelper dbChannelList, ItemInfoDatabaseHelper dbItemInfo, GridAdapterCallback inCallback, ViewGroup inParent) {
		super(context, inCallback, inParent);
		this.context = context;
		
		//check status storages
		stor_drives = new StorageDrives(context);
		
		this.dbItemInfo = dbItemInfo;
		
		mDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		if(mDir!=null)
			mDir = mDir.getParentFile();
		stor_drives.update_stor_space();
		mRootDir = mDir;
		thumbWidth = pxFromDp(thumbWidth);
		thumbHeight = pxFromDp(thumbHeight);
		shadowDirection = new PointF(pxFromDp(shadowDirection.x), pxFromDp(shadowDirection.y));
		shadowRadius = pxFromDp(shadowRadius);
		drawableAudioBlank = new ShadowImage(mContext.getResources(), BitmapFactory.decodeResource(context.getResources(), R.drawable.blank_audio), 
				thumbWidth, thumbHeight, 
				shadowDirection, shadowRadius
				);
		drawableVideoBlank = new ShadowImage(mContext.getResources(), BitmapFactory.decodeResource(context.getResources(), R.drawable.blank), 
				thumbWidth, thumbHeight, 
				shadowDirection, shadowRadius
				);
	}

	/**
	 * Shallow copy. It shares the context, database helper, shadow direction and placeholder
	 * drawables with source. It does not carry over stor_drives or shadowRadius, so stor_drives stays
	 * null in the copy and shadowRadius keeps its default.
	 */
	public FilesList(FilesList source) {
		super(source.context, source.callback, source.parent);
		context = source.context;
		dbItemInfo = source.dbItemInfo;
		mDir = source.mDir;
		mRootDir = source.mRootDir;
		thumbWidth = source.thumbWidth;
		thumbHeight = source.thumbHeight;
		shadowDirection = source.shadowDirection;
		drawableAudioBlank = source.drawableAudioBlank;
		drawableVideoBlank = source.drawableVideoBlank;
	}
	/**
	 * Per-folder accumulator for the grouped listing: filePath is cut back to the folder path,
	 * count and fileSize add up over its files, lastTimePlayback and fileResolution keep the
	 * maximum, and isDirNewFiles becomes true if any file was never played.
	 */
	class MediaViewInfo {
		String filePath = "";
		String mimeType = "";
		String title = "";
		String thumbPath = "";
		long thumbId = -1;
		int count = 1;
		long fileSize = 0;
		long lastTimePlayback = 0;
		long fileResolution = 0;
		boolean isDirNewFiles = false;
	}
	/**
	 * Orders folder entries by their path.
	 */
	class MediaViewInfoComparator implements Comparator<MediaViewInfo> {
		@Override
		public int compare(MediaViewInfo object1, MediaViewInfo object2) {
			// The TreeSet in the grouped fill uses this ordering, so two entries with the same
			// folder path count as equal and the second add returns false, which triggers the
			// merge.
			return object1.filePath.compareTo(object2.filePath);
		}
	}
    /**
     * Removes the media index row whose DATA equals the item url; when several rows match, only
     * the first is deleted, and a failed query or no match leaves the index unchanged.
     */
    private void DB_DeleteItem(GridData item) {
		if(item != null) {
			Uri uri = Files.getContentUri("external");
			
			//Get database columns
			String[] projection = new String[] {
			          MediaStore.Files.FileColumns._ID,
			          MediaStore.Files.FileColumns.TITLE
			        };
			  
			//Get file entity in database
			String selection = MediaStore.Files.FileColumns.DATA + " = ?";
			String[] selectionArgs = new String[] { item.url };
			Cursor c = null;
			try {
				c = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
			} catch(Exception e) {
			}
			if(c != null && c.getCount() > 0) { 
				//Location file in database sucessfully
				c.moveToFirst();
				long rowId = c.getLong(c.getColumnIndex(MediaStore.Files.FileColumns._ID));
				c.close();
				//Get know uri file
				uri = Files.getContentUri("external", rowId);
				if(uri != null) {
					//Delete file from database
					context.getContentResolver().delete(uri, null, null);
				}
			} else if(c != null) c.close();
		}
    }

	/**
	 * Registers the item's file in the media index as video or, for any other content type, as
	 * audio; when the insert fails, a single stale row with the same path is deleted and the
	 * insert retried, and the retry's result is not checked.
	 */
	private void DB_InsertItem(GridData item) {
		if(item != null) {
			String name = item.url;
			String type = "";
			// Same name and extension split as in ScanThread, e.g. "/x/song.mp3" gives name "song"
			// and type "mp3".
			int ext_pos = name.lastIndexOf(System.getProperty("file.separator"));
			if (ext_pos != -1) {
				name = name.substring(ext_pos + 1);
			}
			ext_pos = name.lastIndexOf(".");
			if (ext_pos != -1) {
				type = name.substring(ext_pos + 1);
				name = name.substring(0, ext_pos);
			}
			ContentType item_content_type = item.getContentType();
			if(item_content_type == ContentType.Video) {
				ContentValues v = new ContentValues(
						4);
				v.put(MediaStore.Video.Media.TITLE, name);
				v.put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
				v.put(MediaStore.Video.Media.MIME_TYPE, "video/" + type);
				v.put(MediaStore.Video.Media.DATA, item.url);
				
				//Insert to database
				Uri uri = null;
				try {
					uri = context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, v);
				} catch(Exception e) {
				}
				
				if(uri == null) { 
					//Can't inserted, deleted bad record
					Uri find_uri = Files.getContentUri("external");
					  
					//Get columns database
					String[] projection = new String[] {
						  MediaStore.Files.FileColumns._ID,
				          MediaStore.Files.FileColumns.TITLE
					};
					String selection = MediaStore.Files.FileColumns.DATA + " = ?";
					String[] selectionArgs = new String[] { item.url };
					Cursor c = null;
					try {
						c = context.getContentResolver().query(find_uri, projection, selection, selectionArgs, null);
					} catch(Exception e) {
					}
					if(c != null && c.getCount() == 1) {
						//Get bad record
						c.moveToFirst();
						long rowId = c.getLong(c.getColumnIndex(MediaStore.Files.FileColumns._ID));
						c.close();
						find_uri = Files.getContentUri("external", rowId);
						if(find_uri != null) {
							//Bad record deleted
							context.getContentResolver().delete(find_uri, null, null);
							//Insert new record
							try {
								context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, v);
							} catch(Exception e) {
							}
						} 
					} else if(c != null) c.close();
				}
			} else {
				ContentValues v = new ContentValues(
						4);
				v.put(MediaStore.Audio.Media.TITLE, "audio" + name);
				v.put(MediaStore.Audio.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
				v.put(MediaStore.Audio.Media.MIME_TYPE, "audio/" + type);
				v.put(MediaStore.Audio.Media.DATA, item.url);
				
				//Inserted to database
				Uri uri = null;
				try {
					uri = context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
				} catch(Exception e) {
				}
				
				if(uri == null) {
					//Can't inserted, deleted broken record
					Uri find_uri = Files.getContentUri("external");
					String[] projection = new String[] {
							MediaStore.Files.FileColumns._ID,
							MediaStore.Files.FileColumns.TITLE
					};
					String selection = MediaStore.Files.FileColumns.DATA + " = ?";
					String[] selectionArgs = new String[] { item.url };
					Cursor c = null;
					try {
						c = context.getContentResolver().query(find_uri, projection, selection, selectionArgs, null);
					} catch(Exception e) {
					}
					if(c != null && c.getCount() == 1) {
						//Get broken record
						c.moveToFirst();
						long rowId = c.getLong(c.getColumnIndex(MediaStore.Files.FileColumns._ID));
						c.close();
						find_uri = Files.getContentUri("external", rowId);
						if(find_uri != null) {
							//Broken record deleted
							context.getContentResolver().delete(find_uri, null, null);
							//Insert new record
							try {
								context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
							} catch(Exception e) {
							}
						}
					} else if(c != null) c.close();
				}
			}
		}
	}
	/**
	 * Formats a count of seconds, e.g. 125 gives "02:05" and 3725 gives "01:02:05"; zero or a
	 * negative value gives an empty string, so the caller adds no duration.
	 */
	private String convertStreamPositionToTime2(long pos) {
		long hours = pos / 3600;
		long minutes = ((pos) % 3600) / 60;
		long seconds = (pos) % 60;

		if(hours <= 0 && minutes <= 0 && seconds <=0)
			return "";
		if(hours <= 0)
			return String.format("%02d:%02d", minutes, seconds);
		else
			return String.format("%02d:%02d:%02d", hours, minutes, seconds);
	}
	//Fill items fileslist grouped by folder
	private void fill_list_from_mediastore() {
		// Thumbnail workers are stopped before the list is cleared, so none of them is left
		// holding rows from the old list.
		StopThumbnailUpdate();
		synchronized(itemList) {
			clearList();
	
			String query = getQuery();
			String[] proj = { MediaStore.Video.Media.DATA };

			Cursor cursor = null;
			try {
				cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, proj, null, null, null);
			} catch(Exception e) {
			}
			Set<MediaViewInfo> viewFolderList = new TreeSet<MediaViewInfo>(new MediaViewInfoComparator());
			MediaViewInfo viewItem = null;

			if(cursor != null && cursor.moveToFirst()) {
				do {
					try { 
						viewItem = new MediaViewInfo();
						viewItem.filePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
						// A continue inside this do-while jumps to the while condition, so skipped
						// rows still advance the cursor.
						if(viewItem.filePath == null || viewItem.filePath.isEmpty()) continue;
						if(query!=null) {
							// The query is matched as a substring of the lower-cased file name,
							// the part after the last slash.
							if(viewItem.filePath==null || viewItem.filePath.substring(viewItem.filePath.lastIndexOf("/") + 1).toLowerCase().contains(query)==false) {
								continue;
							}
						}
						File file_item = new File(viewItem.filePath);
						if(file_item.exists()) viewItem.fileSize = file_item.length();
						viewItem.lastTimePlayback = dbItemInfo.getItemLastTimePlayback(viewItem.filePath);
						viewItem.fileResolution = dbItemInfo.getItemResolution(viewItem.filePath);
						// One unplayed file is enough to mark its folder as new; the merge below
						// keeps the flag true once set.
						if(viewItem.lastTimePlayback == 0) viewItem.isDirNewFiles = true;//watch folder as new if new unviewed file
						if(viewItem.filePath == null || viewItem.filePath.isEmpty()) continue;
						if(viewItem.filePath.lastIndexOf("/") < 0) continue;
						// Cuts the file path back to its folder, e.g. "/storage/Movies/a.mp4"
						// gives filePath "/storage/Movies" and title "Movies".
						viewItem.filePath = viewItem.filePath.substring(0, viewItem.filePath.lastIndexOf("/"));
						viewItem.title = viewItem.filePath.substring(viewItem.filePath.lastIndexOf("/") + 1);
						// When the folder is already in the set, the matching entry is found by a
						// linear scan and updated: e.g. files of 10 and 30 bytes, one played and
						// one never played, leave count 2, fileSize 40 and isDirNewFiles true.
						if(viewFolderList.add(viewItem) == false) {
							for(MediaViewInfo mvif: viewFolderList) {
								if(mvif.filePath.compareTo(viewItem.filePath) == 0) {
									++mvif.count;
									mvif.fileSize += viewItem.fileSize;
									if(viewItem.lastTimePlayback > mvif.lastTimePlayback) {
										mvif.lastTimePlayback = viewItem.lastTimePlayback;
									}
									if(viewItem.fileResolution > mvif.fileResolution) {
										mvif.fileResolution = viewItem.fileResolution;
									}
									if(viewItem.lastTimePlayback == 0) {
										mvif.isDirNewFiles = true;
									}
									break;
								}
							}
						}
					} catch(IllegalArgumentException e) {
						e.printStackTrace();
					} catch (IndexOutOfBoundsException e) {
						e.printStackTrace();
					}
				} while(cursor.moveToNext());
				cursor.close();
			} else if(cursor != null) cursor.close();

			//Add audio files to fileslist
			fileslistAddAudio = SharedSettings.getInstance().fileslistAddAudio;
			if(fileslistAddAudio == true) {
				String[] proj_audio = { MediaStore.Audio.Media.DATA };
	
				Cursor cursor_audio = null;
				try {
					cursor_audio = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, proj_audio, null, null, null);
				} catch(Exception e) {
				}
				if(cursor_audio != null && cursor_audio.moveToFirst()) {
					do {
						try { 
							viewItem = new MediaViewInfo();
							viewItem.filePath = cursor_audio.getString(cursor_audio.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
							if(viewItem.filePath == null || viewItem.filePath.isEmpty()) continue;
							if(query != null) {
								if(viewItem.filePath == null || viewItem.filePath.substring(viewItem.filePath.lastIndexOf("/") + 1).toLowerCase().contains(query) == false) {
									continue;
								}
							}
							File file_item = new File(viewItem.filePath);
							if(file_item.exists()) viewItem.fileSize = file_item.length();
							viewItem.lastTimePlayback = dbItemInfo.getItemLastTimePlayback(viewItem.filePath);
							viewItem.fileResolution = dbItemInfo.getItemResolution(viewItem.filePath);
							if(viewItem.lastTimePlayback == 0) viewItem.isDirNewFiles = true;//watch folder as new if new unviewed file
							if(viewItem.filePath == null || viewItem.filePath.isEmpty()) continue;
							if(viewItem.filePath.lastIndexOf("/") < 0) continue;
							viewItem.filePath = viewItem.filePath.substring(0, viewItem.filePath.lastIndexOf("/"));
							viewItem.title = viewItem.filePath.substring(viewItem.filePath.lastIndexOf("/") + 1);
							if(viewFolderList.add(viewItem) == false) {
								for(MediaViewInfo mvif: viewFolderList) {
									if(mvif.filePath.compareTo(viewItem.filePath) == 0) {
										++mvif.count;
										mvif.fileSize += viewItem.fileSize;
										if(viewItem.lastTimePlayback > mvif.lastTimePlayback) {
											mvif.lastTimePlayback = viewItem.lastTimePlayback;
										}
										if(viewItem.fileResolution > mvif.fileResolution) {
											mvif.fileResolution = viewItem.fileResolution;
										}
										if(viewItem.lastTimePlayback == 0) {
											mvif.isDirNewFiles = true;
										}
										break;
									}
								}
							}
						} catch(IllegalArgumentException e) {
						} catch (IndexOutOfBoundsException e) {
						}
					} while(cursor_audio.moveToNext());
					cursor_audio.close();
				} else if(cursor_audio != null) cursor_audio.close();
			}

			//add fileslist items
			if(viewFolderList.isEmpty() == false) {
				for(MediaViewInfo mvif: viewFolderList) {
					File file_item = new File(mvif.filePath);
					if(file_item != null && file_item.exists()) {
						FileItem item = new FileItem(
								mvif.title,
								mvif.filePath, 
								"", 
								"",
								0, 0, 
								"");
						item.isDirectory = true;
						item.isUpdate = true;
						item.lastModified = file_item.lastModified();
						item.fileSize = mvif.fileSize;
						item.lastTimePlayback = mvif.lastTimePlayback;
						item.fileResolution = mvif.fileResolution;
						item.isDirNewFiles = mvif.isDirNewFiles;
						item.addAdditionalInfo("", new StringBuilder().append("").append(mvif.count).append(" ").append(mvif.count==1?context.getResources().getString(R.string.folder_file):context.getResources().getString(R.string.folder_files)).toString());
						item.isContainNew = dbItemInfo.isNotViewedItemExistForFolderHash(mvif.filePath);
						itemList.add(item);
					}
				}
				viewFolderList.clear();
			}
		}
	}

	//Fill items fileslist with the files of one folder
	private void fill_list_from_mediastore(GridData parent_folder) {
		synchronized(itemList) {
			String query = getQuery();
			clearList();

			String[] proj = { MediaStore.Video.Media.DATA, MediaStore.Video.Thumbnails.VIDEO_ID };
			String[] projection = new String[] {
					MediaStore.Video.VideoColumns._ID, MediaStore.Video.VideoColumns.DATA,
					MediaStore.Video.VideoColumns.TITLE, MediaStore.Video.VideoColumns.MIME_TYPE,
					MediaStore.Video.VideoColumns.DURATION, MediaStore.Video.VideoColumns.RESOLUTION
			};
			
			Cursor cursor = null;
			try {
				cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);
			} catch(Exception e) {
			}
			if(cursor != null && cursor.moveToFirst()) {
				do {
					try { 
						long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media._ID));
						String url_str = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
						if(url_str == null || url_str.isEmpty()) continue;
						String file_name;
						try {
							// A path without "/" makes lastIndexOf return -1, substring throws,
							// and the row is skipped.
							String folder_str = url_str.substring(0, url_str.lastIndexOf("/"));
							if(parent_folder != null) {
								if(folder_str.equalsIgnoreCase(parent_folder.url) == false) {
									continue;
								}
							} 
							file_name = url_str.substring(url_str.lastIndexOf("/") + 1);
						} catch (IndexOutOfBoundsException e) {
							continue;
						}
						String title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
						String mimetype = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE));
						String sduration = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
						String resolution = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.RESOLUTION));
						File file_item = new File(url_str);
						if(file_item == null || file_item.exists() == false) {
							continue;
						}
						// The query filters on the media title, not the file name; a row with a
						// null title passes the filter and then takes the file name as its title.
						if(query != null) {
							if(title != null && title.toLowerCase().contains(query) == false) {
								continue;
							}
						}
						if(title == null || title.isEmpty()) title = file_name;
                        FileItem item = new FileItem(
                                title,
                                url_str, 
                                "",
                                "",
                                0,
                                0, 
                                "", 
                                id);
						item.lastModified = file_item.lastModified();
						item.fileSize = file_item.length();
						// A duration without ":" is taken as milliseconds, e.g. "125000" becomes
						// "02:05"; a non-numeric value makes parseLong throw a
						// NumberFormatException, which the outer IllegalArgumentException catch
						// takes, so that row is left out.
						if(sduration != null && sduration.isEmpty() == false) {
							if(sduration.contains(":") == false) {
								sduration = convertStreamPositionToTime2(Long.parseLong(sduration)/1000);
							}
							if(sduration.isEmpty() == false) item.addAdditionalInfo("duration", sduration);
						}
						item.lastTimePlayback = dbItemInfo.getItemLastTimePlayback(url_str);
						item.fileResolution = dbItemInfo.getItemResolution(url_str);
						item.selectR = dbItemInfo.getItemSelectedV(item.url, 0);
						item.selectA = dbItemInfo.getItemSelectedV(item.url, 1);
						item.selectS = dbItemInfo.getItemSelectedV(item.url, 2);
						itemList.add(item);
					} catch(IllegalArgumentException e) {
						e.printStackTrace();
					}
				} while(cursor.moveToNext());
				cursor.close();
			} else if(cursor != null) cursor.close();

			//Add audio files to fileslist
			fileslistAddAudio = SharedSettings.getInstance().fileslistAddAudio;
			if(fileslistAddAudio == true) {
				String[] projectionAudio = new String[] {
						MediaStore.Audio.AudioColumns._ID, MediaStore.Audio.AudioColumns.DATA,
						MediaStore.Audio.AudioColumns.TITLE, MediaStore.Audio.AudioColumns.MIME_TYPE,
						MediaStore.Audio.AudioColumns.DURATION
				};
		
				Cursor cursor_audio = null;
				try {
					cursor_audio = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projectionAudio, null, null, null);
				} catch(Exception e) {
				}
				if(cursor_audio != null && cursor_audio.moveToFirst()) {
					do {
						try { 
							String url_str = cursor_audio.getString(cursor_audio.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
							if(url_str == null || url_str.isEmpty()) continue;
							String file_name;
							try {
								String folder_str = url_str.substring(0, url_str.lastIndexOf("/"));
								if(parent_folder != null) {
									if(folder_str.equalsIgnoreCase(parent_folder.url) == false) {
										continue;
									}
								} 
								file_name = url_str.substring(url_str.lastIndexOf("/") + 1);
							} catch (IndexOutOfBoundsException e) {
								continue;
							}
							String title = cursor_audio.getString(cursor_audio.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
							String mimetype = cursor_audio.getString(cursor_audio.getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE));
							File file_item = new File(url_str);
							if(file_item == null || file_item.exists() == false) {
								continue;
							}
							if(query != null) {
								if(title != null && title.toLowerCase().contains(query) == false) {
									continue;
								}
							}
							if(title == null || title.isEmpty()) title = file_name;
	                        FileItem item = new FileItem(
									title,
									url_str,
									"",
									"",
									0,
									0,
									"");
							item.lastModified = file_item.lastModified();
							item.fileSize = file_item.length();
							item.lastTimePlayback = dbItemInfo.getItemLastTimePlayback(url_str);
							item.fileResolution = dbItemInfo.getItemResolution(url_str);
							// Audio rows take extra info from the item info record stored for the
							// same url and modification time, when one exists.
							ItemInfo iteminfo = dbItemInfo.getItemInfo(item.url, item.lastModified);
							if(iteminfo != null) {
								if(iteminfo.additional_info != null)
									item.parseAdditionalInfo(iteminfo.additional_info);
							}
							itemList.add(item);
						} catch(IllegalArgumentException e) {
							e.printStackTrace();
						}
					} while(cursor_audio.moveToNext());
					cursor_audio.close();
				} else if(cursor_audio != null) cursor_audio.close();
			}

			if(itemList.isEmpty() == false) {
			} else {
			}
		}
	}
    private boolean isFilesToPlayNonRecursive(File in_dir) {
		if(in_dir == null || in_dir.isDirectory() == false) {
			return false;
		}
		// Accepts every directory and any non-hidden file whose name ends with a supported video
		// or audio suffix; the suffix match is case-sensitive.
		FileFilter nameFilter = new FileFilter () {
			@Override
			public boolean accept(File file_in) {
				boolean accept_result = false;
				if(file_in != null) {
					if(file_in.isDirectory() == true) {
						return true;
					} else {
						String fileName = file_in.getName();
						if(fileName != null && fileName.startsWith(".") == false) {
							for(String format : SupportedFormats.VIDEO_SSFORMATS) {
								if(fileName.endsWith(format) == true) {
									accept_result = true;
									break;
								}
							}
							if(accept_result == false) {
								for(String format : SupportedFormats.AUDIO_SSFORMATS) {
									if(fileName.endsWith(format) == true) {
										accept_result = true;
										break;
									}
								}
							}
						}
					}
				}
				return accept_result;
			}
		};
		File[] subfiles = in_dir.listFiles(nameFilter);
		if(subfiles == null) {
			return false;
		} else {
			List<File> filesList = new LinkedList<File>();
			filesList.addAll(Arrays.asList(subfiles));
			if(filesList.isEmpty() == false) {
				ListIterator<File> iterator = filesList.listIterator();
				while(iterator.hasNext()) {
					File currFile = iterator.next();
					if(currFile != null) {
						if(currFile.isDirectory()) {
							iterator.remove();
							File[] iterFiles = currFile.listFiles(nameFilter);
							if(iterFiles != null) {
								for(File iterFile : iterFiles) {
									iterator.add(iterFile);
								}
							}
						} else {
							return true;
						}
					}
				}
			}
		}
		return false;
	}
    /**
     * Depth-first search that returns true at the first non-hidden file with a supported suffix;
     * an unreadable directory, for which listFiles returns null, counts as having none.
     */
    private boolean isFilesToPlayRecursive(File in_dir) {
		if(in_dir == null || in_dir.isDirectory() == false) {
			return false;
		}
		File[] subfiles = in_dir.listFiles();
		if(subfiles == null) {
			return false;
		}
		for(File currFile : subfiles) {
			if(currFile == null) {
				return false;
			}
			if(currFile.isDirectory()) {
				if(isFilesToPlayRecursive(currFile) == true) {
					return true;
				}
			} else {
				String fileName = currFile.getName();
				if(fileName == null || fileName.startsWith(".") == true) {
					continue;
				}
				for(String format : SupportedFormats.VIDEO_SSFORMATS) {
					if(fileName.endsWith(format) == true) {
						return true;
					}
				}
				for(String format : SupportedFormats.AUDIO_SSFORMATS) {
					if(fileName.endsWith(format) == true) {
						return true;
					}
				}
			}
		}
		return false;
	}
    /**
     * Strips the directory and the last extension, e.g. "/a/clip.final.mp4" gives "clip.final"; a
     * name such as ".nomedia" gives an empty string, because its only dot is at index 0.
     */
    private String removeExtension(String s) {
		String separator = System.getProperty("file.separator");
		String filename;

		// Remove the path upto the filename.
		int lastSeparatorIndex = s.lastIndexOf(separator);
		if (lastSeparatorIndex == -1) {
			filename = s;
		} else {
			filename = s.substring(lastSeparatorIndex + 1);
		}

		// Remove the extension.
		int extensionIndex = filename.lastIndexOf(".");
		if (extensionIndex == -1)
			return filename;

		return filename.substring(0, extensionIndex);
	}
	
	
    /**
     * True when dir equals mRootDir or the parent of any storage after the first; File.compareTo
     * compares the path strings without resolving links or "..".
     */
    private boolean isRootDir(File dir) {
    	boolean is_root_dir = false;
    	if(dir!=null) {
			is_root_dir = mRootDir.compareTo(dir) == 0;
			if(is_root_dir==false) {
				// Secondary storages are checked only when at least two are reported, and the
				// first entry is always taken as primary and skipped.
				List<StorageInfo> storInfo = stor_drives.get_storInfo();
				if(storInfo.size() >= 2) {
					int ii = 0;
					for(StorageInfo cur_storInfo : storInfo) {
						++ii;
						if(ii==1) continue;//skip primary storage
						String path = cur_storInfo.path;
						
						File mDir = new File(path);
						mDir = mDir.getParentFile();
						if(mDir==null)
							continue;
						is_root_dir = mDir.compareTo(dir) == 0;
						if(is_root_dir==true)
							break;
					}
				}
			}
    	}
    	return is_root_dir;
	}
    private void set_root_dir() {
    	mDir = mRootDir;
    }
	/**
	 * Pool of thumbnail workers. Every task walks the whole itemList, and update claims a row
	 * under the itemList lock by marking it updating, so two tasks never process the same row.
	 * startVisible and stopVisible are written on the UI thread, and the tasks read them between
	 * items.
	 */
	class ExtractLinkThumbs {
		private int nThreadCount = 0;
		private ThreadPool threadPool = null;
		private boolean finish = false;
		private Handler mainUiHandler = new Handler(mContext.getMainLooper());
		private int startVisible = 0;
		private int stopVisible = 0;

		/**
		 * Does nothing while a pool already exists or when the count is not positive; otherwise it
		 * starts one task per thread.
		 */
		public void start(int nThreadCount) {
			if(threadPool == null && nThreadCount > 0) {
				finish = false;
				this.nThreadCount = nThreadCount;
				if(threadPool == null) {
					threadPool = new ThreadPool(this.nThreadCount);
				}
				//run tasks
				for(int ii = 0; ii < this.nThreadCount; ++ii)
					threadPool.runTask(createTask(ii));
			}
		}
		/**
		 * Setting finish makes the tasks stop at their next check, usually between rows, and the
		 * pool is then closed and dropped.
		 */
		public void stop() {
			if(threadPool != null) {
				finish = true;
				threadPool.close();
				threadPool = null;
			}
		}

		/**
		 * The first pass skips rows whose info is cached without a thumbnail; later passes handle
		 * those and start over whenever the first visible position changes, so rows the user
		 * scrolls to are served first.
		 */
		private Runnable createTask(final int taskID) {
			return new Runnable() {
				@Override
				public void run() {
					isVisibleChanged();
					// even tasks go forward first, odd tasks go backward first
					boolean first = taskID % 2 == 0;
					//first pass: skip items with cached info
					for(int ii = startVisible; ii < stopVisible && finish == false; ++ii) {
						update(ii, taskID, true);
					}
					if(finish == true) return;
					// Even task ids sweep below the visible range first and odd ids sweep above it
					// first, so two or more tasks spread out in both directions; startVisible
					// itself is visited again, and the updating state makes the repeat a no-op.
					if(first) {
						for(int ii = stopVisible; ii < itemList.size() && finish == false; ++ii) {
							update(ii, taskID, true);
						}
						for(int ii = startVisible; ii >= 0 && finish == false; --ii) {
							update(ii, taskID, true);
						}
					} else {
						for(int ii = startVisible; ii >= 0 && finish == false; --ii) {
							update(ii, taskID, true);
						}
						for(int ii = stopVisible; ii < itemList.size() && finish == false; ++ii) {
							update(ii, taskID, true);
						}
					}
					//next passes repeat while the visible range changes
					boolean isChanged = false;
					// Repeats the full walk only when the loop broke on a changed first visible
					// position; a pass that finishes without a change leaves isChanged false and
					// ends the task.
					do {
						for(int ii = startVisible; ii < stopVisible && finish == false; ++ii) {
							update(ii, taskID, false);
							isChanged = isVisibleChanged();
							if(isChanged == true) break;
						}
						if(finish == true) return;
						if(isChanged == false) {
							if(first) {
								for(int ii = stopVisible; ii < itemList.size() && finish == false; ++ii) {
									update(ii, taskID, false);
									isChanged = isVisibleChanged();
									if(isChanged == true) break;
								}
								if(finish == true) return;
								if(isChanged == true) continue;
								for(int ii = startVisible; ii >= 0 && finish == false; --ii) {
									update(ii, taskID, false);
									isChanged = isVisibleChanged();
									if(isChanged == true) break;
								}
								if(finish == true) return;
								continue;
							} else {
								for(int ii = startVisible; ii >= 0 && finish == false; --ii) {
									update(ii, taskID, false);
									isChanged = isVisibleChanged();
									if(isChanged == true) break;
								}
								if(finish == true) return;
								if(isChanged == true) continue;
								for(int ii = stopVisible; ii < itemList.size() && finish == false; ++ii) {
									update(ii, taskID, false);
									isChanged = isVisibleChanged();
									if(isChanged == true) break;
								}
								if(finish == true) return;
							}
						}
					} while(finish == false && isChanged == true);
				}
			};
		}

		/**
		 * Reads the grid's visible range on the UI thread and blocks the worker until that is
		 * done; calling it from the UI thread would wait forever on its own queue. Only a change
		 * of the first position counts, and changes in the last position alone are ignored.
		 */
		private boolean isVisibleChanged() {
			int prevStartVisible = this.startVisible;
			final Runnable task = new Runnable() {
				@Override
				public void run() {
					GridView gridView = (GridView)getAdapterList();
					startVisible = gridView.getFirstVisiblePosition();
					stopVisible = gridView.getLastVisiblePosition();
					synchronized(itemList) {
						// Widens the range by one row, e.g. visible rows 4 to 11 in a 30-item list
						// give 4 to 12; an out-of-range start, as when the grid is empty, resets
						// the range to the whole list.
						if(stopVisible + 1 < itemList.size()) ++stopVisible;
						if(startVisible < 0 || startVisible >= itemList.size()) {
							startVisible = 0;
							stopVisible = itemList.size() > 0 ? itemList.size()-1 : 0;
						}
					}
					// Inside the Runnable, this is the task object itself, the same monitor the
					// worker waits on below.
					synchronized (this) {
						this.notify();
					}
				}
			};
			// The lock is taken before posting, and wait releases it, so the UI thread cannot
			// notify before the worker is waiting and the wakeup is never lost.
			synchronized (task) {
				mainUiHandler.post(task);
				try {
					task.wait();
				} catch (InterruptedException e) {
				}
			}
			return prevStartVisible != this.startVisible;
		}
		/**
		 * Re-runs getView for the on-screen row that holds exactly this GridData object, found by
		 * identity, and waits until that is done; an item that is off screen is left alone.
		 */
		private void synchroUpdateItemUI(final int position, final GridData gridData) {
			final Runnable task = new Runnable() {
				@Override
				public void run() {
					GridView gridView = (GridView)getAdapterList();
					int gFirst = gridView.getFirstVisiblePosition();
					int gLast = gridView.getLastVisiblePosition();
					for(int ii = gFirst; ii <= gLast; ++ii) {
						if(gridData != gridView.getItemAtPosition(ii)) continue;
						View tmpView = gridView.getChildAt(ii - gFirst);
						gridView.getAdapter().getView(ii, tmpView, gridView);
						break;
					}
					synchronized (this) {
						this.notify();
					}
				}
			};
			synchronized (task) {
				mainUiHandler.post(task);
				try {
					task.wait();
				} catch (InterruptedException e) {
				}
			}
		}
		// Refreshes the item view on the UI thread without waiting
		private void asyncUpdateItemUI(final GridData gridData) {
			final Runnable task = new Runnable() {
				@Override
				public void run() {
					GridView gridView = (GridView)getAdapterList();
					int gFirst = gridView.getFirstVisiblePosition();
					int gLast = gridView.getLastVisiblePosition();
					for(int ii = gFirst; ii <= gLast; ++ii) {
						if(gridData != gridView.getItemAtPosition(ii)) continue;
						View tmpView = gridView.getChildAt(ii - gFirst);
						gridView.getAdapter().getView(ii, tmpView, gridView);
						break;
					}
				}
			};
			mainUiHandler.removeCallbacks(task);
			mainUiHandler.post(task);
		}

		/**
		 * Makes or loads the thumbnail and media info for one row, stores them in the item info
		 * database, and redraws the row.
		 */
		private void update(int position, int ithread, boolean firstPass) {

            GridData cur_row;
			boolean getted_url_db = false;
            synchronized (itemList) {
				cur_row = null;
				try {
					cur_row = itemList.get(position);
				} catch (IndexOutOfBoundsException e) {
				}
				if(finish == true) return;
                // fileFPS holds the text "0" until media info has been parsed, so any other value
                // means the info is already known.
                if (cur_row != null && cur_row.fileFPS.equals("0") == false) getted_url_db = true;
                // Only plain media files that are not ads, audio-only or directories, have no
                // drawable and are in the none state are taken; every other row returns here.
                if (cur_row != null && cur_row.is_adv == false && cur_row.update_state == UpdateState.none && cur_row.draw == null && cur_row.isDirectory==false && cur_row.is_audio_only == false
                		&& (is_image_persistent == false || cur_row.image_file == null || cur_row.image_file.isEmpty() || getted_url_db == false)) {
				} else {
					return;
				}
				if(finish == true) return;
				// Marking the row updating while the lock is still held is what keeps other tasks
				// from taking the same row.
				cur_row.update_state = UpdateState.updating;
				cur_row.thumbnailer = new Thumbnailer(context);
				if(cur_row == null || cur_row.thumbnailer == null) {
					if(cur_row != null) cur_row.Destroy();
					return;
				}
			}
			Bitmap thumbnail = null;
			boolean fps_known = getted_url_db;
			try {
				ItemInfo iteminfo = dbItemInfo.getItemInfo(cur_row.url, cur_row.lastModified);
				if(iteminfo != null) {
					// A stored thumbnail is PNG bytes written further down; decoding them avoids
					// opening the media again.
					if(iteminfo.thumb_img1 != null) {
						ByteArrayInputStream imageStream = new ByteArrayInputStream(iteminfo.thumb_img1);
						thumbnail = BitmapFactory.decodeStream(imageStream);
						try {
							imageStream.close();
						} catch (IOException e) {
						}
					}
					cur_row.lastViewedPosition = iteminfo.last_viewed_position;
					cur_row.flags = iteminfo.flags;
                    if (iteminfo.additional_info != null && iteminfo.additional_info.isEmpty()==false) {
                        long fileResolution = cur_row.fileResolution;
                        cur_row.parseAdditionalInfo(iteminfo.additional_info);
                        // A resolution changed by the parsed info is written back, so the grouped
                        // listing's maximum-resolution figure stays current.
                        if (fileResolution != cur_row.fileResolution) {
                            dbItemInfo.setItemResolution(cur_row.url, cur_row.fileResolution);
                        }
                        fps_known = cur_row.fileFPS.equals("0") == false;
                    }
				}

				// On the first pass, a row whose info is known but has no thumbnail is released
				// and returns before its state becomes update, leaving it to a later pass.
				if(firstPass == true && thumbnail == null && fps_known == true) {//info cached without thumbnail
					synchronized (itemList) {
						cur_row.thumbnailer = null; 
						cur_row.Destroy(); 
					}
					return;
				}
				if(thumbnail == null || fps_known == false) {
					synchronized (itemList) {
						if(finish == true) {
							cur_row.thumbnailer = null; 
							cur_row.Destroy(); 
							return;
						}
					}
					if(cur_row != null && cur_row.thumbnailer != null) {
						cur_row.isLoading = true;
						synchroUpdateItemUI(position, cur_row);
						ThumbnailerConfig config = new ThumbnailerConfig();
						config.setConnectionUrl(cur_row.url);
						// The output size depends on the app variant: 240x240 for the plus build,
						// 192x144 otherwise.
						if(MainActivity.isMediaPlayerPlus(MainActivity.sMainActivity)) {
							config.setOutWidth(240);
							config.setOutHeight(240);
						} else {
							config.setOutWidth(192);
							config.setOutHeight(144);
						}

						// Open runs under the itemList lock and returns an object to wait on; the
						// wait itself happens outside that lock so other tasks can claim rows
						// meanwhile.
						Object synchroObj = null;
						synchronized (itemList) {
							if(cur_row != null && cur_row.thumbnailer != null) {
								synchroObj = cur_row.thumbnailer.Open(config);
							}
						}
		                if(synchroObj != null) {
							synchronized (synchroObj) {
								try {
									synchroObj.wait();
								} catch (InterruptedException e) {
								}
							}
		                }
					}

					boolean is_audio_only = false;
					if(cur_row == null || cur_row.thumbnailer == null) {
						if(cur_row != null && cur_row.thumbnailer != null) {
							cur_row.thumbnailer.Close();
							cur_row.thumbnailer = null;
						}
						if(cur_row != null) { 
							cur_row.isLoading = false;
							synchroUpdateItemUI(position, cur_row);
							synchronized (itemList) {
								cur_row.Destroy(); 
							}
						}
						return;
					} else if(cur_row.thumbnailer.getState() != ThumbnailerState.Opened) {
						cur_row.isLoading = false;
						synchroUpdateItemUI(position, cur_row);
						synchronized (itemList) {
							cur_row.Destroy(); 
						}
						cur_row.thumbnailer.Close();
						cur_row.thumbnailer = null;
						return;
					}
		            // Frame and info must be read before Close, which also drops the thumbnailer
		            // reference.
		            ThumbnailFrame curFrame = cur_row.thumbnailer.getFrame();
		            String additional_info = cur_row.thumbnailer.getInfo();
		            cur_row.isLoading = false;
					synchroUpdateItemUI(position, cur_row);
					cur_row.thumbnailer.Close();
					cur_row.thumbnailer = null;
					if(finish) {
						synchronized (itemList) {
							cur_row.Destroy(); 
						}
						return;
					}
		            // With no frame, as with audio-only media, only the info is stored;
		            // folder_path_hash is the hash of the path up to the last slash, e.g. "/a/b"
		            // for "/a/b/c.mp4".
		            if(curFrame == null || curFrame.getData() == null) {
						is_audio_only = cur_row.is_audio_only;
						synchronized (itemList) {
							cur_row.update_state = UpdateState.update;
							
							//Insert new record in Database
							ItemInfo iteminfo_new = dbItemInfo.new ItemInfo();
							iteminfo_new.url = cur_row.url;
							iteminfo_new.last_modify_date = cur_row.lastModified;
							iteminfo_new.additional_info = additional_info;
							iteminfo_new.last_time_playback = cur_row.lastTimePlayback;
							iteminfo_new.resolution = cur_row.fileResolution;
							if(cur_row.url != null && cur_row.url.isEmpty() == false) {
								if(cur_row.url.lastIndexOf("/") > 0) {
									String folder_path = cur_row.url.substring(0, cur_row.url.lastIndexOf("/")); 
									if(folder_path != null && folder_path.isEmpty() == false) {
										iteminfo_new.folder_path_hash = folder_path.hashCode(); 
									}
								}
							}
							dbItemInfo.updateOrAddInfo(iteminfo_new);
							iteminfo = iteminfo_new;
		                    if (iteminfo.additional_info != null && iteminfo.additional_info.isEmpty()==false) {
		                        long fileResolution = cur_row.fileResolution;
	                            cur_row.parseAdditionalInfo(iteminfo.additional_info);
		                        if (fileResolution != cur_row.fileResolution) {
		                            dbItemInfo.setItemResolution(cur_row.url, cur_row.fileResolution);
		                        }
		                        if (cur_row.fileFPS.equals("0") == false) {
		                        }
		                    }
						}
						// The row is redrawn only when the parsed info flipped its audio-only
						// flag; otherwise its on-screen view is already right.
						if(is_audio_only != cur_row.is_audio_only) {
							asyncUpdateItemUI(cur_row);
						}
						return;
					}
		            if(finish == true) {
						synchronized (itemList) {
							cur_row.Destroy(); 
						}
	              		return;
		            }
	            	((Buffer)curFrame.getData()).rewind();
	            	thumbnail = Bitmap.createBitmap(curFrame.getWidth(), curFrame.getHeight(), Bitmap.Config.ARGB_8888);
	            	if(thumbnail != null) {
	            		thumbnail.copyPixelsFromBuffer(curFrame.getData());
	            	}
					ByteArrayOutputStream bs = new ByteArrayOutputStream();
					// PNG is lossless, so the quality argument of 100 has no effect; these bytes
					// are what later passes decode in place of a new extraction.
					thumbnail.compress(Bitmap.CompressFormat.PNG, 100, bs);
					
					//Insert new recort in database
					ItemInfo iteminfo_new = dbItemInfo.new ItemInfo();
					iteminfo_new.url = cur_row.url;
					iteminfo_new.thumb_width = curFrame.getWidth();
					iteminfo_new.thumb_height = curFrame.getHeight();
					iteminfo_new.thumb_img1 = bs.toByteArray();
					iteminfo_new.last_modify_date = cur_row.lastModified;
					iteminfo_new.additional_info = additional_info;
					iteminfo_new.last_time_playback = cur_row.lastTimePlayback;
					iteminfo_new.resolution = cur_row.fileResolution;
					if(cur_row.url != null && cur_row.url.isEmpty() == false) {
						if(cur_row.url.lastIndexOf("/") > 0) {
							String folder_path = cur_row.url.substring(0, cur_row.url.lastIndexOf("/")); 
							if(folder_path != null && folder_path.isEmpty() == false) {
								iteminfo_new.folder_path_hash = folder_path.hashCode(); 
							}
						}
					}
					dbItemInfo.updateOrAddInfo(iteminfo_new);
					iteminfo = iteminfo_new;
					try {
						bs.close();
					} catch (IOException e) {
					}
                    long fileResolution = cur_row.fileResolution;
                    cur_row.parseAdditionalInfo(iteminfo.additional_info);
                    if (fileResolution != cur_row.fileResolution) {
                        dbItemInfo.setItemResolution(cur_row.url, cur_row.fileResolution);
                    }
				}
				if(finish) {
					synchronized (itemList) {
						cur_row.Destroy(); 
					}
					if(thumbnail != null) {
						thumbnail.recycle();
						thumbnail = null;
					}
		            return;
			    }
				if(thumbnail != null) {
					int columnWidth = 1;
					if(parent != null) {
						GridView gridView = (GridView)parent;

						//Calculate column number
						columnWidth = gridView.getNumColumns();
					}
	                // A multi-column grid shows the plain bitmap; a single-column list wraps it in
	                // a 96x72 dp ShadowImage.
	                if (columnWidth > 1) {
	                    cur_row.draw = new BitmapDrawable(mContext.getResources(), thumbnail);
	                } else {
	                    float smallWidth = pxFromDp(96);
	                    float smallHeight = pxFromDp(72);
	                    cur_row.draw = new ShadowImage(mContext.getResources(), thumbnail,
	                            smallWidth, smallHeight,
	                            new PointF(pxFromDp(3), pxFromDp(3)), pxFromDp(2));
	                }
					cur_row.isUpdate = true;
					cur_row.thumbnailer = null;
					asyncUpdateItemUI(cur_row);
	                // The bitmap is recycled only on the single-column path; the multi-column
	                // BitmapDrawable draws from it directly, so there it has to stay alive.
	                if (columnWidth <= 1) {
						thumbnail.recycle();
						thumbnail = null;
					}
				}
				if(finish == true) return;
				// The short sleep gives the thread an interruption point, and the catch below
				// releases the row when that happens.
				Thread.sleep(1);
			} catch(InterruptedException e) {
				synchronized (itemList) {
					cur_row.Destroy(); 
				}
				return;
			} 
			synchronized (itemList) {
				cur_row.update_state = UpdateState.update;
			}
		}
	}


	/**
	 * Reload the itemList from the MediaStore.
	 */
	@Override
	public boolean Refresh() {
		synchronized(itemList) {
			Close();
			// A non-empty query always gives the flat file listing, and so does a selected parent
			// folder; otherwise the stored group-by setting decides.
			String query = getQuery();
			if(query != null && query.length() >= 1) {
				fileslistGroupBy = 0;
			} else {
				fileslistGroupBy = SharedSettings.getInstance().fileslistGroupBy;
			}
			if(mParentFolder != null) fileslistGroupBy = 0;
			if(fileslistGroupBy == 0) {
				fill_list_from_mediastore(mParentFolder);
			} else {
				fill_list_from_mediastore();
			}
		}
		// Sort runs after the itemList lock is released.
		Sort();
		return true;
	}
	/**
	 * Stop the thumbnail extraction.
	 */
	@Override
	public boolean Close() {
		if(linkExtractor != null) {
			linkExtractor.stop();
			linkExtractor = null;
		}
		return true;
	}
	
	/**
	 * Loading is not supported; the list is filled by Refresh.
	 */
	@Override
	public boolean Load() {
		return false;
	}

	@Override
	public boolean AddItem(ChannelInfo info) {
		return false;
	}
	
	/**
	 * Deleting by id is not supported.
	 */
    @Override
    public boolean DeleteItem(long id) {
        return false;
    }

	/**
	 * Deletes files on disk and removes their media index and item info entries. Rows with a
	 * sub-grid are refused. For a directory, only the entries fill_list_from_dir lists one level
	 * down are deleted; the directory itself stays, and a non-empty subdirectory fails
	 * File.delete.
	 */
	@Override
	public boolean DeleteItem(GridData item) {
		boolean result = false;
		if(item == null) return result;
		if(item.itemListSubGrid != null) return result;
		final File cur_file = new File(item.url);
		if(cur_file.exists()) {
			if(item.isDirectory) {
				ArrayList<GridData> out_itemList = new ArrayList<GridData>();
				fill_list_from_dir(cur_file, out_itemList);
				boolean any_file = false;
				boolean any_deleted = false;
				for(GridData in_item : out_itemList) {
					final File in_file = new File(in_item.url);
					if(in_file.exists() == false) {
						DB_DeleteItem(in_item);
						dbItemInfo.setDeleteUrl(in_item.url);
						continue;
					}
					if(in_file.delete() == true) {
						if(itemList != null) itemList.remove(in_item);
						DB_DeleteItem(in_item);
						dbItemInfo.setDeleteUrl(in_item.url);
						any_deleted = true;
					}
					any_file = true;
				}
				// A directory with nothing listed counts as success; otherwise success needs at
				// least one deletion, e.g. 3 files of which 1 is deleted still returns true.
				result = any_file ? any_deleted : true;
			} else {
				if(cur_file.exists() == false) {
					result = true;
					DB_DeleteItem(item);
					dbItemInfo.setDeleteUrl(item.url);
				} else {
					result = cur_file.delete();
					if(result == true) {
						DB_DeleteItem(item);
						dbItemInfo.setDeleteUrl(item.url);
					}
				}
			}
		} else {
			// When the path is already gone from disk, only the index entries are cleaned and the
			// call reports success.
			if(item.isDirectory) {
				ArrayList<GridData> out_itemList = new ArrayList<GridData>();
				fill_list_from_dir(cur_file, out_itemList);
				for(GridData in_item : out_itemList) {
					DB_DeleteItem(in_item);
					dbItemInfo.setDeleteUrl(in_item.url);
				}
			} else {
				DB_DeleteItem(item);
				dbItemInfo.setDeleteUrl(item.url);
			}
			result = true;
		}
    	if(result == true) {
    		// The backup list is cleaned too, including the parent entry when it carries the same
    		// url, so a restore does not bring the item back.
    		if(itemListBackup != null) {
    			if(item.parent_item != null && item.parent_item.url.equals(item.url) == true) {
    				itemListBackup.remove(item.parent_item);
    			}
    			itemListBackup.remove(item);
    		}
    		if(itemList != null) itemList.remove(item);
    		if(item.parent_item != null) {
    			Sort();
    		} else 
    			notifyDataSetChanged();
    	}
    	return result;
	}

	/**
	 * Get the first item on the itemList, if exists.
	 */
	@Override
	public GridData getFirstItem() {
    	GridData item = null;
    	if(0 < getCount()) {
    		item = (GridData)getItem(0);
    		if(item == null) return null;
    		// A group row stands for its first child, and a group with no children gives null.
    		if(item.itemListSubGrid == null) return item;
    		if(item.itemListSubGrid.size()>0) item = item.itemListSubGrid.get(0);
    		else item = null;
		}
		return item;
	}

	/**
	 * Get the item with the given id, if exists.
	 */
	@Override
	public GridData getItem(long id) {
		for(GridData el : itemList) {
			if(el.id == id) return el;
		}
		return null;
	}
    
	/**
	 * Get the GridData item after the selected one.
	 */
	@Override
    public GridData getNextSelectedItem(long id) {
		GridData cur_sel = get_sel();
    	GridData item = null;
    	if(cur_sel == null) return null;
		boolean set_sel = false;
    	
		int ii = 0;
		int iCount = getCount();
		// Walks top-level rows and group children in display order and returns the first playable
		// entry after the one whose url equals the selection, ignoring case; group children after
		// the match are returned without checking for directories or ads.
		while(ii < iCount)  {
    		item = (GridData)getItem(ii);
			if(item.itemListSubGrid != null && item.itemListSubGrid.size()>0) {
				for(GridData subItem: item.itemListSubGrid) {
					if(set_sel == true) return subItem;
					if(set_sel == false && subItem.isDirectory == false && subItem.url != null && subItem.url.equalsIgnoreCase(cur_sel.url) == true) {
						set_sel = true;
					}
				}
			} else {
				if(item.isDirectory == false && item.is_adv == false && set_sel == true) return item;
			}
			if(set_sel == false && item.isDirectory == false && item.url != null && item.url.equalsIgnoreCase(cur_sel.url) == true && item.itemListSubGrid == null) {
				set_sel = true;
			}
			++ii;
    	}
    	return null;
	}

	/**
	 * Get the item selected GridData, if exists.
	 */
	@Override
    public GridData getSelectedItem() {
		return get_sel();
    }

	/**
	 * Get the GridData item before the selected one.
	 */
	@Override
	public GridData getPreviousSelectedItem(long id) {
		GridData cur_sel = get_sel();
    	GridData item = null;
    	if(cur_sel == null) return null;
		GridData item_prev = null;
    	
		int ii = 0;
		int iCount = getCount();
		// item_prev tracks the last non-directory, non-ad entry seen, so the result is that entry,
		// or null when the selection is first or not found.
		while(ii < iCount)  {
    		item = (GridData)getItem(ii);
			if(item.itemListSubGrid != null && item.itemListSubGrid.size()>0) {
				for(GridData subItem: item.itemListSubGrid) {
					if(subItem.isDirectory == false && subItem.is_adv == false && subItem.url != null && subItem.url.equalsIgnoreCase(cur_sel.url) == true) {
						return item_prev;
					} else
					item_prev = subItem;
				}
			}
			if(item.isDirectory == false && item.url != null && item.url.equalsIgnoreCase(cur_sel.url) == true && item.itemListSubGrid == null) {
				return item_prev;
			} else 
			if(item.isDirectory == false && item.itemListSubGrid == null && item.is_adv == false)
			item_prev = item;
			++ii;
    	}
		return null;
	}
	
	@Override
	public boolean IsCanBackFromSelectedItem() {
		GridData sel = get_sel();
		// Going back is possible only in grouped mode; SelectItem on a folder leaves
		// fileslistGroupBy unchanged, so a folder view opened from the groups still reports
		// non-zero here.
		return sel != null && getGroupBy() != 0;
	}
	
	@Override
	public boolean GoBackFromSelectedItem() {
		GridData sel = get_sel();
		boolean result = false;
		if(sel != null && getGroupBy() != 0) {
			set_sel(null);
			// The grouped list is rebuilt directly without going through Refresh, so the group-by
			// value is not re-read.
			fill_list_from_mediastore();
			Sort();
			result = true;
		}
		return result;
	}
	
	/**
	 * Selection by id is not supported.
	 */
    @Override
	public boolean SelectItem(long id) {
        return false;
	}

	/**
	 * Select a GridData item from itemList.
	 * @param item is the GridData of the item to select.
	 */
	@Override
	public boolean SelectItem(GridData item) {
		if(item == null) return false;
    	set_sel(item);
    	// A directory replaces the list with its files and returns false; a file only invalidates
    	// the views and returns true.
    	if(item.isDirectory) {
			fill_list_from_mediastore(item);
			Sort();
    	} else {
    		notifyDataSetInvalidated();
			return true;
    	}
    	return false;
	}
	
	/**
	 * Updating items is not supported.
	 */
	@Override
	public boolean UpdateItem(long id, ChannelInfo info) {
		return false;
	}

	private ExtractLinkThumbs linkExtractor = null;
	@Override
	public int RenameItem(GridData renamingItem, String newFileName) {
		// Result codes: 0 renamed, 1 renameTo failed, -1 null item, -2 file missing, -3 target
		// exists, -4 name empty or containing a character from / \ * ? : < > |.
		int res = 0;//ok value
		if(renamingItem == null) {
			res = -1;
			return res;//error;
		}
		File old_file = new File(renamingItem.url);
		if(old_file.exists() == false) {
			res = -2;
			return res;//error;
		}
		String old_exten = "";
		int exten = renamingItem.url.lastIndexOf('.');
		// The old extension is kept only for files whose last dot comes after the last slash, e.g.
		// "/m/clip.mp4" renamed to "trip" becomes "/m/trip.mp4".
		if(exten > renamingItem.url.lastIndexOf('/') && renamingItem.isDirectory == false) old_exten = renamingItem.url.substring(exten);
		if(newFileName.length()<1 ||
			newFileName.indexOf('/')!=-1 ||
			newFileName.indexOf('\\')!=-1 ||
			newFileName.indexOf('*')!=-1 ||
			newFileName.indexOf('?')!=-1 ||
			newFileName.indexOf(':')!=-1 ||
			newFileName.indexOf('<')!=-1 ||
			newFileName.indexOf('>')!=-1 ||
			newFileName.indexOf('|')!=-1
		) {
			res = -4;
			return res;//error;
		}
		File new_file = new File(old_file.getParent() + File.separator + newFileName + old_exten);
		ArrayList<GridData> in_itemList = new ArrayList<GridData>();
		ArrayList<GridData> out_itemList = new ArrayList<GridData>();
		// A directory's contents are listed before the rename, because after it the old paths no
		// longer exist on disk.
		if(renamingItem.isDirectory == true) {
			fill_list_from_dir(old_file, in_itemList);
		}
		if(new_file.exists() == true) {
			res = -3;
			return res;//error;
		}
		boolean rename_result = old_file.renameTo(new_file);
		if(rename_result == true) {
			if(renamingItem.isDirectory == false) DB_DeleteItem(renamingItem);
			String old_url = renamingItem.url;
			renamingItem.url = new_file.getAbsolutePath();
			renamingItem.name = newFileName;
			if(renamingItem.isDirectory == false) {
				DB_InsertItem(renamingItem);
				dbItemInfo.setRenameUrl(old_url, renamingItem.url);
			} else {
				// Item info records move to the new paths by matching entries with the same name;
				// records left without a match are deleted at the end.
				for(GridData old_row : in_itemList) {
					DB_DeleteItem(old_row);
				}
				fill_list_from_dir(new_file, out_itemList);
				for(GridData new_row : out_itemList) {
					if(new_row.isDirectory == false) DB_InsertItem(new_row);
					GridData old_row_delete = null;
					for(GridData old_row : in_itemList) {
						if(old_row.name.equals(new_row.name) == false) 
							continue;
						if(dbItemInfo.setRenameUrl(old_row.url, new_row.url) == true) 
							old_row_delete = old_row;
					}
					if(old_row_delete != null) {
						in_itemList.remove(old_row_delete);
					}
				}
				for(GridData old_row : in_itemList) {
					dbItemInfo.setDeleteUrl(old_row.url);
				}
			}
            notifyDataSetChanged();
		} else {
			old_file.canWrite();
		}

		res = rename_result?0:1;
		return res;
	}
	@Override
	public boolean RefreshThumbnailUpdate() {
		return true;
	}
	@Override
	public boolean StartThumbnailUpdate() {
		// Always restarts the workers; a thread count below 1 starts none and the count is capped
		// at 20.
		StopThumbnailUpdate();
		showThumbnails = SharedSettings.getInstance().showThumbnails;
		if(showThumbnails == true) {
			int nThreads = SharedSettings.getInstance().thumbnailThreadCount;
			if(nThreads < 1) ;//do not call automatic thumb update
			else {
				if(nThreads > 20) nThreads = 20;
				linkExtractor = new ExtractLinkThumbs();
				linkExtractor.start(nThreads);
			}
		}
		return true;
	}
	@Override
	public boolean StopThumbnailUpdate() {
		if(linkExtractor != null) {
			linkExtractor.stop();
			linkExtractor = null;
		}
		return true;
	}

	/**
	 * Appends the supported entries of in_dir to out_itemList and sets mDir; a null or root
	 * directory falls back to mRootDir. The ".." entry is stored in m_prev, not in the output
	 * list.
	 */
	public void fill_list_from_dir(File in_dir, List<GridData> out_itemList) {
		
		if(in_dir!=null && isRootDir(in_dir)==false) {
			mDir = in_dir;
		} else {
			mDir = mRootDir;
		}
		if(mDir==null)
			return;
		// Set up filter
		FilenameFilter fileFilter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return true;
			}
		};
		String[] list = mDir.list(fileFilter);
        if (list == null) return;
		if(mDir.getParentFile() != null && isRootDir(mDir)==false) {
			GridData back = new GridData(
					"..",
					mDir.getAbsolutePath(), 
					"", 
					"",
					0, 0, 
					"", 
					"",
					1);
			back.isBack = true;
			back.isDirectory = true;
			back.isUpdate = true;
			m_prev = back;
		}
		for (String item_name : list) {
			boolean is_ext_support = false;
			File file = new File(mDir.getAbsolutePath(), item_name);
			// Hidden names are skipped, and plain files need a supported video or audio suffix,
			// matched case-sensitively.
			if(item_name.startsWith(".")) continue;
			
			if(file.isDirectory() == false) {
				for(String format : SupportedFormats.VIDEO_SSFORMATS) {
					if(item_name.endsWith(format) == true) {
						is_ext_support = true;
						break;
					}
				}
				if(is_ext_support == false) {
					for(String format : SupportedFormats.AUDIO_SSFORMATS) {
						if(item_name.endsWith(format) == true) {
							is_ext_support = true;
							break;
						}
					}
				}
				if(is_ext_support == false) continue;
			}
			FileItem item = new FileItem(
					removeExtension(item_name),
					item_name, 
					"", 
					"",
					0, 0, 
					"");
				
			if(file.isDirectory()) {
				item.isDirectory = true;
				item.isUpdate = true;
				// A folder is listed only if it contains a playable file at any depth, which walks
				// the whole subtree for each folder.
				if(isFilesToPlayRecursive(file) == false) continue;
			} 
			item.url = file.getAbsolutePath();
			item.lastModified = file.lastModified();
			out_itemList.add(item);
		}
		//check root storages
		if(isRootDir(mDir)==true) {
			List<StorageInfo> storInfo = stor_drives.get_storInfo();
			if(storInfo!=null&&storInfo.size()>1) {
				int ii = 0;
				for(StorageInfo cur_storInfo : storInfo) {
					++ii;
					if(ii==1) continue;//skip primary storage
					String path = cur_storInfo.path;
					File file = new File(path);
					if(file==null||file.exists()==false)
						continue;
					FileItem item = new FileItem(
							cur_storInfo.getDisplayName(), 
							path, 
							"", 
							"",
							0, 0, 
							"");
					if(file.isDirectory()) {
						item.isDirectory = true;
						item.isUpdate = true;
						if(isFilesToPlayRecursive(file) == false) continue;
					}
					item.url = file.getAbsolutePath();
					item.lastModified = file.lastModified();
					out_itemList.add(item);
				}
			}
		}
	}
	
	public int getGroupBy() {
		return fileslistGroupBy;
	}

	public boolean getAddAudio() {
		return fileslistAddAudio;
	}

	public GridData getParentFolder() {
		return mParentFolder;
	}
	public void setParentFolder(GridData folder) {
		mParentFolder = folder;
	}

    @Override
    public boolean isItemExistByUrl(String url) {
        // Exact, case-sensitive url match; for a group row only its children are checked, not the
        // group's own url.
        for(GridData el : itemList) {
            if(el.itemListSubGrid != null && el.itemListSubGrid.size()>0) {
                for(GridData subItem: el.itemListSubGrid) {
                    if(subItem.url.equals(url) == true) {
                        return true;
                    }
                }
            } else if(el.url.equals(url) == true) {
                return true;
            }
        }
        return false;
    }

	
	@Override
	public boolean Draw(Context context,View view, ContentType cur_content_type, float width, float height, float radius, PointF direction) {
		// Shows the audio or video placeholder in the first image view and hides the second; the
		// size and shadow arguments are not used here.
		ImageView audio_item = (ImageView)view.findViewById(R.id.document_item);
        audio_item.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        if(cur_content_type == ContentType.Audio) {
        	audio_item.setImageDrawable(drawableAudioBlank);
        } else {
        	audio_item.setImageDrawable(drawableVideoBlank);
        }
        
		audio_item.setScaleType(ScaleType.FIT_CENTER);
        audio_item.setVisibility(View.VISIBLE);
        ImageView video_item = (ImageView)view.findViewById(R.id.document_item2);
        video_item.setVisibility(View.GONE);
        return true;
	}

	public boolean ScanStart() {
		// A running scan is left alone; otherwise the one ScanThread object is reused, stopped
		// with -1 and started again.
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

	public boolean isScanning() {
		return mScanThread!=null&&is_scan_running;
	}

	public void ScanStop() {
		if(isScanning()) mScanThread.stop(1000);
	}
}
