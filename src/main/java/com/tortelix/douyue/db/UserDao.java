/*
 * Reads and writes rows of the users table through the shared DatabaseHelper. saveUsers writes a
 * whole list in one transaction, replacing any row with the same username. findUser looks up one
 * row by username and returns null when there is none.
 */
package com.tortelix.douyue.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.tortelix.douyue.bean.UserInfo;

import java.util.List;

public class UserDao {

	private DatabaseHelper helper;

	public UserDao(Context context) {
		// Takes the helper current at construction; after DatabaseHelper.release this instance
		// still holds the old helper.
		helper = DatabaseHelper.getInstance(context);
	}

	/**
	 * 保存好友list
	 * 
	 * @param users
	 */
	public void saveUsers(List<UserInfo> users) {
		SQLiteDatabase db = helper.getWritableDatabase();

		// If the database is not open, nothing is written and no error is reported.
		if (db.isOpen()) {
			db.beginTransaction();
			ContentValues values = null;
			for (UserInfo user : users) {
				values = new ContentValues();
				values.put("username", user.getHxUserName());
				// An empty nickname is left out. Because replace deletes the old row and inserts a
				// new one, a left-out nickname or face ends up NULL, not kept from before.
				if (!TextUtils.isEmpty(user.getNickName())) {
					values.put("nickname", user.getNickName());
				}
				if (user.getFace() != null) {
					values.put("face", user.getFace());
				}
				values.put("vip", user.getUserVip());
				values.put("vid", user.getVID());
				db.replace("users", null, values);
			}

			// Marking success before endTransaction makes every replace in the loop commit
			// together.
			db.setTransactionSuccessful();
			db.endTransaction();
		}
	}

	public UserInfo findUser(String username) {
		UserInfo user = null;

		SQLiteDatabase db = helper.getReadableDatabase();
		if (db.isOpen()) {
			// username is the primary key, so at most one row matches and moveToFirst reads it.
			Cursor c = db.rawQuery("select * from users where username = ?", new String[] { username });
			if (c.moveToFirst()) {
				user = new UserInfo();
				user.setHxUserName(c.getString(c.getColumnIndex("username")));
				user.setNickName(c.getString(c.getColumnIndex("nickname")));
				user.setFace(c.getString(c.getColumnIndex("face")));
				user.setUserVip(c.getInt(c.getColumnIndex("vip")));
				user.setVID(c.getInt(c.getColumnIndex("vid")));
			}
			c.close();
		}
		// Null when no row matched or the database was not open.
		return user;
	}

}
