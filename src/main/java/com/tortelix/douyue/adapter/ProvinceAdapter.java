/*
 * Renders a province list. In select mode, a row may show a tv_select button that returns the
 * province directly. Otherwise a row may show an arrow. Rows at positions 0, 1, 8, 21 and the
 * third- and second-to-last positions show neither. Pressing tv_select sends the province with an
 * empty city as the parent activity's result and finishes this activity. Only the last row gets
 * the full bottom line; every other row gets the gapped one.
 */
package com.tortelix.douyue.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tortelix.douyue.R;
import com.tortelix.douyue.adapter.base.BaseListAdapter;
import com.tortelix.douyue.adapter.base.ViewHolder;

import java.util.List;

/**  
* @Description: 省份
*/  
@SuppressLint("InflateParams")
public class ProvinceAdapter extends BaseListAdapter<String> {
	private Activity activity;
	private boolean selectMode;//true 显示直接选择按钮,false 显示箭头
	public ProvinceAdapter(Activity activity, List<String> list, boolean selectMode) {
		super(activity, list);
		this.activity = activity;
		this.selectMode = selectMode;
	}

	@Override
	public View getItemView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.listitem_province, null);
		}
		final TextView mProvince = (TextView) ViewHolder.get(convertView, R.id.tv_province);
		TextView tvSelect = (TextView) ViewHolder.get(convertView, R.id.tv_select);
		ImageView mArrow = (ImageView) ViewHolder.get(convertView, R.id.iv_arrow);
		ImageView bottomLine = (ImageView) ViewHolder.get(convertView, R.id.bottom_line);
		ImageView bottomLineGap = (ImageView) ViewHolder.get(convertView, R.id.bottom_line_gap);
		mProvince.setText(getList().get(position));
		if (selectMode) {
			mArrow.setVisibility(View.GONE);
			// With 35 items, getCount() - 3 = 32 and getCount() - 2 = 33, so rows 0, 1, 8, 21, 32
			// and 33 hide the select button. This rule is the same one that hides the arrow below.
			if (position == 0 || position == 1 || position == 8 || position == 21 || 
					position == getCount() - 3 || position == getCount() - 2) {
				tvSelect.setVisibility(View.GONE);
			} else {
				tvSelect.setVisibility(View.VISIBLE);
			}
		} else {
			tvSelect.setVisibility(View.GONE);
			if (position == 0 || position == 1 || position == 8 || position == 21 || 
					position == getCount() - 3 || position == getCount() - 2) {
				mArrow.setVisibility(View.GONE);
			} else {
				mArrow.setVisibility(View.VISIBLE);
			}
		}
		// The listener is replaced on every bind, so a recycled row always captures its current
		// position.
		tvSelect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("intent_province", getList().get(position));
				intent.putExtra("intent_city", "");
				// The result goes to the parent activity, and the empty city marks a province-only
				// choice.
				activity.getParent().setResult(Activity.RESULT_OK, intent);
				activity.finish();
			}
		});
		// Both branches set both lines, so a recycled row that was last before a data change is
		// reset correctly.
		if(position == getCount() - 1){
			bottomLine.setVisibility(View.VISIBLE);
			bottomLineGap.setVisibility(View.GONE);
		}else{
			bottomLine.setVisibility(View.GONE);
			bottomLineGap.setVisibility(View.VISIBLE);
		}
		return convertView;
	}
}
