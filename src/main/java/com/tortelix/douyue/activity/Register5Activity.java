/*
 * Collects a free-text dating condition and one of six dating strictness levels for the fifth
 * step, then stores them in the shared user info before opening step six. The six option views act
 * as a single-choice group: a tap marks that view selected, clears the others and records its text
 * in selectedWant, which starts as the first option so a value is always set. The condition text
 * is capped at 80 characters with a live counter. A RESULT_OK for request 103 from later steps is
 * passed back up and closes this screen.
 */
package com.tortelix.douyue.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tortelix.douyue.R;
import com.tortelix.douyue.util.AppUtils;
import com.tortelix.douyue.util.TextFilterUtil;

/**
 * 注册的第5个界面 - 约会严格程度等级
 *
 */
@SuppressLint("NewApi")
public class Register5Activity extends BaseSimpleActivity {
	
	// 背景容器
	private LinearLayout panel;
	// 约会条件输入框
	private EditText datingEdit;
	// 约会程度等级的文本显示框
	private TextView[] wantViews;
	// 约会程度等级的文本选项
	private String[] wantOptions;
	// 被选择的约会等级
	private String selectedWant;
	// 字数提示文本框
	private TextView wordCountView;
	// 下一步按钮
	private TextView nextButton;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register5);
		this.initViews();
		this.initListeners();
	}

	/**
	 * 初始化控件
	 */
	private void initViews() {
		// Loaded first because the option views below take their labels from this array.
		wantOptions = getResources().getStringArray(R.array.want);
		toolbar_iv_left.setVisibility(View.VISIBLE);
		toolbar_tv_right.setVisibility(View.VISIBLE);
		toolbar_tv_right.setText("5/9");
		toolbar_tv_right.setTextColor(getResources().getColor(
				R.color.text_hint_color));
		wantViews = new TextView[] {(TextView) findViewById(R.id.tv_want1),
									(TextView) findViewById(R.id.tv_want2),
									(TextView) findViewById(R.id.tv_want3),
									(TextView) findViewById(R.id.tv_want4),
									(TextView) findViewById(R.id.tv_want5),
									(TextView) findViewById(R.id.tv_want6)};
		// Preselecting the first option together with selectedWant means a value is stored even if
		// the user never taps an option.
		wantViews[0].setSelected(true);
		selectedWant = wantOptions[0];
		// Each of the six views reads wantOptions[i], so the want array needs at least six
		// entries.
		for (int i = 0; i < wantViews.length; ++i) {
			wantViews[i].setText(wantOptions[i]);
		}
		panel = (LinearLayout) findViewById(R.id.ll_register5_panel);			// 背景容器
		wordCountView = (TextView) findViewById(R.id.tv_word_length);			// 字数提示文本框
		datingEdit = (EditText) findViewById(R.id.et_dating);					// 约会条件输入框
		nextButton = (TextView) findViewById(R.id.tv_next_step);				// 下一步按钮
		
		// The counter starts at zero here; from then on only the condition watcher updates it.
		wordCountView.setText("0/80");
	}

	
	/**
	 * 初始化控件监听器
	 */
	private void initListeners() {
		// 设置左上角的返回按钮监听器
		toolbar_iv_left.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Register5Activity.this.onBack();
			}
		});
		
		// 背景容器的监听器，点击背景键盘消失
		panel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AppUtils.hideKeyboard(mContext);
			}
		});
		
		// 约会条件输入框的文本监听器
		datingEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String content = s.toString();
				int length = content.length();
				// Same rule as the greeting field: the count chars just inserted are removed. The
				// setText below retriggers this method, but at a length of 80 or less it does
				// nothing more.
				if (length > 80) {
					// 如果输入的字符串大于80，则去掉本次输入的字符
					content = content.substring(0, start) + content.substring(start + count);
					datingEdit.setText(content);
					// The cursor goes to the end of the text, not back to where the rejected
					// insertion was.
					datingEdit.setSelection(content.length());			// 光标到最后
				}
				// Shows the length after any trim, so it reads at most 80 once the text is back
				// within the limit.
				wordCountView.setText(content.length() + "/80");
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		// 设置约会等级选项的监听器
		for (int i = 0; i < wantViews.length; ++i) {
			// A final copy is needed so each anonymous listener captures its own index rather than
			// the loop variable.
			final int index = i;
			wantViews[index].setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					AppUtils.hideKeyboard(mContext);
					// The option text is recorded, not its index, and that text is what the next
					// step stores.
					selectedWant = wantOptions[index];
					// Clearing every other view keeps exactly one option marked selected, matching
					// selectedWant.
					for (int i = 0; i < wantViews.length; ++i) {
						if (index == i) {
							wantViews[i].setSelected(true);
						} else {
							wantViews[i].setSelected(false);
						}
					}
				}
			});
		}
		
		// 下一步按钮
		nextButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The keyboard is hidden before the next screen opens.
				AppUtils.hideKeyboard(mContext);
				// 注意调用TextFilter对约会条件进行过滤
				LoginActivity.sharedUserInfo.setDating(TextFilterUtil.filterText(
						mContext, datingEdit.getText().toString().trim()));
				LoginActivity.sharedUserInfo.setWant(selectedWant);
				Intent intent = new Intent(mContext, Register6Activity.class);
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
