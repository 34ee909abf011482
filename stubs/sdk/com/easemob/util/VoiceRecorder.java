// Stand-in for the Easemob IM SDK 2.x (no registry serves it); in-process, only the members the app calls.
package com.easemob.util;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;

import java.io.File;
import java.io.IOException;

/**
 * Records a voice clip (AMR) with MediaRecorder into the app's "voice" files folder. While recording it sends
 * the handler Message.what = the microphone level 0..13 every 100 ms.
 */
public class VoiceRecorder {
    private final Handler handler;
    private volatile MediaRecorder recorder;
    private volatile boolean recording;
    private long startTime;
    private File file;

    public VoiceRecorder(Handler handler) {
        this.handler = handler;
    }

    /** Starts recording a clip for toUser and returns its path; throws if the recorder cannot start. */
    public String startRecording(String appKey, String toUser, Context context) {
        discardRecording();
        File dir = context.getExternalFilesDir("voice");
        if (dir == null) dir = new File(context.getFilesDir(), "voice");
        dir.mkdirs();
        startTime = System.currentTimeMillis();
        file = new File(dir, getVoiceFileName(toUser));
        MediaRecorder r = new MediaRecorder();
        r.setAudioSource(MediaRecorder.AudioSource.MIC);
        r.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        r.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        r.setOutputFile(file.getAbsolutePath());
        try {
            r.prepare();
            r.start();
        } catch (IOException | RuntimeException e) {
            r.release();
            throw new IllegalStateException("cannot record", e);
        }
        recorder = r;
        recording = true;
        new Thread(new Runnable() {
            public void run() {
                try {
                    MediaRecorder r;
                    while (recording && (r = recorder) != null) {
                        handler.sendEmptyMessage(r.getMaxAmplitude() * 13 / 32767);
                        Thread.sleep(100);
                    }
                } catch (Exception e) {
                    // the recorder was released meanwhile
                }
            }
        }).start();
        return file.getAbsolutePath();
    }

    /**
     * Stops and returns the length in seconds; 0 when under a second or not recording, -1011 when the clip
     * has no data (no microphone permission). A clip not kept is deleted.
     */
    public int stopRecoding() {
        MediaRecorder r = recorder;
        if (r == null) return 0;
        boolean stopped = stop(r);
        int seconds = (int) ((System.currentTimeMillis() - startTime) / 1000);
        if (seconds > 0 && stopped && file.isFile() && file.length() > 0) return seconds;
        file.delete();
        return seconds > 0 ? -1011 : 0;
    }

    /** Stops and deletes the clip. */
    public void discardRecording() {
        MediaRecorder r = recorder;
        if (r == null) return;
        stop(r);
        file.delete();
    }

    private boolean stop(MediaRecorder r) {
        recording = false;
        recorder = null;
        boolean stopped = true;
        try {
            r.stop();
        } catch (RuntimeException e) {
            stopped = false; // stopped before any data was written
        }
        r.release();
        return stopped;
    }

    public boolean isRecording() {
        return recording;
    }

    public String getVoiceFilePath() {
        return file == null ? null : file.getAbsolutePath();
    }

    /** The clip's file name for user: user + start time + ".amr". */
    public String getVoiceFileName(String user) {
        return user + startTime + ".amr";
    }
}
