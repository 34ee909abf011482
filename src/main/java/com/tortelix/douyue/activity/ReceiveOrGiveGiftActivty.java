/*
 * Lists users tied to received gifts one page at a time, with pull-to-refresh and load-more.
 * onRefresh resets pageIndex to 0 and onLoadMore advances it, and both call loadGifts, which posts
 * a signed request for that page. A positive reply code replaces the list on page 0 or appends to
 * it on later pages. An empty reply counts as code 0, and a failed later page steps pageIndex back
 * so the next load-more asks for the same page again. Tapping a row opens that user's profile.
 */
package com.tortelix.douyue.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.tortelix.douyue.R;
import com.tortelix.douyue.adapter.UserInfoAdapter;
import com.tortelix.douyue.bean.UserInfo;
import com.tortelix.douyue.util.AppUtils;
import com.tortelix.douyue.util.HttpCallback;
import com.tortelix.douyue.util.HttpUtils;
import com.tortelix.douyue.util.SignUtils;
import com.tortelix.douyue.view.xlist.XListViewByAutoLoad;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ReceiveOrGiveGiftActivty extends BaseActivity implements
		XListViewByAutoLoad.XListViewListener {

	private XListViewByAutoLoad listView;
	private UserInfoAdapter userAdapter;
	private List<UserInfo> users;
	private LinearLayout emptyLayout;
	private ImageView emptyImage;
	private TextView emptyText;
	/**
	 * Number of the last requested page; loadGifts sends it as pagenum and reads it again in the
	 * callback to choose between replacing and appending.
	 */
	private int pageIndex = 0;
	private int targetUserId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_receive_gift);
		targetUserId = getIntent().getIntExtra("intent_pesonid", mUserId);
		initViews();
		initListeners();
		loadGifts();
	}

	private void initViews() {
		toolbar_title.setText(R.string.receive_gift);
		toolbar_iv_left.setVisibility(View.VISIBLE);
		emptyLayout = (LinearLayout) findViewById(R.id.ll_empty_content);
		emptyImage = (ImageView) findViewById(R.id.iv_empty_pic);
		emptyText = (TextView) findViewById(R.id.tv_empty_content);
		emptyImage.setImageResource(R.drawable.ico_sugar_no_data);
		emptyText.setText(R.string.str_no_receive_gift);
		userAdapter = new UserInfoAdapter(mContext, null, true);
		listView = (XListViewByAutoLoad) findViewById(R.id.lv_receive_gift);
		listView.setXListViewListener(this);
		// Load-more stays off until a page succeeds.
		listView.setPullLoadEnable(false);
		listView.setAdapter(userAdapter);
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
				// Position 0 is not a user row, so position 1 maps to adapter index 0.
				int index = position - 1;
				if (index < 0) {
					return;
				}
				UserInfo info = userAdapter.getList().get(index);
				Intent intent = new Intent(mContext, UserInfoActivity.class);
				intent.putExtra("intent_pesonid", info.getUserID());
				startActivity(intent);
			}
		});
	}

	@Override
	public void onRefresh() {
		pageIndex = 0;
		loadGifts();
	}

	@Override
	public void onLoadMore() {
		pageIndex++;
		loadGifts();

	}

	private void loadGifts() {
		long timestamp = (new Date()).getTime();
		Map<String, String> params = new HashMap<String, String>();
		params.put("timestamp", timestamp + "");
		params.put("userid", mUserId + "");
		params.put("token", SignUtils.buildSignWithUser(mUserId, timestamp));
		params.put("pagenum", pageIndex + "");

		HttpUtils.post(mContext, "DYGetGiftGiveMe.ashx", params,
				new HttpCallback() {
					@Override
					public void onSuccess(String t) {
						int code = -999;
						String des = "";
						try {
							JSONObject result = new JSONObject(t);
							code = result.optInt("code", 1);
							des = result.optString("des");
							String strResult = result.optString("result");
							users = JSON.parseArray(strResult, UserInfo.class);
						} catch (Exception e) {
							e.printStackTrace();
							// Any parse failure, including a bad result array after a valid code,
							// is handled as a connection error.
							code = -999;
						}
						// A successful reply with no users becomes code 0: on page 0 that shows
						// the empty layout, and on any page it turns load-more off.
						if ((users == null || users.size() == 0) && code > 0) {
							code = 0;
						}
						try {
							if (code > 0) {
								emptyLayout.setVisibility(View.GONE);
								listView.setPullLoadEnable(true);
								if (pageIndex == 0) {
									userAdapter.setList(users);
									listView.stopRefresh();
								} else {
									userAdapter.addList(users);
									listView.stopLoadMore();
								}

							} else {
								if (pageIndex > 0) {
									// Steps back so the next load-more requests the failed page
									// again; for example, if page 3 fails, pageIndex returns to 2
									// and the next load-more asks for 3.
									pageIndex--;
								} else {
									if (code == 0) {
										userAdapter.setList(null);
										emptyLayout.setVisibility(View.VISIBLE);

									}
								}
								if (code == -999) {
									// 无法连接到服务器
									AppUtils.showToastRes(mContext,
											R.string.connct_error);
								} else if (code == 0) {
									listView.setPullLoadEnable(false);
								}
								if (!TextUtils.isEmpty(des)) {
									AppUtils.showToast(mContext, des);
								}
								// Both indicators are stopped because the failed request may have
								// come from either gesture.
								listView.stopRefresh();
								listView.stopLoadMore();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
	}
}
