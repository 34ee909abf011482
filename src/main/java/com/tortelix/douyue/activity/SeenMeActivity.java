/*
 * Shows a paged list of the users who viewed the current user's profile, fetched from the server's
 * visitor endpoint. onCreate builds the views, wires the listeners and requests page 0.
 * Pull-to-refresh resets the page to 0 and load-more advances it, and both go through
 * loadVisitors, whose callback either replaces or appends the adapter's list depending on the
 * page. The page counter is shared state: a failed or empty load-more rolls it back, so the next
 * attempt asks for the same page again. Tapping a row opens that user's profile, and returning
 * from the VIP screen with RESULT_OK reloads from page 0.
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

/**
 * 谁看过我
 */
public class SeenMeActivity extends BaseActivity implements XListViewByAutoLoad.XListViewListener {

    private XListViewByAutoLoad listView;
    private UserInfoAdapter adapter;
    private List<UserInfo> users = new ArrayList<>();
    /**
     * Zero-based page number sent as pagenum. Refresh and a return from the VIP upgrade set it to
     * 0, load-more increments it, and a load that brings nothing decrements it again.
     */
    private int page = 0;
    private LinearLayout emptyLayout;
    private LinearLayout upgradeVipPanel;
    private ImageView emptyPic;
    private TextView emptyText;
    private TextView upgradeDes1;
    private TextView upgradeDes2;
    private TextView upgradeVip;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_user);
        initViews();
        initListeners();
        loadVisitors();
    }

    private void initViews() {
        toolbar_title.setText(R.string.see_my);
        toolbar_iv_left.setVisibility(View.VISIBLE);
        listView = (XListViewByAutoLoad) findViewById(R.id.lv_common_user);

        emptyLayout = (LinearLayout) findViewById(R.id.ll_empty_content);

        upgradeVipPanel = (LinearLayout) findViewById(R.id.ll_upgrade_vip_panel);
        emptyPic = (ImageView) findViewById(R.id.iv_empty_pic);
        emptyText = (TextView) findViewById(R.id.tv_empty_content);

        upgradeDes1 = (TextView) findViewById(R.id.tv_upgrade_des1);
        upgradeDes2 = (TextView) findViewById(R.id.tv_upgrade_des2);
        upgradeVip = (TextView) findViewById(R.id.tv_upgrade_vip);

        //设空白页布局
        emptyPic.setImageResource(R.drawable.ico_visitor_no_data);
        emptyText.setText(R.string.str_no_see_me);

        // Load-more stays off until a first page with at least one user arrives, so an empty list
        // cannot start paging.
        listView.setPullLoadEnable(false);
        listView.setXListViewListener(this);
        adapter = new UserInfoAdapter(mContext, users);
        listView.setAdapter(adapter);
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
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Adapter positions run one behind the list's positions, so position 0 is ignored
                // and position 1 maps to the first user.
                position = position - 1;
                if (position < 0) {
                    return;
                }
                UserInfo user = adapter.getList().get(position);
                Intent intent = new Intent(mContext, UserInfoActivity.class);
                intent.putExtra("intent_pesonid", user.getUserID());
                startActivity(intent);
            }
        });
        upgradeVip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, VipCenterActivity.class);
                // Request code 113 is matched in onActivityResult to reload the list after an
                // upgrade.
                startActivityForResult(intent, 113);
            }
        });
    }

    @Override
    public void onRefresh() {
        page=0;
        loadVisitors();
    }

    @Override
    public void onLoadMore() {
        page++;
        loadVisitors();
    }

    private void loadVisitors() {
        long timestamp = new Date().getTime();
        Map<String, String> params = new HashMap<>();
        params.put("timestamp", "" + timestamp);
        params.put("userid", "" + mUserId);
        // The token is signed from the same user id and timestamp that are sent beside it, so both
        // values must come from this one call.
        params.put("token", SignUtils.buildSignWithUser(mUserId, timestamp));
        params.put("pagenum", "" + page);

        HttpUtils.post(mContext, "DYGetUserVisitor.ashx", params, new HttpCallback() {

            @Override
            public void onSuccess(String response) {
                // -999 is left when the response or its result could not be parsed, and that value
                // selects the connection-error toast below. A missing "code" field counts as 1,
                // which is success.
                int code=-999;
                String des="";
                try {
                    JSONObject json=new JSONObject(response);
                    code=json.optInt("code", 1);
                    des=json.optString("des");
                    // The users field is replaced by the parsed page here, not merged; merging
                    // happens in the adapter below.
                    users=JSON.parseArray(json.optString("result"), UserInfo.class);
                } catch (Exception e) {
                    e.printStackTrace();
                    code=-999;
                }
                // code=0表示无数据
                if ((users == null || users.size() == 0)&&code>0)
                    code = 0;
                try {
                    // A positive code with users replaces the list for page 0 and appends it for
                    // later pages.
                    if(code>0){
                        emptyLayout.setVisibility(View.GONE);
                        listView.setPullLoadEnable(true);
                        if(page==0){
                            adapter.setList(users);
                        listView.stopRefresh();
                        }else{
                            adapter.addList(users);
                            listView.stopLoadMore();
                        }
                    }else{
                        // Example: load-more moved page from 1 to 2 and the server returns code 1
                        // with an empty result. Code becomes 0, so page goes back to 1, load-more
                        // is switched off and the footer is stopped.
                        if(page>0){
                            page--;
                        }else if(code==0){
                            adapter.setList(null);
                            emptyLayout.setVisibility(View.VISIBLE);
                        }
                        if(code==-999){
                            AppUtils.showToastRes(mContext, R.string.connct_error);
                        }else if(code==0){
                            //隐藏加载更多布局
                            listView.setPullLoadEnable(false);
                        }
                        if(!TextUtils.isEmpty(des))
                            AppUtils.showToast(mContext, des);
                        // Both indicators are stopped because this branch cannot tell whether a
                        // refresh or a load-more started the request.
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode==RESULT_OK&&requestCode== 113){
            //升级vip回来
            page=0;
            loadVisitors();
        }
    }
}
