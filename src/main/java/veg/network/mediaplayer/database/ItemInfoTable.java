/*
 * Holds only static constants describing the LIST_ITEM_INFO table: column names, the CREATE and
 * DROP statements, and ALTER statements that each add one column. The table keys rows by id and
 * keeps hash unique with ON CONFLICT REPLACE, so a row whose hash already exists replaces the
 * older row. The class is abstract and has no instance members, so callers use its constants only.
 */
package veg.network.mediaplayer.database;

import android.provider.BaseColumns;

public abstract class ItemInfoTable implements BaseColumns {


    public static final String TABLE_NAME = "LIST_ITEM_INFO";
    /**
     * Hides BaseColumns._ID ("_id"), so ItemInfoTable._ID gives "id" while code that reads
     * BaseColumns._ID still gets "_id".
     */
    public static final String _ID = "id";
    public static final String HASH = "hash";
    public static final String NAME = "name";
    public static final String URL= "url";
    public static final String TAG= "tag";
    public static final String CATEGORY= "category";
    public static final String USER= "user";
    public static final String PASSWORD= "password";
    public static final String FLAG_FAVARITE = "flag_favarite";
    /**
     * Unlike the other constants here, this is an int bit mask, not a column name.
     */
    public static final int FLAG_VIEWED = 0x1; // bit 0
    /**
     * The constant name says hash, but the column is named "folder_path" and declared INTEGER.
     */
    public static final String FOLDER_PATH_HASH = "folder_path";
    public static final String SELECT_R="select_r";
    public static final String SELECT_A="select_a";
    public static final String SELECT_S="select_s";

    public static final String LANG = "lang";
    public static final String COUNTRY = "country";
    public static final String LAST_VIEWED_POSITION = "last_viewed_position";
    public static final String LAST_TIME_PLAYBACK= "last_time_playback";
    public static final String LAST_MODIFY_DATE = "last_modify_date";
    public static final String RESOLUTION = "resolution";
    public static final String THUMBNAIL_WIDTH = "thumb_width";
    public static final String THUMBNAIL_HEIGHT = "thumb_height";
    public static final String THUMBNAIL_IMAGE1 = "thumb_img1";
    public static final String THUMBNAIL_IMAGE2 = "thumb_img2";
    public static final String THUMBNAIL_IMAGE3 = "thumb_img3";
    public static final String THUMBNAIL_IMAGE4 = "thumb_img4";
    public static final String THUMBNAIL_IMAGE5 = "thumb_img5";
    public static final String ADDITIONAL_INFORMATION = "additional_information";
    public static final String FLAGS = "flags";
    public static final String LANGUAGE_CODE = "language_code";
    public static final String COUNTRY_CODE = "country_code";




    /**
     * Each type fragment starts with a space so it can follow a column name directly. "LONG" is
     * not an SQLite type name: by SQLite's affinity rules it matches none of INT, TEXT, BLOB or
     * REAL, so those columns get NUMERIC affinity.
     */
    private static final String TEXT_TYPE = " TEXT";
    private static final String TEXT_NOT_NULL_TYPE = " TEXT NOT NULL";
    private static final String INTEGER_TYPE = " INTEGER";
    private static final String LONG_TYPE = " LONG";
    private static final String BINARY_TYPE = " BLOB";
    private static final String COMMA_SEP = ",";
    /**
     * A second insert with an existing hash deletes the earlier row and inserts the new one, which
     * also gives it a new id unless the id is supplied. The columns end with select_s, followed by
     * the UNIQUE clause.
     */
    public static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + TABLE_NAME + " (" +
                    _ID + " INTEGER PRIMARY KEY" + COMMA_SEP +
                    HASH + INTEGER_TYPE +COMMA_SEP +
                    NAME + TEXT_NOT_NULL_TYPE + COMMA_SEP +
                    URL + TEXT_TYPE + COMMA_SEP+
                    TAG+ TEXT_TYPE + COMMA_SEP+
                    CATEGORY+ TEXT_TYPE + COMMA_SEP+
                    USER+ TEXT_TYPE + COMMA_SEP+
                    PASSWORD+ TEXT_TYPE + COMMA_SEP+
                    FLAG_FAVARITE+ INTEGER_TYPE+ COMMA_SEP+
                    LANG+ TEXT_TYPE + COMMA_SEP+
                    LANGUAGE_CODE+ TEXT_TYPE + COMMA_SEP+
                    COUNTRY+ TEXT_TYPE + COMMA_SEP+
                    COUNTRY_CODE+ TEXT_TYPE + COMMA_SEP+
                    LAST_VIEWED_POSITION+ LONG_TYPE+ COMMA_SEP+
                    LAST_MODIFY_DATE + LONG_TYPE + COMMA_SEP+
                    THUMBNAIL_WIDTH + INTEGER_TYPE + COMMA_SEP+
                    THUMBNAIL_HEIGHT + INTEGER_TYPE + COMMA_SEP+
                    THUMBNAIL_IMAGE1 + BINARY_TYPE  + COMMA_SEP+
                    THUMBNAIL_IMAGE2 + BINARY_TYPE  + COMMA_SEP+
                    THUMBNAIL_IMAGE3 + BINARY_TYPE  + COMMA_SEP+
                    THUMBNAIL_IMAGE4 + BINARY_TYPE  + COMMA_SEP+
                    THUMBNAIL_IMAGE5 + BINARY_TYPE  + COMMA_SEP+
                    ADDITIONAL_INFORMATION+ TEXT_TYPE+ COMMA_SEP+
                    FLAGS + INTEGER_TYPE+ COMMA_SEP+
                    FOLDER_PATH_HASH+ INTEGER_TYPE+ COMMA_SEP+
                    LAST_TIME_PLAYBACK+ LONG_TYPE + COMMA_SEP+
                    RESOLUTION + LONG_TYPE + COMMA_SEP+
                    SELECT_R + INTEGER_TYPE + COMMA_SEP+
                    SELECT_A + INTEGER_TYPE + COMMA_SEP+
                    SELECT_S + INTEGER_TYPE +
                    ", UNIQUE(" + HASH + ") ON CONFLICT REPLACE)"
                    ;

    /**
     * Passing this null as insert's nullColumnHack means an insert with empty values fails rather
     * than adding an all-null row.
     */
    public static final String COLUMN_NAME_NULLABLE = null;
    public static final String COLUMN_NAME_UPDATED = null;

    public static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + TABLE_NAME;

    /**
     * Each ALTER statement adds one column that SQL_CREATE_ENTRIES already defines, so it applies
     * only to tables created without that column and fails with a duplicate-column error on a
     * fresh one. The extra space before the type fragment is harmless.
     */
    public static final String SQL_ALTERV21_ENTRIES =
            "ALTER TABLE " + TABLE_NAME + " ADD COLUMN "+FLAGS+ " " + INTEGER_TYPE;

    public static final String SQL_ALTERV22_ENTRIES =
            "ALTER TABLE " + TABLE_NAME + " ADD COLUMN "+FOLDER_PATH_HASH+ " " + INTEGER_TYPE;

    public static final String SQL_ALTERV31_ENTRIES =
            "ALTER TABLE " + TABLE_NAME + " ADD COLUMN "+LAST_TIME_PLAYBACK+ " " + LONG_TYPE;

    public static final String SQL_ALTERV32_ENTRIES =
            "ALTER TABLE " + TABLE_NAME + " ADD COLUMN "+RESOLUTION+ " " + LONG_TYPE;

    public static final String SQL_ALTERV41_ENTRIES =
            "ALTER TABLE " + TABLE_NAME + " ADD COLUMN "+SELECT_R+ " " + INTEGER_TYPE;
    public static final String SQL_ALTERV42_ENTRIES =
            "ALTER TABLE " + TABLE_NAME + " ADD COLUMN "+SELECT_A+ " " + INTEGER_TYPE;
    public static final String SQL_ALTERV43_ENTRIES =
            "ALTER TABLE " + TABLE_NAME + " ADD COLUMN "+SELECT_S+ " " + INTEGER_TYPE;
}
