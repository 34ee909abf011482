/*
 * Shows a list of users fetched from the server in a pull-to-refresh list and opens a profile
 * screen when a row is tapped. Loading waits until the fragment is both set up and visible:
 * onActivityCreated either starts a refresh or sets pendingLoad, and setUserVisibleHint runs the
 * deferred one. loadUserList posts the user id, a signed timestamp, the tag and an optional
 * province and city, then hands the parsed UserInfo list to the adapter or reacts to the returned
 * code. A -88 code offers a location picker whose result feeds a new request through
 * onActivityResult.
 */
package com.tortelix.douyue.nearby;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.alibaba.fastjson.JSON;
import com.tortelix.douyue.R;
import com.tortelix.douyue.adapter.UserInfoAdapter;
import com.tortelix.douyue.activity.AdrTabActivity;
import com.tortelix.douyue.activity.UserInfoActivity;
import com.tortelix.douyue.application.AppConfig;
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

@SuppressLint({ "NewApi", "InflateParams" })
public class NearbyFragment extends Fragment implements XListViewByAutoLoad.XListViewListener {

	// Set in onAttach, which the fragment lifecycle runs before onCreate, so onCreate can use it
	// to open the preferences.
	private Context context;
	private SharedPreferences prefs;
	private int userId = 0;
	// 查看资料的索引
	private int clickedPosition = 0;
	// 适配器
	private XListViewByAutoLoad listView;
	private UserInfoAdapter adapter;
	private List<UserInfo> userList;
	private int tagId = 0;
	// True when the views were set up while hidden; the next time the fragment becomes visible it
	// triggers one reload and clears itself.
	private boolean pendingLoad = false;
	// Empty until a location is picked from the dialog's screen; onActivityResult then overwrites
	// both with the returned extras.
	private String province = "";
	private String city = "";

	/**-- 判断界面是否可见 -- **/
	private boolean visible = false;


	// Points at this fragment only while its last visibility hint was true, so getInstance returns
	// null when it is hidden or was never shown.
	private static NearbyFragment instance;

	public static NearbyFragment getInstance() {
		return NearbyFragment.instance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extra = getArguments();
		tagId = extra != null ? extra.getInt("intent_tagid") : 0;
		prefs = context.getSharedPreferences("xml_userinfo", Context.MODE_PRIVATE);
		userId = prefs.getInt(AppConfig.KEY_USER_ID, 0);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		visible = isVisibleToUser;
		// pendingLoad only becomes true in onActivityCreated after listView is assigned, so this
		// reload never meets an unset listView even if a hint arrives early.
		if (isVisibleToUser && pendingLoad){
			pendingLoad = false;
			reloadList();
		}
		if(isVisibleToUser){
			instance = this;
		}else{
			instance = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if(visible){
			instance = this;
		}
	}

	private void reloadList() {
		// Posting defers the scroll and refresh to the view's message queue, so they run after
		// pending layout work instead of inside the lifecycle callback.
		listView.post(new Runnable() {
			@Override
			public void run() {
				listView.setSelection(0);
				listView.autoRefresh();
			}
		});
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		context = activity;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.context = context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_nearby, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setupListView(getView());
		setupItemClick();
		if (visible) {
			reloadList();
			pendingLoad = false;
		} else
			pendingLoad = true;
	}

	private void setupListView(View view) {
		listView = (XListViewByAutoLoad) view.findViewById(R.id.lv_nearby);
		listView.setXListViewListener(this);
		// Load-more is off, and onLoadMore would only repeat the same full request, since no page
		// value is sent.
		listView.setPullLoadEnable(false);
		adapter = new UserInfoAdapter(context, userList);
		listView.setAdapter(adapter);
	}

	private void setupItemClick() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View convertView, int position, long id) {
				// Rows are offset by one: position 0 gives -1 and is ignored, while tapping
				// position 3 opens the user at adapter index 2.
				clickedPosition = position - 1;
				if (clickedPosition < 0) {
					return;
				}
				UserInfo model = adapter.getList().get(clickedPosition);
				Intent intent = new Intent(context, UserInfoActivity.class);
				intent.putExtra("intent_pesonid", model.getUserID());
				startActivity(intent);
			}
		});
	}

	private void loadUserList() {
		long timestamp = new Date().getTime();
		Map<String, String> map = new HashMap<String, String>();
		map.put("userid", userId + "");
		map.put("timestamp", timestamp + "");
		// The same timestamp is both sent and signed, so the token and the timestamp field always
		// describe one request.
		map.put("token", SignUtils.buildSignWithUser(userId, timestamp));
		map.put("nearby", tagId + "");
		map.put("province", province);
		map.put("city", city);
		HttpUtils.post(context, "DYGetUserList.ashx", map, new HttpCallback() {
			@Override
			public void onSuccess(String t) {
				// -999 survives only when the response is not valid JSON, which picks the
				// connection-error toast; a missing code key defaults to 1 and counts as success.
				int code = -999;
				String des = "";
				try {
					JSONObject jsonObject = new JSONObject(t);
					code = jsonObject.optInt("code",1);
					des = jsonObject.optString("des");
					userList = JSON.parseArray(jsonObject.optString("result"), UserInfo.class);
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					if (code > 0) {
					
						adapter.setList(userList);
						listView.stopRefresh();
					} else {
						// For -88 the dialog appears and, if des is not empty, the same text is
						// also shown as a toast below, because -88 is neither -999 nor empty.
						if(code == -88){
							showLocationDialog(des);
						}
						if (code == 0) {

							// Code 0 clears the list; other non-positive codes leave the previous
							// rows on screen.
							adapter.setList(null);
						} 
						listView.stopRefresh();
						listView.stopLoadMore();
						if(code == -999){
							AppUtils.showToastRes(context, R.string.connct_error);
						}else if(!TextUtils.isEmpty(des)){
							AppUtils.showToast(context, des);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	private void showLocationDialog(String msg){
		AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(context);
		builder.setMessage(msg)
		       .setTitle(R.string.tip)
		       .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					Intent intent = new Intent(context,AdrTabActivity.class);
					// Request code 106 routes this screen's result to onActivityResult, which
					// reads the chosen province and city.
					startActivityForResult(intent, 106);
				}
			})
		       .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
		AlertDialog dialog = builder.create();  
		dialog.show();
	}

	@Override
	public void onRefresh() {
		loadUserList();
	}

	@Override
	public void onLoadMore() {
		loadUserList();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the request code and a non-null data Intent are checked, not resultCode; the new
		// values are used by this request and every later one.
		if(requestCode == 106 && data != null){
			province = data.getStringExtra("intent_province");
			city = data.getStringExtra("intent_city");
			loadUserList();
		}
	}
}
