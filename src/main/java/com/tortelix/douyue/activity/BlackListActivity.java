/*
 * Shows the user's block list. onCreate binds the layout, builds an adapter over a list that is
 * still null, attaches an observer that switches the empty-state layout, and then posts a signed
 * request. The request's callback replaces the adapter's data. Tapping a row opens that user's
 * profile with request code 115, and a RESULT_OK return from it loads the list again.
 */
package com.tortelix.douyue.activity;

import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.tortelix.douyue.R;
import com.tortelix.douyue.adapter.UserInfoAdapter;
import com.tortelix.douyue.bean.UserInfo;
import com.tortelix.douyue.util.AppUtils;
import com.tortelix.douyue.util.HttpCallback;
import com.tortelix.douyue.util.HttpUtils;
import com.tortelix.douyue.util.SignUtils;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class BlackListActivity extends BaseActivity {

    private LinearLayout emptyLayout;
    private ImageView emptyImage;
    private TextView emptyText;
    /**
     * Null until the first reply is parsed; each reload replaces it with a new parsed list.
     */
    private List<UserInfo> blackUsers;
    private UserInfoAdapter blackListAdapter;
    private ListView listView;
    private DataSetObserver adapterDataObserver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_black_list);
        initViews();
        initListeners();
        loadBlackList();
    }

    private void initViews() {
        // The toolbar fields are usable here because the base setContentView bound them just
        // before.
        toolbar_title.setText(R.string.str_blacklist);
        toolbar_iv_left.setVisibility(View.VISIBLE);

        listView = (ListView) findViewById(R.id.lv_black_list);
        emptyLayout = (LinearLayout) findViewById(R.id.ll_empty_content);
        emptyImage = (ImageView) findViewById(R.id.iv_empty_pic);
        emptyText = (TextView) findViewById(R.id.tv_empty_content);
        emptyImage.setImageResource(R.drawable.ico_black_no_data);
        emptyText.setText(R.string.str_no_black);
        // blackUsers is still null at this point; rows appear only after the network reply calls
        // setList.
        blackListAdapter = new UserInfoAdapter(mContext, blackUsers);
        listView.setAdapter(blackListAdapter);
    }

    private void initListeners() {
        toolbar_iv_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BlackListActivity.this.onBack();
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads from the adapter's own list so the position matches the rows actually
                // shown.
                UserInfo u = blackListAdapter.getList().get(position);
                Intent intent = new Intent(mContext, UserInfoActivity.class);
                intent.putExtra("intent_pesonid", u.getUserID());
                // 115 is the request code onActivityResult checks before reloading.
                startActivityForResult(intent, 115);
            }
        });

        adapterDataObserver = new DataSetObserver() {
            public void onChanged() {
                super.onChanged();
                // Runs each time the adapter reports a data change, so the empty picture and text
                // show only while the list has no rows.
                if (blackListAdapter.getCount() == 0) {
                    emptyLayout.setVisibility(View.VISIBLE);
                } else {
                    emptyLayout.setVisibility(View.GONE);
                }
            }

            public void onInvalidated() {
                super.onInvalidated();
            }
        };
        blackListAdapter.registerDataSetObserver(adapterDataObserver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the observer added in initListeners.
        blackListAdapter.unregisterDataSetObserver(adapterDataObserver);
    }

    private void loadBlackList() {
        java.util.Date now = new java.util.Date();
        long timestamp = now.getTime();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("timestamp", "" + timestamp);
        params.put("userid", "" + mUserId);
        // The token signs only the user id and timestamp.
        params.put("token", SignUtils.buildSignWithUser(mUserId, timestamp));
        HttpUtils.post(mContext, "DYGetUserBlack.ashx", params, new HttpCallback() {

            @Override
            public void onSuccess(String t) {
                // The value is -999 when the body or its result cannot be parsed, and the
                // connection error toast is shown.
                int code = -999;
                String des = "";
                try {
                    JSONObject jsonObj = new JSONObject(t);
                    // A reply without "code" gets 1 and counts as success.
                    code = jsonObj.optInt("code", 1);
                    des = jsonObj.optString("des");
                    // getString throws when "result" is absent, and the catch then sets code to
                    // -999; such a reply, even {"code":-2,"des":"x"}, shows the connection toast
                    // instead of des.
                    blackUsers = JSON.parseArray(jsonObj.getString("result"), UserInfo.class);
                } catch (Exception e) {
                    e.printStackTrace();
                    code = -999;
                }
                try {
                    if (code > 0) {
                        // Only a positive code replaces the list shown.
                        blackListAdapter.setList(blackUsers);
                    } else if (code == -999) {
                        AppUtils.showToastRes(mContext, R.string.connct_error);
                    } else if (!TextUtils.isEmpty(des)) {
                        AppUtils.showToast(mContext, des);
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
        // Reloads only when the profile screen opened from this list returns RESULT_OK with code
        // 115.
        if (resultCode == RESULT_OK && requestCode == 115) {
            loadBlackList();
        }
    }
}
