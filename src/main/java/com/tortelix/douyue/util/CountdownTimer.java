/*
 * Counts down whole seconds on a daemon Timer and reports each step through a Handler, so listener
 * callbacks run on the thread that created the instance, which needs a Looper. startCountdown
 * resets any running count, sends an immediate tick with the starting value, then decrements once
 * per second; reaching zero stops the timer and sends one finish. The listener must be set before
 * startCountdown, because the handler calls it without a null check.
 */
package com.tortelix.douyue.util;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 倒计时器
 *
 */
public class CountdownTimer {
    /**
     * 倒计时（单位：秒）
     */
    private long remainingSeconds;

    /**
     * 倒计时的定时器
     */
    private Timer timer;
    /**
     * 倒计时任务
     */
    private TimerTask tickTask;
    /**
     * 倒计时监听
     */
    private CountdownListener listener;

    /**
     * 倒计时监听接口
     */
    public interface CountdownListener {

        /**
         * 一秒钟执行（UI线程）
         * @param remainingSeconds 剩余多少秒
         */
        void onTick(long remainingSeconds);

        /**
         * 倒计时结束（UI线程）
         * @param remainingSeconds 剩余多少秒
         */
        void onFinish(long remainingSeconds);
    }

    /**
     * UI线程更新
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message 0 means tick and 1 means finish; both pass the current remaining seconds.
            switch (msg.what) {
                case 0:
                    listener.onTick(remainingSeconds);
                    break;

                case 1:
                    listener.onFinish(remainingSeconds);
                    break;

            }
        }
    };

    /**
     * 开始倒计时
     * @param seconds 剩余多少秒
     */
    public void startCountdown(long seconds){
        remainingSeconds = seconds;
        // Cancelling the old timer and task first makes a restart replace a running count instead
        // of running two at once.
        if(timer!= null){
            timer.cancel();
        }
        if(tickTask != null){
            tickTask.cancel();
        }
        tickTask = new CountdownTask();
        timer = new Timer(true);

        timer.schedule(tickTask, 1000, 1000);//延时1000ms后执行，1000ms执行一次
        // The first tick is sent at once with the full value. For example, 3 gives ticks 3, 2 and
        // 1, then finish about 3 s later; 0 gives tick 0, then finish after 1 s at -1.
        handler.sendEmptyMessage(0);
    }

    /**
     * 取消倒计时
     */
    public void cancelCountdown(){
        if(timer != null) {
            timer.cancel();
            // TimerTask.cancel() returns false once the task has already cancelled itself on
            // reaching zero, so a countdown that has ended gets no second finish.
            if(tickTask.cancel()){
                handler.sendEmptyMessage(1);
            }
        }
    }

    public void setCountdownListener(CountdownListener listener){
        this.listener = listener;
    }

    private class CountdownTask extends TimerTask{
        @Override
        public void run() {
            remainingSeconds--;
            if(remainingSeconds <= 0){
                // Stops the timer and the task before reporting finish, so no further ticks are
                // scheduled.
                timer.cancel();
                tickTask.cancel();
                handler.sendEmptyMessage(1);
            }else{
                handler.sendEmptyMessage(0);
            }
        }
    }
}
