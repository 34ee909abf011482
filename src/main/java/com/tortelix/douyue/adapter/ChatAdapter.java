/*
 * Renders one chat conversation in a ListView. It copies the conversation's messages into an array
 * and picks one of eight row layouts for each message, by kind (plain text, gift text, image,
 * voice) and by direction. Each row is then filled by a bind method for its type. All refreshes go
 * through a main-thread Handler, which always rebuilds the array before it runs any scroll or
 * select request queued after it. A sent row that is neither finished nor in progress is sent from
 * its bind step, and the SDK callbacks come back to the UI thread to update the row's spinner,
 * status icon and percentage. The fields url, phone, email and position hold the contacts parsed
 * from the last tapped text message, for the shared popup listener.
 */
package com.tortelix.douyue.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.tortelix.douyue.R;
import com.tortelix.douyue.activity.ChatActivity;
import com.tortelix.douyue.activity.ContextMenu;
import com.tortelix.douyue.activity.ConversationActivity;
import com.tortelix.douyue.activity.EditMyInfoActivity;
import com.tortelix.douyue.activity.GestureImageByIMActivity;
import com.tortelix.douyue.activity.GoldCenterActivity;
import com.tortelix.douyue.activity.UserInfoActivity;
import com.tortelix.douyue.activity.VideoCertificateActivity;
import com.tortelix.douyue.activity.VipCenterActivity;
import com.tortelix.douyue.activity.WebViewActivity;
import com.tortelix.douyue.application.AppConfig;
import com.tortelix.douyue.util.AppUtils;
import com.tortelix.douyue.util.BitmapCache;
import com.tortelix.douyue.util.BitmapUtils;
import com.tortelix.douyue.util.DateUtils2;
import com.tortelix.douyue.util.LogUtils;
import com.tortelix.douyue.util.MessageParser;
import com.tortelix.douyue.util.SmileUtils;
import com.tortelix.douyue.util.TextFilterUtil;
import com.tortelix.douyue.util.ThumbUtils;
import com.tortelix.douyue.view.popup.ContactPopup;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatDB;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.EMMessage.ChatType;
import com.easemob.chat.EMMessage.Direct;
import com.easemob.chat.FileMessageBody;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.TextMessageBody;
import com.easemob.chat.VoiceMessageBody;
import com.easemob.util.DateUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint({"InflateParams", "HandlerLeak"})
public class ChatAdapter extends BaseAdapter {
	// Array copy of the conversation, rebuilt by the handler on each what-0 message. It stays null
	// until the first rebuild, so until then getCount returns 0 and getMessage returns null.
	EMMessage[] messages = null;
	private LayoutInflater inflater;
	private EMConversation conversation;
	private Activity activity;
	private String conversationId;
	// url, phone, email and position are written by a text row's click just before the
	// ContactPopup appears. popupClickListener reads them back, so they always describe the most
	// recently tapped message.
	private String url;
	private String phone;
	private String email;
	private ContactPopup popupWindow;
	private int position;
	// Logged-in user's id, read once at construction. It is 0 when the preference is absent, and
	// getItemViewType then treats no gift as sent by this user.
	private int userId;
	private SharedPreferences prefs;
	// One listener shared by every ContactPopup. It dismisses the popup first, then acts on
	// whichever popup row was tapped.
	private View.OnClickListener popupClickListener;

	@Override
	public Object getItem(int i) {
		return getMessage(i);
	}

	public ChatAdapter(Context context, String userName) {
		inflater = LayoutInflater.from(context);
		// The cast throws ClassCastException unless the context is an Activity. The adapter needs
		// the Activity to start screens and to post work to the UI thread.
		this.activity = (Activity) context;
		this.conversationId = userName;
		// The user name also serves as the conversation id, which is passed on later to
		// ConversationActivity and AudioPlayer.
		this.conversation = EMChatManager.getInstance().getConversation(
				userName);
		prefs = context.getSharedPreferences("xml_userinfo",
				Context.MODE_PRIVATE);
		userId = prefs.getInt(AppConfig.KEY_USER_ID, 0);
		popupClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (popupWindow != null) {
					popupWindow.dismiss();
				}
				switch (v.getId()) {
				case R.id.ll_call:
					Intent dialIntent = new Intent(Intent.ACTION_DIAL,
							Uri.parse("tel:" + phone));
					activity.startActivity(dialIntent);
					break;
				case R.id.ll_mail:
					Intent data = new Intent(Intent.ACTION_SENDTO,
							Uri.parse("mailto:" + email));
					data.putExtra(Intent.EXTRA_CC, "");
					data.putExtra(Intent.EXTRA_SUBJECT, "");
					data.putExtra(Intent.EXTRA_TEXT, "");
					activity.startActivity(data);
					break;
				case R.id.ll_url:
					// The row recorded by the last text click is looked up again in the current
					// array when the popup item is tapped.
					EMMessage message = getMessage(position);
					int personId = 0;
					if (message.direct == Direct.RECEIVE) {
						try {
							// A received message's sender id is parsed as an int. A non-numeric
							// sender leaves personId at 0.
							personId = Integer.parseInt(message.getFrom());
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
					} else { // 发送人就是自己,取userId
						personId = prefs.getInt(AppConfig.KEY_USER_ID, 0);
					}
					Intent intent = new Intent(activity, WebViewActivity.class);
					intent.putExtra("intent_url", url);
					intent.putExtra("intent_pesonid", personId);
					activity.startActivity(intent);
					break;

				default:
					break;
				}
			}
		};
	}

	@Override
	public int getCount() {
		return messages == null ? 0 : messages.length;
	}

	public void refresh(boolean isscroll) {
		// Rebuilds are coalesced: one is queued only if none is already pending, while a scroll
		// request is always queued. For example, two quick refresh(true) calls queue rebuild,
		// scroll, scroll. Because the handler runs messages in order, every scroll sees the
		// rebuilt array.
		if (!handler.hasMessages(0)) {
			handler.sendMessage(handler.obtainMessage(0));
		}
		if (isscroll) {
			handler.sendMessage(handler.obtainMessage(1));
		}
	}

	public void refreshAndScroll() {
		// Unlike refresh, this always queues a rebuild, even when one is already pending.
		handler.sendMessage(handler.obtainMessage(0));
		handler.sendMessage(handler.obtainMessage(1));
	}

	public void refreshAndSelect(int position) {
		// The select request is queued after the rebuild, so arg1 indexes the new array.
		handler.sendMessage(handler.obtainMessage(0));
		Message message = handler.obtainMessage(2);
		message.arg1 = position;
		handler.sendMessage(message);
	}

	Handler handler = new Handler() {
		private void refreshMessages() {
			// The list is copied into a fixed array. Messages added to the conversation later stay
			// invisible to the adapter until the next rebuild.
			messages = conversation.getAllMessages().toArray(
					new EMMessage[conversation.getAllMessages().size()]);
			for (int i = 0; i < messages.length; i++) {
				// getMessage的时候会markMessageAsRead,以置消息已读
				conversation.getMessage(i);
			}
			notifyDataSetChanged();
		}

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				refreshMessages();
				break;
			case 1:
				// Scroll requests are ignored unless the host is a ChatActivity, because only it
				// exposes the ListView.
				if (!(activity instanceof ChatActivity)) {
					break;
				}
				final ListView listView = ((ChatActivity) activity)
						.getMessageList();
				if (messages.length > 0) {
					// Selects the last row now and again 100 ms later. The delayed runnable reads
					// messages.length when it runs, so it follows any rebuild made in between.
					// With 12 messages both calls select row 11.
					listView.setSelection(messages.length - 1);
					handler.postDelayed(new Runnable() {
						public void run() {
							listView.setSelection(messages.length - 1);
						}
					}, 100);
				}

				break;
			case 2:
				int position = msg.arg1;
				if (activity instanceof ChatActivity) {
					((ChatActivity) activity).getMessageList().setSelection(
							position);
				}
				break;
			default:
				break;
			}
		};
	};

	public EMMessage getMessage(int position) {
		// Only the upper bound is checked, so a negative position throws
		// ArrayIndexOutOfBoundsException.
		if (messages != null && position < messages.length) {
			return messages[position];
		}
		return null;
	}

	// Caches a row's child views. Fields whose view is absent from the row's layout stay null:
	// giftIcon only exists for gift rows and unreadIcon only for voice rows. timer belongs to
	// image rows that are being sent.
	public static class ViewHolder {
		ImageView image;
		TextView text;
		ImageView statusIcon;
		ImageView unreadIcon;
		TextView ackText, deliveredText;
		ProgressBar progress;
		ImageView giftIcon;
		RelativeLayout pictureLayout;
		Timer timer;
	}

	@Override
	public int getItemViewType(int position) {
		EMMessage message = getMessage(position);
		if (message == null) {
			return -1;
		}

		if (message.getType() == EMMessage.Type.TXT) {
			if (!TextUtils.isEmpty(message.getStringAttribute(
					"giftpic", ""))) {
				// 礼物也是自己发出去的,区分是否是自己发送消息
				String senderId =message.getStringAttribute("UserID", "");
				// A gift's direction is rewritten from its UserID attribute. With userId 42,
				// UserID "42" gives SEND and type 6, while UserID "17" gives RECEIVE with sender
				// "17" and type 7. The message object itself is changed, so later reads of direct
				// and getFrom see the rewritten values.
				if (this.userId != 0&&senderId.equals(""+this.userId)) {
					message.direct = Direct.SEND;
				}else {
					if (!TextUtils.isEmpty(senderId)) {
						message.setFrom(senderId);
					}
					message.direct = Direct.RECEIVE;
					
				}
				return message.direct == Direct.RECEIVE ? 7 : 6;
			} else {
				return message.direct == Direct.RECEIVE ? 0 : 1;
			}
		}
		 if (message.getType() == EMMessage.Type.IMAGE) {
			return message.direct == Direct.RECEIVE ? 3 : 2;
		}
		 if (message.getType() == EMMessage.Type.VOICE) {
			return message.direct == Direct.RECEIVE ? 5 : 4;
		}
		return -1;
	}

	/**
	 * 不同的消息类型绑定不同的视图,必须保持行数和getItemViewType的数目一致
	 */
	private View createItemView(EMMessage message, int position) {
		// The layout choice must agree with getItemViewType, so that a recycled convertView always
		// has the views its holder expects. The gift check in the default branch mirrors the gift
		// branch there.
		switch (message.getType()) {
		case IMAGE:
			return message.direct == Direct.RECEIVE ? inflater.inflate(
					R.layout.row_received_picture, null)
					: inflater.inflate(R.layout.row_sent_picture, null);
		case VOICE:
			return message.direct == Direct.RECEIVE ? inflater.inflate(
					R.layout.row_received_voice, null) : inflater.inflate(
					R.layout.row_sent_voice, null);
		default:
			if (!TextUtils.isEmpty(message.getStringAttribute(
					"giftpic", ""))) {
				return message.direct == Direct.RECEIVE ? inflater.inflate(
						R.layout.row_received_gift, null) : inflater.inflate(
						R.layout.row_sent_gift, null);
			} else {
				return message.direct == Direct.RECEIVE ? inflater.inflate(
						R.layout.row_received_message, null)
						: inflater.inflate(R.layout.row_sent_message, null);
			}

		}
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// The position is taken as valid, since ListView only asks for rows below getCount. A null
		// here would fail at the next line.
		final EMMessage message = getMessage(position);
		final ChatType chatType = message.getChatType();
		// 获得消息自定义属性
		String messageContentGiftPic = "";
		try {
			messageContentGiftPic = message.getStringAttribute(
					"giftpic", "");
		} catch (Exception e) {
			e.printStackTrace();
		}
		final ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = createItemView(message, position);
			if (message.getType() == EMMessage.Type.IMAGE) {
				// findViewById returns null for a missing id. The try only swallows a failed cast,
				// which leaves that field and the ones after it null.
				try {
					holder.image = ((ImageView) convertView
							.findViewById(R.id.iv_sendPicture));
					holder.pictureLayout = ((RelativeLayout) convertView
							.findViewById(R.id.rl_picture));
					holder.text = (TextView) convertView
							.findViewById(R.id.percentage);
					holder.progress = (ProgressBar) convertView
							.findViewById(R.id.pb_sending);
					holder.statusIcon = (ImageView) convertView
							.findViewById(R.id.msg_status);
				} catch (Exception e) {
				}

			} else if (message.getType() == EMMessage.Type.TXT) {
				try {
					holder.progress = (ProgressBar) convertView
							.findViewById(R.id.pb_sending);
					holder.statusIcon = (ImageView) convertView
							.findViewById(R.id.msg_status);
					holder.text = (TextView) convertView
							.findViewById(R.id.tv_chatcontent);
					// Made clickable so that the click listener set in bindTextMessage, and
					// performClick from the gift picture, reach it.
					holder.text.setClickable(true);
				} catch (Exception e) {
				}
				// Gift views are looked up only when the gift attribute is present, matching the
				// gift layouts chosen by createItemView.
				if (!TextUtils.isEmpty(messageContentGiftPic)) {
					holder.giftIcon = (ImageView) convertView
							.findViewById(R.id.iv_gift);
					holder.pictureLayout = (RelativeLayout) convertView
							.findViewById(R.id.rl_picture);
				}
			} else if (message.getType() == EMMessage.Type.VOICE) {
				try {
					holder.image = (ImageView) convertView
							.findViewById(R.id.iv_voice);
					holder.text = (TextView) convertView
							.findViewById(R.id.tv_length);
					holder.progress = (ProgressBar) convertView
							.findViewById(R.id.pb_sending);
					holder.statusIcon = (ImageView) convertView
							.findViewById(R.id.msg_status);
					holder.unreadIcon = (ImageView) convertView
							.findViewById(R.id.iv_unread_voice);
				} catch (Exception e) {
				}
			}
			// The holder rides on the view, so a recycled row of the same view type skips all
			// lookups.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		if (message.direct == EMMessage.Direct.SEND
				&& chatType != ChatType.GroupChat) {
			// 发送的消息,显示已读/已送达状态
			holder.ackText = (TextView) convertView.findViewById(R.id.tv_ack);
			holder.deliveredText = (TextView) convertView
					.findViewById(R.id.tv_delivered);
			if (holder.ackText != null) {
				if (message.isAcked) {
					if (holder.deliveredText != null) {
						holder.deliveredText.setVisibility(View.INVISIBLE);
					}
					holder.ackText.setVisibility(View.VISIBLE);
				} else {
					holder.ackText.setVisibility(View.INVISIBLE);
					if (holder.deliveredText != null) {
						if (message.isDelivered) {
							holder.deliveredText.setVisibility(View.VISIBLE);
						} else {
							holder.deliveredText.setVisibility(View.INVISIBLE);
						}
					}
				}
			}

		} else {
			// 如果是接收的消息
			if (!message.isAcked && chatType != ChatType.GroupChat
					&& chatType != ChatType.ChatRoom && message.getType() != EMMessage.Type.VOICE) {
				try {
					// isAcked is set before the receipt is sent, so a row that binds again does
					// not send a second receipt. Voice messages are excluded; their read state is
					// the unread dot in bindVoiceMessage.
					message.isAcked = true;
					// 告知对方已读这条消息
					EMChatManager.getInstance().ackMessageRead(message.getFrom(),
							message.getMsgId());
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}

		switch (message.getType()) {
		case IMAGE:// 显示缩略图
			bindImageMessage(message, holder, position, convertView);
			break;
		case TXT:
			bindTextMessage(message, holder, position);
			break;
		case VOICE:
			bindVoiceMessage(message, holder, position, convertView);
			break;
		default:
			// not supported
		}

		if (message.direct == EMMessage.Direct.SEND) {
			// Every sent row's status icon opens the resend dialog for its position. The bind
			// methods make the icon visible only after a failed send.
			holder.statusIcon.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					showResendDialog(position);
				}

			});
		}

		TextView timestamp = (TextView) convertView
				.findViewById(R.id.timestamp);
		if (position == 0) {
			// The first row always shows its time. Later rows hide it while
			// DateUtils.isCloseEnough holds against the previous message.
			timestamp.setText(DateUtils2.formatTime(message.getMsgTime()));
			timestamp.setVisibility(View.VISIBLE);
		} else {
			// 跟上一条消息间隔较远时,显示消息发送时间
			EMMessage prevMessage = conversation.getMessage(position - 1);
			// The previous message is read from the conversation, not from the adapter's array.
			if (DateUtils.isCloseEnough(message.getMsgTime(),
					prevMessage.getMsgTime())) {
				timestamp.setVisibility(View.GONE);
			} else {
				timestamp.setText(DateUtils2.formatTime(message.getMsgTime()));
				timestamp.setVisibility(View.VISIBLE);
			}
		}

		return convertView;
	}

	/**
	 * 重发消息提示
	 */
	@SuppressLint("NewApi")
	private void showResendDialog(final int position) {
		// Confirming passes the row position to ChatActivity.currentInstance.resendMessage; cancel
		// only closes the dialog.
		AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(activity);
		builder.setMessage(R.string.confirm_resend)
				.setTitle(R.string.resend)
				.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								// 重发消息
								ChatActivity.currentInstance
										.resendMessage(position);

							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
		builder.create().show();
	}

	/**
	 * 文本消息
	 */
	private void bindTextMessage(EMMessage message, final ViewHolder holder,
			final int position) {
		TextMessageBody txtBody = (TextMessageBody) message.getBody();
		// The raw body goes through TextFilterUtil, then SmileUtils builds the spannable; both are
		// given holder.text.
		String messageContentClean = TextFilterUtil.filterText(activity,
				holder.text, txtBody.getMessage());
		Spannable span = SmileUtils.getSmiledText(activity, holder.text,
				messageContentClean);
		holder.text.setText(span, TextView.BufferType.SPANNABLE);

		holder.text.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// A long press opens ContextMenu for result with request code 3 and the row
				// position. Image and voice rows use the same code and differ only in the type
				// ordinal.
				activity.startActivityForResult(
						(new Intent(activity, ContextMenu.class)).putExtra(
								"position", position).putExtra("type",
								EMMessage.Type.TXT.ordinal()), 3);
				return true;
			}
		});
		// 显示礼物图片
		final String messageContentGiftPic = message.getStringAttribute(
				"giftpic", "");
		// The gift picture is loaded with Glide only while the activity is not finishing.
		if (!TextUtils.isEmpty(messageContentGiftPic)
				&& !activity.isFinishing()) {

			Glide.with(activity)
					.load(messageContentGiftPic).asBitmap().centerCrop()
					.dontAnimate().into(holder.giftIcon);
			// 使content部分也能点击
			holder.pictureLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					holder.text.performClick();
				}
			});
		}
		if (message.direct == EMMessage.Direct.SEND) {
			// SUCCESS hides the spinner and status icon, FAIL shows the icon, and INPROGRESS
			// leaves the row as it is. Any other status starts a send from this bind.
			switch (message.status) {
			case SUCCESS: // 发送成功
				holder.progress.setVisibility(View.GONE);
				holder.statusIcon.setVisibility(View.GONE);
				break;
			case FAIL: // 发送失败
				holder.progress.setVisibility(View.GONE);
				holder.statusIcon.setVisibility(View.VISIBLE);
				break;
			case INPROGRESS: // 发送中
				break;
			default:
				// 发送消息
				sendMessage(message, holder);
			}
		}

		try {
			// The jid attribute chooses the tap action, and its default "0" means plain text. A
			// non-numeric jid throws NumberFormatException, which is caught below, so this bind
			// then sets no click listener.
			final int jid = Integer.parseInt(message.getStringAttribute(
					"jid", "0"));
			final String tid = message.getStringAttribute(
					"tid", "");
			final String tName = message.getStringAttribute(
					"tname", "");
			holder.text.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Positive jid values other than 1, 2, 3, 4, 7 and 8 do nothing on tap.
					if (jid > 0) {
						int personId = 0;
						if (jid == 1) {// 用户资料
							try {
								// A non-numeric tid leaves personId at 0 for the profile screen.
								personId = Integer.parseInt(tid);
							} catch (Exception e) {
								e.printStackTrace();
							}
							Intent intent = new Intent(activity,
									UserInfoActivity.class);
							intent.putExtra("intent_pesonid",
									personId);
							activity.startActivity(intent);

						} else if (jid == 2) {// 网址相关
							Intent intent = new Intent(activity,
									WebViewActivity.class);
							intent.putExtra("intent_url", tid);
							activity.startActivity(intent);
						} else if (jid == 3) {// 基本信息
							Intent intent = new Intent(activity,
									EditMyInfoActivity.class);
							activity.startActivity(intent);
						} else if (jid == 4) {// 视频认证
							Intent intent = new Intent(activity,
									VideoCertificateActivity.class);
							activity.startActivity(intent);
						} else if (jid == 7) {// 金币充值
							Intent intent = new Intent(activity,
									GoldCenterActivity.class);
							activity.startActivity(intent);
						} else if (jid == 8) {// vip充值
							Intent intent = new Intent(activity,
									VipCenterActivity.class);
							activity.startActivity(intent);
						}
					} else {// 文本消息的电话、邮箱和Url解析
						// The row and the contacts parsed from the body are stored in fields for
						// popupClickListener. The popup appears only if at least one of url, phone
						// or email was found, and the keyboard is hidden first.
						ChatAdapter.this.position = position;
						url = MessageParser.getUrl(txtBody.getMessage());
						phone = MessageParser.getPhone(txtBody.getMessage());
						email = MessageParser.getEmail(txtBody.getMessage());
						if (!TextUtils.isEmpty(url)
								|| !TextUtils.isEmpty(phone)
								|| !TextUtils.isEmpty(email)) {
							AppUtils.hideKeyboard(activity);
							// A new popup is built on each tap. The field keeps only the latest
							// one, which the shared listener dismisses.
							popupWindow = new ContactPopup(activity,
									popupClickListener);
							popupWindow.setUrl(url);
							popupWindow.setPhone(phone);
							popupWindow.setEmail(email);
							popupWindow.showAtLocation(v, Gravity.BOTTOM
									| Gravity.CENTER_HORIZONTAL, 0, 0);
						}
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 图片消息
	 */
	private void bindImageMessage(final EMMessage message,
			final ViewHolder holder, final int position, View convertView) {
		// 可以在bubble imageview设置点击事件,浏览大图
		holder.progress.setTag(position);
		holder.image.setTag(message.getMsgId()); // a thumbnail decoded later shows only if the row still holds this message
		if (holder.timer != null) { // the progress of the row's earlier binding is watched no more
			holder.timer.cancel();
		}
		holder.image.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				activity.startActivityForResult(
						(new Intent(activity, ContextMenu.class)).putExtra(
								"position", position).putExtra("type",
								EMMessage.Type.IMAGE.ordinal()), 3);
				return true;
			}
		});
		// A received image still downloading shows the placeholder and gets a download callback.
		// Any other received image hides its progress and loads a thumbnail derived from the local
		// path. The return keeps the send-status logic below from running.
		if (message.direct == EMMessage.Direct.RECEIVE) {
			// 接收的消息
			if (message.status == EMMessage.Status.INPROGRESS) {
				holder.image.setImageResource(R.drawable.default_image);
				trackImageDownload(message, holder);
			} else {
				holder.progress.setVisibility(View.GONE);
				holder.text.setVisibility(View.GONE);
				holder.image.setImageResource(R.drawable.default_image);
				ImageMessageBody imgBody = (ImageMessageBody) message.getBody();
				// A received image with no local path keeps the placeholder.
				if (imgBody.getLocalUrl() != null) {
					String largeImagePath = imgBody.getLocalUrl();
					loadImage(ThumbUtils.getThumbPath(largeImagePath),
							holder.image, largeImagePath,
							imgBody.getRemoteUrl(), message);
				}
			}
			return;
		}
		// 发送的消息
		// send pic, show the pic directly
		ImageMessageBody img = (ImageMessageBody) message.getBody();
		String filePath = img.getLocalUrl();
		// 本地文件存在
		if (new File(filePath).exists()) {
			loadImage(ThumbUtils.getThumbPath(filePath), holder.image,
					filePath, null, message);
		} else {
			String thumbnailPath = ThumbUtils.getThumbPath(filePath);
			loadImage(thumbnailPath, holder.image, filePath, "chat/image/",
					message);
		}

		switch (message.status) {
		case SUCCESS:
			holder.progress.setVisibility(View.GONE);
			holder.text.setVisibility(View.GONE);
			holder.statusIcon.setVisibility(View.GONE);
			break;
		case FAIL:
			holder.progress.setVisibility(View.GONE);
			holder.text.setVisibility(View.GONE);
			holder.statusIcon.setVisibility(View.VISIBLE);
			break;
		case INPROGRESS:
			// Polls every 500 ms from now on, copying message.progress into the label; for
			// example, progress 40 shows "40%". The timer stops itself once the status reaches
			// SUCCESS or FAIL. It is kept in the holder so that rebinding the row cancels it.
			final Timer timer = holder.timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					// TimerTask runs on the Timer's own thread, so the view changes are posted to
					// the UI thread.
					activity.runOnUiThread(new Runnable() {
						public void run() {
							holder.progress.setVisibility(View.VISIBLE);
							holder.text.setVisibility(View.VISIBLE);
							holder.text.setText(message.progress + "%");
							if (message.status == EMMessage.Status.SUCCESS) {
								holder.progress.setVisibility(View.GONE);
								holder.text.setVisibility(View.GONE);
								timer.cancel();
							} else if (message.status == EMMessage.Status.FAIL) {
								holder.progress.setVisibility(View.GONE);
								holder.text.setVisibility(View.GONE);
								holder.statusIcon
										.setVisibility(View.VISIBLE);
								AppUtils.showToast(activity, activity
										.getString(R.string.send_fail)
										+ activity
												.getString(R.string.connect_failuer_toast));
								timer.cancel();
							}

						}
					});
				}
			}, 0, 500);
			break;
		default:
			// Any other status means the image is not sent yet, so sending starts here with a
			// percentage display.
			sendImageMessage(message, holder);
		}
	}

	/**
	 * 语音消息
	 */
	private void bindVoiceMessage(EMMessage message, final ViewHolder holder,
			final int position, View convertView) {
		VoiceMessageBody voiceBody = (VoiceMessageBody) message.getBody();

		// The length is shown with a trailing double quote: a length of 5 reads 5".
		holder.text.setText(voiceBody.getLength() + "\"");
		// A new AudioPlayer is attached on every bind and is given this adapter and the
		// conversation id.
		holder.image.setOnClickListener(new AudioPlayer(message, holder.image,
				holder.unreadIcon, this, activity, conversationId));
		holder.image.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				activity.startActivityForResult(
						(new Intent(activity, ContextMenu.class)).putExtra(
								"position", position).putExtra("type",
								EMMessage.Type.VOICE.ordinal()), 3);
				return true;
			}
		});
		// Voice rows assume a ChatActivity host. The animated icon is shown only when this message
		// is ChatActivity's playingMsgId and AudioPlayer.isPlaying is true; otherwise a static
		// icon is used.
		if (((ChatActivity) activity).playingMsgId != null
				&& ((ChatActivity) activity).playingMsgId.equals(message
						.getMsgId()) && AudioPlayer.isPlaying) {
			if (message.direct == Direct.RECEIVE) {
				holder.image.setImageResource(R.drawable.voice_from_icon);
			} else {
				holder.image.setImageResource(R.drawable.voice_to_icon);
			}
			// The cast assumes the voice drawable is an AnimationDrawable. Each rebind of the
			// playing row starts it again.
			AnimationDrawable voiceAnimation = (AnimationDrawable) holder.image
					.getDrawable();
			voiceAnimation.start();
		} else {
			if (message.direct == Direct.RECEIVE) {
				holder.image
						.setImageResource(R.drawable.chatfrom_voice_playing);
			} else {
				holder.image.setImageResource(R.drawable.chatto_voice_playing);
			}
		}

		if (message.direct == EMMessage.Direct.RECEIVE) {
			// The unread dot follows isAcked. getView skips voice messages when sending read
			// receipts, so showing the row alone never clears the dot.
			if (message.isAcked) {
				holder.unreadIcon.setVisibility(View.INVISIBLE);
			} else {
				holder.unreadIcon.setVisibility(View.VISIBLE);
			}
			System.err.println("it is receive msg");
			// While the download runs, the spinner shows and a download callback is installed on
			// every bind. On success the callback hides the spinner and redraws the list; on error
			// it only hides the spinner.
			if (message.status == EMMessage.Status.INPROGRESS) {
				holder.progress.setVisibility(View.VISIBLE);
				System.err.println("!!!! back receive");
				((FileMessageBody) message.getBody())
						.setDownloadCallback(new EMCallBack() {

							@Override
							public void onSuccess() {

								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										holder.progress
												.setVisibility(View.INVISIBLE);
										notifyDataSetChanged();
									}
								});

							}

							@Override
							public void onProgress(int progress, String status) {
							}

							@Override
							public void onError(int code, String message) {
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										holder.progress
												.setVisibility(View.INVISIBLE);
									}
								});
							}

						});
			} else {

				holder.progress.setVisibility(View.INVISIBLE);
			}
			return;
		}

		// until here, deal with send voice msg
		switch (message.status) {
		// The same status rules as text rows apply: only a status other than SUCCESS, FAIL or
		// INPROGRESS starts a send.
		case SUCCESS:
			holder.progress.setVisibility(View.GONE);
			holder.statusIcon.setVisibility(View.GONE);
			break;
		case FAIL:
			holder.progress.setVisibility(View.GONE);
			holder.statusIcon.setVisibility(View.VISIBLE);
			break;
		case INPROGRESS:
			break;
		default:
			sendMessage(message, holder);
		}
	}

	/**
	 * 发送消息
	 */
	public void sendMessage(final EMMessage message, final ViewHolder holder) {
		try {
			// Shows the spinner before handing the message to the SDK. Both success and error go
			// to onSendFinished, which decides by message.status rather than by which callback
			// fired. An exception thrown while starting the send is only printed.
			holder.statusIcon.setVisibility(View.GONE);
			holder.progress.setVisibility(View.VISIBLE);

			EMChatManager.getInstance().sendMessage(message, new EMCallBack() {

				@Override
				public void onSuccess() {

					onSendFinished(message, holder);

				}

				@Override
				public void onError(int code, String error) {
					onSendFinished(message, holder);
				}

				@Override
				public void onProgress(int progress, String status) {
				}

			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 跟踪图片下载
	 */
	private void trackImageDownload(final EMMessage message,
			final ViewHolder holder) {
		// Progress reaches the label only for images. Success hides the spinner and redraws the
		// list, so the next bind loads the downloaded picture; an error only hides the spinner and
		// label.
		System.err.println("!!! show download image progress");
		((FileMessageBody) message.getBody())
				.setDownloadCallback(new EMCallBack() {

					@Override
					public void onSuccess() {

						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// The type checks let the same callback body serve non-image
								// messages without touching the image-only views.
								if (message.getType() == EMMessage.Type.IMAGE) {
									holder.progress.setVisibility(View.GONE);
									holder.text.setVisibility(View.GONE);
								}
								notifyDataSetChanged();
							}

						});

					}

					@Override
					public void onProgress(final int progress, String status) {
						if (message.getType() == EMMessage.Type.IMAGE) {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									holder.text.setText(progress + "%");
								}
							});
						}
					}

					@Override
					public void onError(int code, String message) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								holder.progress.setVisibility(View.GONE);
								holder.text.setVisibility(View.GONE);
							}
						});
					}

				});
	}

	/**
	 * 发送大图
	 */
	private void sendImageMessage(final EMMessage message,
			final ViewHolder holder) {
		try {
			// The row is reset to a spinner and "0%" before the send. The SDK's progress callbacks
			// then update the label on the UI thread.
			holder.statusIcon.setVisibility(View.GONE);
			holder.progress.setVisibility(View.VISIBLE);
			holder.text.setVisibility(View.VISIBLE);
			holder.text.setText("0%");
			EMChatManager.getInstance().sendMessage(message, new EMCallBack() {

				@Override
				public void onSuccess() {
					LogUtils.d("msg", "send image message successfully");
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							holder.progress.setVisibility(View.GONE);
							holder.text.setVisibility(View.GONE);
							// Delivery is recorded both on the message and in EMChatDB, so the
							// delivered label survives a reload of the conversation.
							message.setDelivered(true);
							EMChatDB.getInstance().updateMessageDelivered(
									message.getMsgId(), true);
							notifyDataSetChanged();
						}
					});
				}

				@Override
				public void onError(int code, String error) {
					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							holder.progress.setVisibility(View.GONE);
							holder.text.setVisibility(View.GONE);
							holder.statusIcon.setVisibility(View.VISIBLE);
							AppUtils.showToast(activity, activity
									.getString(R.string.send_fail)
									+ activity
											.getString(R.string.connect_failuer_toast));
						}

					});
				}

				@Override
				public void onProgress(final int progress, String status) {
					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							holder.text.setText(progress + "%");
						}

					});
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 消息发送完毕的处理
	 * 
	 * @param message
	 *            消息
	 * @param holder
	 *            ViewHolder
	 */
	private void onSendFinished(final EMMessage message, final ViewHolder holder) {
		// Runs on the UI thread. FILE rows use INVISIBLE rather than GONE, so their views keep
		// their space. A status other than SUCCESS or FAIL leaves the row unchanged.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (message.getType() == EMMessage.Type.VIDEO) {
					holder.text.setVisibility(View.GONE);
				}
				if (message.status == EMMessage.Status.SUCCESS) {
					if (message.getType() == EMMessage.Type.FILE) {
						holder.progress.setVisibility(View.INVISIBLE);
						holder.statusIcon.setVisibility(View.INVISIBLE);
					} else {
						holder.progress.setVisibility(View.GONE);
						holder.statusIcon.setVisibility(View.GONE);
					}
					message.setDelivered(true);
					EMChatDB.getInstance().updateMessageDelivered(
							message.getMsgId(), true);

					notifyDataSetChanged();

					// After a success, ConversationActivity, if an instance exists, is asked to
					// refresh this conversation.
					if (ConversationActivity.getInstance() != null) {
						ConversationActivity.getInstance().refreshConversation(
								conversationId, true);
					}

				} else if (message.status == EMMessage.Status.FAIL) {
					if (message.getType() == EMMessage.Type.FILE) {
						holder.progress.setVisibility(View.INVISIBLE);
					} else {
						holder.progress.setVisibility(View.GONE);
					}
					holder.statusIcon.setVisibility(View.VISIBLE);
					AppUtils.showToast(activity, activity
							.getString(R.string.send_fail)
							+ activity.getString(R.string.connect_failuer_toast));
				}
			}
		});
	}

	/**
	 * 从内存缓存或本地文件加载缩略图,点击后浏览大图
	 * 
	 * @param path
	 *            缩略图路径,如果本地存在则首先从本地加载
	 * @param largeImagePath
	 *            原图本地路径,发送的消息缩略图不存在时使用
	 */
	private boolean loadImage(final String path, final ImageView imageView,
			final String largeImagePath, String remoteDir, final EMMessage message) {
		// On a tap, every image in the array is collected and this message's index among them is
		// counted. For example, with [text, A, voice, B, C], tapping B stops the count at 1 and
		// passes [A, B, C] with position 1. If the message is not in the array, position ends at
		// the last image's index.
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				List<EMMessage> imageMessages = new ArrayList<EMMessage>();
				int position = -1;
				boolean flag = true;
				for (int i = 0; i < messages.length; i++) {
					EMMessage msg = messages[i];
					if (msg.getType() == EMMessage.Type.IMAGE) {
						imageMessages.add(msg);
						if (flag) {
							position++;
							if (TextUtils.equals(msg.getMsgId(), message.getMsgId())) {
								flag = false;
							}
						}
					}
				}
				Intent intent = new Intent(activity,
						GestureImageByIMActivity.class);
				intent.putExtra("intent_position", position);
				// The unchecked cast relies on EMMessage being Parcelable, as the intent extra
				// requires.
				intent.putParcelableArrayListExtra("intent_messages",
						(ArrayList<? extends Parcelable>) imageMessages);
				activity.startActivity(intent);
				// Opening a received one-to-one image sends its read receipt. Here isAcked is set
				// only after the call returns, unlike in getView.
				if (message != null && message.direct == Direct.RECEIVE
						&& !message.isAcked
						&& message.getChatType() != ChatType.GroupChat
						&& message.getChatType() != ChatType.ChatRoom) {
					try {
						// 告知服务器,图片已读
						EMChatManager.getInstance().ackMessageRead(
								message.getFrom(), message.getMsgId());
						message.isAcked = true;
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}
		});

		// A cache hit binds at once. A miss decodes on an AsyncTask worker and caches the bitmap
		// under the thumbnail path. Both paths return true.
		Bitmap bitmap = BitmapCache.getInstance().getBitmap(path);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			imageView.setClickable(true);
			return true;
		} else {
			new AsyncTask<Object, Void, Object>() {

				@Override
				protected Object doInBackground(Object... args) {
					return decodeImage(args);
				}

				@Override
				protected void onPostExecute(Object result) {
					showImage((Bitmap) result);
				}

				private Bitmap decodeImage(Object... args) {
					// Decoding prefers the thumbnail file. A sent message falls back to its full
					// local image, scaled with bounds 200 and 200; a received one with no
					// thumbnail yields null.
					if (new File(path).exists()) {
						return BitmapUtils.loadBitmapScaled(path,
								200,
								200);
					} else if (message.direct == EMMessage.Direct.SEND) {
						return BitmapUtils.loadBitmapScaled(largeImagePath,
								200,
								200);
					} else {
						return null;
					}
				}

				private void showImage(Bitmap bitmap) {
					if (bitmap != null) {
						if (message.getMsgId().equals(imageView.getTag())) {
							imageView.setImageBitmap(bitmap);
						}
						// The bitmap is cached even when the row now shows another message, so a
						// later bind of this message hits the cache.
						BitmapCache.getInstance().putBitmap(path, bitmap);
					} else {
						// When nothing could be decoded, a failed message is fetched again on a
						// new thread if the network is available. Otherwise the placeholder stays.
						if (message.status == EMMessage.Status.FAIL
								&& AppUtils.isNetworkAvailable(activity)) {
							new Thread(new Runnable() {
								public void run() {
									EMChatManager.getInstance()
											.asyncFetchMessage(message);
								}
							}).start();
						}
					}
				}
			}.execute();

			return true;
		}
	}


	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids shift whenever the array is rebuilt.
		return position;
	}
	
	@Override
	public int getViewTypeCount() {
		// This must exceed the highest type getItemViewType returns, which is 7.
		return 8;
	}

}
