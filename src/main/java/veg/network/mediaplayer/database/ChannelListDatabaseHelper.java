/*
 * Keeps saved stream channels in one SQLite table, "table_name", inside DataBase.db at schema
 * version 8. onCreate builds the base columns and then runs the same column-adding steps that
 * onUpgrade uses, so a new install and an upgraded one end with the same columns. addChannel(tag,
 * info) upserts by URL, while updateChannel and updateChannel2 upsert by id inside a transaction,
 * mapping GridData fields to columns. readChannelForPresentation returns a cursor of display
 * columns filtered by tag, and getCount gives the row total.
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

import veg.network.mediaplayer.data.GridData;
import veg.network.mediaplayer.dialog.ChannelInfo;

public class ChannelListDatabaseHelper  extends SQLiteOpenHelper {
    public static final String TAG="ChannelListDatabaseHelper";

    public static final String DATABASE_NAME = "DataBase.db";
    /**
     * Step 6 to 7 adds vendor, model, camerachannel and host; step 7 to 8 adds port.
     */
    public static final int DATABASE_VERSION6 = 6;
    public static final int DATABASE_VERSION7= 7;
    public static final int DATABASE_VERSION8= 8;
    public static final int LATEST_DATABASE_VERSION=DATABASE_VERSION8;

    public ChannelListDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, LATEST_DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE table_name (id INTEGER PRIMARY KEY,name TEXT NOT NULL,url TEXT,user TEXT,password TEXT,connection_type TEXT,quality TEXT,tag TEXT,channel_id INTEGER,name_native TEXT,flag_fovourite INTEGER,lang TEXT,country TEXT,working INTEGER,url_alternatives TEXT,datareceive_timeout INTEGER,country_code TEXT,language_code TEXT,image_url INTEGER,image_url_str TEXT)");

        // Order matters: upgrade_6 then upgrade_7 on the base table gives the version 8 schema,
        // and each must run once, because ALTER TABLE ADD COLUMN fails on an existing column.
        upgrade_6(db);
        upgrade_7(db);

    }


    /**
     * Named by the version it upgrades from: it adds the columns that turn a version 6 table into
     * version 7.
     */
    private void upgrade_6(SQLiteDatabase db){
        db.execSQL("ALTER TABLE table_name ADD COLUMN vendor  TEXT"); // vendor
        db.execSQL("ALTER TABLE table_name ADD COLUMN model  TEXT"); // model
        db.execSQL("ALTER TABLE table_name ADD COLUMN camerachannel  TEXT"); // camerachannel
        db.execSQL("ALTER TABLE table_name ADD COLUMN host  TEXT"); // host
    }

    private void upgrade_7(SQLiteDatabase db){
        db.execSQL("ALTER TABLE table_name ADD COLUMN port  INTEGER"); // port
    }

    /**
     * Inserts a new row every time, with no duplicate check, and sets none of vendor, model,
     * camerachannel, host or port, so those columns stay null; the row id returned by insert is
     * discarded.
     */
    public void addChannel(String name, String url, String user, String password,String
                           connection_type,String quality,String tag,int channel_id,String name_native, int flag_fovourite, String lang, String country,int working, String url_alternatives, int datareceive_timeout,String country_code, String language_code, int image_url , String image_url_str) {
        // Gets the data repository in write mode
        SQLiteDatabase db = this.getWritableDatabase();

        // Create a new map of values, where column names are the keys
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("url", url);
        values.put("user", user);
        values.put("password", password);

        values.put("connection_type",connection_type);
        values.put("quality",quality);
        values.put("tag",tag);
        values.put("channel_id",channel_id);
        values.put("name_native",name_native);
        values.put("flag_fovourite",flag_fovourite);
        values.put("lang",lang);
        values.put("country",country);
        values.put("working",working);
        values.put("url_alternatives",url_alternatives);
        values.put("datareceive_timeout",datareceive_timeout);
        values.put("country_code",country_code);
        values.put("language_code",language_code);
        values.put("image_url",image_url);
        values.put("image_url_str",image_url_str);

        // Insert the new row
        db.insert("table_name", ChannelListTable.COLUMN_NAME_NULLABLE, values);

    }

    /**
     * Compares id with LIKE against the decimal text of rowId; the argument has no wildcard
     * characters, so only the row whose id text equals it is removed.
     */
    public void deleteChannel(long rowId) {
        SQLiteDatabase db = getReadableDatabase();

        String selection = "id" + " LIKE ?";
        String[] selectionArgs = { String.valueOf(rowId) };

        db.delete("table_name", selection, selectionArgs);
    }

    /**
     * Returns the new row id after an insert, or -1 when at least one row with the same URL was
     * updated instead; SQLiteDatabase.insert also returns -1 if the insert fails.
     */
    public long addChannel(String tag, ChannelInfo channelInfo) {
        // Gets the data repository in write mode
        SQLiteDatabase db = this.getWritableDatabase();

        // Create a new map of values, where column names are the keys
        ContentValues values = new ContentValues();
        values.put("name", channelInfo.getName());
        values.put("url", channelInfo.getUrl());
        values.put("user", channelInfo.getUsername());
        values.put("password", channelInfo.getPassword());
        values.put("tag",tag);
        values.put("channel_id",channelInfo.getChannelID());
        values.put("image_url",channelInfo.getPreviewID());

        values.put("vendor",channelInfo.getVendor());
        values.put("model",channelInfo.getModel());
        values.put("camerachannel",channelInfo.getCameraChannel());
        values.put("host",channelInfo.getHost());

        values.put("port",channelInfo.getPort());

        // When an image file name is present, the name goes to image_url_str.
        if(!channelInfo.getImageFile().isEmpty()){
            values.put("image_url", channelInfo.getPreviewID());
            values.put("image_url_str", channelInfo.getImageFile());
        }

        // The update hits every row with this URL, so duplicate URLs are all overwritten with the
        // same values.
        String selection = "url" + " = ? " ;

        String[] selectionArgs = new String[1];
        selectionArgs[0] = channelInfo.getUrl();

        //if there is no same url in the database
        if(db.update("table_name",
                values, selection, selectionArgs)==0) {
            // Insert the new row, returning the primary key value of the new row
            return db.insert("table_name", ChannelListTable.COLUMN_NAME_NULLABLE, values);
        }
        return -1;
    }


    /**
     * Returns an open cursor that the caller must close; an empty tag returns rows of every tag.
     */
    public Cursor readChannelForPresentation(String  tag) {
        SQLiteDatabase db = getReadableDatabase();

        String[] projection = {
                "id",
                "name",
                "url",
                "user",
                "password",
                "channel_id",
                "image_url",
                ChannelListTable.COLUMN_NAME_UPDATED,
                "image_url_str",
                "vendor",
                "model",
                "camerachannel",
                "host",
                "port",
                "working",
        };


        String sortOrder =
                ChannelListTable.COLUMN_NAME_UPDATED + " DESC";

        String  selection;
        // An empty tag gives a null selection and null arguments, so the query has no WHERE
        // clause.
        selection= tag.isEmpty()?null:"tag" + " = ? ";

        String[] selectionArgs = tag.isEmpty()?null:new String[]{tag};


        return db.query(
                "table_name",  // The table to query
                projection,             // The array of columns to return (pass null to get all)
                selection,              // The columns for the WHERE clause
                selectionArgs,          // The values for the WHERE clause
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                sortOrder               // The sort
        );
    }

    /**
     * Returns 0 both for an empty table and when the database can't be opened.
     * SQLiteCantOpenDatabaseException is a subclass of SQLiteException, so both catches swallow
     * the error the same way.
     */
    public long getCount() {
        long count = 0;
        try {
            SQLiteDatabase db = getReadableDatabase();

            count = DatabaseUtils.queryNumEntries(db, "table_name");
        }
        catch (SQLiteCantOpenDatabaseException e) {
            ;
        }
        catch (SQLiteException e) {
            ;
        }

        return count;
    }

    /**
     * Each step rewrites oldVersion so the next step can run in the same call. Example: 6 to 8
     * runs upgrade_6, sets oldVersion to 7, then runs upgrade_7; 3 to 8 rebuilds the table and
     * then runs both. If upgrade_6 throws, oldVersion stays 6 and the 7-to-8 step is skipped.
     * Exceptions are logged and not rethrown, so the call returns normally.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A file older than version 6 rebuilds the table from scratch and drops all rows, then
        // continues as if the old version were 6.
        if(oldVersion<DATABASE_VERSION6) {
            Log.i(TAG,"=Upgrade database DataBase.db from 0 to "+String.valueOf(DATABASE_VERSION6)+" version");
            db.execSQL("DROP TABLE IF EXISTS table_name");
            db.execSQL("CREATE TABLE table_name (id INTEGER PRIMARY KEY,name TEXT NOT NULL,url TEXT,user TEXT,password TEXT,connection_type TEXT,quality TEXT,tag TEXT,channel_id INTEGER,name_native TEXT,flag_fovourite INTEGER,lang TEXT,country TEXT,working INTEGER,url_alternatives TEXT,datareceive_timeout INTEGER,country_code TEXT,language_code TEXT,image_url INTEGER,image_url_str TEXT)");
            oldVersion = DATABASE_VERSION6;
        }

        if (oldVersion == DATABASE_VERSION6 && newVersion>DATABASE_VERSION6) {
            Log.i(TAG,"=Upgrade database DataBase.db from "+String.valueOf(oldVersion)+" to "+String.valueOf(DATABASE_VERSION7)+" version");
            try {
                upgrade_6(db);
                oldVersion = DATABASE_VERSION7;
            }
            catch (Exception e){
                Log.e(TAG, "=Failed upgrade database DataBase.db from 6 to 7 version. Exception: " + e.getMessage());
                e.printStackTrace();
            }
        }

        if(oldVersion == DATABASE_VERSION7 && newVersion>DATABASE_VERSION7) {
            Log.i(TAG,"=Upgrade database DataBase.db from "+String.valueOf(oldVersion)+" to "+String.valueOf(DATABASE_VERSION8)+" version");
            try {
                upgrade_7(db);
            }
            catch (Exception e){
                Log.e(TAG, "=Failed upgrade database DataBase.db from 7 to 8 version. Exception: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Replaces SQLiteOpenHelper's default onDowngrade, which throws; here an oldVersion of 8 or
     * more matches no step, so the schema is left unchanged.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }


    /**
     * Updates the row with the item's id, or inserts the values as a new row when none matches.
     * An empty or null image_file leaves the stored image_url_str unchanged on update.
     */
    public void updateChannel(GridData newValues) {
        SQLiteDatabase db = getWritableDatabase();

        // The update and the fallback insert run as one unit; if setTransactionSuccessful is not
        // reached, endTransaction in the finally block rolls them back.
        db.beginTransaction();

        ContentValues values = new ContentValues();
        values.put("name", newValues.name);
        values.put("url", newValues.url);
        values.put("user", newValues.user);
        values.put("password", newValues.password);
        values.put("channel_id",newValues.channel_id);
        values.put("image_url",newValues.image);

        values.put("vendor",newValues.vendor);
        values.put("model",newValues.model);
        values.put("camerachannel",newValues.camerachannel);
        values.put("host",newValues.host);

        values.put("port",newValues.port);
        // The working column stores the item's channel_state.
        values.put("working",newValues.channel_state);

        if(newValues.image_file!=null && (!newValues.image_file.isEmpty())){
            values.put("image_url_str", newValues.image_file);
        }
        // The id is concatenated into the WHERE clause rather than bound as an argument.
        try {
            int count = db.update("table_name",
                    values, "id" + " = " +newValues.id, null);
            // The values carry no id, so a fallback insert gets a fresh id rather than
            // newValues.id.
            if (count == 0)
                db.insert("table_name", null, values);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Same upsert as updateChannel, except that a null or empty image_file writes "" to
     * image_url_str and so clears the stored name.
     */
    public void updateChannel2(GridData newValues) {
        SQLiteDatabase db = getWritableDatabase();

        db.beginTransaction();

        ContentValues values = new ContentValues();

        values.put("name", newValues.name);
        values.put("url", newValues.url);
        values.put("user", newValues.user);
        values.put("password", newValues.password);
        values.put("channel_id",newValues.channel_id);
        values.put("image_url",newValues.image);

        values.put("vendor",newValues.vendor);
        values.put("model",newValues.model);
        values.put("camerachannel",newValues.camerachannel);
        values.put("host",newValues.host);

        values.put("port",newValues.port);
        values.put("working",newValues.channel_state);

        if(newValues.image_file!=null && (!newValues.image_file.isEmpty())){
            values.put("image_url_str", newValues.image_file);
        } else {
            values.put("image_url_str", "");
        }
        try {
            int count = db.update("table_name",
                    values, "id" + " = " +newValues.id, null);
            if (count == 0)
                db.insert("table_name", null, values);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }


}
