/*
 * Binds TopicListInfo items to listitem_recommend_user rows. The first row is a fixed
 * recommend-yourself entry with its own icon and string. Every other row loads an avatar with
 * Glide and sets a filtered nickname. It shows a 2dp coloured ring when the item has a colour.
 * Each branch sets the visibility of every view it touches, so recycled rows carry no stale icon
 * or ring.
 */
package com.tortelix.douyue.adapter;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.tortelix.douyue.R;
import com.tortelix.douyue.adapter.base.BaseListAdapter;
import com.tortelix.douyue.adapter.base.ViewHolder;
import com.tortelix.douyue.bean.TopicListInfo;
import com.tortelix.douyue.util.AppUtils;
import com.tortelix.douyue.util.TextFilterUtil;

import java.util.List;

/**  
* @Description: 推荐的用户列表
*/  
public class RecommendUserAdapter extends BaseListAdapter<TopicListInfo>{

	public RecommendUserAdapter(Context context, List<TopicListInfo> list) {
		super(context, list);
	}
	
	@Override
	public View getItemView(int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			convertView = inflater.inflate(R.layout.listitem_recommend_user, null);
		}
		ImageView ivHead = (ImageView) ViewHolder.get(convertView, R.id.iv_head);
		ImageView ivRecommendMyself = (ImageView) ViewHolder.get(convertView, R.id.iv_recommend_myself);
		ImageView ivRecommendStroke = (ImageView) ViewHolder.get(convertView, R.id.iv_recommend_stroke);
		TextView tvNickname = (TextView) ViewHolder.get(convertView, R.id.tv_nickname);
		
		// The item is read even for position 0, where it goes unused, so the list must still hold
		// an entry there.
		TopicListInfo topicListInfo =  getList().get(position);
		if(position == 0){//第一项为推荐自己
			ivRecommendMyself.setVisibility(View.VISIBLE);
			ivHead.setVisibility(View.GONE);
			// INVISIBLE rather than GONE keeps the ring's space in the layout, so rows line up
			// whether or not they have a ring.
			ivRecommendStroke.setVisibility(View.INVISIBLE);
			tvNickname.setText(R.string.str_recomend_myself);
		}else{
			ivRecommendMyself.setVisibility(View.GONE);
			ivHead.setVisibility(View.VISIBLE);
			// user_face is shown until the avatar arrives, or kept if the load fails.
			Glide.with(context).load(topicListInfo.getPic()).asBitmap().centerCrop().dontAnimate().placeholder(R.drawable.user_face).into(ivHead);
			tvNickname.setText(TextFilterUtil.filterText(context, tvNickname, topicListInfo.getNickName()));
			if(!TextUtils.isEmpty(topicListInfo.getColor())){
				ivRecommendStroke.setVisibility(View.VISIBLE);
				// The background of iv_recommend_stroke must be a GradientDrawable, or this cast
				// throws. It is mutated first, so the colour is not shared with the other rows' rings.
				GradientDrawable gd = (GradientDrawable) ivRecommendStroke.getBackground().mutate();
				// The stroke width is 2dp converted to pixels for this screen. The colour string
				// is converted by AppUtils.parseColor.
				gd.setStroke(AppUtils.dp2px(context, 2), AppUtils.parseColor(topicListInfo.getColor()));
			}else{
				ivRecommendStroke.setVisibility(View.INVISIBLE);
			}
		}
		return convertView;
	}
	
}
