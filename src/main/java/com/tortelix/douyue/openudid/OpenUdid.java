/*
 * Keeps a random install id. On first run init makes one and writes it with commit before
 * returning; after that it loads it from xml_setting, so every later init reads the same value.
 */
package com.tortelix.douyue.openudid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/** An id of this install: made once, kept in xml_setting until the app is removed. */
public class OpenUdid {

	private static String openUdid;

	public static void init(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("xml_setting", Context.MODE_PRIVATE);
		openUdid = prefs.getString("key_openudid", null);
		if (openUdid == null) {
			// A random UUID without its dashes: 32 hex characters.
			openUdid = UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString("key_openudid", openUdid).commit();
		}
	}

	/** Null until init has run. */
	public static String getOpenUdid() {
		return openUdid;
	}
}
