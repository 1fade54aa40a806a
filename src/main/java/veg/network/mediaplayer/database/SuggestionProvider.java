/*
 * A content provider that answers search-suggestion and record queries under one authority. A
 * static UriMatcher, built once when the class loads, maps each incoming Uri to one of three
 * codes, and both query and getType switch on that code. Before dispatching, query calls the main
 * activity's slide update whenever that static instance is set. Insert, update and delete all
 * throw UnsupportedOperationException, so callers can only read through this provider.
 */
package veg.network.mediaplayer.database;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import veg.network.mediaplayer.activity.MainActivity;

public class SuggestionProvider extends ContentProvider{
    
    public static Context context = null;

	public static String AUTHORITY = "veg.network.mediaplayer.database.SuggestionProvider";
    /**
     * Built from AUTHORITY, so it points at the "records" path that the matcher maps to
     * SEARCH_RECORDS.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/records");

	public static final String TAG = "SuggestionProvider";
	
    /**
     * Match codes returned by sURIMatcher; query and getType both branch on them, so each value
     * must stay distinct.
     */
    private static final int SEARCH_RECORDS = 0;
    private static final int GET_RECORD = 1;
    private static final int SEARCH_SUGGEST = 2;
    
    /**
     * Directory type that getType reports for the records Uri; RECORD_MIME_TYPE below is the
     * single-item counterpart.
     */
    public static final String RECORDS_MIME_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.example.search";
    public static final String RECORD_MIME_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.example.search";

    /**
     * Static fields initialise in textual order, so AUTHORITY above is already set when
     * makeUriMatcher registers its paths.
     */
    private static final UriMatcher sURIMatcher = makeUriMatcher();

    private Cursor getRecord(Uri uri){
        //  TODO write the query to show the result
    	
        //  query for the item
        
        //  return a Cursor
    	return null;
    }

    private Cursor getSuggestions(String query){

    	return null;
    }

	//  utility functions

    private static UriMatcher makeUriMatcher() {
        // With NO_MATCH as the root code, any unregistered path matches to -1 and falls into the
        // default branch of query and getType.
        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        matcher.addURI(AUTHORITY, "records", SEARCH_RECORDS);
        // The # wildcard accepts only a numeric segment, e.g. records/42 gives GET_RECORD while
        // records/abc gives no match.
        matcher.addURI(AUTHORITY, "records/#", GET_RECORD);

        // The bare suggestion path and the same path with any one trailing segment (the * form)
        // both map to SEARCH_SUGGEST.
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY, SEARCH_SUGGEST);
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SEARCH_SUGGEST);

        return matcher;
    }

    private Cursor search(String query){
        //  universal search/query method
        
        //  TODO implement query to main database, return the cursor
    	
        query = query.toLowerCase();
        return null;
    }

	@Override
	public boolean onCreate(){
		return true;
	}

	//  TODO: add sorting
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

		// The static activity reference may be null, and the check keeps query from calling
		// through it in that case.
		if (MainActivity.sMainActivity != null) {
			MainActivity.sMainActivity.onUpdateSlide();
		}
		
		Cursor c;
	    switch (sURIMatcher.match(uri)) {
        case SEARCH_SUGGEST:
            // Only a null array is rejected; an empty array passes this check and then makes
            // selectionArgs[0] throw ArrayIndexOutOfBoundsException.
            if (selectionArgs == null) {
              throw new IllegalArgumentException(
                  "selectionArgs must be provided for the Uri: " + uri);
            }

            c = getSuggestions(selectionArgs[0]);
        	break;
        case SEARCH_RECORDS:
            if (selectionArgs == null) {
              throw new IllegalArgumentException(
                  "selectionArgs must be provided for the Uri: " + uri);
            }

            c = search(selectionArgs[0]);
        	break;
        // This case reads the record from the Uri itself, so it needs no selectionArgs.
        case GET_RECORD:
            c = getRecord(uri);
        	break;
        default:
          throw new IllegalArgumentException("Unknown Uri: " + uri);
	    }

		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

    	throw new UnsupportedOperationException();
	}

	@Override
	public String getType(Uri uri) {

	    String type;
	    // Uses the same matcher as query, so every Uri that query accepts has a type here, and
	    // unknown ones throw here too.
	    switch (sURIMatcher.match(uri)) {
	    case SEARCH_SUGGEST:
	      type = SearchManager.SUGGEST_MIME_TYPE;
		  break;
	    case SEARCH_RECORDS:
	      type = RECORDS_MIME_TYPE;
		  break;
	    case GET_RECORD:
	      type = RECORD_MIME_TYPE;
		  break;
	    default:
	      throw new IllegalArgumentException("Unknown URL " + uri);
	    }

	    return type;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
    	throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
    	throw new UnsupportedOperationException();
	}
}// SuggestionProvider
