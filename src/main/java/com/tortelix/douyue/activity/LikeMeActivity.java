/*
 * Shows a paged list of users from the server's like-me list, and tapping a row opens that user's
 * profile. pageIndex is shared by refresh, load-more and the network callback. The callback adds
 * the page to the list or replaces it, and rolls pageIndex back when a later page fails or is
 * empty. An empty first page clears the list and shows the empty layout. Returning with RESULT_OK
 * from the VIP screen reloads the list from the first page.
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

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class LikeMeActivity extends BaseActivity implements XListViewByAutoLoad.XListViewListener {

	/**
	 * Zero-based page number sent as "pagenum"; 0 replaces the list and higher values append to
	 * it.
	 */
	private int pageIndex = 0;
	private XListViewByAutoLoad listView;
	private LinearLayout emptyLayout, upgradeVipPanel;
	private ImageView emptyImage;
	private TextView emptyText, upgradeDesText1, upgradeDesText2, upgradeVipButton;
	
	private List<UserInfo> likeMeList = new ArrayList<UserInfo>();
	private UserInfoAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_common_user);
		initViews();
		initListeners();
		loadLikeMe();
	}

	private void initViews() {
		toolbar_title.setText(R.string.like_me);
		toolbar_iv_left.setVisibility(View.VISIBLE);
		listView = (XListViewByAutoLoad) findViewById(R.id.lv_common_user);
		emptyLayout = (LinearLayout) findViewById(R.id.ll_empty_content);
		upgradeVipPanel = (LinearLayout) findViewById(R.id.ll_upgrade_vip_panel);
		emptyImage = (ImageView) findViewById(R.id.iv_empty_pic);
		emptyText = (TextView) findViewById(R.id.tv_empty_content);
		upgradeDesText1 = (TextView) findViewById(R.id.tv_upgrade_des1);
		upgradeDesText2 = (TextView) findViewById(R.id.tv_upgrade_des2);
		upgradeVipButton = (TextView) findViewById(R.id.tv_upgrade_vip);
		emptyImage.setImageResource(R.drawable.ico_visitor_no_data);
		emptyText.setText(R.string.str_no_like_me);
		// Load-more stays off until a non-empty page arrives, so an empty or failed first load
		// cannot trigger paging.
		listView.setPullLoadEnable(false);
		listView.setXListViewListener(this);
		adapter = new UserInfoAdapter(mContext, likeMeList);
		listView.setAdapter(adapter);
	}

	private void initListeners(){
		toolbar_iv_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBack();
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions are shifted by one; position 0 is rejected, so position 2 opens the
				// user at list index 1.
				position = position - 1;
				if (position < 0){
					return;
				}
				UserInfo userInfo = adapter.getList().get(position);
				Intent intent = new Intent(mContext, UserInfoActivity.class);
				intent.putExtra("intent_pesonid", userInfo.getUserID());
				startActivity(intent);
			}
		});
		upgradeVipButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, VipCenterActivity.class);
				// 113 is the request code onActivityResult checks before reloading.
				startActivityForResult(intent, 113);
			}
		});
	}
	
	@Override
	public void onRefresh() {
		// Restarting at page 0 makes the callback replace the list and stop the refresh indicator.
		pageIndex = 0;
		loadLikeMe();
	}

	@Override
	public void onLoadMore() {
		// Moved forward before the request; the callback moves it back if this page fails or comes
		// back empty.
		pageIndex++;
		loadLikeMe();
	}
	
	private void loadLikeMe() {
		long timestamp = new Date().getTime();
		Map<String, String> params = new HashMap<String, String>();
		params.put("timestamp", timestamp + "");
		params.put("userid", mUserId + "");
		params.put("token", SignUtils.buildSignWithUser(mUserId, timestamp));
		params.put("pagenum", pageIndex + "");
		HttpUtils.post(mContext, "DYGetUserLikeMe.ashx", params, new HttpCallback() {
			@Override
			public void onSuccess(String response) {
				int code = -999;
				String des = "";
				try {
					JSONObject json = new JSONObject(response);
					// A reply without "code" counts as 1; a reply that does not parse sets -999
					// below.
					code = json.optInt("code", 1);
					des = json.optString("des");
					likeMeList = JSON.parseArray(json.optString("result"), UserInfo.class);
				} catch (Exception e1) {
					e1.printStackTrace();
					code = -999;
				}
				// A successful reply with no users is changed to code 0, which the branches below
				// treat as "no more data".
				if((likeMeList == null || likeMeList.size() == 0) && code > 0){
					code = 0;
				}
				try {
					if (code > 0) {
						emptyLayout.setVisibility(View.GONE);
						listView.setPullLoadEnable(true);
						// Page 0 replaces the adapter's list; later pages are appended, and each
						// case stops only its own indicator.
						if (pageIndex == 0) {
							adapter.setList(likeMeList);
							listView.stopRefresh();
						} else {
							adapter.addList(likeMeList);
							listView.stopLoadMore();
						}
					} else {
						// A failed or empty later page moves pageIndex back, so the next load-more
						// asks for the same page again. For example, an empty page 3 leaves
						// pageIndex at 2.
						if (pageIndex > 0) {
							pageIndex--;
						} else {
							// Only an empty first page clears the list and shows the empty layout;
							// a connection error on page 0 keeps the rows already shown.
							if (code == 0) {
								adapter.setList(null);
								emptyLayout.setVisibility(View.VISIBLE);
							}
						}
						if (code == -999) {// server connect error
							AppUtils.showToastRes(mContext, R.string.connct_error);
						} else if (code == 0) {
							// Code 0 turns load-more off, so paging stops at the end of the data.
							listView.setPullLoadEnable(false);
						}
						if (!TextUtils.isEmpty(des)) {
							AppUtils.showToast(mContext, des);
						}
						// Both indicators are stopped because a failure can come from either
						// refresh or load-more.
						listView.stopRefresh();
						listView.stopLoadMore();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)  {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == RESULT_OK){
			// Only a RESULT_OK return from the VIP screen started with 113 reloads the list from
			// page 0; other results leave it as is.
			if(requestCode == 113){
				pageIndex = 0;
				loadLikeMe();
			}
		}
	}
}
