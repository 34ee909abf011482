/*
 * Shows a pull-to-refresh list of nearby users under a header strip of recommended users, and
 * opens profile, city-picker and self-recommend screens from it. onCreate builds the views and
 * listeners, posts a scroll-to-top with auto refresh, and starts loadRecommendTopics. Both loaders
 * send a signed POST with the user id and a millisecond timestamp. They parse the reply's code,
 * des and result fields and choose a UI branch from code. Screens started for a result come back
 * through onActivityResult by request code: 117 updates one user row, 106 reloads users for a
 * chosen province and city, and 116 reloads the recommendations.
 */
package com.tortelix.douyue.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSON;
import com.tortelix.douyue.R;
import com.tortelix.douyue.adapter.RecommendUserAdapter;
import com.tortelix.douyue.adapter.UserInfoAdapter;
import com.tortelix.douyue.bean.TopicListInfo;
import com.tortelix.douyue.bean.UserInfo;
import com.tortelix.douyue.util.AppUtils;
import com.tortelix.douyue.util.HttpCallback;
import com.tortelix.douyue.util.HttpUtils;
import com.tortelix.douyue.util.SignUtils;
import com.tortelix.douyue.view.LinearLayoutForListView;
import com.tortelix.douyue.view.xlist.XListViewByAutoLoad;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

@SuppressLint({"NewApi", "InflateParams"})
public class NearbyActivity extends BaseActivity implements
		XListViewByAutoLoad.XListViewListener {

	// Set in onCreate to the most recently created screen. getInstance returns null until the
	// first onCreate, and again once that screen is destroyed.
	private static NearbyActivity instance;
	private XListViewByAutoLoad listView;
	private UserInfoAdapter userAdapter;
	private View headerView;
	// Holds the last parsed user reply; it is still null when initViews hands it to the adapter,
	// so the list starts empty.
	private List<UserInfo> users;
	private List<TopicListInfo> topics;
	private HorizontalScrollView recommendScroll;
	private LinearLayoutForListView recommendList;
	private RecommendUserAdapter recommendAdapter;
	// Adapter index and row view of the user last opened with request 117; onActivityResult uses
	// both to update only that row.
	private int selectedIndex = 0;
	private View clickedView;

	public static NearbyActivity getInstance() {
		return instance;
	}

	// Province and city filters sent with every user load; they stay empty until the city picker
	// returns under request 106.
	private String province = "";
	private String city = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nearby);
		instance = this;
		// From Lollipop on, the toolbar panel's top margin is set to the status bar height,
		// pushing the panel below the status bar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rl_toolbar_panel
					.getLayoutParams();
			params.topMargin = AppUtils.getStatusBarHeight(this);
		}
		initViews();
		initListeners();
		// onCreate calls only loadRecommendTopics directly, so the user list is first loaded
		// through this posted refresh, which runs after the list is laid out.
		scrollListToTop();
		loadRecommendTopics();
	}

	private void scrollListToTop() {
		listView.post(new Runnable() {

			@Override
			public void run() {
				listView.setSelection(0);
				listView.autoRefresh();
			}
		});
	}

	// Does the same work as scrollListToTop, but is public so code holding getInstance can send
	// this screen to the top and reload it.
	public void jumpToTopAndRefresh() {
		listView.post(new Runnable() {

			@Override
			public void run() {
				listView.setSelection(0);
				listView.autoRefresh();
			}
		});
	}

	private void initViews() {
		toolbar_iv_left.setVisibility(View.VISIBLE);
		toolbar_title.setText(R.string.str_nearby);
		listView = (XListViewByAutoLoad) findViewById(R.id.lv_nearby);
		headerView = LayoutInflater.from(mContext).inflate(
				R.layout.view_nearby_header, null);
		recommendScroll = (HorizontalScrollView) headerView
				.findViewById(R.id.hsv_recommend);
		recommendList = (LinearLayoutForListView) headerView
				.findViewById(R.id.llv_recommend);
		listView.setXListViewListener(this);
		// Only pull-to-refresh is enabled; the user request carries no page number.
		listView.setPullLoadEnable(false);
		// On older platforms, headers must be added before setAdapter; false keeps the
		// recommendation header from acting as a selectable item.
		listView.addHeaderView(headerView, null, false);
		userAdapter = new UserInfoAdapter(mContext, users);
		listView.setAdapter(userAdapter);
		recommendAdapter = new RecommendUserAdapter(mContext, topics);
		recommendList.setAdapter(recommendAdapter);
	}

	private void initListeners() {
		toolbar_iv_left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBack();
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The first two list positions are not user rows, so position 2 maps to adapter
				// index 0 and anything lower is ignored.
				selectedIndex = position - 2;
				if (selectedIndex < 0) {
					return;
				}
				clickedView = view;
				UserInfo info = userAdapter.getList().get(selectedIndex);
				Intent intent = new Intent(mContext, UserInfoActivity.class);
				intent.putExtra("intent_pesonid", info.getUserID());
				// Request 117 makes onActivityResult refresh this row using clickedView and
				// selectedIndex.
				startActivityForResult(intent, 117);
			}
		});
		recommendList.setOnclickLinstener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Object tag = v.getTag(R.id.llv_index);
				// The tag must be an Integer index into recommendAdapter's list. Index 0 is the
				// placeholder that loadRecommendTopics inserts.
				int index = (Integer) tag;
				TopicListInfo info = recommendAdapter.getList().get(index);
				if (index == 0) { // 推荐自己
					Intent intent = new Intent(mContext,
							RecommendMyselfActivity.class);
					// Request 116 makes onActivityResult fetch the recommendations again when this
					// screen returns with RESULT_OK.
					startActivityForResult(intent, 116);
				} else {
					Intent intent = new Intent(mContext, UserInfoActivity.class);
					intent.putExtra("intent_pesonid", info.getUserID());
					// Other recommended profiles are opened without asking for a result.
					startActivity(intent);
				}
			}
		});
	}

	// Posts the signed user-list request with the current province and city; nearby is always sent
	// as 0. A positive code shows the parsed list, -88 asks the user to pick a city, 0 clears the
	// list, and -999 shows a connection error. For any other non-positive code, des is toasted
	// when it is present.
	private void loadNearbyUsers() {
		long timestamp = (new Date()).getTime();
		Map<String, String> params = new HashMap<String, String>();
		params.put("userid", mUserId + "");
		params.put("timestamp", timestamp + "");
		params.put("token", SignUtils.buildSignWithUser(mUserId, timestamp));
		params.put("nearby", "0");
		params.put("province", province);
		params.put("city", city);
		HttpUtils.post(mContext, "DYGetUserList.ashx", params,
				new HttpCallback() {
					@Override
					public void onSuccess(String t) {
						String des = "";
						// -999 remains only when the reply is not valid JSON; a reply without a
						// code field reads as 1.
						int code = -999;
						try {
							JSONObject result = new JSONObject(t);
							code = result.optInt("code", 1);
							des = result.optString("des");
							String strResult = result.optString("result");
							users = JSON.parseArray(strResult, UserInfo.class);
						} catch (Exception e) {
							e.printStackTrace();
						}
						try {
							// Unlike loadRecommendTopics, an empty result is not turned into code
							// 0 here, so a positive code always reaches setList.
							if (code > 0) {
								userAdapter.setList(users);
								listView.stopRefresh();
							} else {
								// The dialog's confirm button opens the city picker, whose result
								// comes back as request 106.
								if (code == -88) {
									showLocationDialog(des);
								}
								if (code == 0) {
									userAdapter.setList(null);
								}
								listView.stopRefresh();
								listView.stopLoadMore();
								if (code == -999) {
									// 无法连接到服务器
									AppUtils.showToastRes(mContext,
											R.string.connct_error);
								} else if (!TextUtils.isEmpty(des)) {
									AppUtils.showToast(mContext, des);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
	}

	// Confirm opens the city picker under request 106; cancel only closes the dialog and leaves
	// the filters unchanged.
	private void showLocationDialog(String msg) {
		AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(mContext);
		builder.setMessage(msg)
				.setTitle(R.string.tip)
				.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								// 打开指定城市界面
								Intent intent = new Intent(mContext,
										AdrTabActivity.class);
								startActivityForResult(intent, 106);
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	@Override
	public void onRefresh() {
		loadNearbyUsers();
	}

	@Override
	public void onLoadMore() {
		loadNearbyUsers();
	};

	// Fetches page 0 of recommended users for the header strip and shows or hides the strip
	// depending on the reply.
	private void loadRecommendTopics() {
		long timestamp = (new Date()).getTime();
		Map<String, String> params = new HashMap<String, String>();
		params.put("timestamp", timestamp + "");
		params.put("userid", mUserId + "");
		params.put("token", SignUtils.buildSignWithUser(mUserId, timestamp));
		int sex = mPreferences_userinfo.getInt("", 1);
		params.put("classid", sex != 1 ? "2" : "1");
		params.put("pagenum", "0");
		HttpUtils.post(mContext, "DYGetUserGood.ashx", params,
				new HttpCallback() {
					@Override
					public void onSuccess(String t) {
						int code = -999;
						try {
							JSONObject result = new JSONObject(t);
							code = result.optInt("code", 1);
							result.optString("des");
							String strResult = result.optString("result");
							topics = JSON.parseArray(strResult,
									TopicListInfo.class);
						} catch (Exception e) {
							e.printStackTrace();
						}
						// A successful reply with no topics is treated as code 0, which hides the
						// strip; for example, code 1 with result [] becomes 0.
						if ((topics == null || topics.size() == 0) && code > 0) {
							code = 0;
						}
						try {
							if (code > 0) {
								recommendScroll.setVisibility(View.VISIBLE);
								// The empty placeholder goes in at index 0 before setList, so real
								// users start at index 1 and a click on index 0 opens the
								// recommend-myself screen.
								topics.add(0, new TopicListInfo());
								recommendAdapter.setList(topics);
								recommendList.setAdapter(recommendAdapter);
							} else if (code == -999) {
								// 无法连接到服务器
								AppUtils.showToastRes(mContext,
										R.string.connct_error);
							} else if (code == 0) {
								recommendScroll.setVisibility(View.GONE);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result other than RESULT_OK, including a back press in the opened screen, changes
		// nothing here.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 117:
				userAdapter.updateItem(clickedView, selectedIndex);
				break;
			case 106:
				// Province and city are taken from the picker's reply, and the user list is
				// reloaded with them.
				if (data != null) {
					province = data.getStringExtra("intent_province");
					city = data.getStringExtra("intent_city");
					loadNearbyUsers();
				}
				break;
			case 116:
				// 重新加载头
				loadRecommendTopics();
				break;
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The reference is cleared only while it still points to this screen, so destroying an
		// older screen leaves a newer one reachable.
		if (instance == this)
			instance = null;
	}
}
