/*
 * Lists users with avatar, VIP badges, certification mark, a nickname capped at a third of the
 * screen width, and either a distance or a post time. A description line shows the gift name in
 * red or the info description in grey, chosen by showGift. The filter keeps users whose lowercased
 * nickname contains the lowercased query. It uses the same scheme of a kept full list and a lock
 * shared with remove. updateItem redraws one visible row in place.
 */
package com.tortelix.douyue.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.tortelix.douyue.R;
import com.tortelix.douyue.adapter.base.BaseListAdapter;
import com.tortelix.douyue.adapter.base.ViewHolder;
import com.tortelix.douyue.bean.UserInfo;
import com.tortelix.douyue.util.AppUtils;
import com.tortelix.douyue.util.TextFilterUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户资料适配器
 * 
 */
public class UserInfoAdapter extends BaseListAdapter<UserInfo> implements Filterable {
	/**
	 * Full list taken on the first filter run and null before that. remove keeps it in step with
	 * the shown list.
	 */
	private ArrayList<UserInfo> users;  
	
	/**
	 * Guards users between the background filter thread and remove.
	 */
	private final Object filterLock = new Object();  
	/**
	 * Created on the first getFilter call and reused after that.
	 */
	private UserFilter filter;
	
	/**
	 * Chooses which text and colour the description line uses; it is fixed at construction.
	 */
	private boolean showGift = false;
	
	/**
	 * 
	 * @param context
	 * @param list
	 * @param showGift 信息描述的字体颜色：true（红色）、false（灰色）
	 */
	public UserInfoAdapter(Context context, List<UserInfo> list, boolean showGift) {
		super(context, list);
		this.showGift = showGift;
	}

	public UserInfoAdapter(Context context, List<UserInfo> list) {
		this(context, list, false);
	}

	@Override
	public View getItemView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.listitem_common_user, null);
		}
		ImageView ivHead = ViewHolder.get(convertView, R.id.iv_head);
		ImageView ivMemberVip = ViewHolder.get(convertView, R.id.iv_member_vip);
		ImageView ivMemberVipRight = ViewHolder.get(convertView, R.id.iv_member_vip_right);
		ImageView ivCertification = ViewHolder.get(convertView, R.id.iv_certification);
		TextView tvNickname = ViewHolder.get(convertView, R.id.tv_nickname);
		TextView tvDistance = ViewHolder.get(convertView, R.id.tv_distance);
		TextView tvInfodes = ViewHolder.get(convertView, R.id.tv_infodes);
		ImageView topLine = ViewHolder.get(convertView, R.id.top_line);
		ImageView bottomLine = ViewHolder.get(convertView, R.id.bottom_line);
		ImageView bottomLineGap = ViewHolder.get(convertView, R.id.bottom_line_gap);
		
		UserInfo info = getList().get(position);
		// A positive VIP level shows both badges, and zero or below hides both.
		if (info.getUserVip() > 0) {
			ivMemberVip.setVisibility(View.VISIBLE);
			ivMemberVipRight.setVisibility(View.VISIBLE);
		} else {
			ivMemberVip.setVisibility(View.GONE);
			ivMemberVipRight.setVisibility(View.GONE);
		}
		
		// The certification mark shows only when VID is exactly 1.
		if (info.getVID() == 1) {
			ivCertification.setVisibility(View.VISIBLE);
		} else {
			ivCertification.setVisibility(View.GONE);
		}
		
		// The context must be an Activity for this cast. The avatar load is skipped while that
		// activity is finishing.
		if (!((Activity) context).isFinishing()) {
	        Glide.with(context)
	        .load(info.getFace())
	        .asBitmap()
	        .centerCrop()
	        .dontAnimate()
	        .placeholder(R.drawable.user_face)
	        .into(ivHead);
		}
		
		tvNickname.setText(TextFilterUtil.filterText(context, tvNickname, info.getNickName()));
		// For example, a 1080-pixel-wide screen caps the nickname at 360 pixels.
		tvNickname.setMaxWidth(AppUtils.getScreenWidth(context)/3);
		
		// Distance takes priority over post time; when both are empty the text view is cleared.
		if (!TextUtils.isEmpty(info.getDistance())) {
			tvDistance.setText(info.getDistance());
		} else if (!TextUtils.isEmpty(info.getPostTime())) {
			tvDistance.setText(info.getPostTime());
		} else {
			tvDistance.setText("");
		}
		
		// In each mode, an empty text hides the line instead of leaving a blank gap.
		if (showGift) {
			tvInfodes.setTextColor(context.getResources().getColor(R.color.btn_red_normal_color));
			if (!TextUtils.isEmpty(info.getGiftName())) {
				tvInfodes.setVisibility(View.VISIBLE);
				tvInfodes.setText(info.getGiftName());
			} else {
				tvInfodes.setVisibility(View.GONE);
			}
		} else {
			tvInfodes.setTextColor(context.getResources().getColor(R.color.text_color_gray));
			if (!TextUtils.isEmpty(info.getInfoDes())) {
				tvInfodes.setVisibility(View.VISIBLE);
				tvInfodes.setText(info.getInfoDes());
			} else {
				tvInfodes.setVisibility(View.GONE);
			}
		}
		
		// The top line is shown on the first row only. The last row gets the full bottom line and
		// the rest get the gap line.
		if (position == 0) {
			topLine.setVisibility(View.VISIBLE);
		} else {
			topLine.setVisibility(View.GONE);
		}
		
		if (position == getCount() - 1) {
			bottomLine.setVisibility(View.VISIBLE);
			bottomLineGap.setVisibility(View.GONE);
		} else {
			bottomLine.setVisibility(View.GONE);
			bottomLineGap.setVisibility(View.VISIBLE);
		}
		
		return convertView;
	}

	/** Draws one shown row again from its item. */
	public void updateItem(View row, int index) {
		// Passes the row as convertView, so getItemView binds it again instead of inflating. An
		// index outside 0 to getCount()-1 is ignored; with 10 users, index 10 does nothing.
		if (row != null && index >= 0 && index < getCount()) getItemView(index, row, null);
	}
	
	@Override
	public Filter getFilter() {
		if (filter == null) {
			filter = new UserFilter();
		}
		return filter;
	}
	
	@Override
	public void remove(UserInfo object) {
		// Removes the user from the shown list and from the kept list while holding the lock that
		// performFiltering takes to read users.
		synchronized (filterLock) {
			super.remove(object);
			if (users != null) {
				users.remove(object);
			}
		}
	}

	private class UserFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence prefix) {
			FilterResults results = new FilterResults();

			// The first run captures the unfiltered data; getList() must be an ArrayList or this
			// cast fails.
			if (users == null) {
				synchronized (filterLock) {
					users = (ArrayList<UserInfo>) getList();
				}
			}
			
			// A null or empty query returns the kept list itself, which restores every user.
			if (prefix == null || prefix.length() == 0) {
				ArrayList<UserInfo> list;
				synchronized (filterLock) {
					list = users;
					results.values = list;
					results.count = list.size();
				}
			} else {
				// Lowercased only, with no pinyin step. For example, "Ann" matches the nickname
				// "Joanna".
				String prefixString = prefix.toString().toLowerCase();

				ArrayList<UserInfo> values;
				synchronized (filterLock) {
					// Copied under the lock, so the loop runs without it on a list that remove
					// cannot change.
					values = new ArrayList<UserInfo>(users);
				}
				int count = values.size();

				ArrayList<UserInfo> newValues = new ArrayList<UserInfo>(count);

				for (int i = 0; i < count; i++) {
					UserInfo value = values.get(i);
					String valueText = value.getNickName().toLowerCase();
					if (valueText.contains(prefixString)) {
						newValues.add(value);
					}
				}

				results.values = newValues;
				results.count = newValues.size();
			}

			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// Filter runs publishResults on the UI thread. An empty result invalidates the data
			// set.
			setList((List<UserInfo>) results.values);
			if (results.count > 0) {
				notifyDataSetChanged();
			} else {
				notifyDataSetInvalidated();
			}
		}
	}
	
}
