package com.tortelix.douyue.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.tortelix.douyue.R;
import com.tortelix.douyue.application.AppConfig;
import com.tortelix.douyue.application.MyApplication;
import com.tortelix.douyue.event.EventBridge;
import com.tortelix.douyue.data.MessageStore;
import com.tortelix.douyue.util.AppUtils;
import com.easemob.EMCallBack;
import com.easemob.EMConnectionListener;
import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.exceptions.EaseMobException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class MainTabActivity extends TabActivity implements View.OnClickListener,EMEventListener {

	private static MainTabActivity instance;
	private View nearbyTab, conversationTab, myTab;
	private TabHost tabHost;
	private int currentTab = 0;
	private SharedPreferences userPreferences;
	private boolean conflict = false;
	private boolean conflictHandled = false;
	public static MainTabActivity getInstance() {
		return instance;
	}
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_main_tab);
		super.onCreate(savedInstanceState);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
    	getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		}
		context = this;
		if (savedInstanceState != null
				&& savedInstanceState.getBoolean("isConflict", false)) {
			finish();
			startActivity(new Intent(this, LoginOrRegisterActivity.class));
			return;
		}
		if (savedInstanceState != null)
			currentTab = savedInstanceState.getInt("currentTab", 0);

		userPreferences = getSharedPreferences("xml_userinfo",
				MODE_PRIVATE);
		userId = userPreferences.getInt(AppConfig.KEY_USER_ID, 0);
		instance = this;

		initTabItems();
		initTabs();
		// 初始化环信
		initEaseMob();
	}

	private void initTabItems() {
		nearbyTab = findViewById(R.id.view_item1);
		conversationTab = findViewById(R.id.view_item2);
		myTab = findViewById(R.id.view_item3);

		((ImageView) nearbyTab.findViewById(R.id.tab_item_icon))
				.setImageResource(R.drawable.tab_nearby_selector);
		((TextView) nearbyTab.findViewById(R.id.tab_item_name))
				.setText(R.string.str_nearby);

		((ImageView) conversationTab.findViewById(R.id.tab_item_icon))
				.setImageResource(R.drawable.tab_conversation_selector);
		((TextView) conversationTab.findViewById(R.id.tab_item_name))
				.setText(R.string.conversation);

		((ImageView) myTab.findViewById(R.id.tab_item_icon))
				.setImageResource(R.drawable.tab_myinfo_selector);
		((TextView) myTab.findViewById(R.id.tab_item_name)).setText(R.string.my);

		nearbyTab.setOnClickListener(this);
		conversationTab.setOnClickListener(this);
		myTab.setOnClickListener(this);
		updateTabSelection(currentTab);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("currentTab", currentTab);
		outState.putBoolean("isConflict", conflict);
	}

	/* ========================= EMChat SDK ================================ */

	private ConnectionListener connectionListener;

	// 初始化环信
	public void initEaseMob() {
		// 设置连接监听
		connectionListener = new ConnectionListener();
		EMChatManager.getInstance().addConnectionListener(connectionListener);
		// 表示已经初始化已立即登录过
		EMChat.getInstance().setAppInited();
	}

	@Override
	protected void onResume() {
		super.onResume();
		userId = userPreferences.getInt(AppConfig.KEY_USER_ID, 0);
		if (userId == 0)
			return;
		EventBridge.getInstance(context).register(MainTabActivity.this);
		if (!conflict) {
			// 更新未读消息数
			updateUnreadBadge();
			// 环信内部设置，登入应用所需设置
			EMChatManager.getInstance().activityResumed();
			// 网络可用但未连接时重新登录
			if (AppUtils.isNetworkAvailable(this)
					&& !EMChatManager.getInstance().isConnected()) {
				login(false, this);
			}

		}
		// 注册消息事件监听
		EMChatManager
				.getInstance()
				.registerEventListener(
						this,
						new EMNotifierEvent.Event[] {
								EMNotifierEvent.Event.EventNewMessage,
								EMNotifierEvent.Event.EventOfflineMessage,
								EMNotifierEvent.Event.EventConversationListChanged });
	}

	@Override
	protected void onStop() {
		super.onStop();
		EMChatManager.getInstance().unregisterEventListener(this);
		EventBridge.getInstance(context).unregister(MainTabActivity.this);
	}

	public void login(boolean showProgress, final Context ctx) {
		final ProgressDialog progressDialog = new ProgressDialog(ctx);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(getResources()
				.getString(R.string.being_connect));
		if (showProgress) {
			progressDialog.show();
		}
		try {
			EMChatManager
					.getInstance()
					.login("" + userId,
							userPreferences.getString("key_usersecret", ""),
							new EMCallBack() {

								@Override
								public void onSuccess() {
									try {
										AppUtils.dismissDialog(progressDialog,
												(Activity) ctx);
									} catch (Exception e) {
										e.printStackTrace();
									}
									// 登陆成功，加载所有群列表
									EMGroupManager.getInstance()
											.loadAllGroups();
									EMChatManager.getInstance()
											.loadAllConversations();
									try {
										// 从服务器更新群详细信息
										List<EMGroup> grouplist = EMGroupManager
												.getInstance()
												.getGroupsFromServer();
										for (EMGroup group : grouplist) {
											EMGroup g = EMGroupManager
													.getInstance()
													.getGroupFromServer(
															group.getGroupId());
											EMGroupManager.getInstance()
													.createOrUpdateLocalGroup(g);
										}
									} catch (EaseMobException e) {
										e.printStackTrace();
									}
								}

								@Override
								public void onProgress(int progress,
										String status) {
								}

								@Override
								public void onError(int code, String message) {
									try {
										AppUtils.dismissDialog(progressDialog,
												(Activity) ctx);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void initTabs() {
		tabHost = getTabHost();
		addTabWithResId("nearby", R.string.str_nearby, new Intent().setClass(this,
				NearbyActivity.class), R.drawable.tab_nearby_selector);
		addTabWithResId("conversation", R.string.conversation, new Intent().setClass(
				this, ConversationActivity.class),
				R.drawable.tab_conversation_selector);
		addTabWithResId("my", R.string.my, new Intent().setClass(this,
				MyInfoActivity.class), R.drawable.tab_myinfo_selector);
		tabHost.setCurrentTab(currentTab);
	}

	private void addTabWithResId(String tag, int id, Intent content, int icon) {
		addTab(tag, getResources().getString(id), content, icon);
	}

	private void addTab(String tag, String text, Intent content, int icon) {
		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.view_main_tab_item, null);
		((ImageView) view.findViewById(R.id.tab_item_icon))
				.setImageResource(icon);
		((TextView) view.findViewById(R.id.tab_item_name)).setText(text);

		TabHost.TabSpec spec = tabHost.newTabSpec(tag).setIndicator(view)
				.setContent(content);
		tabHost.addTab(spec);
	}

	private void updateTabSelection(int index) {
		if (index == 0) {
			nearbyTab.setSelected(true);
			conversationTab.setSelected(false);
			myTab.setSelected(false);
		} else if (index == 1) {
			nearbyTab.setSelected(false);
			conversationTab.setSelected(true);
			myTab.setSelected(false);
		} else if (index == 2) {
			nearbyTab.setSelected(false);
			conversationTab.setSelected(false);
			myTab.setSelected(true);
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			moveTaskToBack(true);
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.view_item1:
			if (currentTab == 0) {
				if (NearbyActivity.getInstance() != null)
					NearbyActivity.getInstance().jumpToTopAndRefresh();
				return;
			}

			currentTab = 0;
			tabHost.setCurrentTab(currentTab);
			updateTabSelection(currentTab);
			break;
		case R.id.view_item2:
			if (currentTab == 1)
				return;

			currentTab = 1;
			tabHost.setCurrentTab(currentTab);
			updateTabSelection(currentTab);
			break;
		case R.id.view_item3:
			if (currentTab == 2)
				return;
			currentTab = 2;
			tabHost.setCurrentTab(currentTab);
			updateTabSelection(currentTab);
			break;
		}
	}

	@Override
	public void onEvent(EMNotifierEvent event) {
		switch (event.getEvent()) {
		case EventNewMessage: // 普通消息
		{
			EMMessage message = (EMMessage) event.getData();
			MessageStore.getInstance(context).addMessage(message);
			onMessageReceived((EMMessage) event.getData());
			break;
		}
		case EventOfflineMessage: {
			onMessageReceived((EMMessage) event.getData());
			break;
		}

		case EventConversationListChanged: {
			onMessageReceived((EMMessage) event.getData());
			break;
		}

		default:
			break;
		}
	}

	public void onMessageReceived(final EMMessage emMessage) {
		updateUnreadBadge();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// 刷新会话列表
				if (emMessage != null) {
					if (emMessage.getChatType() == EMMessage.ChatType.GroupChat) {
						if (ConversationActivity.getInstance() != null)
							ConversationActivity.getInstance()
									.refreshConversation(emMessage.getTo(),
											false);
					} else if (emMessage.getChatType() == EMMessage.ChatType.Chat) {
						if (ConversationActivity.getInstance() != null)
							ConversationActivity.getInstance()
									.refreshConversation(emMessage.getFrom(),
											false);
					}
				}
			}
		});
	}

	private AlertDialog.Builder conflictDialog;
	private AlertDialog conflictAlert;
	private Context context;
	private int userId;

	private class ConnectionListener implements EMConnectionListener {

		@Override
		public void onConnected() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (ConversationActivity.getInstance() != null)
						ConversationActivity.getInstance().errorItemLayout
								.setVisibility(View.GONE);
				}
			});
		}

		@Override
		public void onDisconnected(final int error) {
			// -1014：账号在其他设备登录
			if (error == -1014) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showConflictDialog();
					}
				});
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (ConversationActivity.getInstance() != null)
							ConversationActivity.getInstance().errorItemLayout
									.setVisibility(View.VISIBLE);
						if (AppUtils.isNetworkAvailable(MainTabActivity.this)) {
							if (ConversationActivity.getInstance() != null)
								ConversationActivity.getInstance().connectErrorText
										.setText("连接不到聊天服务器");
						} else {
							if (ConversationActivity.getInstance() != null)
								ConversationActivity.getInstance().connectErrorText
										.setText("当前网络不可用，请检查网络设置");
						}
					}

				});
			}
		}
	}

	@Override
	protected void onDestroy() {
		EventBridge.getInstance(context).unregister(MainTabActivity.this);
		EMChatManager.getInstance().unregisterEventListener(this);
		EMChatManager.getInstance().removeConnectionListener(connectionListener);
		super.onDestroy();
		if (conflictDialog != null) {
			conflictAlert.dismiss();
			conflictDialog = null;
		}
		instance = null;
	}

	/**
	 * 刷新未读消息数
	 */
	public void updateUnreadBadge() {
		final int count = getUnreadCount();
		final TextView badge = (TextView) conversationTab
				.findViewById(R.id.tv_smscount);
		if (badge == null)
			return;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (count > 0) {
					badge.setText("" + count);
					badge.setVisibility(View.VISIBLE);
				} else {
					badge.setText("");
					badge.setVisibility(View.GONE);
				}
			}

		});
	}

	/**
	 * 获取未读消息数（不含聊天室）
	 */
	public int getUnreadCount() {
		int unreadMsgCount = 0;
		unreadMsgCount = EMChatManager.getInstance().getUnreadMsgsCount();
		int chatroomUnreadMsgCount = 0;
		for (EMConversation conversation : EMChatManager.getInstance()
				.getAllConversations().values()) {
			if (conversation.getType() == EMConversation.EMConversationType.ChatRoom
					|| conversation.getUserName().length() >= 18) {
				chatroomUnreadMsgCount += conversation.getUnreadMsgCount();
			}
		}
		return unreadMsgCount - chatroomUnreadMsgCount;
	}

	/**
	 * 显示账号冲突对话框
	 */
	private void showConflictDialog() {
		conflictHandled = true;
		conflict = true;
		if (!isFinishing()) {
			try {
				if (conflictDialog == null) {
					conflictDialog = AppUtils.createAlertDialogBuilder(context);
				}
				conflictDialog.setTitle(R.string.notification);
				conflictDialog.setMessage(R.string.connect_conflict);
				conflictDialog.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								conflictDialog = null;
								MyApplication.getInstance().logout();
								startActivity(new Intent(MainTabActivity.this,
										LoginOrRegisterActivity.class));
								finish();
							}
						});
				conflictDialog.setCancelable(false);
				conflictAlert = conflictDialog.create();
				conflictAlert.show();
			} catch (Exception e) {
			}

		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent.getBooleanExtra("conflict", false) && !conflictHandled) {
			showConflictDialog();
		}
	}
	
	public void showRemindDialog(String message){
		JSONObject response = null;
		try {
			response = new JSONObject(message);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (response == null) {
			return;
		}
		
		final String msg = response.optString("message");
		final int typeId = response.optInt("typeid");
		final String itemId = response.optString("itemid");
		final String title = response.optString("title");
		
		AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(context);
		builder.setMessage(msg)
		.setTitle(R.string.remind)
		.setCancelable(false)
		.setPositiveButton(R.string.to_watch, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				Intent intent = new Intent();
				if (typeId == 2) {
					intent.setClass(context, WebViewActivity.class);
					intent.putExtra("intent_url", itemId + "&" + MyApplication.getInstance().getUserId());
					intent.putExtra("intent_title", title);
					startActivity(intent);
				}
			}
		})
		.setNegativeButton(R.string.ignore, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
}
