/*
 * Fills a sliding-menu list with city names, one row per string, setting each row's text view to
 * the string at that position and reusing a recycled row view when the list supplies one instead
 * of inflating a new layout.
 */
package com.tortelix.douyue.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tortelix.douyue.R;
import com.tortelix.douyue.adapter.base.BaseListAdapter;
import com.tortelix.douyue.adapter.base.ViewHolder;

import java.util.List;

/**
 * 城市适配器（侧滑菜单）
 * 
 */
@SuppressLint("InflateParams")
public class CityAdapter extends BaseListAdapter<String> {
	
	public CityAdapter(Context context, List<String> list) {
		super(context, list);
	}
	
	@Override
	public View getItemView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.slidingmenu_city_item, null);
		}
		TextView tvCity = ViewHolder.get(convertView, R.id.tv_city);
		tvCity.setText(getList().get(position));
		
		return convertView;
	}
	
}
