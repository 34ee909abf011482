/*
 * Collects a body figure from seven single-choice options and a height from a wheel for the sixth
 * step, then stores both in the shared user info before opening step seven. Tapping a figure view
 * marks it selected, clears the others and records its text in selectedFigure, which starts as the
 * first option. The height wheel spans 140 to 200 and its index is turned back into a height by
 * adding minHeight. A RESULT_OK for request 103 from later steps is passed back up and closes this
 * screen.
 */
package com.tortelix.douyue.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.tortelix.douyue.R;
import com.tortelix.douyue.view.wheel.WheelView;
import com.tortelix.douyue.view.wheel.adapter.NumericWheelAdapter;

/**
 * 注册的第6个界面 - 选择身材体型和身高
 *
 */
@SuppressLint("NewApi")
public class Register6Activity extends BaseSimpleActivity {
	
	// 最低身高
	private static int minHeight = 140;
	// 最高身高
	private static int maxHeight = 200;
	// 体型的显示文本框
	private TextView[] figureViews;
	// 体型的文本选项
	private String[] figureOptions;
	// 被选中的体型
	private String selectedFigure;
	// 身高轮
	private WheelView heightWheel;
	// 下一步按钮
	private TextView nextButton;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register6);
		this.initViews();
		this.initListeners();
		// initHeightWheel runs after initListeners; the next-step handler reads the wheel only at
		// click time.
		this.initHeightWheel();
	}
	
	/**
	 * 初始化控件
	 */
	private void initViews() {
		figureOptions = getResources().getStringArray(R.array.figure);
		toolbar_iv_left.setVisibility(View.VISIBLE);
		toolbar_tv_right.setVisibility(View.VISIBLE);
		toolbar_tv_right.setText("6/9");
		toolbar_tv_right.setTextColor(getResources().getColor(
				R.color.text_hint_color));
		figureViews = new TextView[] {(TextView) findViewById(R.id.tv_figure1),
									  (TextView) findViewById(R.id.tv_figure2),
									  (TextView) findViewById(R.id.tv_figure3),
									  (TextView) findViewById(R.id.tv_figure4),
									  (TextView) findViewById(R.id.tv_figure5),
									  (TextView) findViewById(R.id.tv_figure6),
									  (TextView) findViewById(R.id.tv_figure7)};
		// Preselecting the first figure together with selectedFigure means a value is stored even
		// if the user never taps one.
		figureViews[0].setSelected(true);
		selectedFigure = figureOptions[0];
		// Each of the seven views reads figureOptions[i], so the figure array needs at least seven
		// entries.
		for (int i = 0; i < figureViews.length; ++i) {
			figureViews[i].setText(figureOptions[i]);
		}
		heightWheel = (WheelView) findViewById(R.id.wv_height);
		nextButton = (TextView) findViewById(R.id.tv_next_step);
	}
	
	
	/**
	 * 初始化监听器
	 */
	private void initListeners() {
		// 左上角的返回按钮
		toolbar_iv_left.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Register6Activity.this.onBack();
			}
		});
		
		// 设置体型选择文本的监听器
		for (int i = 0; i < figureViews.length; ++i) {
			// A final copy is needed so each anonymous listener captures its own index rather than
			// the loop variable.
			final int index = i;
			figureViews[index].setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					selectedFigure = figureOptions[index];
					// Clearing every other view keeps exactly one figure marked selected, matching
					// selectedFigure.
					for (int i = 0; i < figureViews.length; ++i) {
						if (index == i) {
							figureViews[i].setSelected(true);
						} else {
							figureViews[i].setSelected(false);
						}
					}
				}
			});
		}
		
		// 下一步按钮的监听器
		nextButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				LoginActivity.sharedUserInfo.setFigure(selectedFigure);
				// The two ints are added before the string is joined, so index 30 gives 30 + 140 =
				// 170 and stores "170", not "30140".
				LoginActivity.sharedUserInfo.setHeight(heightWheel.getCurrentItem() + minHeight + "");
				Intent intent = new Intent(mContext, Register7Activity.class);
				// 103 is the request code that onActivityResult checks to end the whole flow.
				startActivityForResult(intent, 103);
			}
		});
	}
	
	/**
	 * 初始化身高轮
	 */
	private void initHeightWheel() {
		NumericWheelAdapter wheelAdapter = new NumericWheelAdapter(
				mContext, minHeight, maxHeight);
		wheelAdapter.setLabel(getResources().getString(R.string.str_height_unit));
		heightWheel.setViewAdapter(wheelAdapter);
		// The wheel has 61 items, indices 0 to 60; index 170 - 140 = 30 shows 170.
		heightWheel.setCurrentItem(170 - minHeight);	// 默认身高170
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
