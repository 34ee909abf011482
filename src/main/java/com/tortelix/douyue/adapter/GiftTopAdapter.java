/*
 * Binds each GiftTopInfo to a griditem_gift_top cell, inflating only when nothing is recycled.
 * Title and gold description are always set, and the tv_dis line appears only when the item has
 * text for it.
 */
package com.tortelix.douyue.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tortelix.douyue.R;
import com.tortelix.douyue.adapter.base.BaseListAdapter;
import com.tortelix.douyue.adapter.base.ViewHolder;
import com.tortelix.douyue.bean.GiftTopInfo;

import java.util.List;

/**  
* @Description: 打赏
*/  
@SuppressLint("InflateParams")
public class GiftTopAdapter extends BaseListAdapter<GiftTopInfo> {

	public GiftTopAdapter(Context context, List<GiftTopInfo> list) {
		super(context, list);
	}

	@Override
	public View getItemView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.griditem_gift_top, null);
		}
		TextView tvTitle = (TextView) ViewHolder.get(convertView, R.id.tv_title);
		TextView tvGoldCount = (TextView) ViewHolder.get(convertView, R.id.tv_goldcount);
		TextView tvDis = (TextView) ViewHolder.get(convertView, R.id.tv_dis);
		GiftTopInfo giftTopInfo = getList().get(position);
		tvTitle.setText(giftTopInfo.getTitle());
		tvGoldCount.setText(giftTopInfo.getGoldDes());
		// TextUtils.isEmpty is true for null or "", so either hides tv_dis. Both branches set
		// visibility because a recycled cell may still carry the previous row's state.
		if (!TextUtils.isEmpty(giftTopInfo.getDis())) {
			tvDis.setVisibility(View.VISIBLE);
			tvDis.setText(giftTopInfo.getDis());
		} else {
			tvDis.setVisibility(View.GONE);
		}
		return convertView;
	}
}
