/*
 * Reads vendor and model records from vendors.sqlite through SQLiteOpenHelper. onCreate and
 * onUpgrade do nothing, so the vendors table must already be in the file, as written by
 * VendorsHelpers.copyDatabase. The three queries narrow step by step: distinct vendor names, then
 * distinct models for one vendor, then the full row for one vendor and model pair.
 */
package veg.network.mediaplayer.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import veg.network.mediaplayer.data.VendorURLTemplate;

public class VendorsOpenHelper extends SQLiteOpenHelper {

	public static final String DATABASE_NAME = "vendors.sqlite";
	/**
	 * A file whose stored version differs goes through onCreate or onUpgrade, both empty, so only
	 * the stored version number changes.
	 */
	public static final int DATABASE_VERSION = 3;

	public VendorsOpenHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	public List<String> getVendorsList() {

		SQLiteDatabase db = this.getReadableDatabase();
		List<String> list = new ArrayList<>();

		// DISTINCT drops names repeated across a vendor's several models, and COLLATE NOCASE sorts
		// without regard to case, e.g. "acme" before "Beta".
		String sql = "SELECT DISTINCT name FROM vendors ORDER BY name COLLATE NOCASE ASC;";
		Cursor cursor = db.rawQuery(sql, null);

		int ColumnIndex = cursor.getColumnIndex("name");
		// moveToFirst is false on an empty result, so the method returns an empty list.
		if (cursor.moveToFirst()) {
			do {
				list.add(cursor.getString(ColumnIndex));
			} while (cursor.moveToNext());
		}

		cursor.close();

		return list;
	}

	public List<String> getModelsByVendorList(String vendor) {

		SQLiteDatabase db = this.getReadableDatabase();
		List<String> list = new ArrayList<>();

		String sql = "SELECT DISTINCT model FROM vendors WHERE name = ? ORDER BY model COLLATE NOCASE ASC;";
		// String.valueOf turns a null vendor into the text "null", so the bound argument is never
		// null.
		String[] args = {String.valueOf(vendor)};
		Cursor cursor = db.rawQuery(sql, args);

		int ColumnIndex = cursor.getColumnIndex("model");
		if (cursor.moveToFirst()) {
			do {
				list.add(cursor.getString(ColumnIndex));
			} while (cursor.moveToNext());
		}

		cursor.close();

		return list;
	}

	public VendorURLTemplate getURLTemplate(String vendor, String model) {

		// Created before the query, so when no row matches, the caller gets an empty
		// VendorURLTemplate instead of null.
		VendorURLTemplate result = new VendorURLTemplate();
		SQLiteDatabase db = this.getReadableDatabase();

		String sql = "SELECT * FROM vendors WHERE name = ? AND model = ?;";
		String[] args = {String.valueOf(vendor), String.valueOf(model)};
		Cursor cursor = db.rawQuery(sql, args);

		// Only the first matching row is read; any further rows for the same pair are ignored.
		if (cursor.moveToFirst()) {
			int i;

			i = cursor.getColumnIndex("name");
			result.setVendor(cursor.getString(i));

			i = cursor.getColumnIndex("model");
			result.setModel(cursor.getString(i));

			i = cursor.getColumnIndex("prefix");
			result.setPrefix(cursor.getString(i));

			// Column names must match as stored, including the capitalised Source and AudioModel.
			i = cursor.getColumnIndex("Source");
			result.setTypeSource(cursor.getString(i));

			i = cursor.getColumnIndex("url");
			result.setUrl(cursor.getString(i));

			i = cursor.getColumnIndex("AudioModel");
			result.setAudioModel(cursor.getString(i));

			i = cursor.getColumnIndex("port");
			// port is the only field read as an integer; every other field is read as a string.
			result.setPort(cursor.getInt(i));

			i = cursor.getColumnIndex("flags");
			result.setFlags(cursor.getString(i));

			i = cursor.getColumnIndex("cookies");
			result.setCookies(cursor.getString(i));
		}
		cursor.close();

		return result;
	}
}
