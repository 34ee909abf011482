/*
 * Drives a full-screen image viewer. Each page inflates pageritem_gesture_img, loads its URL with
 * Glide as a bitmap bounded to the screen size and shows it in a PhotoView. When the image, scaled
 * to screen width, is taller than the screen, the PhotoView zoom limits are rescaled by that
 * ratio. The download button asks for storage permission through Acp. It then fetches the original
 * file on a worker thread, copies it under AppConfig.IMAGE_PATH and reports the result on the UI
 * thread. The adapter is also each PhotoView's tap listener, and its onExit finishes the activity.
 */
package com.tortelix.douyue.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.tortelix.douyue.R;
import com.tortelix.douyue.application.AppConfig;
import com.tortelix.douyue.util.AppUtils;
import com.tortelix.douyue.util.FileNameUtils;
import com.tortelix.douyue.util.FileUtils;
import com.tortelix.douyue.util.Permissions;
import com.tortelix.douyue.view.photoview.PhotoView;
import com.tortelix.douyue.view.photoview.listener.OnPhotoTapListener;
import com.mylhyl.acp.Acp;
import com.mylhyl.acp.AcpListener;
import com.mylhyl.acp.AcpOptions;

import java.io.File;
import java.util.List;

public class PhotoPagerAdapter extends PagerAdapter implements OnPhotoTapListener {
	/**
	 * getCount reads this array's length, so it must not be null. Each position indexes it
	 * directly for both display and download.
	 */
	private String[] imageUrls;
	private Activity activity;
	private LayoutInflater inflater;
	/**
	 * Only decides whether the download button is made visible once the image has loaded.
	 */
	private boolean showDownload;

	public PhotoPagerAdapter(String[] imageUrls, Activity activity,
			boolean showDownload) {
		this.imageUrls = imageUrls;
		this.activity = activity;
		this.showDownload = showDownload;
		inflater = LayoutInflater.from(activity);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public int getCount() {
		return imageUrls.length;
	}

	@Override
	public Object instantiateItem(ViewGroup view, final int position) {
		View imageLayout = inflater.inflate(R.layout.pageritem_gesture_img,
				view, false);
		final PhotoView photoView = (PhotoView) imageLayout
				.findViewById(R.id.image);
		final ProgressBar loading = (ProgressBar) imageLayout
				.findViewById(R.id.loading);
		loading.setVisibility(View.VISIBLE);
		final ImageView downloadView = (ImageView) imageLayout
				.findViewById(R.id.iv_download);
		if (!activity.isFinishing()) {
			Glide.with(activity)
					.load(imageUrls[position])
					.asBitmap()
					.override(AppUtils.getScreenWidth(activity),
							AppUtils.getScreenHeight(activity)).fitCenter().dontAnimate()
					.into(new SimpleTarget<Bitmap>() {
						@SuppressLint("NewApi")
						@Override
						public void onResourceReady(Bitmap resource,
								GlideAnimation<? super Bitmap> glideAnimation) {
							loading.setVisibility(View.GONE);
							if (showDownload) {
								downloadView.setVisibility(View.VISIBLE);
							}
							// On a 1080x1920 screen, take a 540x1920 bitmap. Scaled to width, its
							// height is 1080/540*1920 = 3840, which is more than 1920, so the
							// branch runs. percent = 1080*1920/(540*1920) = 2.0, giving max 6.0,
							// mid 3.5 and min 2.0, and it starts at 2.0 anchored at (0, 0).
							if ((float) AppUtils.getScreenWidth(activity)
									/ resource.getWidth()
									* resource.getHeight() > AppUtils
									.getScreenHeight(activity)) {
								float percent = (float) (AppUtils
										.getScreenWidth(activity) * resource
										.getHeight())
										/ (float) (resource.getWidth() * AppUtils
												.getScreenHeight(activity));
								photoView.setMaxScale(3 * percent);
								photoView.setMidScale(1.75f * percent);
								photoView.setMinScale(percent);
								photoView.setScale(percent, 0, 0);
							}
							photoView.setImageBitmap(resource);
						}
					});
		}
		view.addView(imageLayout, 0);

		// The storage permission is requested on each click. If it is denied, onDenied does
		// nothing and no dialog or thread is started.
		downloadView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Acp.getInstance(activity)
						.request(new AcpOptions.Builder()
								.setPermissions(Permissions.storagePermissions).setDeniedMessage(activity.getString(R.string.denied_msg_storage))
								.setRationalMessage(activity.getString(R.string.ration_msg_storage)).build(),
								new AcpListener() {
									@Override
									public void onGranted() {
										final ProgressDialog dialog = AppUtils
												.showProgressDialog(
														activity,
														activity.getResources()
																.getString(
																		R.string.being_save),
														false);
										// Glide's downloadOnly(...).get() blocks until the file is
										// available, which is why this work runs on a new thread
										// rather than the UI thread.
										new Thread(new Runnable() {
											@Override
											public void run() {
												try {
													// Integer.MIN_VALUE requests the original size
													final File bmpFile = Glide
															.with(activity)
															.load(imageUrls[position])
															.downloadOnly(Integer.MIN_VALUE,
																	Integer.MIN_VALUE)
															.get();
													String urlPath = imageUrls[position];
													// The name is "garden_" plus
													// FileNameUtils.toSafeName of the text after the
													// last '/', plus ".jpg". A URL with no '/' gives
													// index -1 + 1 = 0, so the whole URL is used.
													final String bmpName = "garden_"
															+ FileNameUtils
																	.toSafeName(urlPath
																			.substring(urlPath
																					.lastIndexOf("/") + 1))
															+ ".jpg";
													final String path = AppConfig.IMAGE_PATH
															+ bmpName;
													// The cached file is copied to AppConfig.IMAGE_PATH.
													// Its boolean result picks the toast.
													final boolean copySuccess = FileUtils.copyFile(bmpFile.getAbsolutePath(), path);
													activity.runOnUiThread(new Runnable() {
														@Override
														public void run() {
															if (copySuccess) {
																AppUtils.showToastRes(
																				activity,
																				R.string.save_success);
																activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
																				Uri.parse("file://"+ path)));
															} else {
																AppUtils.showToastRes(
																		activity,
																		R.string.save_failed);
															}
														}
													});
												} catch (Exception e) {
													// Any exception from the download, naming or copy
													// steps ends up here. The failure toast is posted
													// back to the UI thread.
													activity.runOnUiThread(new Runnable() {
														@Override
														public void run() {
															AppUtils.showToastRes(activity,R.string.save_failed);
														}
													});
													e.printStackTrace();
												}
												// Reached after both the success path and the
												// exception path, so the progress dialog is closed
												// in either case.
												AppUtils.dismissDialog(dialog,activity);
											}
										}).start();
									}

									@Override
									public void onDenied(List<String> permissions) {
									}
								});
			}
		});
		// Registers this adapter as the photo's tap listener. The overridden onExit then finishes
		// the hosting activity.
		photoView.setOnSingleTapConfirmed(this);
		return imageLayout;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view.equals(object);
	}

	@Override
	public Parcelable saveState() {
		return null;
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
	}

	@Override
	public void onExit() {
		activity.finish();
	}

	@Override
	public void startUpdate(View v) {
	}

	@Override
	public void finishUpdate(View v) {
	}
}
