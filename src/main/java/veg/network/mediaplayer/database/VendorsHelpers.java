/*
 * Copies the bundled vendors raw resource byte for byte into the app's databases directory as
 * vendors.sqlite, the name VendorsOpenHelper opens. I/O failures are logged, not thrown.
 */
package veg.network.mediaplayer.database;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import veg.network.mediaplayer.library.R;

public class VendorsHelpers {

    public static final String TAG = "VendorsHelpers";

	// RAW ресурсы в базу открыть нельзя, нужно копировать ресурс в файл и скопировать соответственно.
	public static void copyDatabase(Context context) {
		try {
			InputStream in = context.getResources().openRawResource(R.raw.vendors);

			String path;
			// From API 17 the data directory comes from ApplicationInfo; older releases build the
			// /data/data path from the package name.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
				path = context.getApplicationInfo().dataDir + "/databases/vendors.sqlite";
			else
				path = "/data/data/" + context.getPackageName() + "/databases/vendors.sqlite";

			File f = new File(path);
			// The databases directory is created first so that FileOutputStream can create the
			// file; an existing file is overwritten.
			if (!f.exists()) {
				f.getParentFile().mkdirs();
			}

			OutputStream out = new FileOutputStream(path);

			byte[] buffer = new byte[1024];
			int length;
			// read returns -1 at end of stream, which ends the loop; 1024-byte chunks keep memory
			// use fixed whatever the file size.
			while ((length = in.read(buffer)) > 0) {
				out.write(buffer, 0, length);
			}
			out.flush();
			out.close();
			in.close();

		} catch (FileNotFoundException e) {
			Log.e(TAG, "vendors (file not found): " + e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			Log.e(TAG, "vendors: " + e.getMessage());
			e.printStackTrace();
		}
	}
}
