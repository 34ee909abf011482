/*
 * Records a short portrait video from the device camera into a timestamped MP4, lets the user
 * replay it, and returns its media-store Uri to the caller. surfaceCreated opens the camera and
 * starts the preview; the start button runs prepareRecorder, which hands the unlocked camera to a
 * new MediaRecorder, then starts it. The stop button, the max-duration event or surface
 * destruction call stopRecording, which releases both recorder and camera and reveals the play
 * panel. Remake deletes the file and reopens the camera, while use scans the file and finishes
 * with its Uri. camera, mediaRecorder, mediaPlayer, videoPath and surfaceHolder are shared by all
 * steps, and a null camera or recorder means it has been released.
 */
package com.tortelix.douyue.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.Area;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaRecorder;
import android.media.MediaRecorder.OnErrorListener;
import android.media.MediaRecorder.OnInfoListener;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.MediaScannerConnectionClient;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.tortelix.douyue.R;
import com.tortelix.douyue.application.AppConfig;
import com.tortelix.douyue.util.AppUtils;
import com.easemob.util.EMLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@SuppressLint({ "NewApi", "ClickableViewAccessibility", "Wakelock" })
public class RecorderVideoActivity extends BaseActivity implements OnErrorListener, OnInfoListener, SurfaceHolder.Callback, OnClickListener, OnTouchListener {

	// Read from the launch intent; when set, the front camera is chosen if at least two exist and
	// the limit is fixed at 5 seconds.
	private boolean certificate;
	private WakeLock wakeLock;
	
	private VideoView videoView;
	private SurfaceHolder surfaceHolder;
	private ImageView startButton;
    private ImageView stopButton;
    private ImageView switchButton;
    private RelativeLayout playPanel;
    private ImageView closeButton;
    private ImageView playButton;
    private ImageView pauseButton;
    private TextView remakeText;
    private TextView useText;
    private TextView maxTimeText;
	

	private Chronometer chronometer;
	
	private MediaRecorder mediaRecorder;
	private Camera camera;
	private MediaPlayer mediaPlayer;
	
	// Empty until prepareRecorder names an output file; sendVideo refuses to run while it is
	// empty, and onBack and remake delete the file it names.
	String videoPath = "";
	// Limit in seconds; prepareRecorder multiplies it by 1000 for the recorder.
	private int maxDuration;
	// Defaults replaced by configureCamera's choice; the same pair is also the recorded video
	// size.
	private int previewWidth = 640;
    private int previewHeight = 480;
	private int cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
	// -1 means no preview rate was found, and prepareRecorder then leaves the recorder's frame
	// rate unset.
	int frameRate = -1;

	private AutoFocusCallback autoFocusCallback = null;
	// Cleared only on the pre-Ice Cream Sandwich path in openCamera; onTouch ignores taps when it
	// is false.
	private boolean focusSupported = true;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mIsStatusBar = false;
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | 
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | 
                View.SYSTEM_UI_FLAG_FULLSCREEN | 
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        setContentView(R.layout.activity_recorder);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams) rl_toolbar_panel.getLayoutParams();
            params.topMargin = AppUtils.getStatusBarHeight(this);
        }

		PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
		// Keeps the screen bright while recording; onPause releases it and nulls the field, and
		// onResume acquires a new one only when it is null.
		wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, getPackageName());     
		wakeLock.acquire();
		//后面的录制认证视频
		certificate = getIntent().getBooleanExtra("intent_video_cetificate", false);
		if(certificate){
			//如果有前置摄像头就使用前置摄像头，否则使用后置摄像头
			if (Camera.getNumberOfCameras() >= 2) {
				cameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
			}
			//认证视频最长5秒
			maxDuration = 5;
		}else{
			// Ordinary recordings default to 60 seconds when the caller passes no limit.
			maxDuration = getIntent().getIntExtra("intent_video_uptime", 60);
		}
		autoFocusCallback = new AutoFocusCallback() {
			@Override
			public void onAutoFocus(boolean success, Camera camera) {
				if (success) {
					// A successful focus clears any one-shot preview callback; a failed focus does
					// nothing.
					camera.setOneShotPreviewCallback(null);
				}
			}
		};
		
		initViews();
	}

	private void initViews() {
	    
	    playPanel = (RelativeLayout) findViewById(R.id.rl_play_panel);
	    closeButton = (ImageView) findViewById(R.id.iv_close);
	    playButton = (ImageView) findViewById(R.id.iv_video_play);
	    pauseButton = (ImageView) findViewById(R.id.iv_video_pause);
	    remakeText = (TextView) findViewById(R.id.tv_video_remake);
	    useText = (TextView) findViewById(R.id.tv_video_use);
	    maxTimeText = (TextView) findViewById(R.id.tv_video_max_time);
	    maxTimeText.setText(getResources().getString(R.string.short_video, ""+maxDuration));
	    
	    closeButton.setOnClickListener(this);
	    playButton.setOnClickListener(this);
	    pauseButton.setOnClickListener(this);
	    remakeText.setOnClickListener(this);
	    useText.setOnClickListener(this);
	    
	    switchButton = (ImageView) findViewById(R.id.iv_switch);
	    switchButton.setOnClickListener(this);
	    switchButton.setVisibility(View.VISIBLE);
	    
		videoView = (VideoView) findViewById(R.id.mVideoView);
		// Touches on the preview drive tap-to-focus through onTouch.
		videoView.setOnTouchListener(this);
		startButton = (ImageView) findViewById(R.id.recorder_start);
		stopButton = (ImageView) findViewById(R.id.recorder_stop);
		
		startButton.setOnClickListener(this);
		stopButton.setOnClickListener(this);
		
		surfaceHolder = videoView.getHolder();
        surfaceHolder.addCallback(this);
        // Push-buffer surfaces are what camera preview needs on older platforms; newer ones ignore
        // this type.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        
		chronometer = (Chronometer) findViewById(R.id.chronometer);
	}
	
	
    @Override
    public void onBack() {
        // release recorder and camera
        releaseRecorder();
        releaseCamera();
        if(new File(videoPath).exists())
        	new File(videoPath).delete();
        finish();}

	@Override
	protected void onResume() {
		super.onResume();
		
		if(wakeLock == null) {
		    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
	        wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, getPackageName());
	        wakeLock.acquire();
		}
	}

	@SuppressLint("NewApi")
    private boolean openCamera() {
		try {
            // With one camera the back id is opened whatever cameraFacing holds, so the front
            // choice made in onCreate only applies when two or more exist.
            if (Camera.getNumberOfCameras() <= 1) {
                camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
            } else {
                if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
                } else {
                    camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT);
                }
            }
            // Configuration failures are only logged, so the camera still counts as opened with
            // whatever settings it kept.
            try {
            	configureCamera();
                Camera.Parameters parms = camera.getParameters();
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    try {
                        parms.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                        camera.autoFocus(autoFocusCallback);
                    } catch (Exception ee) {
                        ee.printStackTrace();
                    }
                } else {
                    parms.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                    focusSupported = false;
                }
                parms.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                camera.setParameters(parms);
            } catch (Exception e) {
            	e.printStackTrace();
            }

            // Holds the camera for this process; prepareRecorder unlocks it for the recorder and
            // relocks it if prepare fails.
            camera.lock();
            
            surfaceHolder = videoView.getHolder();
            surfaceHolder.addCallback(this);
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            // Rotates the preview for portrait; configureCamera's swapped width and height and the
            // recorder's orientation hint assume this.
            camera.setDisplayOrientation(90);
            
            return true;
        } catch (RuntimeException e) {
            return false;
        }
	}
	
    private void configureCamera() {
    	if (camera == null) {
            finish();
            return;
        }

        Parameters parameters = camera.getParameters();
        // Picks 15 fps when offered, else the lowest rate after sorting; for a list of 10, 24 and
        // 30 the result is 10.
        List<Integer> framerates = parameters.getSupportedPreviewFrameRates();
        if (framerates != null && framerates.size() > 0) {
            Collections.sort(framerates);
            boolean frameRateSupported = false;
            for (int i = 0; i < framerates.size(); i++) {
                int n = framerates.get(i);
                if (n == 15) {
                    frameRateSupported = true;
                    break;
                }
            }
            if (frameRateSupported) {
                frameRate = 15;
            } else {
                frameRate = framerates.get(0);
            }
        }
        
        
        List<Size> previewSizes = getPreviewSizes(camera);
        if (previewSizes != null && previewSizes.size() > 0) {
        	// Sizes are sorted by height then width; an exact 640x480 wins, otherwise the middle
        	// entry, so with five sizes index 5 / 2 = 2 is used.
        	Collections.sort(previewSizes, new PreviewSizeComparator());
            boolean frameSizeSupported = false;
            for (int i = 0; i < previewSizes.size(); i++) {
                Size size = previewSizes.get(i);
                if (size != null) {
                    if (size.width == 640 && size.height == 480) {
                        previewWidth = size.width;
                        previewHeight = size.height;
                        frameSizeSupported = true;
                        break;
                    }
                }
            }
            if (frameSizeSupported == false) {
                int index = previewSizes.size() / 2;
                if (index >= previewSizes.size()) {
                    index -= 1;
                }
                Size size = previewSizes.get(index);
                previewWidth = size.width;
                previewHeight = size.height;
            }
        }
        parameters.setPreviewSize(previewWidth, previewHeight);
        camera.setParameters(parameters);
        
        // the preview is shown rotated by 90 degrees, so its height spans the view's width
        float rotatedWidth = previewHeight, rotatedHeight = previewWidth, scale;
        // Scales the rotated preview to fit inside the view keeping its shape: 640x480 becomes
        // 480x640, and on a 1080x1920 view the scale is max(480/1080, 640/1920) = 0.444, giving a
        // 1080x1440 layout.
        scale = Math.max(rotatedWidth / this.videoView.getWidth(), rotatedHeight / this.videoView.getHeight());
        int videoLayoutWidth = (int)Math.ceil(rotatedWidth / scale);
        int videoLayoutHeight = (int)Math.ceil(rotatedHeight / scale);
        
        RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams) videoView.getLayoutParams();
        params.width = videoLayoutWidth;
        params.height = videoLayoutHeight;
        videoView.setLayoutParams(params);
    }
    
	
	@Override
	protected void onPause() {
		super.onPause();
		if (wakeLock != null) {
	         wakeLock.release();
	         wakeLock = null;
	     }
	}
	
	@Override
    public void onClick(View view) {
	    switch (view.getId()) {
            case R.id.recorder_start:
                // A failed start leaves the buttons unchanged so the user can retry.
                if (!startRecording())
                    break;
                switchButton.setVisibility(View.INVISIBLE);
                startButton.setVisibility(View.INVISIBLE);
                stopButton.setVisibility(View.VISIBLE);
                break;
            case R.id.recorder_stop:
                // stopRecording also releases the camera, so no preview runs until remake reopens
                // it.
                stopRecording();
                chronometer.stop();
                startButton.setVisibility(View.INVISIBLE);
                stopButton.setVisibility(View.INVISIBLE);
                switchButton.setVisibility(View.INVISIBLE);
                playPanel.setVisibility(View.VISIBLE);
                AppUtils.createAlertDialogBuilder(mContext);
                break;
            case R.id.iv_close:
                onBack();
                break;
            case R.id.iv_switch:
                switchCamera();
                break;
            case R.id.tv_video_remake:
                // Remake returns to the recording state: playback stops, the previous file is
                // deleted, the timer resets and the camera released by stopRecording is reopened
                // before the preview restarts.
                stopPlayback();
                playPanel.setVisibility(View.GONE);
                switchButton.setVisibility(View.VISIBLE);
                startButton.setVisibility(View.VISIBLE);
                stopButton.setVisibility(View.INVISIBLE);
                if(new File(videoPath).exists())
                    new File(videoPath).delete();
                chronometer.setBase(SystemClock.elapsedRealtime());
                if(camera == null) {
                    openCamera();
                }
                try {
                    camera.setPreviewDisplay(surfaceHolder);
                    camera.startPreview();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.tv_video_use:
                sendVideo(null);
                break;
            case R.id.iv_video_play:
                startPlayback();
                break;
            case R.id.iv_video_pause:
                stopPlayback();
                break;
        }
    }

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Keeps the latest holder so later preview, recorder and player calls target the current
		// surface.
		this.surfaceHolder = holder;
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The preview can only start once the surface exists, so the camera is opened here on
		// first creation and again after release.
		if (camera == null) {
            if (!openCamera()) {
                showCameraError();
                return;
            }
        }
        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		EMLog.v("video", "surfaceDestroyed");
		// A take still running ends here as with the stop button, before its camera is released.
		if (mediaRecorder != null)
			onClick(stopButton);
		releaseCamera();
	}
	
	public boolean startRecording() {
		// An existing recorder is reused, otherwise a new one is prepared; the listeners route the
		// max-duration event to onInfo and failures to onError.
		if (mediaRecorder != null || prepareRecorder()) {
			mediaRecorder.setOnInfoListener(this);
			mediaRecorder.setOnErrorListener(this);
			
			try {
				mediaRecorder.start();
				chronometer.setBase(SystemClock.elapsedRealtime());
				chronometer.start();
			} catch (Exception e) {
				e.printStackTrace();
				// A failed start goes through onError, which releases recorder and camera and
				// shows a toast.
				onError(mediaRecorder, MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN, 0);
				return false;
			}
				
			
			return true;
		}else
			return false;
	}
	
	private void startPlayback() {
	    pauseButton.setVisibility(View.VISIBLE);
	    playButton.setVisibility(View.GONE);
        try {
            // Playback draws on the same surface as the preview, and the chronometer restarts to
            // time it; completion resets the play and pause buttons.
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDisplay(surfaceHolder);
            mediaPlayer.setDataSource(videoPath);
            mediaPlayer.prepare();
            mediaPlayer.start();
            
            chronometer.setBase(SystemClock.elapsedRealtime());
            chronometer.start();
            mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
                
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stopPlayback();
                }
            });
            
        } catch (IOException e) {
            e.printStackTrace();
            // On a read failure the player is released and the buttons return to the play state.
            mediaPlayer.release();
            mediaPlayer = null;
            stopPlayback();
        }
    }
	
	private void stopPlayback() {
	    pauseButton.setVisibility(View.GONE);
	    playButton.setVisibility(View.VISIBLE);
	    chronometer.stop();
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
	
	@SuppressLint("NewApi")
    private boolean prepareRecorder() {
		if (!AppUtils.isExternalStorageMounted()) {
			showNoSdcardDialog();
			return false;
		}
		if (camera == null) {
            if (!openCamera()) {
                showCameraError();
                return false;
            }
		}
		videoView.setVisibility(View.VISIBLE);
		// The preview stops and the camera is unlocked before setCamera, as MediaRecorder requires
		// to take the camera over.
		camera.stopPreview();
		mediaRecorder = new MediaRecorder();
		camera.unlock();
		mediaRecorder.setCamera(camera);
		// MediaRecorder needs this order: sources, then output format, then encoders, size, rate
		// and output file, then prepare.
		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);;
		mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // The hint makes the file play upright in portrait: 270 degrees for the mirrored front
            // camera, 90 for the back one.
            mediaRecorder.setOrientationHint(270);
        } else {
            mediaRecorder.setOrientationHint(90);
        }
		mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mediaRecorder.setVideoSize(previewWidth, previewHeight);
        // 1024 * 100 * 8 = 819200 bits per second.
        mediaRecorder.setVideoEncodingBitRate(1024 * 100 * 8);
        if (frameRate != -1)
            mediaRecorder.setVideoFrameRate(frameRate);
		
        // Each take gets a new millisecond-stamped name, and the video directory is created if
        // missing.
        videoPath = AppConfig.VIDEO_DIR + System.currentTimeMillis() + ".mp4";
		File file = new File(AppConfig.VIDEO_DIR);
		if(!file.exists())
			file.mkdirs();
		mediaRecorder.setOutputFile(videoPath);
		// Seconds to milliseconds, so a 5 second limit becomes 5000; reaching it raises
		// MEDIA_RECORDER_INFO_MAX_DURATION_REACHED in onInfo.
		mediaRecorder.setMaxDuration(maxDuration * 1000);
		
		mediaRecorder.setPreviewDisplay(surfaceHolder.getSurface());
		
		try {
			mediaRecorder.prepare();
			return true;
		} catch (Exception e) {
			// On prepare failure the recorder is discarded and the camera relocked so this process
			// can use it again.
			releaseRecorder();
			camera.lock();
			return false;
		}
	}
	
	public void stopRecording() {
		if (mediaRecorder != null) {
			// Listeners are detached first so stopping raises no callbacks; stop throws when too
			// little was recorded, which is only logged.
			mediaRecorder.setOnErrorListener(null);
			mediaRecorder.setOnInfoListener(null);
			
			try {
				 mediaRecorder.stop();
			} catch (Exception e) {
			    e.printStackTrace();
			}
		}
		// Both recorder and camera are released; remake or a new surface reopens the camera.
		releaseRecorder();
		if (camera != null) {
			camera.stopPreview();
			releaseCamera();
		}
	}

	private void releaseRecorder() {
		if (mediaRecorder != null) {
			mediaRecorder.release();
			mediaRecorder = null;
		}
	}

	// Failures while releasing are ignored so teardown always proceeds.
	protected void releaseCamera() {
		try {
			if (camera != null) {
				camera.stopPreview();
				camera.release();
				camera = null;
			}
		} catch (Exception e) {
		}
	}
	
	@SuppressLint("NewApi")
    public void switchCamera() {
        if (camera == null)
            return;
        if (Camera.getNumberOfCameras() >= 2) {
            switchButton.setEnabled(false);
            releaseCamera();
            switch (cameraFacing) {
            case Camera.CameraInfo.CAMERA_FACING_BACK:
                cameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
                break;
            case Camera.CameraInfo.CAMERA_FACING_FRONT:
                cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
                break;
            }
            if (camera == null) {
                openCamera();
            }
            try {
                camera.setPreviewDisplay(surfaceHolder);
                camera.startPreview();
            } catch (Exception e) {
                e.printStackTrace();
            }
            switchButton.setEnabled(true);
        }
    }
    // Held in a field so the scanner callbacks can reach the connection to scan and disconnect.
    MediaScannerConnection scanConnection = null;
	public void sendVideo(View view) {
		if (TextUtils.isEmpty(videoPath)) {
			EMLog.e("Recorder", "recorder fail please try again!");
			return;
		}
		// connect leads to onMediaScannerConnected, which scans the file; onScanCompleted then
		// disconnects, puts the Uri on the launching intent as "uri" and finishes with RESULT_OK.
		scanConnection = new MediaScannerConnection(RecorderVideoActivity.this, new MediaScannerConnectionClient() {
			
			@Override
			public void onScanCompleted(String path, Uri uri) {
				System.out.println("scanner completed");
				scanConnection.disconnect();
				setResult(RESULT_OK, getIntent().putExtra("uri", uri));
		        finish();
			}
			
			@Override
			public void onMediaScannerConnected() {
				scanConnection.scanFile(videoPath, "video/*");
			}
		});
		scanConnection.connect();
		
	}

	@Override
	public void onInfo(MediaRecorder mr, int what, int extra) {
		EMLog.v("video", "onInfo");
		// Reaching the limit ends the take like the stop button: recording stops, the controls
		// hide and the play panel appears.
		if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
		    EMLog.v("video", "max duration reached");
			stopRecording();
			switchButton.setVisibility(View.INVISIBLE);
            startButton.setVisibility(View.INVISIBLE);
            stopButton.setVisibility(View.INVISIBLE);
            chronometer.stop();
			if(videoPath == null)
				return;
			AppUtils.createAlertDialogBuilder(mContext);
			playPanel.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onError(MediaRecorder mr, int what, int extra) {
		EMLog.e("video", "recording onError:");
		// Any recorder error stops and releases everything and tells the user with a toast.
		stopRecording();
		Toast.makeText(this, "Recording error has occurred. Stopping the recording",
	                Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the camera, any player and the wake lock if onPause has not already done so.
		releaseCamera();
		stopPlayback();
		if (wakeLock != null) {
	         wakeLock.release();
	         wakeLock = null;
	     }
	}

	// Orders sizes by ascending height, then width, so 640x480 sorts before 720x480.
	private class PreviewSizeComparator implements Comparator {
        public int compareSizes(Size left, Size right) {
            if (left.height != right.height)
                return left.height - right.height;
            else
                return left.width - right.width;
        }
        @Override
        public int compare(Object lhs, Object rhs) {
            return compareSizes((Size) lhs, (Size) rhs);
        }
    }
	
	private void showCameraError() {
		AppUtils.createAlertDialogBuilder(mContext).setTitle(R.string.tip).setMessage(R.string.open_video_equipment_failure).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		}).setCancelable(false).show();
	}
	
	private void showNoSdcardDialog() {
		AppUtils.createAlertDialogBuilder(mContext).setTitle(R.string.tip).setMessage(R.string.no_sdcard).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		}).setCancelable(false).show();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Builds a rectangle the size of the finger contact around the press point; returning
		// false leaves the event unconsumed.
		if (event.getAction() == MotionEvent.ACTION_DOWN && camera != null && focusSupported) {
			float x = event.getX();
			float y = event.getY();
			float touchMajor = event.getTouchMajor();
			float touchMinor = event.getTouchMinor();
			Rect touchRect = new Rect((int) (x - touchMajor / 2), (int) (y - touchMinor / 2), (int) (x + touchMajor / 2), (int) (y + touchMinor / 2));
			try {
			    setFocusArea(touchRect);
            } catch (Exception e) {
                e.printStackTrace();
            }
		}
		return false;
	}
	
	private void setFocusArea(Rect focusRect) {
		Camera.Parameters cameraParams = camera.getParameters();
		// Cameras reporting zero focus areas cannot focus on a region, so the tap is ignored.
		if (cameraParams == null || cameraParams.getMaxNumFocusAreas() == 0)
			return;
		// map view coordinates into the camera's -1000..1000 focus area space
		Rect rect = new Rect();
		// Maps view pixels to -1000..1000 in integer arithmetic: on a 1080 wide view, x = 540
		// gives 540 * 2000 / 1080 - 1000 = 0, the centre.
		rect.set(focusRect.left * 2000 / videoView.getWidth() - 1000, focusRect.top * 2000 / videoView.getHeight() - 1000, focusRect.right * 2000 / videoView.getWidth() - 1000, focusRect.bottom * 2000 / videoView.getHeight() - 1000);
		// a tap near an edge reaches past it, so the area is kept inside the camera's space
		rect.intersect(-1000, -1000, 1000, 1000);
		List<Area> focusList = new ArrayList<Area>();
		// Weight 1000 is the highest allowed, and this is the only area.
		Area focusArea = new Area(rect, 1000);
		focusList.add(focusArea);
		cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
		cameraParams.setFocusAreas(focusList);
		try {
		    camera.setParameters(cameraParams);
		    camera.autoFocus(autoFocusCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
	    
	}
	
	private List<Size> getPreviewSizes(Camera camera) {
        return camera.getParameters().getSupportedPreviewSizes();
    }
	
}
