/*
 * Collects a job text and an education level for the female third registration step and stores
 * both in the shared user info before opening step four. The wheel is filled from the education
 * string array, and the next-step handler indexes that same array with the wheel's current item,
 * so the stored school value is the option text shown. Clicks on the background and on the wheel
 * hide the keyboard. A RESULT_OK for request 103 from later steps is passed back up and closes
 * this screen.
 */
package com.tortelix.douyue.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tortelix.douyue.R;
import com.tortelix.douyue.util.AppUtils;
import com.tortelix.douyue.util.TextFilterUtil;
import com.tortelix.douyue.view.wheel.WheelView;
import com.tortelix.douyue.view.wheel.adapter.ArrayWheelAdapter;

/**
 * 注册的第3个界面 - 女性的工作和教育水平
 *
 */
@SuppressLint("NewApi")
public class Register3ForWomanActivity extends BaseSimpleActivity {

	// 背景容器
	private LinearLayout panel;
	// 工作输入框
	private EditText jobEdit;
	// 教育水平选择轮
	private WheelView educationWheel;
	// 下一步按钮
	private TextView nextButton;

	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register3_woman);
		this.initViews();
		this.initListeners();
		// initWheels runs after initListeners; both only need the views that initViews has found.
		this.initWheels();
	}
	
	/**
	 * 初始化控件
	 */
	private void initViews() {
		toolbar_iv_left.setVisibility(View.VISIBLE);			// 显示左上角的返回按钮
		toolbar_tv_right.setVisibility(View.VISIBLE);			// 显示右上角的信息文本框
		toolbar_tv_right.setText("3/9");
		toolbar_tv_right.setTextColor(getResources().getColor(
				R.color.text_hint_color));
		panel = (LinearLayout) findViewById(R.id.ll_register3_panel);		// 背景容器
		jobEdit = (EditText) findViewById(R.id.et_job);						// 工作输入框
		educationWheel = (WheelView) findViewById(R.id.wv_education);		// 教育水平选择轮
		nextButton = (TextView) findViewById(R.id.tv_next_step);			// 下一步按钮
	}

	
	/**
	 * 初始化控件监听器
	 */
	private void initListeners() {
		// 设置左上角的返回按钮监听器
		toolbar_iv_left.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Register3ForWomanActivity.this.onBack();
			}
		});
		
		// 点击背景键盘消失
		panel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AppUtils.hideKeyboard(mContext);
			}
		});
		
		// 点击教育水平选择轮，键盘消失
		educationWheel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// This runs from a click listener, so it fires only when the wheel reports a
				// click, not on every touch.
				AppUtils.hideKeyboard(mContext);
			}
		});
		
		// 点击下一步按钮的监听器
		nextButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// 注意调用TextFilter对工作单位进行过滤
				LoginActivity.sharedUserInfo.setJob(TextFilterUtil.filterText(
						mContext, jobEdit.getText().toString().trim()));
				// The education text is stored under the school field; the wheel index picks it
				// from the same array used to fill the wheel.
				LoginActivity.sharedUserInfo.setSchool(getResources()
						.getStringArray(R.array.education)[educationWheel.getCurrentItem()]);
				Intent intent = new Intent(mContext, Register4Activity.class);
				// 103 is the request code that onActivityResult checks to end the whole flow.
				startActivityForResult(intent, 103);
			}
		});
	}

	/**
     * 初始化教育水平选择轮的内容
     */
    private void initWheels() {
    	String[] educations = getResources().getStringArray(R.array.education);
    	educationWheel.setViewAdapter(new ArrayWheelAdapter<String>(
    			mContext, educations));
    	// Index 5 selects the sixth education option, so the array needs at least six entries.
    	educationWheel.setCurrentItem(5);		// 设置默认
    }
    
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other result leaves this screen open for further edits.
		if (resultCode == RESULT_OK && requestCode == 103) {
			// 如果注册成功，重新设置该RESULT_OK并finish，表示一整个注册流程都结束了
			this.setResult(RESULT_OK);
			this.finish();
		}
	}
}
