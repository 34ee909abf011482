/*
 * Plays one video full screen, from a local file or a remote path given by the launching intent,
 * with a countdown of time left, play and pause, orientation toggles and an optional delete
 * action. Playback starts when the VideoView surface is created, and the player is torn down when
 * that surface is destroyed, so the surface lifecycle drives startPlayback and releasePlayer.
 * startPlayback builds a MediaPlayer lazily and prepares it on a worker thread. Results come back
 * through runOnUiThread and are dropped if the field no longer holds that player. A screen wake
 * lock is held from onResume to onPause, and the mute flag passed to AppUtils is set while playing
 * and cleared on pause or release.
 */
package com.tortelix.douyue.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.tortelix.douyue.R;
import com.tortelix.douyue.util.AppUtils;
import com.easemob.util.EMLog;

import java.io.File;
import java.io.IOException;

@SuppressLint({ "NewApi", "Wakelock" }) 
public class VideoPlayActivity extends BaseActivity implements MediaPlayer.OnBufferingUpdateListener,
		MediaPlayer.OnPreparedListener, SurfaceHolder.Callback, View.OnClickListener {
	
	private SurfaceHolder surfaceHolder;
	private VideoView videoView;
	private MediaPlayer mediaPlayer;
	private Chronometer chronometer;
	private ImageView playButton;
	private ImageView pauseButton;
	private ImageView landscapeButton;
	private ImageView portraitButton;
	private ProgressBar loadingBar;
	private RelativeLayout topBackLayout;
	private ImageView backButton;
	private TextView deleteText;
	
	// Filled from the "intent_video_path" extra. A path naming an existing file plays directly;
	// anything else goes through the network checks in playVideo.
	String videoPath = "";
	// Last known video size, written by the worker thread after prepare and re-read from the
	// player in onConfigurationChanged. While both are zero, onConfigurationChanged keeps the
	// current layout size.
	private int videoWidth;
	private int videoHeight;
	
	// Set by the landscape button. While true, back returns to portrait instead of closing.
	private boolean isLandscape;
	// Taken from the "intent_isedit" extra; it decides whether the delete action is shown.
	private boolean isEdit;

	// Null whenever no lock is held: onPause releases and clears it, and onResume acquires a new
	// one only when it is null. Because of this, the first onResume after onCreate does not take a
	// second lock.
	private PowerManager.WakeLock wakeLock;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mIsStatusBar = false;
		// Immersive sticky full screen hides the status and navigation bars; a swipe shows them
		// only briefly.
		getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
				View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
				View.SYSTEM_UI_FLAG_FULLSCREEN |
				View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		setContentView(R.layout.activity_video_play);
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Keeps the screen on at full brightness while the video is visible.
		wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, getPackageName());
		wakeLock.acquire();
		videoPath = getIntent().getStringExtra("intent_video_path");
		isEdit = getIntent().getBooleanExtra("intent_isedit", false);
		initViews();
		AppUtils.setMusicMute(mContext, true);
	}

	private void initViews() {
		topBackLayout = (RelativeLayout) findViewById(R.id.rl_top_back);
		backButton = (ImageView) findViewById(R.id.top_back);
		deleteText = (TextView) findViewById(R.id.top_tv_right);
		deleteText.setText(R.string.delete);
		if (isEdit) {
			deleteText.setVisibility(View.VISIBLE);
		} else {
			deleteText.setVisibility(View.GONE);
		}
		loadingBar = (ProgressBar) findViewById(R.id.pb_loading);
		playButton = (ImageView) findViewById(R.id.iv_video_play);
		pauseButton = (ImageView) findViewById(R.id.iv_video_pause);
		landscapeButton = (ImageView) findViewById(R.id.iv_video_lanscape);
		portraitButton = (ImageView) findViewById(R.id.iv_video_portrait);
		playButton.setOnClickListener(this);
		pauseButton.setOnClickListener(this);
		landscapeButton.setOnClickListener(this);
		portraitButton.setOnClickListener(this);
		videoView = (VideoView) findViewById(R.id.mVideoView);
		surfaceHolder = videoView.getHolder();
		surfaceHolder.addCallback(this);
		// Push buffers is the surface type MediaPlayer needs on old platforms; newer platforms set
		// it automatically and ignore this call.
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		chronometer = (Chronometer) findViewById(R.id.chronometer);
		// The toolbar back button reuses onKeyDown with a fresh ACTION_DOWN event whose repeat
		// count is 0. It therefore follows the same landscape-then-close rule as the hardware key.
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
				onKeyDown(KeyEvent.KEYCODE_BACK, event);
			}
		});
		deleteText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDeleteDialog();
			}
		});
	}

	// Resizes the VideoView to fit the screen while keeping the video's aspect ratio; both
	// orientations use the same arithmetic and differ only in which controls are shown. If the
	// video is wider than the screen's ratio allows, width is pinned to the screen, otherwise
	// height is. Example: on a 1080x1920 portrait screen with a 1280x720 video, 720*1080/1920 =
	// 405 and 1280 > 405. The view becomes 1080 wide and 1080*720/1280 = 607 high (integer
	// division).
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (mediaPlayer != null) {
            videoWidth = mediaPlayer.getVideoWidth();
            videoHeight = mediaPlayer.getVideoHeight();
        }

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
		int windowWidth = AppUtils.getScreenWidth(mContext), windowHeight = AppUtils.getScreenHeight(mContext);
        // The branch follows the orientation this activity requested, not the sensor. Any other
        // requested value reapplies params unchanged.
        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            topBackLayout.setVisibility(View.VISIBLE);
            landscapeButton.setVisibility(View.VISIBLE);
            portraitButton.setVisibility(View.GONE);
            // Zero sizes mean no video has been measured yet. The layout then stays as it was,
            // which also avoids dividing by zero.
            if ((videoWidth != 0) && (videoHeight != 0)) {
                if (videoWidth > videoHeight * windowWidth / windowHeight) {
                    params.width = windowWidth;
                    params.height = windowWidth * videoHeight / videoWidth;
                } else {
                    params.width = videoWidth * windowHeight / videoHeight;
                    params.height = windowHeight;
                }
            }
        } else if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            topBackLayout.setVisibility(View.GONE);
            landscapeButton.setVisibility(View.GONE);
            portraitButton.setVisibility(View.VISIBLE);
            // Example for a 1920x1080 landscape screen with a 720x1280 video: 1280*1920/1080 =
            // 2275 and 720 is not larger. Height is pinned at 1080 and width becomes 720*1080/1280
            // = 607.
            if ((videoWidth != 0) && (videoHeight != 0)) {
                if (videoWidth > videoHeight * windowWidth / windowHeight) {
                    params.width = windowWidth;
                    params.height = windowWidth * videoHeight / videoWidth;
                } else {
                    params.width = videoWidth * windowHeight / videoHeight;
                    params.height = windowHeight;
                }
            }
        }
        videoView.setLayoutParams(params);
	}

	// Back acts only on the first key-down (repeat count 0), so holding the key does not repeat
	// it. In landscape it returns to portrait and keeps playing; in portrait it releases the
	// player, then finishes. Returning true consumes the key, so the default handling does not
	// run.
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			if (isLandscape) {
				isLandscape = false;
				topBackLayout.setVisibility(View.VISIBLE);
				landscapeButton.setVisibility(View.VISIBLE);
				portraitButton.setVisibility(View.GONE);
	            if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
	                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	            }
			} else {
				releasePlayer();
				finish();
			}
			return true;
		}
        return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (wakeLock == null) {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, getPackageName());
			wakeLock.acquire();
		}
	}

	// Releasing the lock and pausing here keeps neither the screen on nor the player running while
	// the activity is hidden.
	@Override
	protected void onPause() {
		super.onPause();
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}
		pausePlayback();
	}

	@Override
	public void onClick(View v) {
        // The orientation buttons only record isLandscape and request the new orientation. The
        // current request is compared first, so an unchanged orientation is not requested again.
        switch (v.getId()) {
        case R.id.iv_video_lanscape:
            isLandscape = true;
            if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
            break;
        case R.id.iv_video_portrait:
            isLandscape = false;
            if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            break;
        case R.id.iv_video_play:
			playVideo();
        	break;
        case R.id.iv_video_pause:
    		pausePlayback();
        	break;
        }
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		
	}

	// Playback begins as soon as the drawing surface exists, since startPlayback attaches the
	// player to surfaceHolder.
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		playVideo();
	}

	// Losing the surface releases the player fully. A later surfaceCreated then builds and
	// prepares a new player that starts from the beginning rather than resuming.
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		EMLog.v("video", "surfaceDestroyed");
		releasePlayer();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Scale the video to fit inside the view while keeping its aspect ratio
		int mediaWidth = mp.getVideoWidth();
		int mediaHeight = mp.getVideoHeight();
		// Each ratio is how many video pixels fall on one view pixel along that axis, and dividing
		// by the larger one makes the tighter axis fill the view. Example: a 1280x720 video in a
		// 1080x1920 view gives ratios 1.185 and 0.375, so the view becomes about 1080 by 608.
		float widthRatio = (float) mediaWidth / videoView.getWidth();
		float heightRatio = (float) mediaHeight / videoView.getHeight();
		float mediaRatio = Math.max(widthRatio, heightRatio);
		int w = (int) Math.ceil((float) mediaWidth / mediaRatio);
		int h = (int) Math.ceil((float) mediaHeight / mediaRatio);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
		params.width = w;
		params.height = h;
		videoView.setLayoutParams(params);
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		// Hides the spinner only once the playback position has moved past zero. The info listener
		// detaches this callback during a stall, so it cannot hide the spinner mid-buffering.
		if (mp.getCurrentPosition() > 0) {
			loadingBar.setVisibility(View.GONE);
		}
	}

	// A local file plays at once. For a remote path, having no network shows a dialog that closes
	// the activity, and a connection that is not Wi-Fi asks first whether to continue.
	private void playVideo() {
		File file = new File(videoPath);
		if (file.exists()) {
			startPlayback();
		} else {
			if (!AppUtils.isNetworkAvailable(mContext)) {
				showNoNetworkDialog();
			} else if (!AppUtils.isWifiConnected(mContext)) {
				showNoWifiDialog();
			} else {
				startPlayback();
			}
		}
	}

	// With no player, this builds one, attaches the surface and listeners, and prepares it off the
	// UI thread because prepare blocks until the source is ready. With an existing player it only
	// resumes playback and the countdown.
	private void startPlayback() {
		AppUtils.setMusicMute(mContext, true);
		pauseButton.setVisibility(View.VISIBLE);
		playButton.setVisibility(View.GONE);
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setDisplay(surfaceHolder);
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setOnBufferingUpdateListener(this);
			File file = new File(videoPath);
			if (!file.exists()) {
				// The spinner is shown only for remote sources, which must buffer before the first
				// frame.
				loadingBar.setVisibility(View.VISIBLE);
			}
			mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {

				@Override
				public boolean onInfo(MediaPlayer mp, int what, int extra) {
					// During a buffering stall the spinner shows and the buffering-update callback
					// is detached. Both are reversed when buffering ends or the first frame
					// renders. Returning false marks the info as not handled.
					if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
						loadingBar.setVisibility(View.VISIBLE);
                        mediaPlayer.setOnBufferingUpdateListener(null);
					} else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
						loadingBar.setVisibility(View.GONE);
						mediaPlayer.setOnBufferingUpdateListener(VideoPlayActivity.this);
					} else if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
						loadingBar.setVisibility(View.GONE);
						mediaPlayer.setOnBufferingUpdateListener(VideoPlayActivity.this);
					}
					return false;
				}
			});
			// The worker keeps its own player: releasePlayer may null the field while it prepares
			final MediaPlayer player = mediaPlayer;
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						player.setDataSource(videoPath);
						player.prepare();
						player.start();
						// Stored for onConfigurationChanged; note these writes happen off the UI
						// thread.
						videoWidth = player.getVideoWidth();
		                videoHeight = player.getVideoHeight();
		                runOnUiThread(new Runnable() {
		                    public void run() {
		                        if (mediaPlayer != player) return; // released meanwhile
		                        // The countdown starts only after prepare and start have
		                        // succeeded, with its base set to the current time.
		                        chronometer.setBase(SystemClock.elapsedRealtime());
		                        chronometer.start();
		                    }
		                });
					} catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
						e.printStackTrace();
						runOnUiThread(new Runnable() {
							public void run() {
								if (mediaPlayer != player) return; // released meanwhile
								// The video can't be played: say so and offer play again with a new player
								player.release();
								mediaPlayer = null;
								loadingBar.setVisibility(View.GONE);
								pauseButton.setVisibility(View.GONE);
								playButton.setVisibility(View.VISIBLE);
								AppUtils.showToastRes(mContext, R.string.video_play_fail);
							}
						});
					}
				}
			}).start();
			// Each tick shows the time left, duration minus position, both read from the player in
			// milliseconds.
			chronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
				public void onChronometerTick(Chronometer ch) {
					long duration = mediaPlayer.getDuration();
					long currentPosition = mediaPlayer.getCurrentPosition();
					long time = duration - currentPosition;
					ch.setText(formatDuration(time));
				}
			});
			// Reaching the end of the video closes the activity.
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					finish();
				}
			});
		} else {
            mediaPlayer.start();
            chronometer.start();
		}
	}
	
    // Turns milliseconds into HH:MM:SS, zero-padding each part to two digits and dropping any
    // sub-second remainder; hours of 100 or more print in full. Example: 3725000 ms is 3725 s,
    // which is 1 hour with 125 s left, then 2 minutes and 5 s, giving "01:02:05".
    private String formatDuration(long duration) {
        String left = "";
        duration /= 1000L;
        long hour = duration / 3600L;
        duration %= 3600L;
        long minute = duration / 60L;
        duration %= 60L;
        if (hour >= 10L) {
            left = left + hour + "";
        } else {
            left = left + "0" + hour;
        }
        left = left + ":";
        if (minute >= 10L) {
            left = left + minute + "";
        } else {
            left = left + "0" + minute;
        }
        left = left + ":";
        if (duration >= 10L) {
            left = left + duration + "";
        } else {
            left = left + "0" + duration;
        }
        return left;
    }
	
	// Repeated calls only reset the controls, because the player is nulled after release. The next
	// startPlayback then creates a fresh player.
	private void releasePlayer() {
		AppUtils.setMusicMute(mContext, false);
		pauseButton.setVisibility(View.GONE);
		playButton.setVisibility(View.VISIBLE);
        chronometer.stop();
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}
	
	// Keeps the player and its position, so the play button resumes through startPlayback's else
	// branch. The countdown is stopped only when a player exists.
	private void pausePlayback() {
		AppUtils.setMusicMute(mContext, false);
		pauseButton.setVisibility(View.GONE);
		playButton.setVisibility(View.VISIBLE);
		if (mediaPlayer != null) {
			mediaPlayer.pause();
	        chronometer.stop();
		}
	}

	@Override
	protected void onDestroy() {
		// Releases the player and any lock still held. Both steps check for null because onPause
		// or surfaceDestroyed may already have done them.
		super.onDestroy();
		releasePlayer();
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}
	}
	
	// Nothing is deleted here: confirming only sets RESULT_OK for the caller and closes.
	private void showDeleteDialog() {
		AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(mContext);
        builder.setTitle(R.string.delete);
		builder.setMessage(getResources().getString(R.string.dialog_delete_video));
		builder.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				setResult(RESULT_OK);
				finish();
			}
		});
		builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		builder.create().show();
	}

	// Without any network a remote video cannot load, so the only button closes the activity.
	private void showNoNetworkDialog() {
		AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(mContext);
		builder.setMessage(R.string.video_no_network)
				.setTitle(R.string.tip)
				.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								finish();
							}
						});
		AlertDialog noNetDialog = builder.create();
		noNetDialog.show();
	}

	// On a connection that is not Wi-Fi, confirm starts playback anyway and cancel closes the
	// activity.
	private void showNoWifiDialog() {
		AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(mContext);
		builder.setMessage(R.string.video_no_wifi)
				.setTitle(R.string.tip)
				.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								startPlayback();
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								finish();
							}
						});
		AlertDialog noNetDialog = builder.create();
		noNetDialog.show();
	}
}
