/*
 * Click handler that plays one local voice file and toggles between play and stop. isPlaying and
 * currentPlayer are static and shared by every instance, so starting one clip first stops
 * whichever instance is playing. Before playing, onClick takes transient audio focus through
 * AppUtils.setMusicMute; stopPlayback gives it back and restores the play icon and the normal
 * audio mode. Output goes to the speaker or the earpiece, following the chat SDK's speaker option.
 */
package com.tortelix.douyue.util;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageView;

import com.tortelix.douyue.R;
import com.easemob.chat.EMChatManager;

import java.io.File;

public class VoiceClipPlayer implements View.OnClickListener{
    
    /**
     * 语音播放器
     */
    MediaPlayer mediaPlayer=null;
    
    ImageView imageView=null;
    Activity activity=null;
    
    /**
     * 语音文件地址
     */
    private String path="";
    
    /**
     * Shared by all instances; true from a successful start until stopPlayback runs.
     */
    public static boolean isPlaying=false;
    
    /**
     * The instance that last started playing, used to stop it when another clip is tapped.
     */
    public static VoiceClipPlayer currentPlayer=null;
    
    public VoiceClipPlayer(String path,ImageView imageView,Activity activity){
        this.path= path;
        this.imageView=imageView;
        this.activity=activity;
    }
    
    public void stopPlayback(){
        if (imageView!=null) {
            imageView.setImageResource(R.drawable.play_voice_selector);
        }
        if (mediaPlayer!=null) {
            // Only reached with a player that is still live; the completion listener nulls the
            // field first so a finished player is not stopped after release.
            mediaPlayer.stop();
            mediaPlayer.release();
        }
        isPlaying=false;
        // Gives up the audio focus taken in onClick so paused music can resume.
        AppUtils.setMusicMute(activity,false);
        ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_NORMAL);
    }
    
    /**
     * 播放语音
     *
     * @param filePath 语音文件地址
     */
    public void play(String filePath) {
        File file = new File(filePath);
        // A missing file returns silently with no UI change.
        if (!file.exists()) {
            return;
        }
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        mediaPlayer = new MediaPlayer();
        boolean useSpeaker= EMChatManager.getInstance().getChatOptions().getUseSpeaker();
        // 如果使用扬声器
        if(useSpeaker){
            // Speaker output uses normal mode and the music stream.
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(true);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }else{
            // 使用听筒
            audioManager.setSpeakerphoneOn(false);
            // Earpiece output switches to in-call mode and the voice-call stream, so sound comes
            // from the earpiece; stopPlayback switches back to normal mode.
            audioManager.setMode(AudioManager.MODE_IN_CALL);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
        }
        try {
            mediaPlayer.setDataSource(filePath);
            mediaPlayer.prepare();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    if(mediaPlayer!=null){
                        mediaPlayer.release();
                        // The field is nulled before stopPlayback so that method skips stop() and
                        // a second release() on this player.
                        mediaPlayer = null;
                        stopPlayback();// 停止语音
                    }
                }
            });
            // The shared state is updated before start() so a tap during playback finds this
            // instance as current.
            isPlaying=true;
            currentPlayer=this;
            mediaPlayer.start();
            if(imageView!=null){
                imageView.setImageResource(R.drawable.pic_stop);
            }
        } catch (Exception e) {
            // On any setup or start failure, the player is released and audio focus returned, so
            // no half-prepared player stays around.
            mediaPlayer.release();
            mediaPlayer = null;
            AppUtils.setMusicMute(activity,false);
        }
    }
    
    @Override
    public void onClick(View v) {
        // Tapping the clip that is playing stops it.
        if (isPlaying && currentPlayer == this) {
            stopPlayback();
        }else{
            if (isPlaying) {
                // Another instance is playing, so it is stopped first and only one clip plays at a
                // time.
                currentPlayer.stopPlayback();
            }
            // 设置音乐静音
            AppUtils.setMusicMute(activity,true);
            play(path);
        }
    }
}
