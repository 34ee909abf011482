/*
 * Builds a report against another user, whose id comes from the intent extra intent_pesonid. The
 * user toggles four category flags, may type free text, and may attach a screenshot from the album
 * (request 101) or the camera (request 102). Submitting shows a progress dialog. If the chosen
 * image decodes, it is compressed to JPEG and uploaded first, and the returned key is sent with
 * the flags and filtered text by submitReport. Otherwise the report goes directly with an empty
 * key. A positive server code opens a dialog whose confirm button closes the screen.
 */
package com.tortelix.douyue.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tortelix.douyue.R;
import com.tortelix.douyue.application.AppConfig;
import com.tortelix.douyue.application.MyApplication;
import com.tortelix.douyue.util.AppUtils;
import com.tortelix.douyue.util.BitmapUtils;
import com.tortelix.douyue.util.FileUtils;
import com.tortelix.douyue.util.HttpCallback;
import com.tortelix.douyue.util.HttpUtils;
import com.tortelix.douyue.util.Permissions;
import com.tortelix.douyue.util.SignUtils;
import com.tortelix.douyue.util.TextFilterUtil;
import com.tortelix.douyue.view.popup.AlbumPopupWindow;
import com.mylhyl.acp.Acp;
import com.mylhyl.acp.AcpListener;
import com.mylhyl.acp.AcpOptions;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 举报
 */
public class ReportUserActivity extends BaseActivity {

    // region Private Fields
    private LinearLayout salacityLayout, fraudLayout, adsLayout, sensitiveLayout, otherLayout;
    private RelativeLayout screenshotLayout;

    private ImageView salacityIcon, fraudIcon, adsIcon, sensitiveIcon, otherDeleteIcon, screenshotIcon;
    private EditText otherEditText;
    private TextView agreementText;

    /**
     * Recreated on each tap of the screenshot area; pickerClickListener dismisses it before
     * handling the pick.
     */
    private AlbumPopupWindow albumPopup;

    /**
     * Shown when submit is tapped and dismissed either when the upload fails or when the report
     * request calls onSuccess.
     */
    private ProgressDialog progressDialog;

    /**
     * Id of the reported user, sent as personid; stays 0 when the launching intent carries no such
     * extra.
     */
    private int personId = 0;
    /**
     * These four flags are sent unchanged as item1 to item4 in submitReport, in this order.
     */
    private int salacityChecked = 0;// 0: 没勾選; 1: 勾选
    private int fraudChecked = 0;   // 0: 没勾選; 1: 勾选
    private int adsChecked = 0; // 0: 没勾選; 1: 勾选
    private int sensitiveChecked = 0;   // 0: 没勾选; 1: 勾选
    /**
     * Set from the text box on each submit, after TextFilterUtil.filterText has processed it.
     */
    private String summary = "";
    /**
     * Empty until a pick or photo returns; whether this path decodes to a bitmap decides if submit
     * uploads an image first.
     */
    private String imagePath = "";  // 图片路径
    /**
     * Stays empty unless an upload succeeds, so a report without a screenshot sends an empty key.
     */
    private String imageKey = ""; // 图片在七牛空间的key值

    /**
     * Built once in onCreate from AppConfig.uploadConfig() and reused for every submit.
     */
    private UploadManager uploadManager;
    // endregion

    // region onCreate
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_report);

        personId = getIntent().getIntExtra("intent_pesonid", 0);
        uploadManager = new UploadManager(AppConfig.uploadConfig());

        initViews();
        initListeners();
    }
    // endregion

    // region Initiate UI
    private void initViews() {
        toolbar_title.setText(R.string.str_report);
        toolbar_iv_left.setVisibility(View.VISIBLE);
        toolbar_tv_right.setText(R.string.submit);
        toolbar_tv_right.setVisibility(View.VISIBLE);
        toolbar_tv_right.setTextColor(getResources().getColor(R.color.btn_red_normal_color));

        salacityLayout = (LinearLayout) findViewById(R.id.ll_salacity);
        fraudLayout = (LinearLayout) findViewById(R.id.ll_fraud);
        adsLayout = (LinearLayout) findViewById(R.id.ll_ads);
        sensitiveLayout = (LinearLayout) findViewById(R.id.ll_sensitive);
        otherLayout = (LinearLayout) findViewById(R.id.ll_other);
        screenshotLayout = (RelativeLayout) findViewById(R.id.rl_screenshot);

        salacityIcon = (ImageView) findViewById(R.id.iv_salacity);
        fraudIcon = (ImageView) findViewById(R.id.iv_fraud);
        adsIcon = (ImageView) findViewById(R.id.iv_ads);
        sensitiveIcon = (ImageView) findViewById(R.id.iv_sensitive);
        otherDeleteIcon = (ImageView) findViewById(R.id.iv_other_delete);
        screenshotIcon = (ImageView) findViewById(R.id.iv_screenshot);

        otherEditText = (EditText) findViewById(R.id.et_other);
        agreementText = (TextView) findViewById(R.id.tv_user_agreement);
    }
    // endregion

    // region Initiate Controls
    private void initListeners() {
        toolbar_iv_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBack();
            }
        });

        salacityLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each category row flips its flag between 0 and 1 on every tap and swaps the icon
                // to match; the three rows below work the same way.
                if (salacityChecked == 0) {
                    salacityChecked = 1;
                    salacityIcon.setImageResource(R.drawable.ico_checked);
                } else {
                    salacityChecked = 0;
                    salacityIcon.setImageResource(R.drawable.ico_unchecked);
                }
            }
        });

        fraudLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fraudChecked == 0) {
                    fraudChecked = 1;
                    fraudIcon.setImageResource(R.drawable.ico_checked);
                } else {
                    fraudChecked = 0;
                    fraudIcon.setImageResource(R.drawable.ico_unchecked);
                }
            }
        });

        adsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adsChecked == 0) {
                    adsChecked = 1;
                    adsIcon.setImageResource(R.drawable.ico_checked);
                } else {
                    adsChecked = 0;
                    adsIcon.setImageResource(R.drawable.ico_unchecked);
                }
            }
        });

        sensitiveLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sensitiveChecked == 0) {
                    sensitiveChecked = 1;
                    sensitiveIcon.setImageResource(R.drawable.ico_checked);
                } else {
                    sensitiveChecked = 0;
                    sensitiveIcon.setImageResource(R.drawable.ico_unchecked);
                }
            }
        });

        otherLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is made focusable in touch mode before requestFocus, since a view that
                // cannot take focus in touch mode ignores the request; the keyboard is then opened
                // on it.
                otherEditText.setFocusableInTouchMode(true);
                otherEditText.requestFocus();

                AppUtils.showKeyboard(otherEditText);
            }
        });

        otherEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear icon becomes INVISIBLE rather than GONE, so it keeps its space and the
                // row does not shift as text appears.
                if (s.length() > 0) {
                    otherDeleteIcon.setVisibility(View.VISIBLE);
                } else {
                    otherDeleteIcon.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        otherDeleteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text also fires onTextChanged with length 0, which hides the icon;
                // hiding it here as well keeps the state explicit.
                otherEditText.setText("");
                otherDeleteIcon.setVisibility(View.INVISIBLE);
            }
        });

        toolbar_tv_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Text is read and filtered at submit time, so edits made after tapping submit are
                // not included.
                summary = otherEditText.getText().toString();
                summary = TextFilterUtil.filterText(mContext, summary);

                // The dialog opens before any network work and stays up across both the upload and
                // the report request.
                progressDialog = AppUtils.showProgressDialog(mContext, mContext.getResources().getString(R.string.being_submitted), false);

                // A null bitmap, as when no decodable image is attached, skips the upload and
                // sends the report at once.
                Bitmap bitmap = BitmapUtils.decodeSampledBitmap(imagePath);
                if(bitmap != null){
                    // 先上传截图到七牛, 成功后再提交举报
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    // The quality argument comes from AppUtils.getIntentPicPress; the whole JPEG
                    // is held in memory and passed as a byte array.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, AppUtils.getIntentPicPress(MyApplication
                            .getInstance().getApplicationContext()), out);

                    // The object name is a nonce built from the user id plus .jpg, the third
                    // argument is the upload token from SignUtils.getSettingKey, and the final
                    // null passes no extra upload options.
                    uploadManager.put(out.toByteArray(), SignUtils.generateNonce(mUserId) + ".jpg", SignUtils.getSettingKey(mContext), new UpCompletionHandler() {
                        @Override
                        public void complete(String key, ResponseInfo info, JSONObject response) {
                            Log.i("qiniu", key + ", " + info + ", " + response);
                            // The report is sent only after a successful upload. On failure the
                            // error text is shown, the dialog is closed and nothing is sent, so
                            // another tap on submit uploads again.
                            if (info.isOK()) {
                                imageKey = key;
                                submitReport();
                            } else {
                                AppUtils.showToast(mContext, info.error);
                                try {
                                    AppUtils.dismissDialog(progressDialog, ReportUserActivity.this);
                                } catch ( Exception e ) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } , null );
                } else {
                    submitReport();
                }
            }
        });

        screenshotIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.hideKeyboard(ReportUserActivity.this);

                Intent intent = new Intent(mContext, GestureImagePagerActivity.class);
                // The viewer receives the current path wrapped in a one-element array.
                intent.putExtra("intent_images", new String[]{imagePath});
                startActivity(intent);
            }
        });

        agreementText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.hideKeyboard(ReportUserActivity.this);

                Intent intent = new Intent(mContext, WebViewActivity.class);
                intent.putExtra("intent_url", "http://app.example/m/protocol.html");
                startActivity(intent);
            }
        });

        screenshotLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.hideKeyboard(ReportUserActivity.this);

                // A new popup is built on every tap, with pickerClickListener handling its rows,
                // and shown at the bottom centre anchored on the tapped view.
                albumPopup = new AlbumPopupWindow(mContext, pickerClickListener);
                albumPopup.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        });
    }
    // endregion

    // region Click Method
    private View.OnClickListener pickerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The null check covers a click arriving before any popup was created.
            if (albumPopup != null)
                albumPopup.dismiss();

            // Only ll_camera and ll_photo act; each asks for its permissions first, and a denial
            // ends the action with no further step here.
            switch (v.getId()) {
                case R.id.ll_camera:
                    Acp.getInstance(mContext)
                            .request(new AcpOptions.Builder()
                                    .setPermissions(Permissions.cameraPermissions)
                                    .setDeniedMessage(mContext.getString(R.string.denied_msg_camera))
                                    .setRationalMessage(mContext.getString(R.string.ration_msg_camera))
                                    .build(),
                            new AcpListener() {
                                @Override
                                public void onGranted() {
                                    // 打开相机
                                    try {
                                        // The image directory is created if needed so the camera
                                        // has somewhere to write.
                                        File file = new File(AppConfig.IMAGE_PATH);
                                        if (!file.exists())
                                            file.mkdirs();

                                        Intent getImageByCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                        // The camera writes to a fixed Report.jpg, so each new
                                        // photo replaces the previous one, and onActivityResult
                                        // rebuilds the same path for request 102.
                                        File tempFile = new File(file, "Report.jpg");
                                        // The file reaches the camera as a Uri from
                                        // FileUtils.getUriForFile rather than a raw path; any
                                        // exception in this block shows a file-not-found toast
                                        // instead.
                                        Uri uri = FileUtils.getUriForFile(mContext, tempFile);
                                        getImageByCamera.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                                        startActivityForResult(getImageByCamera, 102);
                                    } catch (Exception e) {
                                        AppUtils.showToastRes(mContext, R.string.file_not_found);
                                    }
                                }

                                @Override
                                public void onDenied(List<String> deniedPermissions) {

                                }
                            });
                    break;
                case R.id.ll_photo:
                    Acp.getInstance(mContext)
                            .request(new AcpOptions.Builder()
                                    .setPermissions(Permissions.storagePermissions)
                                    .setDeniedMessage(mContext.getString(R.string.denied_msg_storage))
                                    .setRationalMessage(mContext.getString(R.string.ration_msg_storage))
                                    .build(),
                            new AcpListener() {
                                @Override
                                public void onGranted() {
                                    // 去相册选择
                                    Intent getImageFromAlbum = new Intent(mContext, AlbumImageGridActivity.class);
                                    // The grid returns the chosen path under intent_images, which
                                    // onActivityResult reads for request 101.
                                    getImageFromAlbum.putExtra("intent_isselectpic", true);
                                    startActivityForResult(getImageFromAlbum, 101);
                                }

                                @Override
                                public void onDenied(List<String> deniedPermissions) {

                                }
                            });
                    break;
                default:
                    break;
            }
        }
    };
    // endregion

    // region 提交举报
    private void submitReport() {
        // One timestamp feeds both the timestamp parameter and the token, so both are built from
        // this single value.
        long timestamp = new Date().getTime();

        Map<String, String> params = new HashMap<>();
        params.put("timestamp", "" + timestamp);
        params.put("userid", "" + mUserId);
        params.put("token", SignUtils.buildSignWithUser(mUserId, timestamp));

        params.put("personid", "" + personId);
        params.put("item1", "" + salacityChecked);
        params.put("item2", "" + fraudChecked);
        params.put("item3", "" + adsChecked);
        params.put("item4", "" + sensitiveChecked);
        params.put("summary", summary);
        // key is empty when no image was uploaded.
        params.put("key", imageKey);

        HttpUtils.post(mContext, "DYAddUserReport.ashx", params, new HttpCallback() {
            @Override
            public void onSuccess(String json) {
                try {
                    // The dialog is dismissed first, whatever the response holds.
                    AppUtils.dismissDialog(progressDialog, ReportUserActivity.this);
                } catch ( Exception e ) {
                    e.printStackTrace();
                }

                // region 返回码
                int code = -999;    // -999: 无法解析返回内容
                // endregion

                String des = "";    // 返回消息内容

                // code starts at -999, so a body that is not JSON keeps it; a JSON object without
                // a code field yields 1 and is treated as success.
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    code = jsonObject.optInt("code", 1);    // 返回码
                    des = jsonObject.optString("des");  // 返回消息内容
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    // Worked cases: code 1 with a message opens the result dialog; code 1 with an
                    // empty message shows nothing; -999 shows the connection-error toast; 0 or
                    // another negative code shows the message as a toast if there is one.
                    if (code > 0) {
                        if (!TextUtils.isEmpty(des)) {
                            showResultDialog(des);
                        }
                    } else {
                        if (code == -999) {
                            AppUtils.showToastRes(mContext, R.string.connct_error);
                        } else {
                            if (!TextUtils.isEmpty(des)) {
                                AppUtils.showToast(mContext, des);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
    // endregion

    // region 显示结果对话框
    private void showResultDialog(String des) {
        // The dialog's only button closes both the dialog and this screen, so confirming a
        // successful report ends the activity.
        AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(mContext);

        builder.setMessage(des)
                .setTitle(R.string.tip)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        finish();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }
    // endregion

    // region 返回结果
    @SuppressLint("NewApi")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results are handled only on RESULT_OK, so backing out of the camera or album keeps any
        // earlier image.
        if (resultCode == RESULT_OK) {
            if (requestCode == 101) {// 相册选择后
                if (data != null) {
                    // The album returns a single path string under intent_images, and the preview
                    // is decoded straight from it.
                    imagePath = data.getStringExtra("intent_images");

                    screenshotIcon.setImageBitmap(BitmapUtils.decodeSampledBitmap(imagePath));
                    screenshotIcon.setVisibility(View.VISIBLE);
                }
            } else if (requestCode == 102) {// 拍照后
                // This path must name the same file the camera handler writes, IMAGE_PATH plus
                // "Report.jpg". IMAGE_PATH therefore has to end with a path separator for the
                // concatenation to match.
                imagePath = AppConfig.IMAGE_PATH + "Report.jpg";

                screenshotIcon.setImageBitmap(BitmapUtils.decodeSampledBitmap(imagePath));
                screenshotIcon.setVisibility(View.VISIBLE);
                // The new photo is handed to the media scanner so it is indexed like other images
                // on the device.
                MediaScannerConnection.scanFile(mContext, new String[]{imagePath}, null, null);
            }
        }
    }
    // endregion
}
