/*
 * Opens a per-user SQLite database through one lazily created SQLiteOpenHelper. The file name
 * comes from the current user id in MyApplication, so MyApplication must have run onCreate first.
 * The single users table is keyed by username. release closes the database and drops the
 * singleton, so the next getInstance builds a helper for the then-current user id.
 */
package com.tortelix.douyue.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tortelix.douyue.application.MyApplication;

public class DatabaseHelper extends SQLiteOpenHelper {

	private static DatabaseHelper instance;

	private DatabaseHelper(Context context) {
		super(context, getDbName(), null, 1);
	}

	public static DatabaseHelper getInstance(Context context) {
		if(instance == null) {
			// The application context is kept so the helper does not hold a passed Activity; the
			// file name is fixed at this moment.
			instance = new DatabaseHelper(context.getApplicationContext());
		}
		return instance;
	}

	private static String getDbName() {
		// A user id of 42 gives "42_dy.db"; with no stored id getUserId returns 0, giving
		// "0_dy.db".
		return MyApplication.getInstance().getUserId() + "_dy.db";
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// username is the primary key, so UserDao's replace overwrites an existing row for the
		// same name instead of adding a second one.
		db.execSQL("CREATE TABLE IF NOT EXISTS users (nickname TEXT, face TEXT, vid INTEGER, vip INTEGER, username TEXT PRIMARY KEY);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	public void release() {
		if(instance != null) {
			try {
				// getWritableDatabase opens the file first if it is not already open, and only
				// then is it closed.
				instance.getWritableDatabase().close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			instance = null;
		}
	}

}
