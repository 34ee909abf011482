/*
 * Plays a chat voice message after fetching its file, with a loading spinner, a frame animation
 * and a countdown of the remaining seconds shown in durationView. The static isPlaying,
 * currentPlayer and currentPlayingPath are shared by all instances: currentPlayingPath holds the
 * clip tapped last, whether it is downloading or playing. onClick decides among stop, switch or
 * start, then starts a VoiceFetchTask whose result plays only if that path is still current and
 * nothing is playing. Audio focus is taken on each click and returned through the countdown's
 * finish, a failed download or a failed start; resetState always ends by cancelling the countdown,
 * which triggers that finish if a count was still running.
 */
package com.tortelix.douyue.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.tortelix.douyue.R;
import com.easemob.chat.EMChatManager;

import java.io.File;

public class VoiceMessagePlayer implements View.OnClickListener{
    
    /**
     * 动画效果
     */
    private AnimationDrawable animationDrawable = null;
    /**
     * 语音播放器
     */
    MediaPlayer mediaPlayer=null;

    /**
     * 时长
     */
    private int duration=0;
    
    ImageView imageView=null;
    TextView durationView=null;
    Activity activity=null;

    /**
     * Per-instance countdown; its listener is replaced on every click.
     */
    private CountdownTimer countdown;
    
    /**
     * 语音文件地址
     */
    private String path="";
    
    public static boolean isPlaying=false;
    
    public static VoiceMessagePlayer currentPlayer=null;
    
    /**
     * Path of the clip last tapped, set before its download finishes, so stale downloads and
     * repeated taps can be recognised.
     */
    public static String currentPlayingPath="";
    
    public VoiceMessagePlayer(String path,ImageView imageView,TextView durationView ,int duration,Activity activity){
        this.path= path;
        this.imageView=imageView;
        this.durationView=durationView;
        this.duration=duration;
        this.activity=activity;
        countdown=new CountdownTimer();
    }
    
    private void resetState() {
        if(animationDrawable!=null){
            animationDrawable.stop();
        }
        imageView.setImageResource(R.drawable.ico_voice_3);
        // isPlaying is shared, so this also needs this instance's own player to be non-null before
        // stopping it; the completion listener nulls the field first to skip this step.
        if (isPlaying&&mediaPlayer!=null) {
            mediaPlayer.stop();
            mediaPlayer.release();
        }
        // If a count is still running, cancelling it fires onFinish, which returns audio focus and
        // restores the duration text.
        countdown.cancelCountdown();
        ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_NORMAL);
        isPlaying=false;
    }
    
    public void stopPlayback(){
        resetState();
        currentPlayingPath="";
    }
    
    /**
     * 播放语音
     *
     * @param filePath 语音文件地址
     */
    public void play(String filePath) {
        File file = new File(filePath);
        if (!file.exists()) {
            return;
        }
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        mediaPlayer = new MediaPlayer();
        boolean useSpeaker= EMChatManager.getInstance().getChatOptions().getUseSpeaker();
        // 如果使用扬声器
        if(useSpeaker){
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(true);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }else{
            // 使用听筒
            audioManager.setSpeakerphoneOn(false);
            audioManager.setMode(AudioManager.MODE_IN_CALL);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
        }
        try {
            mediaPlayer.setDataSource(filePath);
            mediaPlayer.prepare();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    // Cleared first so a later tap on the same clip starts playback again instead
                    // of counting as a repeat.
                    currentPlayingPath="";
                    if(mediaPlayer!=null){
                        mediaPlayer.release();
                        mediaPlayer = null;
                        resetState();// 停止语音和动画
                    }
                }
            });
            mediaPlayer.start();
            isPlaying=true;
            // The countdown starts together with playback, so the displayed seconds follow the
            // clip length rather than the player position.
            countdown.startCountdown(duration);
            startPlayAnimation();
        } catch (Exception e) {
            // On failure, focus is returned and the idle icon restored; currentPlayingPath is
            // cleared so the next tap downloads again.
            mediaPlayer.release();
            mediaPlayer = null;
            currentPlayingPath="";
            AppUtils.setMusicMute(activity,false);
            imageView.clearAnimation();
            imageView.setImageResource(R.drawable.ico_voice_3);
        }
    }
    
    private void startPlayAnimation(){
        imageView.clearAnimation();
        imageView.setImageResource(R.drawable.voice_reply_icon);
        
        // The cast requires the voice_reply_icon resource to be an animation-list drawable; any
        // other type throws here.
        animationDrawable = (AnimationDrawable) imageView.getDrawable();
        animationDrawable.start();
    }

    
    @Override
    public void onClick(View v) {
        // 设置音乐静音
        AppUtils.setMusicMute(activity,true);
        // Both callbacks already arrive on the countdown handler's thread; runOnUiThread runs them
        // at once when that is the UI thread.
        countdown.setCountdownListener(new CountdownTimer.CountdownListener() {
            @Override
            public void onTick(final long remainingSeconds) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        durationView.setText(remainingSeconds + "\"");
                    }
                });
            }

            @Override
            public void onFinish(long remainingSeconds) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.setMusicMute(activity,false);
                        // Resets the label to the full length and returns focus when the count
                        // ends or is cancelled.
                        durationView.setText(duration + "\"");
                    }
                });
            }
        });

        if (isPlaying) {
            currentPlayer.resetState();
            // A tap on the clip that is playing only stops it; clearing the path lets the next tap
            // start it again.
            if(currentPlayingPath.equals(path)){
                currentPlayingPath="";
                return;
            }
        } else {
            // Nothing is playing, but the last tapped clip differs, so its leftover loading icon
            // is reset.
            if(!currentPlayingPath.equals(path)){
                if(currentPlayer!=null){
                    currentPlayer.imageView.clearAnimation();
                    currentPlayer.imageView.setImageResource(R.drawable.ico_voice_3);
                }
            }
        }
        currentPlayer=this;
        
        // A repeat tap on a clip that is still downloading starts no second download.
        if(!currentPlayingPath.equals(path)){
            Animation animation = AnimationUtils.loadAnimation(activity, R.anim.ay_rotate);
            animation.setInterpolator(new LinearInterpolator());
            imageView.setImageResource(R.drawable.ico_voice_loading);
            imageView.startAnimation(animation);
            // The download runs on a background thread; onFileReady runs on the UI thread with the
            // result.
            new VoiceFetchTask(path).execute();
        }
        // Set after the checks above so that, while the download runs, this path marks the clip
        // expected to play.
        currentPlayingPath=path;
    }
    
    public class VoiceFetchTask extends AsyncTask {

        private String path = "";

        public VoiceFetchTask(String path) {
            this.path = path;
        }
        
        @Override
        protected Object doInBackground(Object[] params) {
            // Runs on the background thread; VoiceDownloader gives a File, or null when the
            // download fails.
            return loadVoiceFile(params);
        }

        protected File loadVoiceFile(Object... params) {
            return VoiceDownloader.downloadVoice(activity, this.path);
        }

        @Override
        protected void onPostExecute(Object f) {
            onFileReady((File) f);
        }

        protected void onFileReady(File voiceFile) {
            if (voiceFile != null) {
                // A file is played only if no clip started meanwhile and this path is still the
                // last one tapped; otherwise the result is dropped.
                if(!isPlaying&&(currentPlayingPath.equals(path))){
                    play(voiceFile.getPath());
                }
            } else {
                // On failure, the current path is cleared and focus returned only if this download
                // is still the current one, so a newer tap keeps its state.
                if(currentPlayingPath.equals(path)){
                    currentPlayingPath="";
                    AppUtils.setMusicMute(activity,false);
                }
                AppUtils.showToast(activity, "");
                imageView.clearAnimation();
                imageView.setImageResource(R.drawable.ico_voice_3);
                // The icon and duration label are reset for the view this task belongs to, even
                // when a newer clip has since been tapped.
                durationView.setText(duration + "\"");
            }
        }
    }
    
}
