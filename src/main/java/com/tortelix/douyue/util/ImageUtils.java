/*
 * Groups media store image rows by folder name in one pass over the cursor; within each group,
 * rows keep the cursor's order.
 */
package com.tortelix.douyue.util;

import android.database.Cursor;
import android.provider.MediaStore;

import java.util.HashMap;
import java.util.LinkedList;

public class ImageUtils {

	/** The pictures of a media store cursor by folder (bucket), each as "<modified time>&<path>". */
	public static HashMap<String, LinkedList<String>> groupImagesByBucket(Cursor cursor) {
		HashMap<String, LinkedList<String>> groups = new HashMap<String, LinkedList<String>>();
		// The cursor must include these three columns, because a missing column gives index -1.
		int bucket = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
		int path = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
		int time = cursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED);
		// moveToNext advances before reading, so the cursor must sit before its first row. It is
		// left at its end and is not closed here.
		while (cursor.moveToNext()) {
			if (cursor.getString(path) == null) continue;
			LinkedList<String> group = groups.get(cursor.getString(bucket));
			if (group == null) groups.put(cursor.getString(bucket), group = new LinkedList<String>());
			// For example, a row with time 42 and path /sdcard/DCIM/a.jpg becomes
			// "42&/sdcard/DCIM/a.jpg".
			group.add(cursor.getLong(time) + "&" + cursor.getString(path));
		}
		return groups;
	}
}
