/*
 * Binds VipBuyInfo items to listitem_gold_center rows: an optional picture, title, summary, price
 * and divider lines framing the list. The first row shows a top line, and the last row a full
 * bottom line in place of the gapped one. A single selected index drives each row's activated
 * state. setSelected updates it and redraws the list, so the previously chosen row loses the
 * state.
 */
package com.tortelix.douyue.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.tortelix.douyue.R;
import com.tortelix.douyue.adapter.base.BaseListAdapter;
import com.tortelix.douyue.adapter.base.ViewHolder;
import com.tortelix.douyue.bean.VipBuyInfo;

import java.util.List;

/**  
* @Description: 金币购买
*/
public class VipBuyAdapter extends BaseListAdapter<VipBuyInfo>{

	/**
	 * -1 matches no position, so nothing is selected until setSelected is called. An out-of-range
	 * index behaves the same way.
	 */
	private int selected = -1;
	
	public VipBuyAdapter(Context context, List<VipBuyInfo> list) {
		super(context, list);
	}

	@Override
	public View getItemView(int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			convertView = inflater.inflate(R.layout.listitem_gold_center, null);
		}
		final ImageView ivPic = (ImageView) ViewHolder.get(convertView, R.id.iv_gold_pic);
		TextView tvTitle = (TextView) ViewHolder.get(convertView, R.id.tv_gold_title);
		TextView tvSale = (TextView) ViewHolder.get(convertView, R.id.tv_gold_sale);
		TextView tvPrice = (TextView) ViewHolder.get(convertView, R.id.tv_gold_price);
		ImageView topLine = (ImageView) ViewHolder.get(convertView, R.id.top_line);
		ImageView bottomLine = (ImageView) ViewHolder.get(convertView, R.id.bottom_line);
		ImageView bottomLineGap = (ImageView) ViewHolder.get(convertView, R.id.bottom_line_gap);
		VipBuyInfo vipBuyInfo = getList().get(position);
		// An empty or null picture URL hides the image and skips the Glide load entirely.
		if(!TextUtils.isEmpty(vipBuyInfo.getVipPic())){
			ivPic.setVisibility(View.VISIBLE);
			Glide.with(context).load(vipBuyInfo.getVipPic()).asBitmap().centerCrop().dontAnimate().placeholder(R.drawable.user_face).into(ivPic);
		}else{
			ivPic.setVisibility(View.GONE);
		}
		tvTitle.setText(vipBuyInfo.getVipTitle());
		tvSale.setText(vipBuyInfo.getVipSummary());
		tvPrice.setText(vipBuyInfo.getVipPrice());
		if(position == 0){
			topLine.setVisibility(View.VISIBLE);
		}else{
			topLine.setVisibility(View.GONE);
		}
		if(position == getCount() - 1){
			bottomLine.setVisibility(View.VISIBLE);
			bottomLineGap.setVisibility(View.GONE);
		}else{
			bottomLine.setVisibility(View.GONE);
			bottomLineGap.setVisibility(View.VISIBLE);
		}
		// Set on every bind, so it also clears a recycled view. After setSelected(2), only the row
		// at position 2 is activated.
		convertView.setActivated(position == selected);
		return convertView;	
	}

	/** Marks one row as chosen (the row view's activated state, which ListView leaves alone); -1: none. */
	public void setSelected(int position) {
		selected = position;
		// Redraws all visible rows so both the old and the new selection are rebound.
		notifyDataSetChanged();
	}
	
}
