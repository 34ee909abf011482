/*
 * Second registration step. The user picks a place through AdrTabActivity (request 106), which is
 * written into LoginActivity.sharedUserInfo and enables the next button. The next button opens the
 * third step that matches the sex already stored there (request 103). When that later chain
 * reports RESULT_OK, registration is over, so this screen passes RESULT_OK back and finishes too.
 * The button stays disabled until a place arrives, so a place must be chosen before going on.
 */
package com.tortelix.douyue.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.tortelix.douyue.R;

/**
 * 注册第二个界面，选择所在地区，然后按性别进入第三个界面
 * 
 */
public class Register2Activity extends BaseSimpleActivity {

	// 地区文本框，点击选择地区
	private TextView adrText;
	// 下一步按钮
	private TextView nextButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register2);
		this.initViews();
		this.initListeners();
	}

	/**
	 * 初始化控件
	 */
	private void initViews() {
		toolbar_iv_left.setVisibility(View.VISIBLE);
		toolbar_tv_right.setVisibility(View.VISIBLE);
		// Step counter shown in the toolbar: this is step 2 of 9.
		toolbar_tv_right.setText("2/9");
		toolbar_tv_right.setTextColor(getResources().getColor(
				R.color.text_hint_color));
		adrText = (TextView) findViewById(R.id.tv_adr);
		// The layout starts it disabled; a chosen place enables it.
		nextButton = (TextView) findViewById(R.id.tv_next_step);
	}

	/**
	 * 初始化控件监听器
	 */
	private void initListeners() {
		toolbar_iv_left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Register2Activity.this.onBack();
			}
		});

		// 选择地区
		adrText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Request code 106 is matched in onActivityResult to read the chosen place.
				startActivityForResult(new Intent(mContext, AdrTabActivity.class), 106);
			}
		});

		// 下一步按钮：男性填工作和收入，女性填工作和学历
		nextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// RegisterSexActivity stores 1 for male and 0 for female.
				Intent intent = new Intent(mContext,
						LoginActivity.sharedUserInfo.getSex() == 1 ? Register3ForManActivity.class
								: Register3ForWomanActivity.class);
				// Request code 103 lets onActivityResult recognise that the rest of the
				// registration finished.
				startActivityForResult(intent, 103);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker returns no RESULT_OK, so the stored place and the disabled button
		// stay as they were.
		if (resultCode == RESULT_OK && requestCode == 106 && data != null) {
			String province = data.getStringExtra("intent_province");
			String city = data.getStringExtra("intent_city");
			// The label shows the city as received, so a province-only place reads as "P " for
			// province "P".
			adrText.setText(province + " " + city);
			// As in EditMyInfoActivity, a place without cities is stored with the province as its
			// city.
			if (TextUtils.isEmpty(city))
				city = province;
			LoginActivity.sharedUserInfo.setCountry(data.getStringExtra("intent_country"));
			LoginActivity.sharedUserInfo.setProvince(province);
			LoginActivity.sharedUserInfo.setCity(city);
			nextButton.setEnabled(true);
		}
		// 如果注册成功，重新设置该RESULT_OK并finish，表示一整个注册流程都结束了
		if (resultCode == RESULT_OK && requestCode == 103) {
			this.setResult(RESULT_OK);
			this.finish();
		}
	}
}
