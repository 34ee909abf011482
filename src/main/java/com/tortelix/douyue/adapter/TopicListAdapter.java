/*
 * Binds feed posts (TopicListInfo) into list rows: the author header and badges, a summary with
 * emoticon spans, up to three images, a video marker, up to three reply previews, a like counter
 * and a delete/more icon. Taps on images open GestureImagePagerActivity. Taps on the like counter
 * or the delete icon store the tapped post in currentTopic (and the counter in likeCountView),
 * then call toggleLike or showDeleteDialog, which post a signed request to the server. Each HTTP
 * callback copies those shared fields into its own fields when it is created, so a later tap on
 * another row cannot change which post the answer applies to. The like counter's tag holds the
 * post the row currently shows.
 */
package com.tortelix.douyue.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import com.bumptech.glide.Glide;
import com.tortelix.douyue.R;
import com.tortelix.douyue.adapter.base.BaseListAdapter;
import com.tortelix.douyue.adapter.base.ViewHolder;
import com.tortelix.douyue.activity.GestureImagePagerActivity;
import com.tortelix.douyue.application.AppConfig;
import com.tortelix.douyue.bean.TopicListInfo;
import com.tortelix.douyue.util.AppUtils;
import com.tortelix.douyue.util.HttpCallback;
import com.tortelix.douyue.util.HttpUtils;
import com.tortelix.douyue.util.SignUtils;
import com.tortelix.douyue.util.SmileUtils;
import com.tortelix.douyue.util.TextFilterUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class TopicListAdapter extends BaseListAdapter<TopicListInfo> {
	/**
	 * Written by the click listeners just before toggleLike or showDeleteDialog runs. It starts as
	 * an empty object.
	 */
	private TopicListInfo currentTopic = new TopicListInfo();
	/**
	 * The like counter last tapped; toggleLike's callback copies it when created.
	 */
	private TextView likeCountView;
	private SharedPreferences prefs;
	/**
	 * Read once from the "xml_userinfo" preferences and 0 when no id is stored. The ownership
	 * checks need a value above 0, so 0 never matches a post.
	 */
	private int userId;
	private boolean canDelete;

	public TopicListAdapter(Context context, List<TopicListInfo> infos) {
		super(context, infos);
		prefs = context.getSharedPreferences("xml_userinfo", Context.MODE_PRIVATE);
		userId = prefs.getInt(AppConfig.KEY_USER_ID, 0);
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getItemView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.listitem_show_dynamic, null);
		}

		LinearLayout ll_dynamic_panel = ViewHolder.get(convertView, R.id.ll_dynamic_panel);
		ImageView iv_certification = ViewHolder.get(convertView, R.id.iv_certification);
		ImageView user_info_head_avatar = ViewHolder.get(convertView, R.id.user_info_head_avatar);
		TextView tv_nickname = ViewHolder.get(convertView, R.id.tv_nickname);
		TextView tv_infodes = ViewHolder.get(convertView, R.id.tv_infodes);
		TextView tv_send_time = ViewHolder.get(convertView, R.id.tv_send_time);
		TextView tv_summary = ViewHolder.get(convertView, R.id.tv_summary);
		TextView tv_distance = ViewHolder.get(convertView, R.id.tv_distance);

		LinearLayout ll_show_image = ViewHolder.get(convertView, R.id.ll_show_image);

		LinearLayout ll_reply = ViewHolder.get(convertView, R.id.ll_reply);

		final TextView tv_likecount = ViewHolder.get(convertView, R.id.tv_likecount);

		ImageView iv_topic_pic_1 = ViewHolder.get(convertView, R.id.iv_topic_pic_1);
		ImageView iv_topic_pic_2 = ViewHolder.get(convertView, R.id.iv_topic_pic_2);
		ImageView iv_topic_pic_3 = ViewHolder.get(convertView, R.id.iv_topic_pic_3);

		TextView tv_nickname1 = ViewHolder.get(convertView, R.id.tv_nickname1);
		TextView tv_content1 = ViewHolder.get(convertView, R.id.tv_content1);

		TextView tv_nickname2 = ViewHolder.get(convertView, R.id.tv_nickname2);
		TextView tv_content2 = ViewHolder.get(convertView, R.id.tv_content2);

		TextView tv_nickname3 = ViewHolder.get(convertView, R.id.tv_nickname3);
		TextView tv_content3 = ViewHolder.get(convertView, R.id.tv_content3);

		final LinearLayout ll_reply_panel1 = ViewHolder.get(convertView, R.id.ll_reply_panel1);
		final LinearLayout ll_reply_panel2 = ViewHolder.get(convertView, R.id.ll_reply_panel2);
		final LinearLayout ll_reply_panel3 = ViewHolder.get(convertView, R.id.ll_reply_panel3);

		ImageView iv_play_video = ViewHolder.get(convertView, R.id.iv_play_video);

		ImageView iv_member_vip = ViewHolder.get(convertView, R.id.iv_member_vip);

		ImageView iv_pop = ViewHolder.get(convertView, R.id.iv_pop);

		// Only posts whose user id equals the stored id above 0 get the delete icon. The same test
		// runs again inside iv_pop's listener against that row's own info.
		final TopicListInfo info = getList().get(position);// 获取对应的对象
		//如果是自己发布的话，那就开放删除选项
		if (userId > 0 && userId == info.getUserID()) {
			iv_pop.setImageResource(R.drawable.ico_delete);
			canDelete = true;
		} else {
			iv_pop.setImageResource(R.drawable.ico_more_reply);
			canDelete = false;
		}

		// A VID of 1 shows the certification badge; any other value hides it.
		if (info.getVID() == 1) {
			iv_certification.setVisibility(View.VISIBLE);
		} else {
			iv_certification.setVisibility(View.GONE);
		}

		if (info.getUserVip() > 0) {
			iv_member_vip.setVisibility(View.VISIBLE);
		} else {
			iv_member_vip.setVisibility(View.GONE);
		}

		tv_infodes.setText(info.getInfoDes());
		tv_send_time.setText(info.getPostTime());
		tv_nickname.setText(TextFilterUtil.filterText(context, tv_nickname, info.getNickName()));

		if (!TextUtils.isEmpty(info.getDistance())) {
			tv_distance.setText(info.getDistance());
			tv_distance.setVisibility(View.VISIBLE);
		} else {
			tv_distance.setVisibility(View.GONE);
		}

		if (!TextUtils.isEmpty(info.getSummary())) {
			tv_summary.setText(SmileUtils.getSmiledText(context, tv_summary,
							TextFilterUtil.filterText(context, tv_summary, info.getSummary())), BufferType.SPANNABLE);
			tv_summary.setVisibility(View.VISIBLE);
		} else {
			tv_summary.setText("");
			tv_summary.setVisibility(View.GONE);
		}

		Glide.with(context)
						.load(info.getFace())
						.asBitmap()
						.centerCrop()
						.dontAnimate()
						.placeholder(R.drawable.user_face).into(user_info_head_avatar);

		// The "" + prefix turns the int into a String, since setText(int) would be read as a
		// resource id.
		tv_likecount.setText("" + info.getLikeCount());
		tv_likecount.setTag(info); // the post this view shows now, for a like answer that comes later

		Drawable drawable = null;
		if (info.getIsLike() == 1) {
			drawable = context.getResources().getDrawable(R.drawable.ico_like_selected);
		} else {
			drawable = context.getResources().getDrawable(R.drawable.ico_like_normal);
		}

		// setCompoundDrawables draws a drawable only within its bounds, so the bounds are set to
		// the drawable's minimum size first.
		drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
		tv_likecount.setCompoundDrawables(drawable,
						null, null, null);

		final String[] pics = info.getPics();

		// All three slots are cleared and hidden first so a recycled row shows no images from its
		// previous post. Afterwards only the first pics.length slots are filled and shown.
		iv_topic_pic_1.setImageDrawable(null);
		iv_topic_pic_2.setImageDrawable(null);
		iv_topic_pic_3.setImageDrawable(null);
		iv_topic_pic_1.setVisibility(View.INVISIBLE);
		iv_topic_pic_2.setVisibility(View.INVISIBLE);
		iv_topic_pic_3.setVisibility(View.INVISIBLE);
		if (pics != null && pics.length > 0) {
			ll_show_image.setVisibility(View.VISIBLE);
			if (pics.length >= 1) {
				// The load is skipped while the host Activity is finishing, but the slot is still
				// made visible. The cast means this adapter expects an Activity as its context.
				if (!((Activity) context).isFinishing()) {
					Glide.with(context).load(pics[0])
									.centerCrop().crossFade().placeholder(R.drawable.img_placeholder)
									.into(iv_topic_pic_1);
				}
				iv_topic_pic_1.setVisibility(View.VISIBLE);
			}

			if (pics.length >= 2) {
				if (!((Activity) context).isFinishing()) {
					Glide.with(context).load(pics[1])
									.centerCrop().crossFade().placeholder(R.drawable.img_placeholder)
									.into(iv_topic_pic_2);
				}
				iv_topic_pic_2.setVisibility(View.VISIBLE);
			}

			if (pics.length >= 3) {
				if (!((Activity) context).isFinishing()) {
					Glide.with(context).load(pics[2])
									.centerCrop().crossFade().placeholder(R.drawable.img_placeholder)
									.into(iv_topic_pic_3);
				}
				iv_topic_pic_3.setVisibility(View.VISIBLE);
			}

			// With one picture the second slot becomes GONE and the third stays INVISIBLE. With
			// two pictures the third stays INVISIBLE and keeps its space.
			if (pics.length == 1) {//如果只有一张要隐藏第二张
				iv_topic_pic_2.setVisibility(View.GONE);
			}
		} else {
			ll_show_image.setVisibility(View.GONE);
		}

		// A non-empty video file path shows the play overlay on the row.
		if (!TextUtils.isEmpty(info.getVideoFile())) {
			iv_play_video.setVisibility(View.VISIBLE);
			iv_play_video.setImageResource(R.drawable.btn_video_pic);
		} else {
			iv_play_video.setVisibility(View.GONE);
		}

		final String[] replynicknames = info.getReplyNickName();
		final String[] replycontents = info.getReplyContent();

		// Panels are hidden first because rows are recycled. Each reply nickname, up to three,
		// then reopens one panel.
		ll_reply_panel1.setVisibility(View.GONE);
		ll_reply_panel2.setVisibility(View.GONE);
		ll_reply_panel3.setVisibility(View.GONE);
		// Both arrays must be non-empty to show the reply block, and the nickname count decides
		// how many panels appear. A panel's content text is set only when replycontents has that
		// index; otherwise the TextView keeps whatever text it held before.
		if (replynicknames != null && replynicknames.length > 0
						&& replycontents != null && replycontents.length > 0) {
			ll_reply.setVisibility(View.VISIBLE);
			if (replynicknames.length >= 1) {
				ll_reply_panel1.setVisibility(View.VISIBLE);
				tv_nickname1.setText(TextFilterUtil.filterText(context, tv_nickname1, replynicknames[0]));
				if (replycontents.length >= 1) {
					tv_content1.setText(SmileUtils.getSmiledText(context, tv_content1,
									TextFilterUtil.filterText(context, tv_content1, "" + replycontents[0])),
									BufferType.SPANNABLE);
				}
			}

			if (replynicknames.length >= 2) {
				ll_reply_panel2.setVisibility(View.VISIBLE);
				tv_nickname2.setText(TextFilterUtil.filterText(context, tv_nickname2, replynicknames[1]));
				if (replycontents.length >= 2) {
					tv_content2.setText(SmileUtils.getSmiledText(context, tv_content2,
									TextFilterUtil.filterText(context, tv_content2, "" + replycontents[1])),
									BufferType.SPANNABLE);
				}
			}

			if (replynicknames.length >= 3) {
				ll_reply_panel3.setVisibility(View.VISIBLE);
				tv_nickname3.setText(TextFilterUtil.filterText(context, tv_nickname3, replynicknames[2]));
				if (replycontents.length >= 3) {
					tv_content3.setText(SmileUtils.getSmiledText(context, tv_content3,
									TextFilterUtil.filterText(context, tv_content3, "" + replycontents[2])),
									BufferType.SPANNABLE);
				}
			}
		} else {
			ll_reply.setVisibility(View.GONE);
		}

		// One listener serves all three image views and sends this bind's pics array. The switch
		// picks the pager's start index from the tapped view: the first image adds no position,
		// the second adds 1 and the third adds 2.
		OnClickListener onclick = new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(context, GestureImagePagerActivity.class);
				intent.putExtra("intent_is_can_download", true);
				intent.putExtra("intent_images", AppUtils.stripSuffix360(pics));
				switch (v.getId()) {
					case R.id.iv_topic_pic_1:
						break;
					case R.id.iv_topic_pic_2:
						intent.putExtra("intent_position", 1);
						break;
					case R.id.iv_topic_pic_3:
						intent.putExtra("intent_position", 2);
						break;
				}
				context.startActivity(intent);
			}
		};

		iv_topic_pic_1.setOnClickListener(onclick);
		iv_topic_pic_2.setOnClickListener(onclick);
		iv_topic_pic_3.setOnClickListener(onclick);

		// 点赞
		tv_likecount.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				currentTopic = info;
				likeCountView = tv_likecount;
				toggleLike();
			}
		});

		// For posts by other users the tap does nothing, even though the "more" icon is shown.
		iv_pop.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 按当前这条动态判断是否为自己发布
				if (userId > 0 && userId == info.getUserID()) {
					currentTopic = info;
					showDeleteDialog();
				}
			}
		});

		return convertView;
	}

	/**
	 * The confirm button calls deleteTopic, which reads currentTopic at the moment of
	 * confirmation, not at the moment the dialog opened.
	 */
	private void showDeleteDialog() {
		android.app.AlertDialog.Builder dialog = AppUtils.createAlertDialogBuilder(context);
		dialog.setMessage(R.string.dialog_delete_dynamic);
		dialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				deleteTopic();
			}
		});
		
		dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		dialog.show();
	}

	/**
	 * @Title: deleteTopic
	 * @Description: 删除动态
	 */
	private void deleteTopic() {
		// The request is signed from the user id and the millisecond timestamp through SignUtils.
		// toggleLike sends the same four parameters plus typeid.
		long timestamp = new Date().getTime();
		Map<String, String> params = new HashMap<String, String>();
		params.put("timestamp", "" + timestamp);
		params.put("userid", "" + userId);
		params.put("token", SignUtils.buildSignWithUser(userId, timestamp));
		params.put("topicid", "" + currentTopic.getTopicID());

		HttpUtils.post(context, "DYDelTopic.ashx", params, new HttpCallback() {
			// the post to delete, kept for this answer even if another row is tapped meanwhile
			private final TopicListInfo currentTopic = TopicListAdapter.this.currentTopic;

			@Override
			public void onSuccess(String response) {
				// A code of -999 means the reply could not be parsed as JSON. A parsed reply with
				// no "code" key counts as 1, which is success. Any "des" text is shown as a toast
				// whatever the code.
				String msg = "";
				int code = -999;
				try {
					JSONObject result = new JSONObject(response);
					code = result.optInt("code", 1);
					msg = result.optString("des");
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (!TextUtils.isEmpty(msg)) {
					AppUtils.showToast(context, msg);
				}

				// A positive code passes the callback's own copy of the post to remove. A code of
				// -999 shows the connection-error toast. Other codes of 0 or below only show the
				// des toast, if there is one.
				if (code > 0) {
					remove(currentTopic);
				} else if (code == -999) {
					AppUtils.showToastRes(context, R.string.connct_error);
				}
			}
		});
	}

	/**
	 * @Title: toggleLike
	 * @Description: 点赞切换状态
	 */
	private void toggleLike() {
		long timestamp = new Date().getTime();
		Map<String, String> params = new HashMap<String, String>();
		params.put("timestamp", "" + timestamp);
		params.put("userid", "" + userId);
		params.put("token", SignUtils.buildSignWithUser(userId, timestamp));
		params.put("topicid", "" + currentTopic.getTopicID());

		// Picks the request type from the stored state: a liked post (isLike 1) sends 2 to unlike,
		// and otherwise 1 is sent to like. For example, isLike 0 with a count of 5 sends typeid 1;
		// on success the count becomes 6 and isLike becomes 1.
		final int likeType = currentTopic.getIsLike() == 1 ? 2 : 1;// 1表示点赞；2表示取消点赞

		params.put("typeid", "" + likeType);
		HttpUtils.post(context, "DYSetTopicLike.ashx", params, new HttpCallback() {
			// the post and view tapped, kept for this answer even if another row is tapped meanwhile;
			// the view shows the answer only while it still shows that post
			private final TopicListInfo currentTopic = TopicListAdapter.this.currentTopic;
			private final TextView likeCountView = TopicListAdapter.this.likeCountView;

			@Override
			public void onSuccess(String response) {
				// Starts at -999 so that a reply that fails to parse is told apart from any server
				// code. A parsed reply with no "code" key counts as 1.
				int code = -999;
				try {
					JSONObject result = new JSONObject(response);
					code = result.optInt("code", 1);
				} catch (Exception e) {
					e.printStackTrace();
				}

				try {
					if (code > 0) {
						if (likeType == 1) {// 1表示点赞；2表示取消点赞
							int likecount = currentTopic.getLikeCount() + 1;
							currentTopic.setLikeCount(likecount);
							currentTopic.setIsLike(1);

							// The post object is always updated so the next bind shows the new
							// count. The view is updated only when its tag is still this same post
							// object, compared by reference, meaning the row has not been recycled
							// to another post.
							if (likeCountView.getTag() == currentTopic) {
								Drawable drawable = context.getResources().getDrawable(R.drawable.ico_like_selected);
								drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
								likeCountView.setCompoundDrawables(drawable,
												null, null, null);
								likeCountView.setText("" + likecount);
							}
						} else if (likeType == 2) {
							// The unlike path lowers the count by one, for example from 6 to 5,
							// and sets isLike to 0.
							int likecount = currentTopic.getLikeCount() - 1;
							currentTopic.setLikeCount(likecount);
							currentTopic.setIsLike(0);

							if (likeCountView.getTag() == currentTopic) {
								Drawable drawable = context.getResources().getDrawable(R.drawable.ico_like_normal);
								drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
								likeCountView.setCompoundDrawables(drawable,
												null, null, null);
								likeCountView.setText("" + likecount);
							}
						}
					} else if (code == -999) {
						AppUtils.showToastRes(context, R.string.connct_error);
					} else if (!TextUtils.isEmpty("")) {
						AppUtils.showToast(context, "");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

}
