/*
 * Runs a video verification flow: record a short clip, preview it, upload it, then report it to
 * the server. Tapping the empty thumbnail asks for storage, camera and audio permissions and opens
 * the recorder. The returned uri is resolved on a worker thread to a file path, a duration and a
 * first-frame bitmap. Submitting uploads the video, then the thumbnail only from the video's
 * success callback, then posts both keys only from the thumbnail's success callback. The shared
 * videoPath field being empty or not decides what the thumbnail tap and the back action do, and a
 * user-stat request at start fills the footer note.
 */
package com.tortelix.douyue.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tortelix.douyue.R;
import com.tortelix.douyue.application.MyApplication;
import com.tortelix.douyue.util.AppUtils;
import com.tortelix.douyue.util.HttpCallback;
import com.tortelix.douyue.util.HttpUtils;
import com.tortelix.douyue.util.SignUtils;
import com.lzy.okgo.request.Request;
import com.mylhyl.acp.AcpOptions;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCancellationSignal;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Holds the state of one recording-and-upload session in fields, so the result handler, the click
 * handlers and the upload callbacks all read and write the same path, keys and bitmap.
 */
@SuppressLint({"NewApi", "ClickableViewAccessibility"})
public class VideoCertificateActivity extends BaseActivity {


    private ImageView thumbnailView;
    private ImageView playIconView;
    private TextView submitView;
    private TextView summaryView;
    private TextView footerView;

    // Built once in onCreate from the app's upload config and reused for both the video and the
    // thumbnail uploads.
    private UploadManager uploadManager;

    // Set from the recorder's result and cleared when the preview screen returns RESULT_OK.
    private Uri videoUri;
    // Starts as "" rather than null, so TextUtils.isEmpty and new File(videoPath) can run before
    // any video exists; an empty value means no video is held.
    private String videoPath = "";
    // Milliseconds as reported by MediaPlayer.getDuration; the submit handler rejects values under
    // 1000.
    private int videoDuration;
    // Both keys come from the upload callbacks and are sent as key1 and key2; thumbnailKey stays
    // "" when no frame could be extracted.
    private String videoKey = "";
    private String thumbnailKey = "";
    // May be null if no frame could be taken from the file, a case uploadThumbnail handles by
    // submitting without a thumbnail.
    private Bitmap thumbnailBitmap;
    private ProgressDialog progressDialog;
    // Non-cancelable dialog shown for the whole upload chain; it is dismissed on any upload
    // failure or after the submit request succeeds.
    private AlertDialog uploadDialog;
    // Replaced by each showUploadDialog call and written by the video upload's progress handler.
    private ProgressBar uploadProgressBar;
    private TextView uploadTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_certificate);
        // The upload manager must exist before setListeners wires the submit button, and initViews
        // must run first because the listeners attach to the views it finds.
        uploadManager = new UploadManager(com.tortelix.douyue.application.AppConfig.uploadConfig());
        initViews();
        setListeners();
        loadUserStat();
    }

    // Does the content query, MediaPlayer.prepare and frame extraction on a new thread because all
    // of them block, then posts only the view changes back to the main thread.
    private void loadVideoThumbnail() {
        if (videoUri == null) return;

        // Cleared first, so a failed lookup leaves no stale path from an earlier recording.
        videoPath = "";

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The DATA column yields the file path; only the path is read from the cursor, and
                // the duration is taken from MediaPlayer below.
                String[] thumbColumns = new String[]{MediaStore.Video.Media.DATA,
                        MediaStore.Video.Media.DURATION};
                Cursor cursor = getContentResolver().query(videoUri, thumbColumns, null, null,
                        null);
                // Only the first row is used.
                if (cursor.moveToNext()) {
                    videoPath = cursor.getString(cursor
                            .getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                }

                // The player is prepared only to read the duration; any failure is logged, leaves
                // videoDuration as it was, and the finally block releases the player either way.
                MediaPlayer mediaPlayer = null;
                try{
                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setDataSource(videoPath);
                    mediaPlayer.prepare();
                    videoDuration = mediaPlayer.getDuration();
                    mediaPlayer.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (mediaPlayer != null) {
                        mediaPlayer.release();
                    }
                }

                if(cursor != null) cursor.close();

                // 创建视频缩略图，把视频的第一帧作为预览缩略图
                thumbnailBitmap = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.MINI_KIND);

                // Views may only be touched on the main thread; showing the play icon signals that
                // the thumbnail now opens playback rather than the recorder.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        thumbnailView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        thumbnailView.setImageBitmap(thumbnailBitmap);
                        playIconView.setVisibility(View.VISIBLE);
                    }
                });
            }
        }).start();
    }


    void initViews() {
        // toolbar_title and toolbar_iv_left come from BaseActivity.
        toolbar_title.setText(R.string.video_certificate);
        toolbar_iv_left.setVisibility(View.VISIBLE);
        thumbnailView = (ImageView) findViewById(R.id.iv_video_thumbnail);
        playIconView = (ImageView) findViewById(R.id.iv_play_video);
        submitView = (TextView) findViewById(R.id.tv_submit);
        summaryView = (TextView) findViewById(R.id.tv_summary);
        footerView = (TextView) findViewById(R.id.tv_footer_des);
    }

    private void setListeners() {
        toolbar_iv_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routed through onBack so that a recorded video asks for confirmation before
                // being discarded.
                onBack();
            }
        });

        thumbnailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty path means nothing has been recorded, so the tap records; otherwise it
                // plays the existing clip.
                if (TextUtils.isEmpty(videoPath)) {


                    // Recording needs all four permissions; only onGranted continues the flow.
                    com.mylhyl.acp.Acp.getInstance(mContext).request(new AcpOptions.Builder()
                                    .setPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                            Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
                                    .setDeniedMessage(mContext.getString(R.string.denied_msg_camera_audio_storage))
                                    .setRationalMessage(mContext.getString(R.string.ration_msg_camera_audio_storage))
                                    .build(),
                            new com.mylhyl.acp.AcpListener() {
                                @Override
                                public void onGranted() {
                                    Intent intent = new Intent();
                                    intent.setClass(mContext, RecorderVideoActivity.class);
                                    intent.putExtra("intent_video_cetificate", true);
                                    // The result with request code 111 is handled in
                                    // onActivityResult, which reads the "uri" extra.
                                    startActivityForResult(intent, 111);
                                }

                                @Override
                                public void onDenied(List<String> permissions) {
                                }
                            });


                } else {
                    Intent intent = new Intent();
                    intent.setClass(mContext, VideoPlayActivity.class);
                    // Opened in edit mode; a RESULT_OK from this screen under code 112 is treated
                    // as deleting the clip.
                    intent.putExtra("intent_video_path", videoPath);
                    intent.putExtra("intent_isedit", true);
                    startActivityForResult(intent, 112);
                }
            }
        });

        submitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 检查本地视频文件是否存在
                if (!new File(videoPath).exists()) {
                    AppUtils.showToastRes(mContext, R.string.dynamic_video_no_exist);
                    return;
                }

                // 检查视频文件是否太短
                if (videoDuration < 1000) {
                    AppUtils.showToastRes(mContext, R.string.dynamic_video_too_short);
                    return;
                }

                // The dialog is created before put so that uploadProgressBar exists when the first
                // progress callback arrives.
                showUploadDialog();
                // The object key is a nonce for the user plus the file's extension: a path ending
                // in "clip.mp4" gives nonce + ".mp4".
                uploadManager.put(videoPath,
                        SignUtils.generateNonce(mUserId) + videoPath.substring(videoPath.lastIndexOf(".")),
                        SignUtils.getSettingKey(mContext),
                        new UpCompletionHandler() {
                            @Override
                            public void complete(String key, ResponseInfo info, JSONObject res) {
                                Log.i("", key + ", " + info + ", " + res);
                                // On success the key is kept and the thumbnail upload starts; on
                                // failure the error text is shown and the dialog closed, while
                                // videoPath is kept so the user can submit again.
                                if (info.isOK()) {
                                    videoKey = key;

                                    // 然后上传视频第一帧截图
                                    uploadThumbnail();
                                } else {
                                    AppUtils.showToast(mContext, info.error);
                                    try {
                                        AppUtils.dismissDialog(uploadDialog, VideoCertificateActivity.this);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        },
                        new UploadOptions(null, null, false,
                                new UpProgressHandler() {
                                    @Override
                                    public void progress(String key, double percent) {
                                        Log.i("", key + ": " + percent);
                                        // Percent arrives as a fraction from 0 to 1 and is scaled
                                        // by 1000, e.g. 0.25 becomes 250.
                                        uploadProgressBar.setProgress((int) (percent * 1000.0));
                                    }
                                }, new UpCancellationSignal() {
                            @Override
                            public boolean isCancelled() {
                                return false;
                            }
                        }));
            }
        });
    }


    // Called only from the video upload's success callback, so videoKey is already set when
    // submitCertificate runs from here.
    private void uploadThumbnail() {
        // 没有第一帧截图时只提交视频
        if (thumbnailBitmap == null) {
            thumbnailKey = "";
            submitCertificate();
            return;
        }
        // The bitmap is compressed to JPEG in memory, with the quality from
        // AppUtils.getIntentPicPress, and uploaded as bytes under a nonce key ending in ".jpg".
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        thumbnailBitmap.compress(Bitmap.CompressFormat.JPEG,
                AppUtils.getIntentPicPress(MyApplication.getInstance().getApplicationContext()), baos);
        uploadManager.put(baos.toByteArray(), SignUtils.generateNonce(mUserId) + ".jpg", SignUtils.getSettingKey(mContext),
                new UpCompletionHandler() {
                    @Override
                    public void complete(String key, ResponseInfo info, JSONObject res) {
                        Log.i("", key + ", " + info + ", " + res);
                        if (info.isOK()) {
                            thumbnailKey = key;

                            // 上传成功，向服务端提交认证信息
                            submitCertificate();
                        } else {
                            AppUtils.showToast(mContext, info.error);
                            try {
                                AppUtils.dismissDialog(uploadDialog, VideoCertificateActivity.this);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, null);
    }


    private void showUploadDialog() {
        // A fresh layout and dialog are built on each call, replacing the previous bar and text
        // references.
        LinearLayout uploadView = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.view_upload_video, null);
        uploadProgressBar = (ProgressBar) uploadView.findViewById(R.id.pb_upload);
        uploadTextView = (TextView) uploadView.findViewById(R.id.tv_upload);
        uploadDialog = AppUtils.createAlertDialogBuilder(mContext)
                .setCancelable(false).setView(uploadView)
                .create();
        uploadDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK, such as backing out of the recorder, leave the current
        // state untouched.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 111:
                    // The path is filled in asynchronously by loadVideoThumbnail, while the button
                    // is enabled at once; the submit handler's file check covers the gap.
                    videoUri = data.getParcelableExtra("uri");
                    loadVideoThumbnail();
                    submitView.setEnabled(true);
                    break;
                case 112:
                    // Returns the screen to the no-video state: the file is deleted, the path
                    // cleared, submit disabled and the placeholder icon restored.
                    videoUri = null;
                    if (new File(videoPath).exists()) {
                        new File(videoPath).delete();
                    }
                    videoPath = "";
                    submitView.setEnabled(false);
                    playIconView.setVisibility(View.GONE);
                    thumbnailView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    thumbnailView.setImageResource(R.drawable.ico_photo);
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Sends the upload keys with the same signed timestamp, userid and token fields used by
    // loadUserStat.
    private void submitCertificate() {
        long timeStamp = new Date().getTime();
        Map<String, String> params = new HashMap<>();
        params.put("timestamp", "" + timeStamp);
        params.put("userid", "" + mUserId);
        String signString = SignUtils.buildSignWithUser(mUserId, timeStamp);
        params.put("token", signString);

        params.put("key1", videoKey);
        params.put("key2", thumbnailKey);

        HttpUtils.post(mContext, "DYUserAuthVideo.ashx", params, new HttpCallback() {
            @Override
            public void onStart(Request request) {
                super.onStart(request);
                // A second, spinner-style dialog covers the request while the upload dialog is
                // still open; both are dismissed on success.
                progressDialog = AppUtils.showProgressDialog(mContext, "", false);
            }

            @Override
            public void onSuccess(String s) {
                try {
                    AppUtils.dismissDialog(progressDialog, VideoCertificateActivity.this);
                    AppUtils.dismissDialog(uploadDialog, VideoCertificateActivity.this);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // -999 marks a body that could not be parsed, while optInt defaults to 1, so "{}"
                // counts as success and a non-JSON body shows the connection error.
                int code = -999;
                String des = "";

                try {
                    JSONObject jsonObject = new JSONObject(s);
                    code = jsonObject.optInt("code", 1);
                    des = jsonObject.optString("des");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // 显示服务端返回结果信息
                if (!TextUtils.isEmpty(des)) AppUtils.showToast(mContext, des);

                try{
                    // Only a positive code deletes the local file and finishes with RESULT_OK;
                    // zero or another negative code leaves the clip so the user can retry, with
                    // only the server's des shown.
                    if (code > 0) {
                        // 提交认证信息成功，删除本地视频文件
                        if (new File(videoPath).exists()) {
                            new File(videoPath).delete();
                        }
                        setResult(RESULT_OK);
                        finish();
                    } else if (code == -999) {
                        AppUtils.showToastRes(mContext, R.string.connct_error);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onBack() {
        if (!TextUtils.isEmpty(videoPath)) {
            showCancelDialog();
        } else {
            finish();
        }
    }

    // Confirm deletes the recorded file and finishes; cancel only closes the dialog and keeps the
    // video.
    private void showCancelDialog() {
        android.app.AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(mContext);
        builder.setTitle(getResources().getString(R.string.tip));
        builder.setMessage(getResources().getString(R.string.dialog_dynamic_video_cancel));

        builder.setPositiveButton(getResources().getString(R.string.confirm),
                new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // 确认取消认证，删除本地视频文件
                        if (new File(videoPath).exists()) {
                            new File(videoPath).delete();
                        }
                        finish();
                    }
                });
        builder.setNegativeButton(getResources().getString(R.string.cancel),
                new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        builder.create().show();
    }

    // Fetches a note for the footer at start; a positive code shows des or hides the footer when
    // des is empty, -999 shows the connection error, and any other code only shows des as a toast.
    private void loadUserStat() {
        long timeStamp = new Date().getTime();
        Map<String, String> params = new HashMap<>();
        params.put("timestamp", "" + timeStamp);
        params.put("userid", "" + mUserId);
        String signString = SignUtils.buildSignWithUser(mUserId, timeStamp);
        params.put("token", signString);

        HttpUtils.post(mContext, "DYGetUserStat.ashx", params, new HttpCallback() {
            @Override
            public void onSuccess(String s) {
                int code = -999;
                String des = "";

                try {
                    JSONObject jsonObject = new JSONObject(s);
                    code = jsonObject.optInt("code", 1);
                    des = jsonObject.optString("des");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try{
                    if (code > 0) {
                        if (!TextUtils.isEmpty(des)) {
                            // 设置底部备注信息
                            footerView.setVisibility(View.VISIBLE);
                            footerView.setText(des);
                        } else {
                            footerView.setVisibility(View.GONE);
                        }
                    } else if (code == -999) {
                        AppUtils.showToastRes(mContext, R.string.connct_error);
                    } else if (!TextUtils.isEmpty(des)) {
                        AppUtils.showToast(mContext, des);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
