/*
 * Pages full screen through image messages in zoomable photo views. Each page loads its image with
 * Glide at screen size, using the local path for sent messages and the remote URL otherwise. When
 * the bitmap arrives, the page hides its spinner, shows a download button and sets zoom limits for
 * tall images. Download asks for storage permission, then on a worker thread fetches the file
 * through Glide, copies it under AppConfig.IMAGE_PATH, and reports the result on the UI thread. A
 * single tap on a photo closes the activity.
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
import android.support.v4.view.ViewPager;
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
import com.easemob.chat.EMMessage;
import com.easemob.chat.ImageMessageBody;
import com.mylhyl.acp.Acp;
import com.mylhyl.acp.AcpListener;
import com.mylhyl.acp.AcpOptions;

import java.io.File;
import java.util.List;

public class ImagePagerAdapter extends PagerAdapter implements OnPhotoTapListener {
	private LayoutInflater inflater;
	private Activity activity;
	/**
	 * Every message must carry an ImageMessageBody, because each page casts its body to that type.
	 */
	private List<EMMessage> messages;
	
	public ImagePagerAdapter(List<EMMessage> messages, Activity act) {
		this.messages = messages;
		this.activity = act;
		inflater = LayoutInflater.from(act);
	}
	
	// 移除该页的视图
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		((ViewPager) container).removeView((View) object);
	}

	@Override
	public int getCount() {
		return messages.size();
	}

	@SuppressLint("NewApi")
	@Override
	public Object instantiateItem(ViewGroup view, final int position) {
		// Inflated against the pager without attaching it, then added by hand further down.
		View imageLayout = inflater.inflate(R.layout.pageritem_gesture_img, view, false);
		final PhotoView photoView = (PhotoView) imageLayout.findViewById(R.id.image);
		final ProgressBar progressBar = (ProgressBar) imageLayout.findViewById(R.id.loading);
		final ImageView ivDownload = (ImageView) imageLayout.findViewById(R.id.iv_download);
		final EMMessage message = messages.get(position);
		final ImageMessageBody body = (ImageMessageBody) message.getBody();
		progressBar.setVisibility(View.VISIBLE);
		// When the activity is finishing no load starts, and the spinner stays shown.
		if (!activity.isFinishing()) {
			String remoteUrl = body.getRemoteUrl();
			if (message.direct == EMMessage.Direct.SEND) {
				remoteUrl = body.getLocalUrl();
			}
	        Glide.with(activity)
	        .load(remoteUrl)
	        .asBitmap()
	        .override(AppUtils.getScreenWidth(activity), AppUtils.getScreenHeight(activity))
	        .fitCenter()
	        .dontAnimate()
	        .into(new SimpleTarget<Bitmap>(){
				@SuppressLint("NewApi") @Override
				public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> transition) {
					progressBar.setVisibility(View.GONE);
					ivDownload.setVisibility(View.VISIBLE);
					// For images taller than the screen at full width, r is the width-fill scale.
					// With a 1080x1920 screen and a 640x1920 bitmap, realHeight is 3240 and r is
					// 1.6875. Min, mid and max zoom become r, 1.75r and 3r, and the view starts at
					// r anchored at the top-left corner.
					float screenRatio = (float) AppUtils.getScreenWidth(activity) / resource.getWidth();
					float realHeight = screenRatio * resource.getHeight();
					if (realHeight > AppUtils.getScreenHeight(activity)) {
						float r = (float) (AppUtils.getScreenWidth(activity) * resource.getHeight()) / (resource.getWidth() * AppUtils.getScreenHeight(activity));
						photoView.setMaxScale(3.0F * r);
						photoView.setMidScale(1.75F * r);
						photoView.setMinScale(r);
						photoView.setScale(r, 0.0F, 0.0F);
					}
					photoView.setImageBitmap(resource);
				}
	        });
		}
		// Added at index 0 of the container, and the same view is returned as the page key.
		view.addView(imageLayout, 0); 
		
		ivDownload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AcpOptions options = new AcpOptions.Builder()
				.setPermissions(Permissions.storagePermissions)
				.setDeniedMessage(activity.getString(R.string.denied_msg_storage))
				.setRationalMessage(activity.getString(R.string.ration_msg_storage))
				.build();
				
				Acp.getInstance(activity).request(options, new AcpListener() {

					@Override
					public void onGranted() {
						final ProgressDialog dialog = AppUtils.showProgressDialog(activity, activity.getResources().getString(R.string.being_save), false);
						new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									// Reads the message again by position when the save runs,
									// using the same local-or-remote rule as the page.
									EMMessage message = messages.get(position);
									ImageMessageBody body = (ImageMessageBody) message.getBody();
									String remoteUrl = body.getRemoteUrl();
									if (message.direct == EMMessage.Direct.SEND) {
										remoteUrl = body.getLocalUrl();
									}
									// Integer.MIN_VALUE is Glide's original-size value, and get()
									// blocks, which is why this runs on a worker thread.
									File f = Glide.with(activity).load(remoteUrl).downloadOnly(Integer.MIN_VALUE, Integer.MIN_VALUE).get();
									// The name is the part after the last '/', made safe, with a
									// "garden_" prefix and a ".jpg" suffix.
									String saveName = remoteUrl.substring(remoteUrl.lastIndexOf("/") + 1);
									saveName = "garden_" + FileNameUtils.toSafeName(saveName) + ".jpg";
									final String imagePath = AppConfig.IMAGE_PATH + saveName;
									final boolean copySuccess = FileUtils.copyFile(f.getAbsolutePath(), imagePath);
									
									activity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											if (copySuccess) {
												AppUtils.showToastRes(activity, R.string.save_success);
												// Asks the media scanner to index the new file so it
												// appears in galleries.
												activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, 
														Uri.parse("file://" + imagePath)));
											} else {
												AppUtils.showToastRes(activity, R.string.save_failed);
											}
										}
									});
								} catch (Exception e) {
									// Any failure, including a failed download, shows the same
									// failure toast.
									activity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											AppUtils.showToastRes(activity, R.string.save_failed);
										}
									});
									e.printStackTrace();
								}
								// Runs after both the success path and the failure path.
								AppUtils.dismissDialog(dialog, activity);
							}
						}).start();
					}

					@Override
					public void onDenied(List<String> permissions) {
					}
				});
			}
		});
		
		photoView.setOnSingleTapConfirmed(this);
		return imageLayout;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Each page's key object is its own layout view.
		return view.equals(object);
	}

	@Override
	public void onExit() {
		activity.finish();
	}

	@Override
	public Parcelable saveState() {
		return null;
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
	}

	@Override
	public void startUpdate(View view) {
	}

	@Override
	public void finishUpdate(View view) {
	}
	
}
