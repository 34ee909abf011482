package com.tortelix.douyue.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.Glide;
import com.tortelix.douyue.R;
import com.tortelix.douyue.application.AppConfig;
import com.tortelix.douyue.bean.MyInfo;
import com.tortelix.douyue.util.AppUtils;
import com.tortelix.douyue.util.HttpCallback;
import com.tortelix.douyue.util.HttpUtils;
import com.tortelix.douyue.util.SignUtils;
import com.tortelix.douyue.util.TextFilterUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MyInfoActivity extends BaseActivity {
	
	private LinearLayout userPanel;
	private RelativeLayout memberCenter;
	private RelativeLayout authentication;
	private RelativeLayout settingItem;
	private RelativeLayout goldItem;
	private RelativeLayout dynamicItem;
	private ImageView headImage;
	private ImageView userEditIcon;
	private ImageView memberIcon;
	private ImageView authenticationIcon;
	private ImageView advPic;
	private TextView nicknameText;
	private TextView vipEndText;
	private TextView goldText;
	private TextView authenticationTip;
	private MyInfo myInfo = new MyInfo();
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myinfo);
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) rl_toolbar_panel.getLayoutParams();
			params.topMargin = AppUtils.getStatusBarHeight(this);
		}
		
		initViews();
		setClickListeners();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		loadMyInfo();
	}
	
	private void initViews() {
		userPanel = (LinearLayout) findViewById(R.id.ll_user_panel);
		memberCenter = (RelativeLayout) findViewById(R.id.rl_member_center);
		authentication = (RelativeLayout) findViewById(R.id.rl_authentication);
		goldItem = (RelativeLayout) findViewById(R.id.rl_gold);
		dynamicItem = (RelativeLayout) findViewById(R.id.rl_dynamic);
		settingItem = (RelativeLayout) findViewById(R.id.rl_setting);
		headImage = (ImageView) findViewById(R.id.iv_head);
		userEditIcon = (ImageView) findViewById(R.id.iv_user_edit);
		memberIcon = (ImageView) findViewById(R.id.iv_member);
		authenticationIcon = (ImageView) findViewById(R.id.iv_authentication);
		advPic = (ImageView) findViewById(R.id.iv_adv_pic);
		nicknameText = (TextView) findViewById(R.id.tv_nickname);
		vipEndText = (TextView) findViewById(R.id.tv_uservip_end);
		goldText = (TextView) findViewById(R.id.tv_gold);
		authenticationTip = (TextView) findViewById(R.id.tv_authentication_tip);
		
		// 首次进入时提示填写联系方式
		if(mPreferences_userinfo.getBoolean(AppConfig.KEY_SHOW_CONTACT_TIP, true)){
			mPreferences_userinfo.edit().putBoolean(AppConfig.KEY_SHOW_CONTACT_TIP, false).commit();
			showContactDialog();
		}
	}
	
	private void setClickListeners() {
		userPanel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, EditMyInfoActivity.class);
				startActivity(intent);
			}
		});
		
		headImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, UserInfoActivity.class);
				intent.putExtra("intent_pesonid", mUserId);
				startActivity(intent);
			}
		});
		
		memberCenter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, VipCenterActivity.class);
				startActivity(intent);
			}
		});
		
		authentication.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, VideoCertificateActivity.class);
				startActivity(intent);
			}
		});
		
		goldItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, GoldCenterActivity.class);
				startActivity(intent);
			}
		});
		
		dynamicItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, UserDynamicActivity.class);
				intent.putExtra("intent_pesonid", mUserId);
				startActivity(intent);
			}
		});
		
		settingItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, SettingActivity.class);
				startActivity(intent);
			}
		});
	}
	
	private void loadMyInfo() {
		long timestamp = new Date().getTime();
		
		Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("userid", "" + mUserId);
		paramMap.put("timestamp", "" + timestamp);
		paramMap.put("token", SignUtils.buildSignWithUser(mUserId, timestamp));
		
		HttpUtils.post(mContext, "DYGetMeCount.ashx", paramMap, new HttpCallback() {
			@Override
			public void onSuccess(String response) {
				int code = -999;
				try {
					JSONObject result = new JSONObject(response);
					code = result.optInt("code", 1);
					myInfo = JSON.parseObject(result.optString("result"), MyInfo.class);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (code > 0) {
					try {
						Glide.with(mContext).load(myInfo.getFace()).asBitmap().centerCrop().dontAnimate().placeholder(R.drawable.user_face).into(headImage);
						nicknameText.setText(TextFilterUtil.filterText(mContext, nicknameText, myInfo.getNickName()));
						
						if (myInfo.getUserVip() == 1) {
							memberIcon.setImageResource(R.drawable.ico_member_vip);
						} else {
							memberIcon.setImageResource(R.drawable.ico_member_normal);
						}
						vipEndText.setText(myInfo.getUserVipEnd());
						
						if (myInfo.getVID() == 1) {
							authenticationIcon.setImageResource(R.drawable.ico_autor);
							authenticationTip.setText(R.string.has_authentication);
						} else {
							authenticationIcon.setImageResource(R.drawable.ico_no_autor);
							authenticationTip.setText("");
						}
						
						if (myInfo.getUserVip() < 1 && !TextUtils.isEmpty(myInfo.getPic())) {
							if (advPic.getVisibility() == View.GONE) {
								Glide.with(mContext).load(myInfo.getPic()).asBitmap().centerCrop().dontAnimate().into(advPic);
								advPic.setVisibility(View.VISIBLE);
								advPic.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										Intent intent = new Intent(mContext, WebViewActivity.class);
										intent.putExtra("intent_url", myInfo.getUrl());
										startActivity(intent);
									}
								});
							}
						} else {
							advPic.setVisibility(View.GONE);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
	
	private void showContactDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.dialog_translucent);
		View view = LayoutInflater.from(mContext).inflate(R.layout.view_dlg_common, null);
		builder.setView(view);
		builder.setCancelable(false);
		final Dialog dialog = builder.create();
		
		final TextView titleView = (TextView) view.findViewById(R.id.tv_title);
		final TextView contentView = (TextView) view.findViewById(R.id.tv_content);
		final TextView confirmView = (TextView) view.findViewById(R.id.tv_confirm1);
		final TextView cancelView = (TextView) view.findViewById(R.id.tv_confirm2);
		
		titleView.setText(R.string.str_add_contact_way);
		contentView.setText(R.string.str_dlg_contact_way_content);
		confirmView.setText(R.string.str_to_fill_in);
		cancelView.setText(R.string.cancel);
		
		confirmView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				Intent intent = new Intent(mContext, ContactInfoActivity.class);
				intent.putExtra("intent_phone", myInfo.getPhone());
				intent.putExtra("intent_wx", myInfo.getWeChat());
				intent.putExtra("intent_qq", myInfo.getQQ());
				intent.putExtra("intent_douyin", myInfo.getDouYin());
				startActivity(intent);
			}
		});
		
		cancelView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		dialog.show();
	}
}
