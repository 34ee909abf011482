/*
 * Turns any text into a usable file name with one character-class replacement.
 */
package com.tortelix.douyue.util;

public class FileNameUtils {

	/** A file name made from any text (e.g. the last part of a URL): each character other than letters, digits, '.', '-' and '_' becomes '_'. */
	public static String toSafeName(String name) {
		// For example, "a b/c.mp3" gives "a_b_c.mp3".
		return name.replaceAll("[^A-Za-z0-9._-]", "_");
	}
}
