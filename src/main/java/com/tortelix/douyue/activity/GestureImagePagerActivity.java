/*
 * Shows an array of image URLs full screen in a swipeable pager, starting at the page given by the
 * intent. A dot indicator is visible only for two or more images. The download flag from the
 * intent defaults to false and is passed to the adapter.
 */
package com.tortelix.douyue.activity;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.tortelix.douyue.R;
import com.tortelix.douyue.adapter.PhotoPagerAdapter;
import com.tortelix.douyue.view.viewpagerindicator.CirclePageIndicator;
import com.tortelix.douyue.view.viewpagerindicator.HackyViewPager;

public class GestureImagePagerActivity extends BaseActivity{

	private HackyViewPager viewPager;
	private CirclePageIndicator indicator;
	private boolean canDownload;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mIsStatusBar = false;
		this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT){
			WindowManager.LayoutParams attributes = this.getWindow().getAttributes();
			attributes.flags = WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION | attributes.flags;
		}
		setContentView(R.layout.activity_gesture_img_paper);
		String[] imageUrls = getIntent().getStringArrayExtra("intent_images");
		canDownload = getIntent().getBooleanExtra("intent_is_can_download", false);
		int pagerPosition = getIntent().getIntExtra("intent_position", 0);

		viewPager = (HackyViewPager) findViewById(R.id.pager);
		viewPager.setAdapter(new PhotoPagerAdapter(imageUrls, this, canDownload));
		viewPager.setCurrentItem(pagerPosition);

		indicator = (CirclePageIndicator) findViewById(R.id.indicator);
		if(null != imageUrls && imageUrls.length > 1){
			indicator.setVisibility(View.VISIBLE);
		} else {
			indicator.setVisibility(View.GONE);
		}
		// The indicator is bound to the pager first and then moved to the start page, so its dot
		// matches the page already set on the pager. A missing intent position gives 0.
		indicator.setViewPager(viewPager);
		indicator.setCurrentItem(pagerPosition);
	}

}
