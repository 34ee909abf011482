/*
 * Lets the user pick a birth date on three wheels and stores it in the shared user info before
 * opening the second registration step. onCreate first narrows the static year range to between 60
 * and 18 years before the current year, then builds the views and wheels, so the year adapter and
 * every index-to-year conversion read the updated range. Each change on the year or month wheel
 * rebuilds the day wheel so it holds only the days of the chosen month. When a later step returns
 * RESULT_OK for request 103, this screen passes RESULT_OK up and finishes.
 */
package com.tortelix.douyue.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.tortelix.douyue.R;
import com.tortelix.douyue.view.wheel.WheelChangedListener;
import com.tortelix.douyue.view.wheel.WheelView;
import com.tortelix.douyue.view.wheel.adapter.NumericWheelAdapter;

import java.util.Calendar;

/**
 * 注册第一个界面，选择生日
 * 
 */
public class Register1Activity extends BaseSimpleActivity {

	// 最小年份
	private static int minYear = 1950;
	// 最大年份
	private static int maxYear = 2050;
	
	/**
	 * Item index i on this wheel stands for year minYear + i; the next-step handler and
	 * updateDayWheel both convert with that offset.
	 */
	private WheelView yearWheel;
	private WheelView monthWheel;
	private WheelView dayWheel;
	// 下一步按钮
	private TextView nextButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register1);
		// These static fields are overwritten on each creation and must be set before initViews,
		// because initWheels and the listeners read them. With current year Y the wheel runs from
		// Y-60 to Y-18, which is 43 items.
		maxYear = Calendar.getInstance().get(Calendar.YEAR) - 18;
		minYear = Calendar.getInstance().get(Calendar.YEAR) - 60;
		
		this.initViews();
		this.initListeners();
	}

	
	/**
	 * 初始化控件
	 */
	private void initViews() {
		toolbar_iv_left.setVisibility(View.VISIBLE);
		toolbar_tv_right.setVisibility(View.VISIBLE);
		toolbar_tv_right.setText("1/9");
		toolbar_tv_right.setTextColor(getResources().getColor(
				R.color.text_hint_color));
		yearWheel = (WheelView) findViewById(R.id.wv_birthday_year);
		monthWheel = (WheelView) findViewById(R.id.wv_birthday_month);
		dayWheel = (WheelView) findViewById(R.id.wv_birthday_day);
		nextButton = (TextView) findViewById(R.id.tv_next_step);
		this.initWheels();
	}
	
	
	/**
	 * 初始化控件监听器
	 */
	private void initListeners() {
		// 左上角返回按钮点击监听器
		toolbar_iv_left.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Register1Activity.this.onBack();
			}
		});
		
		// 下一步按钮
		nextButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The month and day wheels are zero-based, hence the +1; the year index is shifted
				// by minYear instead.
				LoginActivity.sharedUserInfo.setBirthYear(yearWheel.getCurrentItem() + minYear);
				LoginActivity.sharedUserInfo.setBirthMonth(monthWheel.getCurrentItem() + 1);
				LoginActivity.sharedUserInfo.setBirthDay(dayWheel.getCurrentItem() + 1);
				Intent intent = new Intent(mContext, Register2Activity.class);
				// 103 is the request code that onActivityResult checks to end the whole flow.
				startActivityForResult(intent, 103);
			}
		});
	}
	
	/**
	 * 初始化生日选轮
	 */
	private void initWheels() {
		// 年份滚轮
		NumericWheelAdapter wheelAdapter = new NumericWheelAdapter(
				mContext, minYear, maxYear);
		wheelAdapter.setLabel(getResources().getString(R.string.str_year));
		yearWheel.setViewAdapter(wheelAdapter);
		// The index is Y - (Y-60) - 20 = 40, which is year Y-20 and lies inside the 0 to 42 range.
		yearWheel.setCurrentItem(Calendar.getInstance().get(Calendar.YEAR) - minYear - 20); // 设置默认的年，比今年小20岁
		yearWheel.addChangingListener(wheelChangedListener);

		// 月份滚轮
		wheelAdapter = new NumericWheelAdapter(mContext, 1, 12);
		wheelAdapter.setLabel(getResources().getString(R.string.str_month));
		monthWheel.setViewAdapter(wheelAdapter);
		// Calendar.MONTH is zero-based, so it can be used as the month wheel index directly.
		monthWheel.setCurrentItem(Calendar.getInstance().get(Calendar.MONTH));
		monthWheel.addChangingListener(wheelChangedListener);

		// 日期的滚轮
		wheelAdapter = new NumericWheelAdapter(mContext, 1, 31);
		wheelAdapter.setLabel(getResources().getString(R.string.str_day));
		dayWheel.setViewAdapter(wheelAdapter);
		// The day wheel has no changing listener, and at this point it still has 31 items, so the
		// next call cuts it to the real month length.
		dayWheel.setCurrentItem(Calendar.getInstance().get(Calendar.DAY_OF_MONTH) - 1);
		this.updateDayWheel();
	}

	/**
	 * Shared by the year and month wheels; it ignores the old and new values and recomputes from
	 * the wheels' current items.
	 */
	private WheelChangedListener wheelChangedListener = new WheelChangedListener() {
		
		@Override
		public void onChanged(WheelView wheel, int oldValue, int newValue) {
			Register1Activity.this.updateDayWheel();
		}
	};

	/**
	 * 更新天的滚轮
	 */
	private void updateDayWheel() {
		Calendar calendar = Calendar.getInstance();
		// Day 1, so today's 29th to 31st can't roll the month picked into the next one.
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		calendar.set(Calendar.YEAR, minYear + yearWheel.getCurrentItem());
		calendar.set(Calendar.MONTH, monthWheel.getCurrentItem());
		// getActualMaximum counts leap years: month index 1 in a leap year gives 29, otherwise 28.
		int maxDay = calendar.getActualMaximum(Calendar.DATE);
		NumericWheelAdapter wheelAdapter = new NumericWheelAdapter(mContext, 1, maxDay);
		wheelAdapter.setLabel(getResources().getString(R.string.str_day));
		dayWheel.setViewAdapter(wheelAdapter);
		// Keeps the chosen day when it still exists, else clamps it: day index 30 (the 31st) with
		// a 29-day month becomes day 29, index 28.
		int currentDay = Math.min(maxDay, dayWheel.getCurrentItem() + 1);
		dayWheel.setCurrentItem(currentDay - 1, true);
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results from other request codes, or without RESULT_OK, leave this screen open.
		if (resultCode == RESULT_OK && requestCode == 103) {
			// 如果注册成功，重新设置该RESULT_OK并finish，表示一整个注册流程都结束了
			this.setResult(RESULT_OK);
			this.finish();
		}
	}
}
