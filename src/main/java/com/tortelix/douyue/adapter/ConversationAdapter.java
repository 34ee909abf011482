/*
 * Shows users as conversation rows with nickname, avatar, VIP and certification badges, the last
 * message and its time, and an unread count read from the chat SDK conversation keyed by the
 * user's chat user name. Rows are recycled, so every bind sets each badge, text and separator
 * explicitly. The filter matches queries against the pinyin of nicknames. The first filter run
 * keeps the full list in users, and later filter runs and remove work on that kept list under
 * filterLock. publishResults swaps the adapter's shown list for the result.
 */
package com.tortelix.douyue.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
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
import com.tortelix.douyue.pinyin.PinyinHelper;
import com.tortelix.douyue.util.DateUtils2;
import com.tortelix.douyue.util.TextFilterUtil;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;

import java.util.ArrayList;
import java.util.List;

/**
 * 会话适配器
 * 
 */
@SuppressLint("InflateParams")
public class ConversationAdapter extends BaseListAdapter<UserInfo> implements Filterable {
	/**
	 * Full, unfiltered list, taken from getList() on the first filter run and null before that;
	 * remove deletes from it too, so a removed user does not come back when the query is cleared.
	 */
	private ArrayList<UserInfo> users;  
	/**
	 * Guards users between the background filter thread and remove.
	 */
	private final Object filterLock = new Object();  
	/**
	 * Created on the first getFilter call and reused after that.
	 */
	private ConversationFilter filter;
	
	public ConversationAdapter(Context context, List<UserInfo> src) {
		super(context, src);
	}
	
	@Override
	public View getItemView(int position, View convertView, ViewGroup viewGroup) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.listitem_conversation, null);
		}
		TextView tvLastContent = ViewHolder.get(convertView, R.id.tv_lastcontent);
		TextView tvSmscount = ViewHolder.get(convertView, R.id.tv_smscount);
		TextView tvLasttime = ViewHolder.get(convertView, R.id.tv_lasttime);
		TextView tvNickname = ViewHolder.get(convertView, R.id.tv_nickname);
		ImageView ivHead = ViewHolder.get(convertView, R.id.iv_head);
		ImageView ivMemberVip = ViewHolder.get(convertView, R.id.iv_member_vip);
		ImageView ivCertification = ViewHolder.get(convertView, R.id.iv_certification);
		ImageView topLine = ViewHolder.get(convertView, R.id.top_line);
		ImageView bottomLine = ViewHolder.get(convertView, R.id.bottom_line);
		ImageView bottomLineGap = ViewHolder.get(convertView, R.id.bottom_line_gap);
				
		UserInfo info = getItem(position);
		tvNickname.setText(TextFilterUtil.filterText(context, tvNickname, info.getNickName()));
        
        // Any positive VIP level shows the badge, and zero or below hides it; both branches are
        // needed because a recycled row may still show the previous user's badge.
        if (info.getUserVip() > 0) {
        	ivMemberVip.setVisibility(View.VISIBLE);
        } else {
        	ivMemberVip.setVisibility(View.GONE);
        }
        
		// Any positive VID shows the certification mark.
		if (info.getVID() > 0) {
			ivCertification.setVisibility(View.VISIBLE);
		} else {
			ivCertification.setVisibility(View.GONE);
		}
		
		// The default face is shown until the avatar loads, and dontAnimate turns off Glide's
		// crossfade.
		Glide.with(context)
        .load(info.getFace())
        .asBitmap()
        .centerCrop()
        .dontAnimate()
        .placeholder(R.drawable.user_face)
        .into(ivHead);
		
		// The conversation is looked up by the user's chat user name. When there is none, or it has no
		// message, the last content and time are empty and the unread badge is hidden.
		tvLastContent.setText("");
		tvLasttime.setText("");
		tvSmscount.setVisibility(View.INVISIBLE);
		EMConversation conversation = EMChatManager.getInstance().getConversation(info.getHxUserName());
		int msgCount = 0;
		if (conversation != null) {
			EMMessage lastMessage = conversation.getLastMessage();
            if (lastMessage != null) {
            	tvLastContent.setText(TextFilterUtil.filterText(context, tvLastContent, getMessageText(lastMessage, context)));
            	tvLasttime.setText(DateUtils2.formatTime(lastMessage.getMsgTime()));
            }

            // If reading the unread count throws, msgCount stays 0 and the badge stays hidden.
            try {
            	msgCount = conversation.getUnreadMsgCount();
			} catch (Exception e) {
				e.printStackTrace();
			}
            
            // For example, 3 unread messages show "3". INVISIBLE keeps the badge's space in the
            // layout.
            if (msgCount > 0) {
            	tvSmscount.setText(String.valueOf(msgCount));
            	tvSmscount.setVisibility(View.VISIBLE);
            } else {
            	tvSmscount.setVisibility(View.INVISIBLE);
            }
		}
		
		// The top line is shown on the first row only. The last row gets the full bottom line and
		// every other row gets the gap line, so with 5 rows only position 4 has the full line.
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
	
	/**
	 * 获取消息文本
	 * @param message
	 * @return
	 */
	private String getMessageText(EMMessage message, Context context) {
		// Location messages return a label that depends on whether they were received or sent.
		// Image, voice and video return a fixed label, text returns the message body, and any
		// other type returns "".
		String result = "";
		EMMessage.Type messageType = message.getType();
		switch (messageType) {
		case LOCATION:
            if (message.direct == EMMessage.Direct.RECEIVE) {
                return getString(context, R.string.location_recv);
            }
            return getString(context, R.string.location_prefix);
		case IMAGE:
			result = getString(context, R.string.picture);
			break;
		case VOICE:
			result = getString(context, R.string.voice);
			break;
		case VIDEO:
			result = getString(context, R.string.video);
			break;
		case TXT:
			// The TXT type carries a TextMessageBody, so this cast holds for this case.
			TextMessageBody txtBody = (TextMessageBody) message.getBody();
			result = txtBody.getMessage();
			break;
		default:
			break;
		}
		return result;
	}
	
	private String getString(Context context, int resId) {
		return context.getResources().getString(resId);
	}
	
	@Override
	public Filter getFilter() {
		 if (filter == null) {
			 filter = new ConversationFilter();
		 }
		 return filter;
	}

	@Override
	public void remove(UserInfo object) {
		// Removes the user from the shown list and from the kept full list while holding the same
		// lock that performFiltering takes to read users.
		synchronized (filterLock) {
			super.remove(object);
			if (users != null) {
				users.remove(object);
			}
		}
	}
	
	private class ConversationFilter extends Filter {
		@SuppressLint("DefaultLocale")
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
			
			// A null or empty query returns the kept list itself, not a copy, which restores every
			// user.
			if (prefix == null || prefix.length() == 0) {
				ArrayList<UserInfo> list;
				synchronized (filterLock) {
					list = users;
					results.values = list;
					results.count = list.size();
				}
			} else {
				// The query and each nickname are lowercased and turned into pinyin, so a query in
				// Chinese characters or in pinyin matches the pinyin spelling of names.
				String prefixString = PinyinHelper.getInstance(context).toPinyin(prefix.toString().toLowerCase());

				ArrayList<UserInfo> values;
				synchronized (filterLock) {
					// Copies users under the lock, so the match loop below runs without the lock
					// on a list that remove cannot change.
					values = new ArrayList<UserInfo>(users);
				}
				int count = values.size();

				ArrayList<UserInfo> newValues = new ArrayList<UserInfo>(count);

				for (int i = 0; i < count; i++) {
					UserInfo value = values.get(i);
					String valueText = value.getNickName().toLowerCase();
					valueText = PinyinHelper.getInstance(context).toPinyin(valueText);
					// This is a substring test, not a prefix test. A nickname whose pinyin is
					// "zhangsan" matches the queries "zhang", "san" and "ngs".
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
			// set instead of only signalling a change.
			setList((List<UserInfo>) results.values);
			if (results.count > 0) {
				notifyDataSetChanged();
			} else {
				notifyDataSetInvalidated();
			}
		}
	}

}
