/*
 * Counts and announces incoming messages while the app is not in front. addMessage, fed by
 * EventBridge, follows the new-message, sound and vibration switches in xml_setting. It posts or
 * updates the single notification when no screen is registered as in front, and it rings and
 * vibrates at most once a second. refresh zeroes the count and removes the notification. The
 * public methods are synchronized, so count and lastAlert change only under the instance lock.
 */
package com.tortelix.douyue.data;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.tortelix.douyue.application.AppConfig;
import com.tortelix.douyue.event.EventBridge;

/**
 * The new messages the user has not seen. As the settings allow, each one rings and vibrates, and while no screen is
 * in front they are shown in one notification; a screen coming to the front (refresh) clears them.
 */
public class MessageStore {
    /**
     * One fixed id, so each new message replaces the earlier notification instead of adding
     * another.
     */
    private static final int NOTIFICATION_ID = 1;
    /**
     * Channel id used on Android 8 and later; creating an existing channel again does no harm.
     */
    private static final String CHANNEL = "messages";
    private static MessageStore instance;
    private final Context context;
    /**
     * Number of messages in the notification since the last refresh, shown as its number.
     */
    private int count;
    /**
     * Time of the last sound or vibration, in milliseconds, used for the one-second limit.
     */
    private long lastAlert;

    private MessageStore(Context context) {
        this.context = context;
    }

    public static synchronized MessageStore getInstance(Context context) {
        // The application context is kept, so the singleton never holds on to a screen.
        if (instance == null) instance = new MessageStore(context.getApplicationContext());
        return instance;
    }

    public synchronized void addMessage(EMMessage message) {
        SharedPreferences settings = context.getSharedPreferences("xml_setting", Context.MODE_PRIVATE);
        // The new-message switch is on by default; when it is off, nothing is counted, shown, rung
        // or vibrated.
        if (message == null || !settings.getBoolean(AppConfig.KEY_NEW_MSG, true)) return;
        // The notification comes before the time check, so every message in a burst is counted
        // even though only the first one rings.
        if (!EventBridge.getInstance(context).hasScreenInFront()) notifyMessage(message);
        // For example, messages at 0 ms and 600 ms alert once, and a message at 1200 ms alerts
        // again.
        if (System.currentTimeMillis() - lastAlert < 1000) return; // one alert for a burst
        lastAlert = System.currentTimeMillis();
        if (settings.getBoolean(AppConfig.KEY_SOUND, true)) {
            Ringtone ringtone = RingtoneManager.getRingtone(context,
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            if (ringtone != null) ringtone.play();
        }
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (settings.getBoolean(AppConfig.KEY_VIBRATE, true) && vibrator != null) {
            // No delay, a 180 ms buzz, an 80 ms pause and a 120 ms buzz; -1 plays the pattern
            // once.
            vibrator.vibrate(new long[]{0, 180, 80, 120}, -1);
        }
    }

    public synchronized void refresh() {
        count = 0;
        NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID);
    }

    /** Sender's nickname (or id) and the text, with the number of messages waiting; a tap opens the app. */
    private void notifyMessage(EMMessage message) {
        count++;
        CharSequence label = context.getApplicationInfo().loadLabel(context.getPackageManager());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL, label, NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The title is the NickName attribute, or the sender id when that attribute is missing.
        // Messages that are not text show the app's label as their text.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(message.getStringAttribute("NickName", message.getFrom()))
                .setContentText(message.getBody() instanceof TextMessageBody
                        ? ((TextMessageBody) message.getBody()).getMessage() : label)
                .setNumber(count)
                .setAutoCancel(true);
        // Without a launch intent the notification still shows, but a tap opens nothing.
        if (open != null) {
            // FLAG_IMMUTABLE exists from API 23 on, and newer Android versions require a
            // mutability flag on pending intents.
            builder.setContentIntent(PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0)));
        }
        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, builder.build());
    }
}
