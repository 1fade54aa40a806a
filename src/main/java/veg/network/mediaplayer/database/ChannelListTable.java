package veg.network.mediaplayer.database;

/**
 * Column constants for "table_name" used by ChannelListDatabaseHelper. Both are null, as in
 * ItemInfoTable: the table has no such columns, so a name here would break the projection and the
 * sort order.
 */
public abstract class ChannelListTable {

    public static final String COLUMN_NAME_NULLABLE = null;
    public static final String COLUMN_NAME_UPDATED = null;
}
