/*
 * Shows images from a path list passed in the intent, full screen and swipeable, starting at a
 * given position, and lets the user delete them. The pager adapter and updatePageCounter both read
 * the shared imagePaths list and currentPosition, and keep a current/total counter in the toolbar.
 * A confirmed delete removes the current path and rebuilds the adapter. When the last path is
 * removed, the activity finishes at once with the empty list as its result; otherwise onBack
 * returns the edited list only if something was deleted.
 */
package com.tortelix.douyue.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.tortelix.douyue.R;
import com.tortelix.douyue.util.AppUtils;
import com.tortelix.douyue.view.photoview.PhotoView;
import com.tortelix.douyue.view.photoview.listener.OnPhotoTapListener;
import com.tortelix.douyue.view.viewpagerindicator.HackyViewPager;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class PreviewImagePagerActivity extends BaseActivity {

	private ArrayList<String> imagePaths;
	private HackyViewPager viewPager;
	private int currentPosition = 0;
	/**
	 * Set after a delete that leaves images, so onBack knows to return the edited list.
	 */
	private boolean modified = false;
	private ImagePagerAdapter imageAdapter;
	private ImageView deleteButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_preview_image_pager);
		toolbar_tv_right.setVisibility(View.VISIBLE);
		toolbar_iv_left.setVisibility(View.VISIBLE);
		toolbar_title.setText(R.string.edit);
		deleteButton = (ImageView) findViewById(R.id.iv_delete);
		// The adapter below wraps this same list object, so removals here change what the adapter
		// counts.
		imagePaths = getIntent().getStringArrayListExtra("intent_images");
		int position = getIntent().getIntExtra("intent_position", 0);

		viewPager = (HackyViewPager) findViewById(R.id.pager);
		imageAdapter = new ImagePagerAdapter(imagePaths, this);
		viewPager.setAdapter(imageAdapter);
		viewPager.setCurrentItem(position);
		currentPosition = position;
		updatePageCounter();
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int position) {
				currentPosition = position;
				updatePageCounter();
			}
		});
		deleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDeleteConfirm();
			}
		});
		toolbar_iv_left.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBack();
			}
		});
	}

	private void showDeleteConfirm() {
		AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(mContext);
		builder.setMessage(getResources().getString(R.string.delete_confirm));
		builder.setPositiveButton(getResources().getString(R.string.confirm),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						// Removing and then stepping back keeps the view near the deleted page:
						// deleting index 2 of 3 leaves index 1, shown as 2/2, while deleting index
						// 0 gives -1, which updatePageCounter clamps to 0.
						imagePaths.remove(currentPosition);
						currentPosition--;
						updatePageCounter();
						if (imagePaths.size() == 0) {
							Intent intent = new Intent();
							intent.putStringArrayListExtra("intent_images", imagePaths);
							setResult(RESULT_OK, intent);
							finish();
						} else {
							modified = true;
							// A fresh adapter is set and the pager is moved to the adjusted
							// position, so every page is built again from the shorter list.
							imageAdapter = new ImagePagerAdapter(imagePaths, PreviewImagePagerActivity.this);
							viewPager.setAdapter(imageAdapter);
							viewPager.setCurrentItem(currentPosition);
						}
					}
				});
		builder.setNegativeButton(getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Clamps a negative position to 0 and writes current/total into the right toolbar text, hiding
	 * it at position 0 when there are one or no images; for example, position 3 of 5 images shows
	 * 4/5.
	 */
	private void updatePageCounter() {

		if (currentPosition <= 0) {
			currentPosition = 0;
			if (imagePaths.size() <= 1) {
				toolbar_tv_right.setVisibility(View.GONE);
			} else {
				toolbar_tv_right.setVisibility(View.VISIBLE);
				toolbar_tv_right.setText("1/" + imagePaths.size());
			}

		} else {
			toolbar_tv_right.setText((currentPosition + 1) + "/"
					+ imagePaths.size());
		}

	}

	@Override
	public void onBack() {
		// Without a delete no result is set, so the caller gets the platform's default cancelled
		// result.
		if (modified) {
			Intent intent = new Intent();
			intent.putStringArrayListExtra("intent_images", imagePaths);
			setResult(RESULT_OK, intent);
		}
		finish();
	}
	
	/**
	 * Builds one zoomable PhotoView page per path and also serves as each page's tap listener, so
	 * onExit leaves through the activity's onBack.
	 */
	class ImagePagerAdapter extends PagerAdapter implements OnPhotoTapListener{

		private List<String> imagePaths;
		private LayoutInflater inflater;

		public ImagePagerAdapter(List<String> imagePaths, Context context) {
			this.imagePaths = imagePaths;
			inflater = LayoutInflater.from(context);
		}
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			return imagePaths.size();
		}

		@Override
		public Object instantiateItem(ViewGroup view, int position) {
			View imageLayout = inflater.inflate(R.layout.pageritem_gesture_img, view, false);
			final PhotoView photoView = (PhotoView) imageLayout.findViewById(R.id.image);
			// The image load is skipped once the activity is finishing, but the empty page is
			// still added and returned.
			if (!isFinishing()) {
				// Glide decodes a bitmap fitted inside the screen size and hands it over only when
				// it is ready, so the page can show empty until then.
				Glide.with(mContext).load(imagePaths.get(position)).asBitmap().override(AppUtils.getScreenWidth(mContext), AppUtils.getScreenHeight(mContext)).fitCenter().dontAnimate().into(new SimpleTarget<Bitmap>() {
					@Override
					public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> arg1) {
						// a tall image is zoomed so that it fills the screen width
						if ((float)AppUtils.getScreenWidth(PreviewImagePagerActivity.this)/bitmap.getWidth()*bitmap.getHeight() > AppUtils.getScreenHeight(PreviewImagePagerActivity.this)) {
							// scale is the height of the width-fitted image divided by the screen
							// height: a 480x1920 bitmap on a 1080x1920 screen gives
							// 1080*1920/(480*1920) = 2.25, so min 2.25, mid 3.94 and max 6.75.
							float scale = (float)(AppUtils.getScreenWidth(PreviewImagePagerActivity.this)*bitmap.getHeight())/(bitmap.getWidth()*AppUtils.getScreenHeight(PreviewImagePagerActivity.this));
							photoView.setMaxScale(scale*3);
							photoView.setMidScale(scale*1.75f);
							photoView.setMinScale(scale);
							photoView.setScale(scale, 0, 0);
						}
						photoView.setImageBitmap(bitmap);
					}
				});
			}
			// The page is added at index 0, and the same view is returned as its key, which
			// isViewFromObject compares against.
			view.addView(imageLayout, 0);
			photoView.setOnSingleTapConfirmed(this);
			return imageLayout;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}

		@Override
		public void startUpdate(View arg0) {
		}

		@Override
		public void finishUpdate(View arg0) {
		}

		@Override
		public void onExit() {
			PreviewImagePagerActivity.this.onBack();
		}

		@Override
		public Parcelable saveState() {
			// No state is saved, so restoreState has nothing to read.
			return null;
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}
	}
}
