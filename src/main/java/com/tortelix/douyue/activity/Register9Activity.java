/*
 * Final sign-up step: collects an intro of up to 200 characters and an avatar, then posts every
 * choice gathered in LoginActivity.sharedUserInfo to DYRegister.ashx. The avatar comes from the
 * camera (request 102) or the album picker (101). Either path goes through ImageFilterCropActivity
 * (107), whose cropped file is decoded, JPEG-compressed and uploaded with the Qiniu UploadManager,
 * and the returned key becomes the face value. On a positive server code, loginChat signs the new
 * account into Easemob chat, saves the user, opens MainTabActivity and returns RESULT_OK so the
 * earlier steps finish too.
 */
package com.tortelix.douyue.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.tortelix.douyue.R;
import com.tortelix.douyue.application.AppConfig;
import com.tortelix.douyue.application.MyApplication;
import com.tortelix.douyue.bean.UserInfo;
import com.tortelix.douyue.openudid.OpenUdid;
import com.tortelix.douyue.util.AppUtils;
import com.tortelix.douyue.util.BitmapUtils;
import com.tortelix.douyue.util.FileUtils;
import com.tortelix.douyue.util.HttpCallback;
import com.tortelix.douyue.util.HttpUtils;
import com.tortelix.douyue.util.Permissions;
import com.tortelix.douyue.util.SignUtils;
import com.tortelix.douyue.util.TextFilterUtil;
import com.tortelix.douyue.view.popup.AlbumPopupWindow;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.lzy.okgo.request.Request;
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

public class Register9Activity extends BaseSimpleActivity {

	private LinearLayout panel;
	private EditText introEdit;
	private TextView wordCountView;
	private ImageView headImage;
	private String intro;
	private TextView submitButton;
	
	//图片处理
	private View.OnClickListener pickerClickListener; // 图片处理点击事件
	/**
	 * Name of the file the camera app writes into AppConfig.IMAGE_PATH; request 102 reads the same
	 * file back.
	 */
	private String photoFileName = "camera_head.jpg"; // 相机拍照的头像文件名
	
	private Bitmap headBitmap = null; // 头像位图对象
	private ProgressDialog progressDialog = null; // 进度条
	private UploadManager uploadManager; // 七牛上传管理器
	/**
	 * Holds the upload key, not a full address; it stays empty until an upload succeeds and is
	 * sent as face even when empty.
	 */
	private String faceUrl = ""; // 头像地址
	private UserInfo userInfo;

	/** 图片选择弹窗 */
	private AlbumPopupWindow popupWindow;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register9);
		
		// Created before any listener can start an upload, because request 107 uses it.
		uploadManager=new UploadManager(AppConfig.uploadConfig());
		initViews();
		initListeners();
	}
	
	private void initViews()
	{
		toolbar_iv_left.setVisibility(View.VISIBLE);
		toolbar_tv_right.setVisibility(View.VISIBLE);
		toolbar_tv_right.setText("9/9");
		toolbar_tv_right.setTextColor(getResources().getColor(R.color.text_hint_color));
		panel=(LinearLayout)findViewById(R.id.ll_register9_panel);
		wordCountView=(TextView)findViewById(R.id.tv_word_length);
		wordCountView.setText("0/200");
		introEdit=(EditText)findViewById(R.id.et_intro);
		headImage=(ImageView)findViewById(R.id.iv_head);
		submitButton=(TextView)findViewById(R.id.tv_submit);
	}
	
	private void initListeners()
	{
		toolbar_iv_left.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				onBack();
			}
		});
		
		panel.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v) {
				AppUtils.hideKeyboard(mContext);
			}
		});
		
		introEdit.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable arg0) {
			}
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}
			public void onTextChanged(CharSequence s, int start, int before, int count) {
	        	String editable = s.toString();
	            if (editable.length() > 200) {
	            	// Drops the characters just inserted instead of cutting at 200. With 198
	            	// characters, pasting 5 gives 203, and removing those 5 where they went in leaves
	            	// 198. setText fires this watcher again, but the shorter text no longer exceeds
	            	// the limit.
	            	editable = editable.substring(0, start) + editable.substring(start + count);
	            	introEdit.setText(editable);
	            	introEdit.setSelection(editable.length());  
	            }
	            // Runs on every edit, including the nested call that setText triggers, so the
	            // counter always shows the current length.
	            wordCountView.setText(editable.length()+"/200");
			}
	    });
		
		headImage.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				AppUtils.hideKeyboard(mContext);
				// A new popup is built on every tap. pickerClickListener is assigned later in
				// initListeners, which works because this click can only happen after
				// initListeners has returned.
				popupWindow = new AlbumPopupWindow(mContext, pickerClickListener);
				popupWindow.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			}
		});
		
		submitButton.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				// Trimmed only here, so leading and trailing spaces count toward the limit while
				// typing but are not sent.
				intro=introEdit.getText().toString().trim();
				submitRegister();
			}
		});
		
		// 图片处理的点击事件
		pickerClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Either choice closes the popup first; the real work then waits on the runtime
				// permission request.
				if (popupWindow != null) {
					popupWindow.dismiss();
				}
				switch (v.getId()) {
				case R.id.ll_camera:
					// onDenied is empty, so refusing the permission just leaves the current avatar
					// as it is.
					Acp.getInstance(mContext).request(
							new AcpOptions.Builder().setPermissions(
									Permissions.cameraPermissions)
									.setDeniedMessage(mContext.getString(R.string.denied_msg_camera))
									.setRationalMessage(mContext.getString(R.string.ration_msg_camera))
									.build(),
							new AcpListener() {
								@Override
								public void onGranted() {
									try {
										File path = new File(AppConfig.IMAGE_PATH);
										if (!path.exists()) {
											// The directory must exist before the camera app can
											// write the output file into it.
											path.mkdirs();
										}
										Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
										File camera_img = new File(path, photoFileName);
										// FileUtils.getUriForFile gives the camera app a URI for
										// the target file; any exception here shows a
										// file-not-found toast and no camera opens.
										intent.putExtra(MediaStore.EXTRA_OUTPUT,
												FileUtils.getUriForFile(mContext,camera_img));
										startActivityForResult(intent, 102);
									} catch (Exception e) {
										AppUtils.showToastRes(mContext,R.string.file_not_found);
									}
								}

								@Override
								public void onDenied(List<String> permissions) {
								}
							});
					break;
				case R.id.ll_photo:
					Acp.getInstance(mContext).request(
							new AcpOptions.Builder().setPermissions(
									Permissions.storagePermissions)
									.setDeniedMessage(mContext.getString(R.string.denied_msg_storage))
									.setRationalMessage(mContext.getString(R.string.ration_msg_storage))
									.build(),
							new AcpListener() {
								@Override
								public void onGranted() {
									Intent intent = new Intent(mContext,AlbumImageGridActivity.class);
									// Opens the album grid in picture-selection mode; its result
									// returns the chosen path under intent_images.
									intent.putExtra("intent_isselectpic", true);
									startActivityForResult(intent, 101);
								}

								@Override
								public void onDenied(List<String> permissions) {
								}
							});
					break;
				default:
					break;
				}
			}
		};
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Closes any popup left from the last tap before handling the result.
        if(popupWindow != null){
            popupWindow.dismiss();
        }
        // Only RESULT_OK is handled, so a cancelled camera, picker or crop leaves the avatar
        // unchanged.
        if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 101:
				if(intent!=null){
		        	 String path=intent.getStringExtra("intent_images");
		        	 Intent intentFilter = new Intent();
					 intentFilter.setClass(mContext, ImageFilterCropActivity.class);
					 intentFilter.putExtra("intent_path", path);
					 startActivityForResult(intentFilter,107);
				}
				break;
			// The path is built by string concatenation, so it matches the file the camera wrote
			// only if AppConfig.IMAGE_PATH ends with a separator.
			case 102:
				// 拍照
				String photo_path = AppConfig.IMAGE_PATH + photoFileName;
				Intent intentFilter = new Intent();
				intentFilter.setClass(mContext, ImageFilterCropActivity.class);
				intentFilter.putExtra("intent_path", photo_path);
				startActivityForResult(intentFilter,107);
				// Registers the new photo with the media scanner so gallery apps see it; this runs
				// after the crop screen is launched and does not wait for it.
				MediaScannerConnection.scanFile(mContext, new String[] { photo_path }, null, null);
				break;
			case 107:
				// Requires the crop screen to return its result Intent with intent_path set.
				String crop_path = intent.getStringExtra("intent_path");
				progressDialog = AppUtils.showProgressDialog(
								mContext,mContext.getResources().getString(R.string.editting), false);
						// The bitmap is kept in headBitmap so the completion handler can show it
						// only once the upload succeeds.
						headBitmap = BitmapUtils
								.decodeSampledBitmap(crop_path);
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						headBitmap.compress(CompressFormat.JPEG,
								AppUtils.getIntentPicPress(MyApplication
										.getInstance()
										.getApplicationContext()), baos);
						// The object key is a fresh nonce plus .jpg, and the upload token comes
						// from SignUtils.getSettingKey. The handler dismisses the progress dialog,
						// then either stores the key and enables submit, or shows the upload's
						// error text.
						uploadManager.put(baos.toByteArray(), SignUtils.generateNonce(0)+".jpg",
								SignUtils.getSettingKey(mContext),
								new UpCompletionHandler() {
									public void complete(String key,
											ResponseInfo info,
											JSONObject response) {
										Log.i("qiniu", key + ", " + info
												+ ", " + response);
										try {
											AppUtils.dismissDialog(
													progressDialog,
													Register9Activity.this);
										} catch (Exception e) {
											e.printStackTrace();
										}
										if (info.isOK()) {
											faceUrl=key;
											headImage.setImageBitmap(headBitmap);
											submitButton.setEnabled(true);
										} else {
											AppUtils.showToast(mContext, info.error);
										}
									}
								}, null);
				break;
			}
        }
    }
    
    private void submitRegister(){
		// One timestamp is both sent and passed to the token signer, so the two values agree.
		long timestamp = new Date().getTime();
		Map<String, String> param = new HashMap<String, String>();
		// The device id is used only in the token signature, not sent as a field of its own.
		String udid = OpenUdid.getOpenUdid();
		param.put("timestamp", timestamp + "");
		param.put("mobilephone", LoginActivity.sharedUserInfo.getMobilePhone());
		param.put("code", LoginActivity.sharedUserInfo.getCode());
		param.put("sex", LoginActivity.sharedUserInfo.getSex()+"");
		param.put("love", LoginActivity.sharedUserInfo.getLove());
		param.put("birthyear", LoginActivity.sharedUserInfo.getBirthYear()+"");
		param.put("birthmonth", LoginActivity.sharedUserInfo.getBirthMonth()+"");
		param.put("birthday", LoginActivity.sharedUserInfo.getBirthDay()+"");
		param.put("country", LoginActivity.sharedUserInfo.getCountry());
		param.put("province", LoginActivity.sharedUserInfo.getProvince());
		param.put("city", LoginActivity.sharedUserInfo.getCity());
		param.put("nickname", LoginActivity.sharedUserInfo.getNickName());
		param.put("hello", LoginActivity.sharedUserInfo.getHello());
		param.put("job", LoginActivity.sharedUserInfo.getJob());
		param.put("school", LoginActivity.sharedUserInfo.getSchool());
		param.put("income", LoginActivity.sharedUserInfo.getIncome());
		param.put("dating", LoginActivity.sharedUserInfo.getDating());
		param.put("want", LoginActivity.sharedUserInfo.getWant());
		param.put("height", LoginActivity.sharedUserInfo.getHeight());
		param.put("figure", LoginActivity.sharedUserInfo.getFigure());
		param.put("liveroom", LoginActivity.sharedUserInfo.getLiveroom());
		param.put("child", LoginActivity.sharedUserInfo.getChild());
		param.put("smoking", LoginActivity.sharedUserInfo.getSmoking());
		param.put("drinking", LoginActivity.sharedUserInfo.getDrinking());
		param.put("face", faceUrl);		
		// The intro goes through TextFilterUtil before sending; face and intro are the only values
		// not taken from sharedUserInfo.
		param.put("intro", TextFilterUtil.filterText(mContext,intro));
		param.put("token", SignUtils.buildSignWithUser(0, timestamp,LoginActivity.sharedUserInfo.getMobilePhone(),udid));
		HttpUtils.post(mContext, "DYRegister.ashx", param,new HttpCallback() {
			public void onStart(Request request) {
				super.onStart(request);
				// Reuses the progressDialog field that the upload flow also uses, so the dismiss
				// calls below close this dialog.
				progressDialog=AppUtils.showProgressDialogRes(mContext,R.string.being_registered, false);
			}
			
			public void onSuccess(String responseInfo) {
				try {
					AppUtils.dismissDialog(progressDialog,Register9Activity.this);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				String codeMsg = "";
				// -999 survives only when the response text is not valid JSON, since the exception
				// then skips optInt; that case gives a connection-error toast. A valid reply with
				// no code field gets optInt's default of 1 and counts as success.
				int code = -999;
				try {
					JSONObject jsonObject = new JSONObject(responseInfo);
					code = jsonObject.optInt("code", 1);
					codeMsg = jsonObject.optString("des");
					String result = jsonObject.optString("result");
					userInfo = JSON.parseObject(result, UserInfo.class);
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					// Positive codes start the chat login; zero or other negative codes show the
					// server's des text when it is present.
					if (code > 0) {
						loginChat(0);
					} else if (code == -999) {
						AppUtils.showToastRes(mContext,R.string.connct_error);
					}else{
						if(!TextUtils.isEmpty(codeMsg))
							AppUtils.showToast(mContext,codeMsg);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * step 0 is the first attempt and step 1 the single retry.
	 */
	private void loginChat(final int step){
		EMChatManager.getInstance().login(userInfo.getUserID()+"", userInfo.getUserSecret(), new EMCallBack(){
			public void onError(int arg0, String arg1) {
				// A first failure retries once. A second failure still completes registration, but
				// it saves the user with false instead of true and skips the nickname update.
				if(step==0){
					loginChat(1);
				}else{
					try {
						AppUtils.dismissDialog(progressDialog, Register9Activity.this);
					} catch (Exception e) {
						e.printStackTrace();
					}
					AppUtils.saveUserInfo(mContext, userInfo, false);
					mUserId=userInfo.getUserID();
					getUserUpdateStat("1");
					Intent intent = new Intent(mContext,MainTabActivity.class);
			        startActivity(intent);
			        setResult(RESULT_OK);
			        finish();
				}
			}

			public void onProgress(int arg0, String arg1) {
				
			}

			public void onSuccess() {
				try {
					AppUtils.dismissDialog(progressDialog, Register9Activity.this);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Saves the user and enters the main screen before updating the chat nickname; a
				// failure in that update is only logged.
				AppUtils.saveUserInfo(mContext, userInfo, true);
				mUserId=userInfo.getUserID();
				getUserUpdateStat("1");
				Intent intent = new Intent(mContext,MainTabActivity.class);
		        startActivity(intent);
		        setResult(RESULT_OK);
		        finish();
					try {
						EMChatManager.getInstance().updateCurrentUserNick(userInfo.getNickName());
					} catch (Exception e) {
						e.printStackTrace();
					}
			}});
	}
}
