/*
 * Feeds a ViewPager one page per image URL. Each page inflates listitem_picpager and shows its
 * spinner. Glide then loads the URL as a centre-cropped bitmap into a SimpleTarget, which hides
 * the spinner when the load succeeds or fails. The constructor keeps the caller's list by
 * reference, and getCount reads its current size. Each page view is added to the container on
 * instantiate, removed on destroy, and serves as its own key in isViewFromObject.
 */
package com.tortelix.douyue.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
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

import java.util.ArrayList;
import java.util.List;

public class AdvPagerAdapter extends PagerAdapter {
	/**
	 * Starts empty so that a null list from the constructor gives zero pages instead of a
	 * NullPointerException in getCount.
	 */
	private List<String> picUrls = new ArrayList<String>();
	private Context context;
	private LayoutInflater inflater;

	public AdvPagerAdapter(List<String> mlist,Context context) {
		if (mlist != null) {
			this.picUrls = mlist;
		}
		this.context = context;
		inflater = LayoutInflater.from(this.context);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public int getCount() {
		return picUrls.size();
	}

	@Override
	public Object instantiateItem(ViewGroup view, final int position) {
		View imageLayout = inflater.inflate(R.layout.listitem_picpager,view, false);
		final ImageView ivAdv = (ImageView) imageLayout.findViewById(R.id.iv_adv);
		final ProgressBar loading = (ProgressBar) imageLayout.findViewById(R.id.loading);
		loading.setVisibility(View.VISIBLE);
		// The cast throws ClassCastException unless the context is an Activity. While it is
		// finishing, no load starts and the page keeps its spinner visible.
		if(!((Activity)context).isFinishing()){
			Glide.with(context).load(picUrls.get(position)).asBitmap().centerCrop().dontAnimate().placeholder(R.color.white).into(new SimpleTarget<Bitmap>() {
					@Override
					public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
						loading.setVisibility(View.GONE);
						ivAdv.setImageBitmap(resource);
					}

					@Override
					public void onLoadFailed(Exception e,Drawable errorDrawable) {
						loading.setVisibility(View.GONE);
						super.onLoadFailed(e, errorDrawable);
					}
				});
		}
		view.addView(imageLayout, 0);
		return imageLayout;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The object returned by instantiateItem is the page view itself, so identity of the two
		// decides the match.
		return view.equals(object);
	}

	@Override
	public Parcelable saveState() {
		// Returning null means there is never any state for restoreState to act on.
		return null;
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
	}
	
	@Override
	public void startUpdate(View v) {
	}

	@Override
	public void finishUpdate(View v) {
	}
}
