/*
 * Binds each GiftInfo to a griditem_gift grid cell, inflating only when no view is recycled. It
 * loads the picture with Glide into iv_gift and sets the name and gold description texts.
 */
package com.tortelix.douyue.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.tortelix.douyue.R;
import com.tortelix.douyue.adapter.base.BaseListAdapter;
import com.tortelix.douyue.adapter.base.ViewHolder;
import com.tortelix.douyue.bean.GiftInfo;

import java.util.List;

/**  
* @Description: 打赏
*/  
@SuppressLint("InflateParams")
public class GiftAdapter extends BaseListAdapter<GiftInfo>{
	
	public GiftAdapter(Context context, List<GiftInfo> list) {
		super(context, list);
	}

	@Override
	public View getItemView(int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			convertView = inflater.inflate(R.layout.griditem_gift, null);
		}
		final ImageView ivGift = (ImageView) ViewHolder.get(convertView, R.id.iv_gift);
		TextView tvGift = (TextView) ViewHolder.get(convertView, R.id.tv_gift);
		TextView tvGoldCount = (TextView) ViewHolder.get(convertView, R.id.tv_goldcount);
		GiftInfo giftInfo = getList().get(position);
		// The cast requires an Activity context. While the activity is finishing, no load is made
		// and a recycled cell's image view is left as it was.
		if(!((Activity)context).isFinishing()){
			Glide.with(context).load(giftInfo.getPic()).centerCrop().crossFade().placeholder(R.color.white).into(ivGift);;
		}
		tvGift.setText(giftInfo.getName());
		tvGoldCount.setText(giftInfo.getGoldDes());
		return convertView;
	}

}
