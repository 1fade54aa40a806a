/*
 * Keeps an upload folder on disk: makes it on construction, moves uploaded files in, finds and
 * lists files, and reports contents and free space as JSON. Names from requests pass through
 * resolveFile, which refuses any path whose canonical form falls outside the folder. The static
 * context, set by setContext, must be set before addFile, playFile or toJSON run. With PLAY_FILE
 * set, addFile also plays the new file through a MediaPlayer whose callbacks do nothing.
 */
package veg.network.mediaplayer.uploader;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import veg.mediaplayer.sdk.MediaPlayer;
import veg.network.mediaplayer.activity.MainActivity;
import veg.network.mediaplayer.library.R;

class UploadDirectoryManager implements MediaPlayer.MediaPlayerCallback {
	final String LOG_TAG = "ServiceUploadDirLog";

		/**
		 * Uses the static UploadDirName as it stands, and fails with an Error rather than an
		 * IOException.
		 */
		public UploadDirectoryManager() {
			directory = new File(UploadDirName);

			if (!directory.exists() && !directory.mkdir()) {
				throw (new java.lang.Error("Unable to create upload dir at "
						+ UploadDirName));
			}
		}
		
		/**
		 * Overwrites the static UploadDirName for every instance; mkdir makes only the last level,
		 * so the parent must already exist.
		 */
		public UploadDirectoryManager(String uploadDirName) throws IOException {
			if (uploadDirName == null || uploadDirName.isEmpty())
				throw(new java.lang.Error("Bad upload directory path."));
			UploadDirName = uploadDirName; 
			directory = new File(UploadDirName);

			if (!directory.exists() && !directory.mkdir()) {
				throw (new IOException("Unable to create upload dir at "
						+ Environment.getDataDirectory() + UploadDirName));
			}
		}

		private void copyFile(File in, File out) throws IOException {
			FileInputStream fis = new FileInputStream(in);
			FileOutputStream fos = new FileOutputStream(out);
			byte[] buf = new byte[1024];
			int i = 0;
			// read returns -1 at end of stream, which ends the loop.
			while ((i = fis.read(buf)) > 0) {
				fos.write(buf, 0, i);
			}
			fis.close();
			fos.close();
		}

		@Override
		public int OnReceiveData(ByteBuffer buf, int len, long offset) {
			return 0;
		}

		@Override
		public int Status(int status) {
			return 0;
		}

		/**
		 * Compares canonical paths against the folder plus a trailing separator, so for folder
		 * /sdcard/UploadDir a name like ../x, or a sibling such as /sdcard/UploadDirX/a, yields
		 * null; an IOException yields null too.
		 */
		private File resolveFile(String filename) {
			File file = new File(directory, filename);
			try {
				String base = directory.getCanonicalPath();
				if (!base.endsWith(File.separator))
					base = base + File.separator;
				if (file.getCanonicalPath().startsWith(base))
					return file;
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		private Uri last_rec_uri = null;
		public boolean addFile(File source, String filename) {
			File dest = resolveFile(filename);
			if (dest == null)
				return false;
			boolean success = true;

			try {
				// Any existing file of the same name is replaced. A failed move reports failure.
				dest.delete();
				dest.createNewFile();
				if (!source.renameTo(dest))
					throw new IOException("Unable to move upload to " + dest);
				// Asks the media scanner to index the new file so media lists see it.
				context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(dest)));
				// The database and scan refresh run only when sMainActivity is set.
				if (MainActivity.sMainActivity != null) {
					MainActivity.sMainActivity.StopRecordUpdateDB(dest.getAbsolutePath());
					MainActivity.sMainActivity.onScanRefreshFinished(0);
				}
			} catch (IOException e) {
				e.printStackTrace();
				success = false;
			}
			// Runs even after a failed move; playFile then does nothing if dest does not exist.
			if (PLAY_FILE) {
				playStop();
				playFile(dest);
			}
			return success;
		}

		MediaPlayer mPlayer = null;

		static Context context;

		boolean PLAY_FILE = false;

		public String getDirectoryPath() {
			return directory.getAbsolutePath();
		}

		public File getFile(String filename) {
			File file = resolveFile(filename);
			// null both for names outside the folder and for missing files.
			return (file == null || !file.exists()) ? null : file;
		}

		public File directory;

		public ArrayList<String> listFiles() {
			ArrayList<String> ret = new ArrayList<String>();
			// listFiles returns null when the directory is missing or unreadable; nothing is
			// listed then.
			File[] list = directory.listFiles();
			for (File fl : list != null ? list : new File[0]) {
				ret.add(fl.getName());
			}
			return ret;
		}

		public void playFile(File file) {
			if (file.exists()) {
				// Makes a new player on each call; addFile calls playStop first so the old one is
				// closed.
				mPlayer = new MediaPlayer(context, false);

				mPlayer.getConfig().setConnectionUrl(file.getAbsolutePath());
				mPlayer.getConfig().setDataReceiveTimeout(1000);

				mPlayer.Open(mPlayer.getConfig(), this);
				mPlayer.Play();
				mPlayer.setFFRate(3000);
			}
		}

		public void playStop() {
			if (mPlayer != null)
				mPlayer.Close();
			mPlayer = null;
		}

		public static String UploadDirName = "/sdcard/UploadDir/";

		public void setContext(Context context) {
			UploadDirectoryManager.context = context;
		}

		/**
		 * Hidden dot names are skipped, and time is lastModified in seconds, e.g. 1234567 ms
		 * becomes 1234.
		 */
		public JSONObject toJSON() {
			JSONObject root = new JSONObject();

			JSONArray files = new JSONArray();

			File[] list = directory.listFiles();
			for (File fl : list != null ? list : new File[0]) {
				JSONObject file = new JSONObject();
				if (fl.getName().startsWith("."))
					continue;

				try {
					file.put("name", fl.getName());
					file.put("type", fl.isDirectory() ? "folder" : "file");
					file.put("time", fl.lastModified() / 1000);
					file.put("size", fl.length());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				files.put(file);
			}
			try {
				root.put("files", files);
				// Total and free bytes of the partition that holds the folder.
				root.put("storage",
						new JSONObject().put("total", directory.getTotalSpace())
								.put("free", directory.getFreeSpace()));
				root.put("pro", MainActivity.isProVersion(context)); 
				root.put("app_name", MainActivity.isProVersion(context) ? context.getString(R.string.app_name_pro) : context
						.getString(R.string.app_name));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return root;
		}
	}
