/*
 * Runs one app-wide second counter on the main looper. start() sets the count and the limit and
 * schedules the tick runnable. The tick adds one each second, reports the new count to the
 * listener, and reschedules itself until the count reaches the limit. stop() cancels any pending
 * tick, and the running flag makes it send onFinished at most once per start.
 */
package com.tortelix.douyue.util;

import android.os.Handler;
import android.os.Looper;

/** Counts seconds up on the main thread, from a start to a limit; stop() or reaching the limit finishes it. */
public class CountUpTimer {
    public interface CountUpListener {
        void onProgress(long second);

        void onFinished();
    }

    private static CountUpTimer instance;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private CountUpListener listener;
    private long second;
    private long limit;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            second++;
            if (listener != null) listener.onProgress(second);
            // With start 0 and limit 3, the ticks report 1, 2 and 3, and the third tick calls stop
            // instead of posting again.
            if (second >= limit) stop();
            else handler.postDelayed(this, 1000);
        }
    };

    public static synchronized CountUpTimer getInstance() {
        if (instance == null) instance = new CountUpTimer();
        return instance;
    }

    /** Starts again from start; the first tick comes a second later. */
    public void start(long start, long limit) {
        // Cancels a tick still pending from an earlier start, so two tick chains never run at
        // once. Restarting while running sends no onFinished for the old run.
        handler.removeCallbacks(tick);
        this.second = start;
        this.limit = limit;
        running = true;
        handler.postDelayed(tick, 1000);
    }

    public void setListener(CountUpListener listener) {
        this.listener = listener;
    }

    /** Finishes once: a second stop does nothing. */
    public void stop() {
        handler.removeCallbacks(tick);
        if (!running) return;
        running = false;
        if (listener != null) listener.onFinished();
    }
}
