/*
 * Keeps one SQLite row per media URL in the LIST_ITEM_INFO table, keyed by the Java hashCode of
 * the URL string. Rows hold names, credentials, thumbnails, playback position, flags and per-item
 * selections. The SQLiteOpenHelper callbacks build the version 4 schema, and onUpgrade and
 * onDowngrade pass the stored version through three chained step methods. Each public accessor
 * opens the database on demand, hashes its URL argument and reads or writes the whole row through
 * the nested ItemInfo holder, or one column. Every lookup matches on the hash alone, and an
 * SQLiteException is caught and turned into a false, null, 0 or -1 result.
 */
package veg.network.mediaplayer.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import veg.mediaplayer.sdk.DebugGuard;

/**
 * Every public accessor except getCount is synchronized on this helper instance, so calls made
 * through one shared helper run one at a time.
 */
public class ItemInfoDatabaseHelper extends SQLiteOpenHelper {

    private final static String TAG = "ItemInfoDatabaseHelper";

    private final static String DATABASE_NAME = "ItemInfoDataBase.db";
    /**
     * Appears only as the result of stepping down from version 1 in dbUpgrate_1; the framework
     * never passes 0 to the upgrade path because a version 0 database goes to onCreate.
     */
    private final static int DATABASE_VERSION0 = 0;
    private final static int DATABASE_VERSION1 = 1;
    private final static int DATABASE_VERSION2 = 2;
    private final static int DATABASE_VERSION3 = 3;
    private final static int DATABASE_VERSION4 = 4;

    /**
     * Read only by onUpgrade, while the constructor passes DATABASE_VERSION4 directly, so adding a
     * version means changing both places and adding a step method.
     */
    private final static int LATEST_DATABASE_VERSION = DATABASE_VERSION4;

    public ItemInfoDatabaseHelper(Context context) {
        // A null factory selects the default cursor factory. The first getReadableDatabase or
        // getWritableDatabase call compares the stored schema version with 4 and runs onCreate,
        // onUpgrade or onDowngrade before onOpen.
        super(context, DATABASE_NAME, null, DATABASE_VERSION4);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The create statement already holds every column that the three upgrade steps add, so a
        // fresh database starts at version 4 with no steps run. A new column must go both here and
        // into a new step. UNIQUE(hash) ON CONFLICT REPLACE keeps at most one row per hash. SQLite
        // gives the LONG columns NUMERIC affinity, which stores these Java long values as
        // integers.
        db.execSQL("CREATE TABLE LIST_ITEM_INFO (id INTEGER PRIMARY KEY,hash INTEGER,name TEXT NOT NULL,url TEXT,tag TEXT,category TEXT,user TEXT,password TEXT,flag_favarite INTEGER,lang TEXT,language_code TEXT,country TEXT,country_code TEXT,last_viewed_position LONG,last_modify_date LONG,thumb_width INTEGER,thumb_height INTEGER,thumb_img1 BLOB,thumb_img2 BLOB,thumb_img3 BLOB,thumb_img4 BLOB,thumb_img5 BLOB,additional_information TEXT,flags INTEGER,folder_path INTEGER,last_time_playback LONG,resolution LONG,select_r INTEGER,select_a INTEGER,select_s INTEGER, UNIQUE(hash) ON CONFLICT REPLACE)");
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        // Runs on every open, after any create, upgrade or downgrade, so these settings apply to
        // each connection this helper opens.
        if(DebugGuard.LOG) Log.i(TAG, "onOpen");
        db.rawQuery("PRAGMA synchronous = OFF;", null).close();
        db.rawQuery("PRAGMA journal_mode = OFF;", null).close();
        db.rawQuery("PRAGMA temp_store = MEMORY;", null).close();
        db.rawQuery("PRAGMA count_changes = OFF;", null).close();

        // page_size only changes an existing file when it is rebuilt, for example by VACUUM. A
        // positive cache_size counts pages, not bytes.
        db.rawQuery("PRAGMA PAGE_SIZE = 4096;", null).close();
        db.rawQuery("PRAGMA default_cache_size=700000;", null).close();
        db.rawQuery("PRAGMA cache_size=700000;", null).close();
        db.rawQuery("PRAGMA read_uncommitted = true;", null).close();

        // synchronous and read_uncommitted are set a second time here through execSQL, which runs
        // the statement directly instead of through a cursor.
        db.execSQL("PRAGMA synchronous = OFF;");
        db.execSQL("PRAGMA read_uncommitted = true;");

        // Turns off the database object's own locking, which leaves the synchronized accessors
        // below to order the calls made through this helper.
        db.setLockingEnabled(false);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each step runs only when the version passed in equals its own number, and otherwise
        // returns the version it was given. Chaining them in ascending order walks 1→2→3→4 from any
        // starting point. For example, starting from 2, step 1 returns 2, step 2 returns 3, and
        // step 3 returns 4.
        if(LATEST_DATABASE_VERSION != oldVersion) {
            // Logged without the DebugGuard.LOG check used by every other message, so each upgrade
            // is always reported.
            Log.i(TAG, "onUpgrade: old-" + oldVersion +", new-" +newVersion);
            // each step returns the version reached and feeds it to the next one
            int doneUpgrateDb = dbUpgrate_1(db, oldVersion, newVersion);
            doneUpgrateDb = dbUpgrate_2(db, doneUpgrateDb, newVersion);
            // The value this last step returns is not read. Starting from 3, this call alone adds
            // the three select columns.
            doneUpgrateDb = dbUpgrate_3(db, doneUpgrateDb, newVersion);
        }
    }

    /**
     * The framework calls this when the stored version is above 4, and in that case the first
     * branch always runs, because oldVersion is then positive and above newVersion.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if(0 < oldVersion && oldVersion > newVersion) {
            // Dropping the table removes every stored row, thumbnails and positions included, and
            // onCreate then rebuilds the full version 4 layout.
            db.execSQL("DROP TABLE IF EXISTS LIST_ITEM_INFO");
            onCreate(db);
        } else {
            // Reached only when oldVersion is 0 or below, or not above newVersion. The steps run
            // in descending order here, so one call advances at most one version. For example,
            // oldVersion 2 with newVersion 4 makes step 3 return 2, then step 2 adds its two
            // columns and returns 3, then step 1 returns 3.
            int doneUpgrateDb = dbUpgrate_3(db, oldVersion, newVersion);
            doneUpgrateDb = dbUpgrate_2(db, doneUpgrateDb, newVersion);
            doneUpgrateDb = dbUpgrate_1(db, doneUpgrateDb, newVersion);
        }
    }

    /**
     * Takes a version 1 table to 2 by adding flags and folder_path. When stepping down from 1 it
     * reports 0 and issues no SQL. Any other version comes back unchanged, which is what lets the
     * steps be chained.
     */
    private int dbUpgrate_1(SQLiteDatabase db, int oldVersion, int newVersion) {
        int doneUpgrateDb = oldVersion;
        if(oldVersion == DATABASE_VERSION1 && oldVersion < newVersion) {
            // ALTER TABLE ADD COLUMN leaves existing rows with NULL in the new column.
            db.execSQL("ALTER TABLE LIST_ITEM_INFO ADD COLUMN flags  INTEGER");
            db.execSQL("ALTER TABLE LIST_ITEM_INFO ADD COLUMN folder_path  INTEGER");
            doneUpgrateDb = DATABASE_VERSION2;
        } else if(oldVersion == DATABASE_VERSION1 && oldVersion > newVersion) {
            doneUpgrateDb = DATABASE_VERSION0;
        }
        return doneUpgrateDb;
    }
    /**
     * Takes a version 2 table to 3 by adding last_time_playback and resolution. When stepping down
     * from 2 it only returns 1, and the columns stay in the table.
     */
    private int dbUpgrate_2(SQLiteDatabase db, int oldVersion, int newVersion) {
        int doneUpgrateDb = oldVersion;
        if(oldVersion == DATABASE_VERSION2 && oldVersion < newVersion) {
            db.execSQL("ALTER TABLE LIST_ITEM_INFO ADD COLUMN last_time_playback  LONG");
            db.execSQL("ALTER TABLE LIST_ITEM_INFO ADD COLUMN resolution  LONG");
            doneUpgrateDb = DATABASE_VERSION3;
        } else if(oldVersion == DATABASE_VERSION2 && oldVersion > newVersion) {
            doneUpgrateDb = DATABASE_VERSION1;
        }
        return doneUpgrateDb;
    }
    /**
     * Takes a version 3 table to 4 by adding the three select columns read by getItemSelectedV.
     * When stepping down from 3 it only returns 2, with no SQL.
     */
    private int dbUpgrate_3(SQLiteDatabase db, int oldVersion, int newVersion) {
        int doneUpgrateDb = oldVersion;
        if(oldVersion == DATABASE_VERSION3 && oldVersion < newVersion) {
            db.execSQL("ALTER TABLE LIST_ITEM_INFO ADD COLUMN select_r  INTEGER");
            db.execSQL("ALTER TABLE LIST_ITEM_INFO ADD COLUMN select_a  INTEGER");
            db.execSQL("ALTER TABLE LIST_ITEM_INFO ADD COLUMN select_s  INTEGER");
            doneUpgrateDb = DATABASE_VERSION4;
        } else if(oldVersion == DATABASE_VERSION3 && oldVersion > newVersion) {
            doneUpgrateDb = DATABASE_VERSION2;
        }
        return doneUpgrateDb;
    }

    /**
     * Returns false without touching the database when the item is null or its url is null or
     * empty. Otherwise it passes each field to the full overload below and returns that result.
     */
    synchronized public boolean updateOrAddInfo(ItemInfo itemInfo) {
        boolean doneUpate = true;
        if(null != itemInfo && null != itemInfo.url && !itemInfo.url.isEmpty()) {
            if(DebugGuard.LOG) {
                Log.i(TAG, "updateOrAddInfo: " + itemInfo.toString());
            }
            // itemInfo.hash is not passed on. The row key is always recomputed from itemInfo.url,
            // so a hash set by the caller has no effect.
            doneUpate = updateOrAddInfo(itemInfo.name, itemInfo.url, itemInfo.tag, itemInfo.category,
                    itemInfo.user, itemInfo.password,
                    itemInfo.isFavarite, itemInfo.lang, itemInfo.lang_code, itemInfo.country, itemInfo.country_code,
                    itemInfo.last_viewed_position, itemInfo.last_modify_date,
                    itemInfo.thumb_width, itemInfo.thumb_height,
                    itemInfo.thumb_img1, itemInfo.thumb_img2, itemInfo.thumb_img3, itemInfo.thumb_img4, itemInfo.thumb_img5,
                    itemInfo.additional_info,
                    itemInfo.flags, itemInfo.folder_path_hash, itemInfo.last_time_playback, itemInfo.resolution,
                    itemInfo.selectR, itemInfo.selectA, itemInfo.selectS);
        } else {
            doneUpate = false;
        }
        return doneUpate;
    }

    /**
     * Writes a row for url, updating it in place when its hash exists and inserting it otherwise.
     * The url must be non-null, because url.hashCode() would throw a NullPointerException that the
     * SQLiteException handler does not catch.
     */
    synchronized public boolean updateOrAddInfo(String name, String url, String tag, String category, String user, String password,
                                                int isFavarite, String lang, String lang_code, String country, String country_code,
                                                long last_viewed_position, long last_modify_date,
                                                int thumb_width, int thumb_height,
                                                byte[] thumb_img1, byte[] thumb_img2, byte[] thumb_img3, byte[] thumb_img4, byte[] thumb_img5,
                                                String additional_info,
                                                int flags, int folder_path, long last_time_playback, long resolution,
                                                int selectR, int selectA, int selectS) {
        boolean doneUpate = false;
        try {
            // String.hashCode folds the characters as s[0]*31^(n-1) + … + s[n-1]. For the url "ab"
            // that gives 97*31 + 98 = 3105, which becomes both the stored hash and the text
            // argument "3105".
            int url_hash = url.hashCode();
            SQLiteDatabase db = getWritableDatabase();

            // Every column except id is put, so the update path overwrites the whole row,
            // replacing stored thumbnails and positions with whatever the caller passed, nulls
            // included.
            ContentValues values = new ContentValues();
            values.put("hash", url_hash);
            values.put("name", name);
            values.put("url", url);
            values.put("tag", tag);
            values.put("category", category);
            values.put("user", user);
            values.put("password", password);
            values.put("flag_favarite", isFavarite);
            values.put("lang", lang);
            values.put("language_code", lang_code);
            values.put("country", country);
            values.put("country_code", country_code);
            values.put("last_viewed_position", last_viewed_position);
            values.put("last_modify_date", last_modify_date);
            values.put("thumb_width", thumb_width);
            values.put("thumb_height", thumb_height);
            values.put("thumb_img1", thumb_img1);
            values.put("thumb_img2", thumb_img2);
            values.put("thumb_img3", thumb_img3);
            values.put("thumb_img4", thumb_img4);
            values.put("thumb_img5", thumb_img5);
            values.put("additional_information", additional_info);
            values.put("flags", flags);
            values.put("folder_path", folder_path);
            values.put("last_time_playback", last_time_playback);
            values.put("resolution", resolution);

            values.put("select_r", selectR);
            values.put("select_a", selectA);
            values.put("select_s", selectS);

            // The hash is bound as text. Because the column has INTEGER affinity, SQLite turns the
            // argument into a number before comparing, so "3105" matches the stored 3105. update
            // returns the number of rows changed, and 0 means no row has this hash yet.
            int data = db.update("LIST_ITEM_INFO", values, "hash = ? ", new String[] { "" + url_hash });
            if(data == 0) {
                // The UNIQUE(hash) ON CONFLICT REPLACE constraint means an insert whose hash
                // already exists replaces the old row instead of failing. An insert that returns -1
                // reports failure.
                long value = db.insert("LIST_ITEM_INFO", ItemInfoTable.COLUMN_NAME_NULLABLE, values);
                if (value == -1) return false;

                if (DebugGuard.LOG) Log.i(TAG, "added info: true");
            } else {
                if(DebugGuard.LOG) Log.i(TAG, "updated info: true");
            }
            // Reached only if no SQLiteException was thrown and no insert failed. Both the update
            // path and the insert path count as success.
            doneUpate = true;
        } catch(SQLiteException e) {
        }
        return doneUpate;
    }

    /**
     * Moves the row stored under prevUrl's hash over to newUrl. It rewrites the hash and url
     * columns, and folder_path when a folder can be derived. Null or empty arguments return false
     * without a query.
     */
    synchronized public boolean setRenameUrl(String prevUrl, String newUrl) {
        boolean doneUpdate = true;
        if(null != prevUrl && !prevUrl.isEmpty() && null != newUrl && !newUrl.isEmpty()) {
            int url_prev_hash = prevUrl.hashCode();
            int url_new_hash = newUrl.hashCode();
            // The folder is the text before the last slash. For "/a/b.mp4", last_slash is 2,
            // new_folder is "/a" and its hash is 47*31 + 97 = 1554. For "b.mp4" or "/x" the folder
            // is empty and folder_path keeps its old value.
            int last_slash = newUrl.lastIndexOf("/");
            String new_folder = last_slash >= 0 ? newUrl.substring(0, last_slash) : "";
            int folder_new_hash = 0;
            if(null != new_folder && !new_folder.isEmpty()) {
                folder_new_hash = new_folder.hashCode();
            }

            try {
                SQLiteDatabase db = getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put("hash", url_new_hash);
                values.put("url", newUrl);
                // A derived folder whose hashCode happens to be 0 is treated like no folder, so
                // folder_path is left unchanged.
                if(0 != folder_new_hash) {
                    values.put("folder_path", folder_new_hash);
                }
                // If another row already holds the new hash, the table's ON CONFLICT REPLACE
                // clause deletes that row so the renamed one takes its place. The result is true
                // even when no row had the old hash.
                int data = db.update("LIST_ITEM_INFO", values,
                        "hash = ? ",
                        new String[]{"" + url_prev_hash});
                if (DebugGuard.LOG)
                    Log.i(TAG, "=setRenameUrl ret=" + data + ": url_prev=" + prevUrl + " hash_prev=" + url_prev_hash + " url_new=" + newUrl +" hash_new="+url_new_hash);
            } catch (SQLiteException e) {
                doneUpdate = false;
            }
        } else {
            doneUpdate = false;
        }
        return doneUpdate;
    }

    /**
     * Removes the row whose hash matches url. It returns true when the delete runs, even if
     * nothing matched, and false only on a null or empty url or an SQLiteException.
     */
    synchronized public boolean setDeleteUrl(String url) {
        boolean doneUpdate = true;
        if(null != url && !url.isEmpty()) {
            int url_hash = url.hashCode();

            try {
                SQLiteDatabase db = getWritableDatabase();

                int data = db.delete("LIST_ITEM_INFO",
                        "hash = ? ",
                        new String[]{"" + url_hash});
                if (DebugGuard.LOG)
                    Log.i(TAG, "=setDeleteUrl rename ret=" + data + " url=" + url);
            } catch (SQLiteException e) {
                doneUpdate = false;
            }
        } else {
            doneUpdate = false;
        }
        return doneUpdate;
    }

    /**
     * Loads the whole row for url into a new ItemInfo, or returns null when the url is null or
     * empty, no row matches, or the query throws.
     */
    synchronized public ItemInfo getItemInfo(String url, long last_modify_date) {
        ItemInfo itemInfo = null;

        if(null != url && !url.isEmpty()) {
            int url_hash = url.hashCode();
            try {
                SQLiteDatabase db = getReadableDatabase();

                String[] projection = {
                        "hash",
                        "name",
                        "url",
                        "tag",
                        "category",
                        "user",
                        "password",
                        "flag_favarite",
                        "lang",
                        "language_code",
                        "country",
                        "country_code",
                        "last_viewed_position",
                        "last_modify_date",
                        "thumb_width",
                        "thumb_height",
                        "thumb_img1",
                        "thumb_img2",
                        "thumb_img3",
                        "thumb_img4",
                        "thumb_img5",
                        "additional_information",
                        "flags",
                        "folder_path",
                        "last_time_playback",
                        "resolution",

                        "select_r",
                        "select_a",
                        "select_s"

                };

                // UNIQUE(hash) lets at most one row match, so this ordering never changes which
                // row is read.
                String sortOrder = ItemInfoTable.COLUMN_NAME_UPDATED + " DESC";
                // A last_modify_date of 0 turns the date filter off. With 5, the query also needs
                // last_modify_date = "5", and a row stored with any other date yields null.
                boolean is_check_date = (0 != last_modify_date);


                String where_clause = "hash = ? ";
                if(is_check_date) where_clause += " AND last_modify_date = ? ";
                String [] where_params = is_check_date ?
                        new String[] { ""+url_hash, ""+last_modify_date } :
                        new String[] { ""+url_hash };

                if(DebugGuard.LOG) Log.i(TAG, "getItemInfo:  query");

                Cursor info = db.query(
                        "LIST_ITEM_INFO",  // The table to query
                        projection,            // The columns to return
                        where_clause,   // The columns for the WHERE clause
                        where_params,    // The values for the WHERE clause
                        null,      // don't group the rows
                        null,        // don't filter by row groups
                        sortOrder             // The sort order
                );

                // Only the first row is read. With no row the method falls through and returns the
                // initial null.
                if(info.moveToFirst()) {
                    itemInfo = new ItemInfo();
                    // hash is taken from the computed url hash, not read back from the cursor,
                    // though the two are equal for a matching row.
                    itemInfo.hash = url_hash;
                    itemInfo.name = info.getString(info.getColumnIndex("name"));
                    itemInfo.url = info.getString(info.getColumnIndex("url"));
                    itemInfo.tag = info.getString(info.getColumnIndex("tag"));
                    itemInfo.category = info.getString(info.getColumnIndex("category"));
                    itemInfo.user = info.getString(info.getColumnIndex("user"));
                    itemInfo.password = info.getString(info.getColumnIndex("password"));
                    itemInfo.isFavarite = info.getInt(info.getColumnIndex("flag_favarite"));
                    itemInfo.lang = info.getString(info.getColumnIndex("lang"));
                    itemInfo.lang_code = info.getString(info.getColumnIndex("language_code"));
                    itemInfo.country = info.getString(info.getColumnIndex("country"));
                    itemInfo.country_code = info.getString(info.getColumnIndex("country_code"));
                    itemInfo.last_viewed_position = info.getLong(info.getColumnIndex("last_viewed_position"));
                    itemInfo.last_modify_date = info.getLong(info.getColumnIndex("last_modify_date"));
                    itemInfo.thumb_width = info.getInt(info.getColumnIndex("thumb_width"));
                    itemInfo.thumb_height = info.getInt(info.getColumnIndex("thumb_height"));
                    itemInfo.thumb_img1 = info.getBlob(info.getColumnIndex("thumb_img1"));
                    itemInfo.thumb_img2 = info.getBlob(info.getColumnIndex("thumb_img2"));
                    itemInfo.thumb_img3 = info.getBlob(info.getColumnIndex("thumb_img3"));
                    itemInfo.thumb_img4 = info.getBlob(info.getColumnIndex("thumb_img4"));
                    itemInfo.thumb_img5 = info.getBlob(info.getColumnIndex("thumb_img5"));
                    itemInfo.additional_info = info.getString(info.getColumnIndex("additional_information"));
                    itemInfo.flags = info.getInt(info.getColumnIndex("flags"));
                    itemInfo.folder_path_hash = info.getInt(info.getColumnIndex("folder_path"));
                    itemInfo.last_time_playback = info.getLong(info.getColumnIndex("last_time_playback"));
                    itemInfo.resolution = info.getLong(info.getColumnIndex("resolution"));

                    itemInfo.selectR = info.getInt(info.getColumnIndex("select_r"));
                    itemInfo.selectA = info.getInt(info.getColumnIndex("select_a"));
                    itemInfo.selectS = info.getInt(info.getColumnIndex("select_s"));
                    if (DebugGuard.LOG) Log.i(TAG, "getItemInfo: " + itemInfo.toString());
                }
                info.close();

            } catch (SQLiteException e) {
            }
        }
        return itemInfo;
    }

    /**
     * Returns the stored last_viewed_position, or 0 for a null or empty url, a missing row or a
     * failed query, so a caller cannot tell "no record" from position 0.
     */
    synchronized public long getItemLastPosition(String url) {
        long last_pos = 0;
        if(null != url && !url.isEmpty()) {
            int url_hash = url.hashCode();

            try {
                SQLiteDatabase db = getReadableDatabase();

                String[] projection = {
                        "last_viewed_position"
                };
                Cursor info = db.query(
                        "LIST_ITEM_INFO",  // The table to query
                        projection,            // The columns to return
                        "hash = ? ",   // The columns for the WHERE clause
                        new String[] { ""+url_hash },    // The values for the WHERE clause
                        null,      // don't group the rows
                        null,        // don't filter by row groups
                        null             // The sort order
                );

                if (info.moveToFirst()) {
                    last_pos = info.getLong(info.getColumnIndex("last_viewed_position"));
                    if (DebugGuard.LOG) Log.i(TAG, "getItemLastPosition: " + last_pos);
                }
                info.close();

            } catch (SQLiteException e) {
            }
        }
        return last_pos;
    }

    /**
     * Changes only last_viewed_position and never creates a row. For a url with no row the update
     * changes 0 rows and the method still returns true.
     */
    synchronized public boolean setItemLastPosition(String url, long last_pos) {
        boolean doneUpdate = true;
        if(null != url && !url.isEmpty()) {
            int url_hash = url.hashCode();

            try {
                SQLiteDatabase db = getWritableDatabase();

                ContentValues values = new ContentValues();
                values.put("last_viewed_position", last_pos);

                // The row count in data is only logged. It does not affect the result.
                int data = db.update("LIST_ITEM_INFO", values, "hash = ? ", new String[]{"" + url_hash});
                if (DebugGuard.LOG) Log.i(TAG, "setItemLastPosition: " + last_pos + ", ret: " + data);
            } catch (SQLiteException e) {
                doneUpdate = false;
            }
        } else {
            doneUpdate = false;
        }
        return doneUpdate;
    }

    /**
     * Returns the flags column for url's row, with 0 standing for a missing row, a bad url or a
     * failed query.
     */
    synchronized public int getItemFlags(String url) {
        int flags = 0;
        if(null != url && !url.isEmpty()) {
            int url_hash = url.hashCode();

            try {
                SQLiteDatabase db = getReadableDatabase();

                String[] projection = {
                        "flags"
                };
                Cursor info = db.query(
                        "LIST_ITEM_INFO",  // The table to query
                        projection,            // The columns to return
                        "hash = ? ",   // The columns for the WHERE clause
                        new String[] { ""+url_hash },    // The values for the WHERE clause
                        null,      // don't group the rows
                        null,        // don't filter by row groups
                        null             // The sort order
                );

                if (info.moveToFirst()) {
                    flags = info.getInt(info.getColumnIndex("flags"));
                    if (DebugGuard.LOG) Log.i(TAG, "getItemFlags: " + flags);
                }
                info.close();

            } catch (SQLiteException e) {
            }
        }
        return flags;
    }

    /**
     * Overwrites the whole flags value rather than setting or clearing single bits. A caller that
     * wants to keep other bits must read them first with getItemFlags.
     */
    synchronized public boolean setItemFlags(String url, int flags) {
        boolean doneUpdate = true;
        if(null != url && !url.isEmpty()) {
            int url_hash = url.hashCode();

            try {
                SQLiteDatabase db = getWritableDatabase();

                ContentValues values = new ContentValues();
                values.put("flags", flags);

                int data = db.update("LIST_ITEM_INFO", values, "hash = ? ", new String[]{"" + url_hash});
                if (DebugGuard.LOG) Log.i(TAG, "setItemFlags: " + flags + ", ret: " + data);
            } catch (SQLiteException e) {
                doneUpdate = false;
            }
        } else {
            doneUpdate = false;
        }
        return doneUpdate;
    }

    /**
     * Returns last_time_playback for url's row, or 0 when the url is null or empty, no row
     * matches, or the query throws.
     */
    synchronized public long getItemLastTimePlayback(String url) {
        long last_time_playback = 0;
        if(null != url && !url.isEmpty()) {
            int url_hash = url.hashCode();

            try {
                SQLiteDatabase db = getReadableDatabase();

                String[] projection = {
                        "last_time_playback"
                };
                Cursor info = db.query(
                        "LIST_ITEM_INFO",  // The table to query
                        projection,            // The columns to return
                        "hash = ? ",   // The columns for the WHERE clause
                        new String[] { ""+url_hash },    // The values for the WHERE clause
                        null,      // don't group the rows
                        null,        // don't filter by row groups
                        null             // The sort order
                );

                if (info.moveToFirst()) {
                    last_time_playback = info.getLong(info.getColumnIndex("last_time_playback"));
                    if (DebugGuard.LOG) Log.i(TAG, "getItemLastTilePlayback: " + last_time_playback);
                }
                info.close();

            } catch (SQLiteException e) {
            }
        }
        return last_time_playback;
    }

    /**
     * Updates only an existing row. It returns true whether or not a row matched, and false only
     * on a bad url or an SQLiteException.
     */
    synchronized public boolean setItemLastTimePlayback(String url, long last_time_playback) {
        boolean doneUpdate = true;
        if(null != url && !url.isEmpty()) {
            int url_hash = url.hashCode();

            try {
                SQLiteDatabase db = getWritableDatabase();

                ContentValues values = new ContentValues();
                values.put("last_time_playback", last_time_playback);

                int data = db.update("LIST_ITEM_INFO", values, "hash = ? ", new String[]{"" + url_hash});
                if (DebugGuard.LOG) Log.i(TAG, "setItemLastTimePlayback: " + last_time_playback + ", ret: " + data);
            } catch (SQLiteException e) {
                doneUpdate = false;
            }
        } else {
            doneUpdate = false;
        }
        return doneUpdate;
    }

    /**
     * Returns the resolution column for url's row, with 0 standing for a missing row, a bad url or
     * a failed query.
     */
    synchronized public long getItemResolution(String url) {
        long resolution = 0;
        if(null != url && !url.isEmpty()) {
            int url_hash = url.hashCode();

            try {
                SQLiteDatabase db = getReadableDatabase();

                String[] projection = {
                        "resolution"
                };
                Cursor info = db.query(
                        "LIST_ITEM_INFO",  // The table to query
                        projection,            // The columns to return
                        "hash = ? ",   // The columns for the WHERE clause
                        new String[] { ""+url_hash },    // The values for the WHERE clause
                        null,      // don't group the rows
                        null,        // don't filter by row groups
                        null             // The sort order
                );

                if (info.moveToFirst()) {
                    resolution = info.getLong(info.getColumnIndex("resolution"));
                    if (DebugGuard.LOG) Log.i(TAG, "getItemResolution: " + resolution);
                }
                info.close();

            } catch (SQLiteException e) {
            }
        }
        return resolution;
    }

    /**
     * Like the other single-column setters, this never inserts, so the row must first be created
     * through updateOrAddInfo.
     */
    synchronized public boolean setItemResolution(String url, long resolution) {
        boolean doneUpdate = true;
        if(null != url && !url.isEmpty()) {
            int url_hash = url.hashCode();

            try {
                SQLiteDatabase db = getWritableDatabase();

                ContentValues values = new ContentValues();
                values.put("resolution", resolution);

                int data = db.update("LIST_ITEM_INFO", values, "hash = ? ", new String[]{"" + url_hash});
                if (DebugGuard.LOG) Log.i(TAG, "setItemResolution: " + resolution + ", ret: " + data);
            } catch (SQLiteException e) {
                doneUpdate = false;
            }
        } else {
            doneUpdate = false;
        }
        return doneUpdate;
    }

    /**
     * selectedV picks the column: 0 reads select_r, 1 reads select_a and 2 reads select_s. Any
     * other value, a null or empty url, a missing row or a failed query returns -1.
     */
    synchronized public int getItemSelectedV(String url, int selectedV) {
        int selected = -1;
        // The range check means the select_r default below is reached only for selectedV 0.
        if(null != url && !url.isEmpty() && 0 <=selectedV && 2>=selectedV) {
            String section = "select_r";
            switch(selectedV) {
                case 1:
                    section = "select_a";
                    break;
                case 2:
                    section = "select_s";
                    break;
            }
            int url_hash = url.hashCode();

            try {
                SQLiteDatabase db = getReadableDatabase();

                String[] projection = {
                        section
                };
                Cursor info = db.query(
                        "LIST_ITEM_INFO",  // The table to query
                        projection,            // The columns to return
                        "hash = ? ",   // The columns for the WHERE clause
                        new String[] { ""+url_hash },    // The values for the WHERE clause
                        null,      // don't group the rows
                        null,        // don't filter by row groups
                        null             // The sort order
                );

                if (info.moveToFirst()) {
                    selected = info.getInt(info.getColumnIndex(section));
                    if (DebugGuard.LOG) Log.i(TAG, "getItemSelectedV" + section + ": " + selected);
                }
                info.close();

            } catch (SQLiteException e) {
                selected = -1;
            }
        }
        return selected;
    }

    /**
     * Uses the same 0, 1, 2 mapping as getItemSelectedV to choose the column. An index outside 0
     * to 2 returns false without a query, so selected is never written to the wrong column.
     */
    synchronized public boolean setItemSelectedV(String url, int selectedV, int selected) {
        boolean doneUpdate = true;
        if(null != url && !url.isEmpty() && 0 <=selectedV && 2>=selectedV) {
            String section = "select_r";
            switch(selectedV) {
                case 1:
                    section = "select_a";
                    break;
                case 2:
                    section = "select_s";
                    break;
            }
            int url_hash = url.hashCode();

            try {
                SQLiteDatabase db = getWritableDatabase();

                ContentValues values = new ContentValues();
                values.put(section, selected);

                int data = db.update("LIST_ITEM_INFO", values, "hash = ? ", new String[]{"" + url_hash});
                if (DebugGuard.LOG) Log.i(TAG, "setItemSelectedV=" + section + ": " + selected + ", ret: " + data);
            } catch (SQLiteException e) {
                doneUpdate = false;
            }
        } else {
            doneUpdate = false;
        }
        return doneUpdate;
    }

    /**
     * Hashes the argument and compares it with folder_path, so it expects a folder string such as
     * "/a", the same text setRenameUrl hashes for a renamed url. The result starts as true, so a
     * null or empty argument or a failed query also yields true.
     */
    synchronized  public boolean isNotViewedItemExistForFolderHash(String url) {
        boolean isNotViewed = true;
        if(null != url && !url.isEmpty()) {
            int url_folder_hash = url.hashCode();
            try {
                SQLiteDatabase db = getReadableDatabase();

                String[] projection = {
                        "flags"
                };
                Cursor info = db.query(
                        "LIST_ITEM_INFO",  // The table to query
                        projection,            // The columns to return
                        "folder_path = ? ",   // The columns for the WHERE clause
                        new String[] { ""+url_folder_hash },    // The values for the WHERE clause
                        null,      // don't group the rows
                        null,        // don't filter by row groups
                        null             // The sort order
                );

                // An empty result leaves last_flag at 0, so a folder with no rows is tested the
                // same way as a row with no flags set.
                int last_flag = 0;
                if(info.moveToFirst()) {
                    // The scan stops at the first row lacking the FLAG_VIEWED bits. With flags
                    // FLAG_VIEWED, FLAG_VIEWED and then 0, it breaks on the third row and the test
                    // below gives true. When every row has the bits, last_flag holds the last
                    // row's value and the result is false.
                    do {
                        last_flag = info.getInt(info.getColumnIndex("flags"));
                        if ((last_flag & ItemInfoTable.FLAG_VIEWED) != ItemInfoTable.FLAG_VIEWED) {
                            break;
                        }
                    } while(info.moveToNext());
                }
                info.close();
                isNotViewed = (last_flag & ItemInfoTable.FLAG_VIEWED) != ItemInfoTable.FLAG_VIEWED;

            } catch (SQLiteException e) {
            }
        }
        return isNotViewed;
    }

    /**
     * Counts every row in the table, returning 0 when the database cannot be opened or the count
     * fails. Unlike the other accessors it is not synchronized.
     */
    public long getCount() {
        try {
            return DatabaseUtils.queryNumEntries(getReadableDatabase(), "LIST_ITEM_INFO");
        } catch (SQLiteCantOpenDatabaseException e) {
        } catch (SQLiteException e) {
        }
        return 0;
    }

    /**
     * Inner rather than static, so an instance needs an enclosing helper, which getItemInfo
     * supplies by creating it from inside the helper.
     */
    public class ItemInfo {
        /**
         * getItemInfo replaces this -1 with the computed url hash, while updateOrAddInfo ignores
         * the field and hashes url itself.
         */
        public int hash = -1;
        public String name = "";
        public String url = "";
        public String tag = "";
        public String category = "";
        public String user = "";
        public String password = "";
        public int isFavarite = 0;
        public String lang = "";
        public String lang_code = "";
        public String country = "";
        public String country_code = "";
        /**
         * The -1 default differs from the 0 that getItemLastPosition returns for a missing row, so
         * the two methods report "no position" differently.
         */
        public long last_viewed_position = -1;
        public long last_modify_date = 0;

        public int thumb_width = 0;
        public int thumb_height = 0;
        public byte[] thumb_img1 = null;
        public byte[] thumb_img2 = null;
        public byte[] thumb_img3 = null;
        public byte[] thumb_img4 = null;
        public byte[] thumb_img5 = null;

        public String additional_info = "";

        public int flags = 0;
        /**
         * Written to and read from the folder_path column, which isNotViewedItemExistForFolderHash
         * compares against the hash of a folder string.
         */
        public int folder_path_hash = -1;
        public long last_time_playback = 0;

        public long resolution = 0;

        /**
         * These map to select_r, select_a and select_s, which are indexes 0, 1 and 2 in
         * getItemSelectedV and setItemSelectedV. The -1 defaults match the -1 those getters return
         * when no value is found.
         */
        public int selectR = -1;
        public int selectA = -1;
        public int selectS = -1;

        @Override
        public String toString() {
            // The thumb_img byte arrays are appended through their Object form, so they print as
            // the array type and identity hash rather than their contents.
            return new StringBuffer().append("hash: ").append(hash).append(" name: ").append(name).append(" url: ").append(url).append(" tag: ").append(tag).append(" category: ").append(category).append(" user: ").append(user).append(" password: ").append(password).append(" isFavarite: ").append(isFavarite).append(" lang: ").append(lang).append(" lang_code: ").append(lang_code).append(" country: ").append(country).append(" country_code: ").append(country_code).append(" last_viewed_position: ").append(last_viewed_position).append(" last_modify_date: ").append(last_modify_date).append(" thumb_width: ").append(thumb_width).append(" thumb_height: ").append(thumb_height).append(" thumb_img1: ").append(thumb_img1).append(" thumb_img2: ").append(thumb_img2).append(" thumb_img3: ").append(thumb_img3).append(" thumb_img4: ").append(thumb_img4).append(" thumb_img5: ").append(thumb_img5).append(" flags: ").append(flags).append(" folder_path_hash: ").append(folder_path_hash).append(" additional_info: ").append(additional_info).append(" last_time_playback: ").append(last_time_playback).append(" resolution: ").append(resolution).append(" selectR: ").append(selectR).append(" selectA: ").append(selectA).append(" selectS: ").append(selectS).toString();
        }
    }
}
