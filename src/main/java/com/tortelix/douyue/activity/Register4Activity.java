/*
 * Collects a nickname and a greeting line for the fourth registration step, filters both and
 * stores them in the shared user info before opening step five. The next button's enabled state
 * follows the nickname field, switching on only while its trimmed text is non-empty. The greeting
 * field is capped at 80 characters by removing any insertion that would push it past the limit,
 * and a counter shows the current length. A RESULT_OK for request 103 from later steps is passed
 * back up and closes this screen.
 */
package com.tortelix.douyue.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tortelix.douyue.R;
import com.tortelix.douyue.util.AppUtils;
import com.tortelix.douyue.util.TextFilterUtil;

/**
 * 注册的第4个界面 - 昵称和经典台词
 *
 */
@SuppressLint("NewApi")
public class Register4Activity extends BaseSimpleActivity {
	
	// 背景容器
	private LinearLayout panel;
	// 输入昵称输入框
	private EditText nicknameEdit;
	// 经典台词输入框
	private EditText helloEdit;
	// 字数提示文本框
	private TextView wordCountView;
	// 下一步按钮
	private TextView nextButton;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register4);
		this.initViews();
		this.initListeners();
	}
	
	
	/**
	 * 初始化控件
	 */
	private void initViews() {
		toolbar_iv_left.setVisibility(View.VISIBLE);			// 显示左上角的返回按钮
		toolbar_tv_right.setVisibility(View.VISIBLE);			// 显示右上角的信息文本框
		toolbar_tv_right.setText("4/9");
		toolbar_tv_right.setTextColor(getResources().getColor(
				R.color.text_hint_color));
		panel = (LinearLayout) findViewById(R.id.ll_register4_panel);			// 背景容器
		nicknameEdit = (EditText) findViewById(R.id.et_nickname);				// 输入昵称输入框
		helloEdit = (EditText) findViewById(R.id.et_hello);						// 经典台词输入框
		wordCountView = (TextView) findViewById(R.id.tv_word_length);			// 字数提示文本框
		nextButton = (TextView) findViewById(R.id.tv_next_step);				// 下一步按钮
		
		// The counter starts at zero here; from then on only the greeting watcher updates it.
		wordCountView.setText("0/80");				// 默认字数为0
	}

	
	/**
	 * 初始化控件监听器
	 */
	private void initListeners() {
		// 左上角的返回按钮监听器
		toolbar_iv_left.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Register4Activity.this.onBack();
			}
		});
		
		// 背景容器的监听器，点击背景键盘消失
		panel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AppUtils.hideKeyboard(mContext);
			}
		});
		
		// 昵称输入框的文本监听器
		nicknameEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				// The text is trimmed first, so a nickname of only spaces keeps the button
				// disabled.
				if (!TextUtils.isEmpty(nicknameEdit.getText().toString().trim())) {
					nextButton.setEnabled(true);
				} else {
					nextButton.setEnabled(false);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}
			
			@Override
			public void afterTextChanged(Editable arg0) {
			}
		});

		// 经典台词输入框的文本监听器
		helloEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String content = s.toString();
				int length = content.length();
				// Length is counted in UTF-16 chars. For example, 78 chars and a 5-char paste
				// give 83 chars, and dropping the paste where it went in keeps the 78.
				if (length > 80) {
					// 如果输入的字符串长度大于80，则去掉本次输入的字符
					content = content.substring(0, start) + content.substring(start + count);
					// setText fires this watcher again; the trimmed text is no longer than it was
					// before the edit, so that second call skips this branch and only refreshes
					// the counter.
					helloEdit.setText(content);
					// The cursor goes to the end of the text, not back to where the rejected
					// insertion was.
					helloEdit.setSelection(content.length());		// 移动光标到最后
				}
				// Shows the length after any trim, so it reads at most 80 once the text is back
				// within the limit.
				wordCountView.setText(content.length() + "/80");
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable editable) {
			}
		});
		
		// 下一步按钮的监听器
		nextButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// 注意调用TextFilter对昵称和经典台词进行过滤
				LoginActivity.sharedUserInfo.setNickName(TextFilterUtil.filterText(
						mContext, nicknameEdit.getText().toString().trim()));
				// The greeting may be empty here; only the nickname gates the button.
				LoginActivity.sharedUserInfo.setHello(TextFilterUtil.filterText(
						mContext, helloEdit.getText().toString().trim()));
				Intent intent = new Intent(mContext, Register5Activity.class);
				// 103 is the request code that onActivityResult checks to end the whole flow.
				startActivityForResult(intent, 103);
			}
		});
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
