/*
 * Typed text is cleaned by dropping every UTF-16 surrogate code unit, while server text passes
 * through with only null replaced. Neither method uses its Context or view.
 */
package com.tortelix.douyue.util;

import android.content.Context;
import android.widget.TextView;

/** Text the user typed, as it is saved and sent; text from the server, as a view shows it. */
public class TextFilterUtil {

	/**
	 * Typed text for the server: characters outside the Basic Multilingual Plane (keyboard emoji; the app's own
	 * emoticons travel as keys such as "[ee_1]") are left out. Null gives "".
	 */
	public static String filterText(Context context, String text) {
		if (text == null) return "";
		StringBuilder result = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// Both halves of a surrogate pair are dropped, and so is a lone one: "a", then
			// U+1F600, then "b" gives "ab".
			if (!Character.isHighSurrogate(c) && !Character.isLowSurrogate(c)) result.append(c);
		}
		return result.toString();
	}

	/** Text from the server for a view: as it came, null shown as "". */
	public static String filterText(Context context, TextView view, String text) {
		return text == null ? "" : text;
	}
}
