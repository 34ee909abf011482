/*
 * Static file helpers that share no state: a FileProvider content Uri under a fixed authority, a
 * buffered stream copy, a recursive byte count and a human-readable size string.
 */
package com.tortelix.douyue.util;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;

public class FileUtils {

	/** A content Uri for a file another app (e.g. the camera) may write, through the manifest's FileProvider. */
	public static Uri getUriForFile(Context context, File file) {
		return FileProvider.getUriForFile(context, "com.tortelix.douyue.fileprovider", file);
	}

	/** Copies src to dst, making dst's folder; false when that fails. */
	public static boolean copyFile(String src, String dst) {
		File target = new File(dst);
		// This runs before the try block, so dst must include a folder; for a bare name such as
		// "x.jpg", getParentFile() is null.
		target.getParentFile().mkdirs();
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(src);
			out = new FileOutputStream(target);
			byte[] buffer = new byte[8192];
			// read returns -1 only at the end of the stream, and each pass writes exactly the n
			// bytes read, since the last read often fills less than the buffer.
			for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (in != null) in.close();
				if (out != null) out.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/** Bytes in a file, or in a folder and all it holds; 0 for null or nothing there. */
	public static long getFileSize(File file) {
		if (file == null || !file.exists()) return 0;
		if (file.isFile()) return file.length();
		long size = 0;
		File[] children = file.listFiles();
		// listFiles is null for a folder that can't be listed, which then adds nothing to the
		// total.
		if (children != null) for (File child : children) size += getFileSize(child);
		return size;
	}

	/** e.g. 512B, 1.50KB, 2.25MB, 1.00GB. */
	public static String formatFileSize(long size) {
		String[] units = {"B", "KB", "MB", "GB"};
		double value = size;
		int unit = 0;
		// Divides by 1024 until the value is below 1024 or the unit is GB. For example, 1536
		// becomes 1.5 with unit 1 and prints as 1.50KB; anything above 1024GB stays in GB.
		while (value >= 1024 && unit < units.length - 1) {
			value /= 1024;
			unit++;
		}
		// Plain byte counts print as whole numbers, with no decimals.
		return unit == 0 ? size + "B" : new DecimalFormat("0.00").format(value) + units[unit];
	}
}
