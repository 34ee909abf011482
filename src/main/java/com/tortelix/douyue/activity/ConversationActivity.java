/*
 * Shows the chat conversation list, topped by a header row of gift, visitor and like entries. On a
 * background thread, conversations are read from EMChatManager, sorted newest first and filled in
 * from the local UserDao. Any ids the cache lacks go to the user-info endpoint as one
 * comma-separated request, and its reply updates the list and the cache. refreshConversation
 * updates one entry when a message arrives, and each resume fetches message counts that toggle the
 * header badges. The static instance lets other screens call into the live activity; it is set in
 * onCreate and cleared in onDestroy.
 */
package com.tortelix.douyue.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.tortelix.douyue.R;
import com.tortelix.douyue.adapter.ConversationAdapter;
import com.tortelix.douyue.bean.UserInfo;
import com.tortelix.douyue.db.UserDao;
import com.tortelix.douyue.util.AppUtils;
import com.tortelix.douyue.util.HttpCallback;
import com.tortelix.douyue.util.HttpUtils;
import com.tortelix.douyue.util.SignUtils;
import com.tortelix.douyue.view.xlist.XListView;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

@SuppressLint({ "NewApi", "InflateParams" })
public class ConversationActivity extends BaseActivity implements XListView.XListViewListener {
	// The live activity, or null before onCreate and after onDestroy, so callers of getInstance
	// must check for null.
	private static ConversationActivity instance;
	private XListView conversationListView;
	private ConversationAdapter adapter;
	// Conversations kept newest first. loadConversations replaces this list from a worker thread,
	// while refreshConversation and the delete dialog edit it in place. The adapter always gets a
	// clone, so changes here only appear after the next setList.
	private List<UserInfo> conversationList = new ArrayList<UserInfo>();
	// Holds the last parsed reply of fetchUserInfos, with hx names rebuilt from each user id.
	private List<UserInfo> userInfoList = new ArrayList<UserInfo>();
	private ImageView loadingIcon;
	// Set by a long-press and read by the delete dialog's confirm button.
	private UserInfo selectedUser;
	private UserDao userDao;
	private View headerView;
	public RelativeLayout errorItemLayout;
	public TextView connectErrorText;
	private RelativeLayout giftLayout;
	private RelativeLayout visitorLayout;
	private RelativeLayout likeLayout;
	private TextView giftNewBadge;
	private TextView visitorNewBadge;
	private TextView likeNewBadge;
	// 0 means profiles are taken from the UserDao cache where possible; 1, set by pull-to-refresh,
	// means every id is requested from the server. loadConversations resets it to 0 once the ids
	// are gathered.
	private int refreshMode = 0;
	// Taken from the refresh argument of refreshConversation, and cleared when a newer message
	// makes that update unconditional anyway.
	private boolean forceRefresh = false;

	@Override
	public void onRefresh() {
		// Pull-to-refresh bypasses the cache so that changed nicknames and faces are fetched
		// again.
		refreshMode = 1;
		loadConversations();
	}

	// Left empty because initViews disables pull-to-load-more.
	@Override
	public void onLoadMore() {

	}

	public static ConversationActivity getInstance() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_conversation);
		// From Lollipop on, the toolbar is pushed down by the status bar height so it does not sit
		// underneath it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rl_toolbar_panel.getLayoutParams();
			params.topMargin = AppUtils.getStatusBarHeight(this);
		}
		// The order matters: initViews must create the adapter, list and spinner before
		// loadConversations starts, because its worker thread posts updates to them.
		instance = this;
		userDao = new UserDao(mContext);
		initViews();
		bindListeners();
		loadConversations();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		instance = null;
	}

	public void loadConversations() {
		// Runs on the calling thread before the worker starts, so the tab badge is updated at
		// once.
		MainTabActivity.getInstance().updateUnreadBadge();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Built on the worker thread because it walks every conversation in the chat SDK.
				conversationList = collectConversations();
				// group ids are sent with a "Q" prefix
				StringBuffer unknownUserIds = new StringBuffer();
				if (conversationList != null && conversationList.size() > 0) {
					// In cache mode, a conversation whose user is in UserDao gets its profile
					// copied over, and only unknown ids are queued for the server.
					if (refreshMode == 0) {
						for (UserInfo user : conversationList) {
							UserInfo existUser = userDao.findUser(user.getHxUserName());
							if (null != existUser) {
								try {
									user.setNickName(existUser.getNickName());
									user.setFace(existUser.getFace());
									user.setUserVip(existUser.getUserVip());
									user.setVID(existUser.getVID());
								} catch (Exception e) {
									e.printStackTrace();
								}
							} else {
								if (user.isGroup()) {
									// Ids are comma-terminated; for example, group 123 and user
									// 456 build "Q123,456,".
									unknownUserIds.append("Q").append(user.getHxUserName()).append(",");
								} else {
									unknownUserIds.append(user.getHxUserName()).append(",");
								}
							}
						}
					} else {
						// In refresh mode, every conversation id is queued, whether or not it is
						// cached.
						for (UserInfo user : conversationList) {
							if (user.isGroup()) {
								unknownUserIds.append("Q").append(user.getHxUserName()).append(",");
							} else {
								unknownUserIds.append(user.getHxUserName()).append(",");
							}
						}
					}
					refreshMode = 0;
					// The buffer is empty only when every conversation was found in the cache, so
					// the list can be shown straight away.
					if (TextUtils.isEmpty(unknownUserIds.toString())) {
						runOnUiThread(new Runnable() {
							public void run() {
								conversationListView.stopRefresh();
								adapter.setList((List<UserInfo>) ((ArrayList<UserInfo>) conversationList)
										.clone());
							}
						});
					} else {
						String unknownIds = "";
						if (unknownUserIds.length() > 0) {
							// Drops the trailing comma, turning "Q123,456," into "Q123,456". The
							// list is then shown only after fetchUserInfos gets a reply.
							unknownIds = unknownUserIds.substring(0,
									unknownUserIds.length() - 1);
						}
						fetchUserInfos(unknownIds);
					}
				} else {
					refreshMode = 0;
					runOnUiThread(new Runnable() {
						public void run() {
							conversationListView.stopRefresh();
							adapter.setList((List<UserInfo>) ((ArrayList<UserInfo>) conversationList)
									.clone());
						}
					});
				}
				// Runs in every branch, hiding the spinner and replacing the loading title that
				// initViews set.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						loadingIcon.setVisibility(View.GONE);
						loadingIcon.clearAnimation();
						toolbar_title.setText(R.string.conversation);
					}
				});
			}
		}).start();
	}

	// userName is a conversation id. When refresh is true, the entry is updated even if it has no
	// message newer than the head of the list.
	public void refreshConversation(final String userName, final boolean refresh) {
		MainTabActivity.getInstance().updateUnreadBadge();
		new Thread(new Runnable() {
			@Override
			public void run() {
				forceRefresh = refresh;
				final EMConversation conversation = EMChatManager.getInstance()
						.getConversation(userName);
				Long defaultTime = 0L;
				// The list is sorted newest first, so the head holds the latest known time. An
				// empty list gives 0, which makes any existing message count as newer.
				Long latestTime = conversationList != null && conversationList.size() > 0 ? conversationList
						.get(0).getMsgLastTime() : defaultTime;
				// A message newer than the head moves this conversation to the top as a fresh
				// entry.
				if (conversation != null && conversation.getLastMessage() != null
						&& conversation.getLastMessage().getMsgTime() > latestTime) {
					forceRefresh = false;
					UserInfo tempUser = null;
					// If no entry matches, tempUser stays null, nothing is removed and only the
					// new entry is added.
					for (UserInfo user : conversationList) {
						if (userName.equals(user.getHxUserName())) {
							tempUser = user;
							break;
						}
					}
					conversationList.remove(tempUser);
					// The fresh entry carries no profile fields, so they are refilled below from
					// the cache or from the server.
					UserInfo newUser = new UserInfo();
					newUser.setHxUserName(conversation.getUserName());
					newUser.setGroup(conversation.isGroup());
					newUser.setMsgLastTime(conversation.getLastMessage().getMsgTime());
					conversationList.add(0, newUser);
					UserInfo existUser = userDao.findUser(newUser.getHxUserName());
					if (null != existUser) {
						try {
							newUser.setNickName(existUser.getNickName());
							newUser.setFace(existUser.getFace());
							newUser.setUserVip(existUser.getUserVip());
							newUser.setVID(existUser.getVID());
							runOnUiThread(new Runnable() {
								public void run() {
									adapter.setList((List<UserInfo>) ((ArrayList<UserInfo>) conversationList)
											.clone());
								}
							});
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						// Uses the same "Q" prefix for groups as the batch request in
						// loadConversations.
						String cvsId = newUser.isGroup() ? "Q" + newUser.getHxUserName() : newUser
								.getHxUserName();
						fetchUserInfos(cvsId);
					}
				} else if (forceRefresh) {
					runOnUiThread(new Runnable() {
						public void run() {
							// A conversation that is gone or has no messages is dropped from the
							// list.
							if (conversation == null || conversation.getLastMessage() == null) {
								UserInfo tempUser = null;
								for (UserInfo user : conversationList) {
									if (userName.equals(user.getHxUserName())) {
										tempUser = user;
										break;
									}
								}
								conversationList.remove(tempUser);
								adapter.setList((List<UserInfo>) ((ArrayList<UserInfo>) conversationList)
										.clone());
							} else {
								// Otherwise the matching entry is updated in place and keeps its
								// position; an id not in the list is ignored.
								UserInfo tempUser = null;
								for (UserInfo user : conversationList) {
									if (userName.equals(user.getHxUserName())) {
										tempUser = user;
										break;
									}
								}
								if (tempUser != null) {
									tempUser.setHxUserName(conversation.getUserName());
									tempUser.setGroup(conversation.isGroup());
									tempUser.setMsgLastTime(conversation.getLastMessage()
											.getMsgTime());
									UserInfo existUser = userDao.findUser(tempUser.getHxUserName());
									if (null != existUser) {
										try {
											tempUser.setNickName(existUser.getNickName());
											tempUser.setFace(existUser.getFace());
											tempUser.setUserVip(existUser.getUserVip());
											tempUser.setVID(existUser.getVID());
											runOnUiThread(new Runnable() {
												public void run() {
													adapter.setList((List<UserInfo>) ((ArrayList<UserInfo>) conversationList)
															.clone());
												}
											});
										} catch (Exception e) {
											e.printStackTrace();
										}
									} else {
										String cvsId = tempUser.isGroup() ? "Q"
												+ tempUser.getHxUserName() : tempUser
												.getHxUserName();
										fetchUserInfos(cvsId);
									}
								}
							}
						}
					});
				}
			}
		}).start();
	}

	private List<UserInfo> collectConversations() {
		List<Pair<Long, UserInfo>> tempConversations = new ArrayList<Pair<Long, UserInfo>>();
		Hashtable<String, EMConversation> conversations = EMChatManager.getInstance()
				.getAllConversations();
		// Locks the SDK's Hashtable so it cannot change while its values are iterated.
		synchronized (conversations) {
			for (EMConversation conversation : conversations.values()) {
				// Empty conversations are skipped, which keeps getLastMessage from returning null
				// below.
				if (conversation.getAllMessages().size() != 0) {
					UserInfo user = new UserInfo();
					user.setHxUserName(conversation.getUserName());
					user.setGroup(conversation.isGroup());
					user.setMsgLastTime(conversation.getLastMessage().getMsgTime());
					tempConversations.add(new Pair<Long, UserInfo>(conversation.getLastMessage()
							.getMsgTime(), user));
				}
			}
		}
		// If sorting fails, the error is logged and the unsorted order is kept.
		try {
			sortConversations(tempConversations);
		} catch (Exception e) {
			e.printStackTrace();
		}
		List<UserInfo> collectedConversations = new ArrayList<UserInfo>();
		for (Pair<Long, UserInfo> p : tempConversations) {
			collectedConversations.add(p.second);
		}
		return collectedConversations;
	}

	// Sorts in descending time order. For times 100 and 200, compare(100, 200) returns 1, so 200
	// comes first; equal times return 0 and keep their order, since Collections.sort is stable.
	private void sortConversations(List<Pair<Long, UserInfo>> conversationList) {
		Collections.sort(conversationList, new Comparator() {
			public int compare(Object obj1, Object obj2) {
				return compareByTime((Pair<Long, UserInfo>) obj1, (Pair<Long, UserInfo>) obj2);
			}

			public int compareByTime(Pair<Long, UserInfo> pair1, Pair<Long, UserInfo> pair2) {
				if (pair1.first.longValue() == pair2.first.longValue()) {
					return 0;
				}
				if (pair2.first > pair1.first) {
					return 1;
				}
				return -1;
			}

		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The header badges are refreshed each time the screen comes back to the front.
		fetchMessageCounts();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	private void initViews() {
		toolbar_title.setText(R.string.conversation);

		loadingIcon = (ImageView) findViewById(R.id.iv_pb_msg);

		conversationListView = (XListView) findViewById(R.id.lv_conversation);
		conversationListView.setXListViewListener(this);
		// Only pull-to-refresh is used; there is no paging.
		conversationListView.setPullLoadEnable(false);
		headerView = LayoutInflater.from(mContext).inflate(R.layout.view_cvs_header, null);
		errorItemLayout = (RelativeLayout) headerView.findViewById(R.id.rl_error_item);
		connectErrorText = (TextView) errorItemLayout.findViewById(R.id.tv_connect_errormsg);
		giftLayout = (RelativeLayout) headerView.findViewById(R.id.rl_gift);
		visitorLayout = (RelativeLayout) headerView.findViewById(R.id.rl_visitor);
		likeLayout = (RelativeLayout) headerView.findViewById(R.id.rl_like);
		giftNewBadge = (TextView) headerView.findViewById(R.id.tv_gift_new);
		visitorNewBadge = (TextView) headerView.findViewById(R.id.tv_visitor_new);
		likeNewBadge = (TextView) headerView.findViewById(R.id.tv_like_new);
		// The header is added before setAdapter, which older Android versions require for ListView
		// headers.
		conversationListView.addHeaderView(headerView);
		adapter = new ConversationAdapter(mContext, null);
		conversationListView.setSelector(getResources().getDrawable(R.drawable.comm_layout_selector));
		conversationListView.setAdapter(adapter);

		// A rotating spinner and the loading title stay up until the worker in loadConversations
		// finishes.
		loadingIcon.setVisibility(View.VISIBLE);
		Animation loadingAnimation = AnimationUtils.loadAnimation(mContext, R.anim.ay_rotate);
		LinearInterpolator lin = new LinearInterpolator();
		loadingAnimation.setInterpolator(lin);
		loadingIcon.startAnimation(loadingAnimation);
		toolbar_title.setText(R.string.get_msg);
	}

	private void bindListeners() {
		giftLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent giftIntent = new Intent(mContext, ReceiveOrGiveGiftActivty.class);
				startActivity(giftIntent);
				giftNewBadge.setVisibility(View.GONE);
			}
		});

		visitorLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The VIP level is the value stored by fetchMessageCounts. A non-VIP user with a
				// visible badge gets the unlock dialog; a non-VIP user with no new visitors can
				// still open the page.
				int userVip = mPreferences_userinfo.getInt("key_uservip", 0);
				if (userVip == 0 && visitorNewBadge.getVisibility() == View.VISIBLE) {
					showUnlockDialog(mContext.getResources().getString(R.string.str_visitor_unlock));
				} else {
					Intent visitorIntent = new Intent(mContext, SeenMeActivity.class);
					startActivity(visitorIntent);
					visitorNewBadge.setVisibility(View.GONE);
				}
			}
		});

		likeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				int userVip = mPreferences_userinfo.getInt("key_uservip", 0);
				// Applies the same VIP and badge rule as the visitor entry.
				if (userVip == 0 && likeNewBadge.getVisibility() == View.VISIBLE) {
					showUnlockDialog(mContext.getResources().getString(R.string.str_like_unlock));
				} else {
					Intent likeIntent = new Intent(mContext, LikeMeActivity.class);
					startActivity(likeIntent);
					likeNewBadge.setVisibility(View.GONE);
				}
			}
		});

		conversationListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
				// Two rows come before the first adapter item, so position 2 maps to item 0, and
				// taps above it are ignored.
				position -= 2; // 对应上面的header
				if (position < 0) {
					return;
				}
				// While the chat SDK is disconnected, a reconnect prompt is shown instead of the
				// chat.
				if (!EMChatManager.getInstance().isConnected()) {
					showReconnectDialog();
					return;
				}
				AppUtils.hideKeyboard(mContext);
				UserInfo user = adapter.getItem(position);
				Intent intent = new Intent(mContext, ChatActivity.class);
				intent.putExtra("intent_hx_useid", user.getHxUserName());
				intent.putExtra("intent_face", user.getFace());
				intent.putExtra("intent_nickname", user.getNickName());
				intent.putExtra("intent_uservip", user.getUserVip());
				intent.putExtra("intent_vid", user.getVID());
				startActivity(intent);
			}
		});

		conversationListView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position,
							long arg3) {
						// Uses the same two-row offset as a tap. Returning true consumes the
						// long-press, even on header rows.
						position -= 2;
						if (position < 0) {
							return true;
						}
						// Kept in a field because the dialog's button handler runs later.
						selectedUser = adapter.getItem(position);
						showDeleteDialog();
						return true;
					}
				});
	}

	private void showDeleteDialog() {
		AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(mContext);
		builder.setMessage(R.string.dialog_delete_cvs).setTitle(R.string.delete)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The conversation is deleted in the SDK first, then removed from the
						// adapter and the list, and finally the tab badge is recomputed.
						EMChatManager
								.getInstance()
								.deleteConversation(selectedUser.getHxUserName(),
										selectedUser.isGroup(), false);
						adapter.remove(selectedUser);
						conversationList.remove(selectedUser);
						MainTabActivity.getInstance().updateUnreadBadge();
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	private void fetchUserInfos(String userIds) {
		Date date = new Date();
		// The request carries this timestamp together with a token signed from the user id and the
		// same time.
		final long time = date.getTime();
		Map<String, String> map = new HashMap<String, String>();
		map.put("timestamp", time + "");
		map.put("userid", mUserId + "");
		String token = SignUtils.buildSignWithUser(mUserId, time);
		map.put("token", token);
		// userIds is a comma-separated list in which group ids carry the "Q" prefix.
		map.put("userids", userIds);
		HttpUtils.post(mContext, "DYGetUserArray.ashx", map, new HttpCallback() {
			@Override
			public void onSuccess(String body) {
				conversationListView.stopRefresh();
				String des = "";
				// If the body cannot be parsed, code stays at -999 and nothing is updated. A body
				// without a code gets 1 from optInt and is treated as success.
				int code = -999;
				try {
					JSONObject json = new JSONObject(body);
					code = json.optInt("code", 1);
					des = json.optString("des");
					userInfoList = JSON.parseArray(json.optString("result"), UserInfo.class);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				try {
					if (code > 0) {
						for (int m = 0; m < userInfoList.size(); m++) {
							// Each returned user's hx name is rebuilt from its UserID so it can
							// match conversation ids; UserID 456 becomes "456".
							userInfoList.get(m).setHxUserName(userInfoList.get(m).getUserID() + "");
							// Only the first conversation with a matching hx name gets the
							// profile, because the loop breaks after it.
							for (int k = 0; k < conversationList.size(); k++) {
								if (conversationList.get(k).getHxUserName()
										.equals(userInfoList.get(m).getHxUserName())) {
									conversationList.get(k).setNickName(
											userInfoList.get(m).getNickName());
									conversationList.get(k).setFace(userInfoList.get(m).getFace());
									conversationList.get(k).setVID(userInfoList.get(m).getVID());
									conversationList.get(k).setUserVip(
											userInfoList.get(m).getUserVip());
									break;
								}
							}
						}
						// Caching the users lets later loads in mode 0 skip the server for these
						// ids.
						userDao.saveUsers(userInfoList);
						// Runs in the HTTP callback after the list entries are updated, and gives
						// the adapter a fresh clone.
						adapter.setList((List<UserInfo>) ((ArrayList<UserInfo>) conversationList)
								.clone());
					} else {
						if (!TextUtils.isEmpty(des)) {
							AppUtils.showToast(mContext, des);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void showReconnectDialog() {
		AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(mContext);
		builder.setMessage(R.string.dialog_chat_reconnect).setTitle(R.string.tip)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						MainTabActivity.getInstance().login(true, mContext);
					}
				}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	private void fetchMessageCounts() {
		final long time = new Date().getTime();
		Map<String, String> map = new HashMap<String, String>();
		map.put("timestamp", time + "");
		map.put("userid", mUserId + "");
		String token = SignUtils.buildSignWithUser(mUserId, time);
		map.put("token", token);
		HttpUtils.post(mContext, "DYGetMessageCount.ashx", map, new HttpCallback() {
			@Override
			public void onSuccess(String body) {
				conversationListView.stopRefresh();
				int code = -999;
				int giftCount = 0;
				int viewCount = 0;
				int likeCount = 0;
				int userVip = 0;
				try {
					JSONObject json = new JSONObject(body);
					// As in fetchUserInfos, a parse failure leaves code at -999, so the badges and
					// the stored VIP level are left as they were.
					code = json.optInt("code", 1);
					JSONObject result = json.optJSONObject("result");
					giftCount = result.optInt("GiftCount");
					likeCount = result.optInt("LikeCount");
					viewCount = result.optInt("ViewCount");
					userVip = result.optInt("UserVip");
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				try {
					if (code > 0) {
						// Stores the VIP level that the visitor and like click listeners check.
						mPreferences_userinfo.edit().putInt("key_uservip", userVip).commit();
						// Each badge is shown only while its count is positive and is hidden
						// otherwise.
						if (giftCount > 0) {
							giftNewBadge.setVisibility(View.VISIBLE);
						} else {
							giftNewBadge.setVisibility(View.GONE);
						}
						if (viewCount > 0) {
							visitorNewBadge.setVisibility(View.VISIBLE);
						} else {
							visitorNewBadge.setVisibility(View.GONE);
						}
						if (likeCount > 0) {
							likeNewBadge.setVisibility(View.VISIBLE);
						} else {
							likeNewBadge.setVisibility(View.GONE);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void showUnlockDialog(String content) {
		// Builds the dialog from a custom layout instead of the stock message and buttons.
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.dialog_translucent);
		View contentView = LayoutInflater.from(mContext).inflate(R.layout.view_dlg_common, null);
		builder.setView(contentView);
		// Not cancelable, so only the two buttons below can close it.
		builder.setCancelable(false);
		final Dialog dialog = builder.create();
		TextView titleView = (TextView) contentView.findViewById(R.id.tv_title);
		TextView contentTextView = (TextView) contentView.findViewById(R.id.tv_content);
		TextView confirm1TextView = (TextView) contentView.findViewById(R.id.tv_confirm1);
		TextView confirm2TextView = (TextView) contentView.findViewById(R.id.tv_confirm2);

		titleView.setText(R.string.str_unlock);
		contentTextView.setText(content);
		confirm1TextView.setText(R.string.update_member);
		confirm2TextView.setText(R.string.cancel);

		// The first button closes the dialog and opens the VIP center; the second one only closes
		// it.
		confirm1TextView.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				Intent intent = new Intent(mContext, VipCenterActivity.class);
				startActivity(intent);
			}
		});
		confirm2TextView.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
}
