/*
 * Turns a clip address into a local file. A path that is already a file is returned as it is.
 * Otherwise the clip is looked up in cache/voice under a name built from the address, and it is
 * fetched over HttpURLConnection only when missing. The body goes to a ".part" file that is then
 * renamed into place, so a half-written download is never taken for a cached clip.
 */
package com.tortelix.douyue.util;

import android.app.Activity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Fetches a voice clip into the app's cache once; later calls for the same address use the cached file. */
public class VoiceDownloader {

    /** The clip's file, or null when it could not be fetched. Blocks: call it off the main thread. */
    public static File downloadVoice(Activity activity, String url) {
        if (url == null || url.length() == 0) return null;
        if (new File(url).isFile()) return new File(url);
        File dir = new File(activity.getCacheDir(), "voice");
        String name = url.substring(url.lastIndexOf('/') + 1).replaceAll("[^\\w.]", "_");
        // The hash prefix keeps apart two addresses that end in the same file name, such as
        // .../a/1.amr and .../b/1.amr.
        File file = new File(dir, Integer.toHexString(url.hashCode()) + "_" + name);
        if (file.isFile()) return file;
        File part = new File(dir, file.getName() + ".part");
        HttpURLConnection connection = null;
        try {
            dir.mkdirs();
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // Any status other than 200 returns null, with nothing written.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            } finally {
                out.close();
                in.close();
            }
            // If the rename fails, the method returns null and leaves the .part file behind.
            return part.renameTo(file) ? file : null;
        } catch (Exception e) {
            e.printStackTrace();
            // Removes the partial file so that the next call starts fresh.
            part.delete();
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
