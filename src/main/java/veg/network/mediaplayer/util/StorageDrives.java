package veg.network.mediaplayer.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The storage drives media can be on: entry 0 is the primary external storage, the others are
 * removable volumes found through the app's external files folders.
 */
public class StorageDrives {
    public static final String TAG = "StorageDrives";

    public static class StorageInfo {
        public String path;
        private String displayName;

        StorageInfo(String path, String displayName) {
            this.path = path;
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }

        @Override
        public String toString() {
            return path;
        }
    }

    private Context context;
    private List<StorageInfo> storInfo = new ArrayList<StorageInfo>();

    // context may be null: then only the primary storage is listed
    public StorageDrives(Context context) {
        this.context = context;
        update_stor_space();
    }

    /** Lists the drives again, as volumes may have been mounted or removed. */
    public void update_stor_space() {
        List<StorageInfo> list = new ArrayList<StorageInfo>();
        // The primary storage is always entry 0, even when there is no context.
        File primary = Environment.getExternalStorageDirectory();
        list.add(new StorageInfo(primary.getAbsolutePath(), nameOf(primary)));
        if (context != null) {
            File[] dirs = context.getExternalFilesDirs(null);
            // Entry 0 of getExternalFilesDirs is the primary storage, which is already added. An
            // entry can be null for a volume that is not available.
            for (int i = 1; dirs != null && i < dirs.length; i++) {
                if (dirs[i] == null)
                    continue;
                // <volume root>/Android/data/<package>/files
                String p = dirs[i].getAbsolutePath();
                // For example, /storage/sdcard1/Android/data/pkg/files gives the root
                // /storage/sdcard1.
                int k = p.indexOf("/Android/");
                // k > 0 rules out a path with no "/Android/" or one that starts with it. In those
                // cases the whole path is used.
                File root = new File(k > 0 ? p.substring(0, k) : p);
                list.add(new StorageInfo(root.getAbsolutePath(), nameOf(root)));
            }
        }
        // The list is swapped in whole, so get_storInfo() returns either the old list or the new
        // one, never a half-built list.
        storInfo = list;
        if (DebugGuard.LOG) Log.i(TAG, "update_stor_space " + storInfo);
    }

    public List<StorageInfo> get_storInfo() {
        return storInfo;
    }

    /** Free space in MB that the app may use on the drive holding path. */
    public long get_storFreeMemory(String path) {
        // Integer division rounds down, so 1.9 MB free reports 1.
        return new File(path).getUsableSpace() / (1024 * 1024);
    }

    private String nameOf(File root) {
        // getStorageVolume(File) needs API 24. Older devices and a null context fall back to the
        // folder name.
        if (context != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            StorageVolume v = sm != null ? sm.getStorageVolume(root) : null;
            if (v != null)
                return v.getDescription(context);
        }
        return root.getName();
    }
}
