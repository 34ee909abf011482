/*
 * Runs one phone-and-SMS-code screen in three modes chosen by the caller: register (0), log in (1)
 * or change phone number (2). The phone field inserts display spaces as the user types, and the
 * action button is enabled only while both the phone and code fields hold text. The get-code
 * button posts a signed request and starts a countdown. The action button sends the phone and code
 * to the endpoint for the current mode. Server codes -4 and -5 make register and login switch into
 * each other and resend. A successful login then signs into the chat server before opening the
 * main tab, while a successful registration moves to the next screen. Each success ends with
 * RESULT_OK.
 */
package com.tortelix.douyue.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.tortelix.douyue.R;
import com.tortelix.douyue.bean.UpdateStateInfo;
import com.tortelix.douyue.bean.UserInfo;
import com.tortelix.douyue.openudid.OpenUdid;
import com.tortelix.douyue.util.AppUtils;
import com.tortelix.douyue.util.CountdownTimer;
import com.tortelix.douyue.util.HttpCallback;
import com.tortelix.douyue.util.HttpUtils;
import com.tortelix.douyue.util.SignUtils;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.exceptions.EaseMobException;
import com.lzy.okgo.request.Request;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**登录注册修改手机号码
 */
public class LoginActivity extends BaseSimpleActivity{
	/**
	 * Static, so the phone and code that registerAccount stores here stay reachable after this
	 * activity finishes.
	 */
	public static UserInfo sharedUserInfo = new UserInfo();
	private EditText phoneInput,codeInput;
	private TextView getCodeButton,loginButton;
	private TextView privacyPolicyText;
	private LinearLayout privacyLayout;
	/**
	 * The phone number with its display spaces removed, and the trimmed code; the watchers and
	 * click handlers re-read both from the fields before each use.
	 */
	private String phoneNumber = "", verifyCode = "";
	private CountdownTimer smsCountDown;
	/**
	 * Seconds passed to the countdown after a code request succeeds; the get-code button stays
	 * disabled until the countdown finishes.
	 */
	private static long codeWaitSeconds = 30L;
	
	/**
	 * Read from the intent in onCreate; the server-response handlers flip it between 0 and 1 on
	 * codes -4 and -5, while mode 2 never changes.
	 */
	private int loginType = 0; //0注册 1登录 2修改手机号码
	/**
	 * Created only in loginWithCode's onStart; dismissed when that request fails or in the
	 * chat-server callbacks.
	 */
	private ProgressDialog progressDialog = null;
	
	/**
	 * Filled by loginWithCode from the response's result field and read by loginChatServer for the
	 * chat credentials.
	 */
	private UserInfo userInfo;
	/**
	 * Parsed by registerAccount and saved only when the registration code is positive.
	 */
	private UpdateStateInfo updateStateInfo;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		this.mContext = this;
		// With no matching extra the default 0 applies, so the screen opens in register mode.
		loginType = getIntent().getIntExtra("", 0);
		initViews();
		bindListeners();
	}
	private void initViews(){
		smsCountDown = new CountdownTimer();
		toolbar_iv_left.setVisibility(View.VISIBLE);
		phoneInput = (EditText) this.findViewById(R.id.et_phonenum);
		codeInput = (EditText) this.findViewById(R.id.et_code);
		getCodeButton = (TextView) this.findViewById(R.id.tv_get_code);
		privacyPolicyText = (TextView) this.findViewById(R.id.tv_privacy_policy);
		privacyLayout = (LinearLayout)this.findViewById(R.id.ll_privacy_policy); //注册时 显示“协议”
		loginButton = (TextView) this.findViewById(R.id.tv_login); //登录注册
		updateTitleByType();
	}
	
	//根据“登录 or 注册”动态改变按钮的显示文字
	private void updateTitleByType(){
		// Only mode 2 hides the privacy row; modes 0 and 1 leave it as laid out, and the runtime
		// flips never move into mode 2.
		if(loginType == 0){
			toolbar_title.setText(R.string.register);
			loginButton.setText(R.string.register);
		}else if(loginType == 1){
			toolbar_title.setText(R.string.login);
			loginButton.setText(R.string.login);
		}else if(loginType == 2){
			toolbar_title.setText(R.string.change_phonenum);
			loginButton.setText(R.string.submit);
			privacyLayout.setVisibility(View.GONE);
		}
	}
	
	private void bindListeners(){
		toolbar_iv_left.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBack();
			}
		});
		phoneInput.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				//手机号码前三位之后 和 第7位之后 自动空格处理
				if(count==1){
					if(s.length()==4){
						// setText replaces the whole text, so this watcher fires again with count
						// equal to the new length (5 or 10), which matches neither branch, so it
						// does not recurse.
						phoneInput.setText(s.subSequence(0, 3) + " " + s.charAt(3));
						phoneInput.setSelection(5);
					}
					if(s.length()==9){
						phoneInput.setText(s.subSequence(0, 8) + " " + s.charAt(8));
						phoneInput.setSelection(10);
					}
				}else if(count==0){
					if(s.length()==4){
						phoneInput.setText(s.subSequence(0, s.length()-1));
						phoneInput.setSelection(3);
					}
					if(s.length()==9){
						phoneInput.setText(s.subSequence(0, s.length()-1));
						phoneInput.setSelection(8);
					}
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				phoneNumber = phoneInput.getText().toString().replace(" ","").trim(); //去掉空格个
				verifyCode = codeInput.getText().toString().trim(); //前后去掉空格
				if(!TextUtils.isEmpty(phoneNumber)&&!TextUtils.isEmpty(verifyCode)){ //手机号码和验证码都不为空时 开启 “登录 或 注册”按钮
					loginButton.setEnabled(true);
				}else{
					loginButton.setEnabled(false);
				}
			}
		});
		// Repeats the phone watcher's afterTextChanged, so the button state follows edits in
		// either field.
		codeInput.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				phoneNumber = phoneInput.getText().toString().replace(" ","").trim();
				verifyCode = codeInput.getText().toString().trim();
				if(!TextUtils.isEmpty(phoneNumber)&&!TextUtils.isEmpty(verifyCode)){ //手机号码和验证码都不为空时 开启 “登录 或 注册”按钮
					loginButton.setEnabled(true);
				}else{
					loginButton.setEnabled(false);
				}
			}
		});
		//获取验证码
		getCodeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				phoneNumber = phoneInput.getText().toString().replace(" ","").trim();
				// Only emptiness is checked here; the server validates the length and format.
				if(TextUtils.isEmpty(phoneNumber)){
					AppUtils.showToastRes(mContext, R.string.input_phonenum);
				}else{
					codeInput.requestFocus();
					AppUtils.showKeyboard(codeInput);
					requestSmsCode(); 
				}
			}
		});
		//点击“登录 或 注册”
		loginButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				phoneNumber = phoneInput.getText().toString().replace(" ","").trim();
				verifyCode = codeInput.getText().toString().trim();
				if(loginType == 0){
					registerAccount();
				}else if(loginType == 1){
					loginWithCode();
				}else if(loginType == 2){
					changePhone();
				}
			}
		});
		//点击 协议条款
		privacyPolicyText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AppUtils.hideKeyboard(mContext);
				Intent intent = new Intent(mContext,WebViewActivity.class);
				String url = "http://site.example/m/protocol.html";
				intent.putExtra("intent_url", url);
				startActivity(intent);
			}
		});
		
		//获取验证码的间隔倒计时
		smsCountDown.setCountdownListener(new CountdownTimer.CountdownListener() {
			
			@Override
			public void onTick(final long millisUntilFinished) {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						getCodeButton.setText(getResources().getString(R.string.get_code_with_time, millisUntilFinished));
						getCodeButton.setEnabled(false);
					}
				});
			}
			
			@Override
			public void onFinish(long remainingSeconds) {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						getCodeButton.setText(getResources().getString(R.string.get_code));
						getCodeButton.setEnabled(true);
					}
				});
			}
		});
	}
	
	/*********************获取验证码*********************/
	private void requestSmsCode(){
		long timestamp = new Date().getTime();
		Map<String, String> params = new HashMap<String, String>();
		String openUdid = OpenUdid.getOpenUdid();
		params.put("timestamp", timestamp + "");
		params.put("mobilephone", phoneNumber);
		// Signed with user id 0, as in registerAccount and loginWithCode; changePhone signs with
		// mUserId instead.
		String token = SignUtils.buildSignWithUser(0, timestamp, phoneNumber, openUdid);
		params.put("token", token);
		// Tells the server which flow the code is for; after a -4/-5 flip the retried request
		// carries the new mode.
		params.put("otype", loginType + ""); //其他消息类型 0注册 1登录 2更改手机
		// Disabled while the request is in flight; a non-positive code re-enables it at once,
		// while a success leaves it to the countdown's onFinish.
		getCodeButton.setEnabled(false);
		HttpUtils.post(mContext, "DYSetMobileCode.ashx", params, new HttpCallback() {
			@Override
			public void onSuccess(String result) {
				// -999 survives only if the response cannot be parsed, so it is shown as a
				// connection error; a parsed response without a "code" key defaults to 1 and
				// counts as success.
				int code = -999;
				String des = "";
				try {
					JSONObject jObject = new JSONObject(result);
					code = jObject.optInt("code", 1);
					des = jObject.optString("des");
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					if(code>0){
						smsCountDown.startCountdown(codeWaitSeconds);
						if(!TextUtils.isEmpty(des)){
							AppUtils.showToast(mContext, des);
						}
					}else{
						getCodeButton.setEnabled(true);
						if(code == -999){
							AppUtils.showToastRes(mContext, R.string.connct_error);
						}else if((code == -4 || code == -5) && loginType != 2){ //在注册和登录之间自动切换
							if(loginType == 0){
								loginType = 1;
							}else if(loginType == 1){
								loginType = 0;
							}
							updateTitleByType();
							requestSmsCode();
						}else{
							if(!TextUtils.isEmpty(des)){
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
	
	/*********************注册*********************/
	private void registerAccount(){
		long timestamp = new Date().getTime();
		Map<String, String> params = new HashMap<String, String>();
		String openUdid = OpenUdid.getOpenUdid();
		params.put("timestamp", timestamp + "");
		params.put("mobilephone", phoneNumber);
		String token = SignUtils.buildSignWithUser(0, timestamp, phoneNumber, openUdid);
		params.put("token", token);
		// The phone and code sent here are the values captured when the action button was clicked.
		params.put("code", verifyCode);
		HttpUtils.post(mContext, "DYValiCode.ashx", params, new HttpCallback() {
			@Override
			public void onStart(Request request) {
				super.onStart(request);
			}
			@Override
			public void onSuccess(String result) {
				int code = -999;
				String des = "";
				try {
					JSONObject jObject = new JSONObject(result);
					code = jObject.optInt("code", 1);
					des = jObject.optString("des");
					// Any parse failure here leaves code at -999 or leaves updateStateInfo from an
					// earlier response.
					updateStateInfo = JSON.parseObject(jObject.optString("result"), UpdateStateInfo.class);
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					if(code>0){
						AppUtils.saveUpdateState(mContext, updateStateInfo);
						// Saves the verified phone and code in the static sharedUserInfo before
						// moving to the sex and nickname step.
						sharedUserInfo.setMobilePhone(phoneNumber);
						sharedUserInfo.setCode(verifyCode);
						//进入性别和昵称
						Intent intent = new Intent(mContext,RegisterSexActivity.class);
						// Request code 103 is matched in onActivityResult, which closes this
						// screen when that step returns RESULT_OK.
						startActivityForResult(intent, 103);
					}else{
						if(code == -999){
							AppUtils.showToastRes(mContext, R.string.connct_error);
						}else if(code == -4 || code == -5){ //在注册和登录之间自动切换
							if(loginType == 0){
								loginType = 1;
								loginWithCode();
							}else if(loginType == 1){
								loginType = 0;
								registerAccount();
							}
							updateTitleByType();
						}else{
							if(!TextUtils.isEmpty(des)){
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
	
	/*********************修改手机号码*********************/
	private void changePhone(){
		long timestamp = new Date().getTime();
		Map<String, String> params = new HashMap<String, String>();
		String openUdid = OpenUdid.getOpenUdid();
		// Unlike the other requests, this one sends and signs with the logged-in user's id.
		params.put("userid", mUserId + "");
		params.put("timestamp", timestamp + "");
		params.put("mobilephone", phoneNumber);
		String token = SignUtils.buildSignWithUser(mUserId, timestamp, phoneNumber, openUdid);
		params.put("token", token);
		params.put("code", verifyCode);
		HttpUtils.post(mContext, "DYModMobile.ashx", params, new HttpCallback() {
			@Override
			public void onStart(Request request) {
				super.onStart(request);
			}
			@Override
			public void onSuccess(String result) {
				int code = -999;
				String des = "";
				try {
					JSONObject jObject = new JSONObject(result);
					code = jObject.optInt("code", 1);
					des = jObject.optString("des");
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					if(code>0){
						//更新手机号码
						mPreferences_userinfo.edit().putString("key_phone",phoneNumber).commit();
						setResult(RESULT_OK);
						finish();
					}else{
						if(code == -999){
							AppUtils.showToastRes(mContext, R.string.connct_error);
						}else{
							if(!TextUtils.isEmpty(des)){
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
	
	/*********************直接登录*********************/
	private void loginWithCode(){
		long timestamp = new Date().getTime();
		Map<String, String> params = new HashMap<String, String>();
		String openUdid = OpenUdid.getOpenUdid();
		params.put("timestamp", timestamp + "");
		params.put("mobilephone", phoneNumber);
		params.put("code", verifyCode);
		String token = SignUtils.buildSignWithUser(0, timestamp, phoneNumber, openUdid);
		params.put("token", token);
		HttpUtils.post(mContext, "DYValiUser.ashx", params, new HttpCallback() {
			@Override
			public void onStart(Request request) {
				super.onStart(request);
				// The dialog stays up through the chat-server login on success and is dismissed
				// only on failure here.
				progressDialog = AppUtils.showProgressDialogRes(mContext,R.string.being_login,false);
			}
			@Override
			public void onSuccess(String result) {
				int code = -999;
				String des = "";
				try {
					JSONObject jObject = new JSONObject(result);
					code = jObject.optInt("code", 1);
					des = jObject.optString("des");
					userInfo = JSON.parseObject(jObject.optString("result"), UserInfo.class);
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					if(code>0){
						// The progress dialog is left open; loginChatServer dismisses it in both
						// of its outcomes.
						loginChatServer(0);
					}else{
						try {
							AppUtils.dismissDialog(progressDialog,LoginActivity.this);
						} catch (Exception e) {
							e.printStackTrace();
						}
						if(code == -999){
							AppUtils.showToastRes(mContext, R.string.connct_error);
						}else if(code == -4 || code == -5){ //在注册和登录之间自动切换
							if(loginType == 0){
								loginType = 1;
								loginWithCode();
							}else if(loginType == 1){
								loginType = 0;
								registerAccount();
							}
							updateTitleByType();
						}else{
							if(!TextUtils.isEmpty(des)){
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
	
	/** 登录环信服务器*/
	private void loginChatServer(final int type){
		// type 0 marks the first attempt and 1 marks the single retry made from onError.
		EMChatManager.getInstance().login(userInfo.getUserID()+"", userInfo.getUserSecret(), new EMCallBack() {
			@Override
			public void onSuccess() {
				//登录成功
				try {
					AppUtils.dismissDialog(progressDialog, LoginActivity.this);
				} catch (Exception e) {
					e.printStackTrace();
				}
				//保存用户数据
				AppUtils.saveUserInfo(mContext, userInfo,true);
				mUserId = userInfo.getUserID();
				// mUserId is set just before this call, so the state request uses the newly
				// logged-in user.
				getUserUpdateStat("2");
				//得到聊天服务器用户名后更新服务用户名
				EMChatManager.getInstance().updateCurrentUserNick(userInfo.getNickName());
				//进入主页
				Intent intent = new Intent(mContext,MainTabActivity.class);
				startActivity(intent);
				setResult(RESULT_OK);
				// finish() does not stop this callback; the group and conversation loading below
				// still runs.
				finish();
				// ** manually load all local groups and conversations
				EMGroupManager.getInstance().loadAllGroups();
				EMChatManager.getInstance().loadAllConversations();
				
				// 处理群组
				try {
					// Fetching from the server can throw, for example without a network; the
					// exception is caught after the user has already moved to the main tab.
					List<EMGroup> groups = EMGroupManager.getInstance().getGroupsFromServer(); //可能无网络
					// 添加群组在环信数据库
					for (EMGroup group : groups) {
						// Each group is fetched again by its id and then created or updated in the
						// local store.
						EMGroupManager.getInstance().createOrUpdateLocalGroup(EMGroupManager.getInstance().getGroupFromServer(group.getGroupId()));
					}
				} catch (EaseMobException e1) {
					e1.printStackTrace();
				}
			}
			
			@Override
			public void onError(int code, String message) {
				// The first failure retries once with type 1; a second failure still logs the user
				// in locally and opens the main tab.
				if(type==0){
					loginChatServer(1);
				}else{
					try {
						AppUtils.dismissDialog(progressDialog, LoginActivity.this);
					} catch (Exception e) {
						e.printStackTrace();
					}
					//登录聊天服务器失败，依然进去，发消息会失败
					AppUtils.saveUserInfo(mContext, userInfo,false);
					mUserId = userInfo.getUserID();
					getUserUpdateStat("2");
					//进入主页
					Intent intent = new Intent(mContext,MainTabActivity.class);
					startActivity(intent);
					setResult(RESULT_OK);
					finish();
				}
			}
			
			@Override
			public void onProgress(int arg0, String arg1) {

			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request 103 (the registration step) is handled; passing RESULT_OK upward also lets
		// the screen that opened this one close itself.
		if(resultCode == RESULT_OK){ //登录成功后关闭当前界面
			if(requestCode == 103){ //性别和昵称
				setResult(RESULT_OK);
				finish();
			}
		}
	}
}
