/*
 * Tap handler for one voice-message row. A tap stops whatever clip is playing and, unless that
 * clip was this row's own, plays this message's local file or fetches again a received clip that
 * failed. The static isPlaying and currentPlayer fields and ChatActivity.playingMsgId are shared
 * by all rows. They are set together when playback starts and cleared together in stopPlayVoice,
 * so at most one player is current. The activity passed in must be a ChatActivity, since both
 * methods cast it. Output goes to the loudspeaker or the earpiece according to the chat options,
 * and playing a received clip marks it read with the sender.
 */
package com.tortelix.douyue.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.VoiceMessageBody;
import com.tortelix.douyue.R;
import com.tortelix.douyue.activity.ChatActivity;

import java.io.File;

/**
 * Plays a chat voice message when its icon is tapped; a tap on the playing one stops it. One plays at a time
 * (currentPlayer); ChatActivity.playingMsgId holds the playing message's id so the rows can show it.
 */
public class AudioPlayer implements View.OnClickListener {
    /**
     * True from a successful start until stopPlayVoice, whichever row's player started it.
     */
    public static boolean isPlaying = false;
    /**
     * The player now playing; a tap on any other row stops it before that row starts.
     */
    public static AudioPlayer currentPlayer = null;

    private final EMMessage message;
    private final ImageView voiceIcon;
    private final ImageView unreadIcon;
    private final BaseAdapter adapter;
    private final Activity activity;
    private MediaPlayer mediaPlayer;
    private AnimationDrawable voiceAnimation;

    public AudioPlayer(EMMessage message, ImageView voiceIcon, ImageView unreadIcon, BaseAdapter adapter,
                       Activity activity, String conversationId) {
        this.message = message;
        this.voiceIcon = voiceIcon;
        this.unreadIcon = unreadIcon;
        this.adapter = adapter;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (isPlaying && currentPlayer != null) {
            // The id is compared before stopping, because stopPlayVoice clears playingMsgId.
            boolean same = message.getMsgId().equals(((ChatActivity) activity).playingMsgId);
            currentPlayer.stopPlayVoice();
            // Tapping the clip that is playing only stops it; tapping another row stops the old
            // clip and goes on to play this one.
            if (same) return;
        }
        String path = ((VoiceMessageBody) message.getBody()).getLocalUrl();
        // Sent clips are local already; received clips are playable once their download has
        // succeeded.
        if (message.direct == EMMessage.Direct.SEND || message.status == EMMessage.Status.SUCCESS) {
            playVoice(path);
        } else if (message.status == EMMessage.Status.FAIL) {
            // The clip did not arrive: fetch it again; the row shows the download.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The fetch runs on a worker thread. The list is then redrawn on the UI
                    // thread, because the adapter may only be notified there.
                    EMChatManager.getInstance().asyncFetchMessage(message);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            }).start();
        }
    }

    private void playVoice(String path) {
        // A missing path, or one that is not a file, plays nothing and leaves the shared state
        // untouched.
        if (path == null || !new File(path).isFile()) return;
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        mediaPlayer = new MediaPlayer();
        // With the speaker on, normal mode and the music stream are used; with it off, in-call
        // mode and the voice-call stream route the clip to the earpiece.
        if (EMChatManager.getInstance().getChatOptions().getUseSpeaker()) {
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(true);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        } else {
            audioManager.setSpeakerphoneOn(false);
            audioManager.setMode(AudioManager.MODE_IN_CALL);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
        }
        try {
            mediaPlayer.setDataSource(path);
            // prepare() is synchronous, so the file is ready before the listener is set and start
            // is called.
            mediaPlayer.prepare();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // When the clip ends, the icon and the shared state are reset just as a tap
                    // would reset them.
                    stopPlayVoice();
                }
            });
            mediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
            // A failed setup frees the player and returns before the shared state is set, so no
            // row shows as playing.
            mediaPlayer.release();
            mediaPlayer = null;
            return;
        }
        isPlaying = true;
        currentPlayer = this;
        ((ChatActivity) activity).playingMsgId = message.getMsgId();
        voiceIcon.setImageResource(message.direct == EMMessage.Direct.RECEIVE ? R.drawable.voice_from_icon
                : R.drawable.voice_to_icon);
        // The drawable set just above must be an animation list for this cast to succeed.
        voiceAnimation = (AnimationDrawable) voiceIcon.getDrawable();
        voiceAnimation.start();
        if (message.direct == EMMessage.Direct.RECEIVE) { // heard: clear the unread dot and tell the sender
            unreadIcon.setVisibility(View.INVISIBLE);
            // isAcked is set before the call, so a replay sends no second read receipt even when
            // the ack throws.
            if (!message.isAcked) {
                message.isAcked = true;
                try {
                    EMChatManager.getInstance().ackMessageRead(message.getFrom(), message.getMsgId());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void stopPlayVoice() {
        if (voiceAnimation != null) voiceAnimation.stop();
        voiceIcon.setImageResource(message.direct == EMMessage.Direct.RECEIVE ? R.drawable.chatfrom_voice_playing
                : R.drawable.chatto_voice_playing);
        if (mediaPlayer != null) {
            // The player is stopped, released and dropped, so a later stop skips it.
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        isPlaying = false;
        currentPlayer = null;
        ((ChatActivity) activity).playingMsgId = null;
        // The redraw makes every row read playingMsgId again and show that no clip is playing.
        adapter.notifyDataSetChanged();
    }
}
