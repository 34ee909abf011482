/*
 * Shows the images of a list of chat messages full screen in a swipeable pager, starting at a
 * given position. The messages and the start index come from the launching intent. A text
 * indicator in the form position/total follows the current page and appears only when there are at
 * least two messages.
 */
package com.tortelix.douyue.activity;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.tortelix.douyue.R;
import com.tortelix.douyue.adapter.ImagePagerAdapter;
import com.tortelix.douyue.view.viewpagerindicator.HackyViewPager;
import com.easemob.chat.EMMessage;

import java.util.List;

public class GestureImageByIMActivity extends BaseActivity{

	private HackyViewPager viewPager;
	private TextView indicator;
	private List<EMMessage> messages;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mIsStatusBar = false;
		this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
		// The layout already extends behind the status and navigation bars. On API levels above
		// KITKAT the navigation bar is also made translucent by OR-ing its flag into the existing
		// window flags.
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT){
			WindowManager.LayoutParams attributes = this.getWindow().getAttributes();
			attributes.flags = WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION | attributes.flags;
		}
		setContentView(R.layout.activity_gesture_im);
		messages = getIntent().getParcelableArrayListExtra("intent_messages");
		int pagerPosition = getIntent().getIntExtra("intent_position", 0);

		viewPager = (HackyViewPager) findViewById(R.id.pager);
		viewPager.setAdapter(new ImagePagerAdapter(messages, this));
		viewPager.setCurrentItem(pagerPosition);

		indicator = (TextView) findViewById(R.id.tv_indicator);
		if(null != messages && messages.size() > 1){
			indicator.setVisibility(View.VISIBLE);
			// Pages are shown 1-based: starting at index 2 of 5 messages gives "3/5". The page
			// listener below keeps the same format.
			indicator.setText((pagerPosition + 1) + "/" +messages.size());
		} else {
			indicator.setVisibility(View.GONE);
		}
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			@Override
			public void onPageSelected(int index) {
				indicator.setText((index + 1) + "/" +messages.size());
			}
		});
	}

}
