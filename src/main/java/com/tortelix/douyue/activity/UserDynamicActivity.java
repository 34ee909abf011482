/*
 * Shows one person's posted topics in a paged list with pull-to-refresh and load-more. The
 * person's id and nickname come from the intent. When that id is the logged-in user's, a camera
 * button opens AddDynamicActivity, and an OK result reloads page 0. loadTopics posts a signed
 * request for pageNum: onRefresh resets it to 0, onLoadMore increments it first, and a failed or
 * empty later page rolls it back. A DataSetObserver shows the empty layout whenever the adapter
 * has no rows.
 */
package com.tortelix.douyue.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.tortelix.douyue.R;
import com.tortelix.douyue.adapter.TopicListAdapter;
import com.tortelix.douyue.bean.TopicListInfo;
import com.tortelix.douyue.util.AppUtils;
import com.tortelix.douyue.util.HttpCallback;
import com.tortelix.douyue.util.HttpUtils;
import com.tortelix.douyue.util.SignUtils;
import com.tortelix.douyue.util.TextFilterUtil;
import com.tortelix.douyue.view.xlist.XListViewByAutoLoad;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

//用户个人动态
public class UserDynamicActivity extends BaseActivity implements XListViewByAutoLoad.XListViewListener {
    private XListViewByAutoLoad listView;
    private LinearLayout emptyLayout;
    private ImageView emptyImage;
    private TextView emptyText;

    private List<TopicListInfo> topics;
    private TopicListAdapter adapter;
    private DataSetObserver dataObserver;
    private int personId = 0;
    private String nickname = "";
    /**
     * Zero-based page index. Page 0 replaces the list; higher pages are appended.
     */
    private int pageNum = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_dynamic);
        // The extra is read under "intent_pesonid" as spelled, and the id defaults to 0 when that
        // extra is absent.
        personId = getIntent().getIntExtra("intent_pesonid", 0);
        nickname = getIntent().getStringExtra("intent_nickname");

        initViews();
        initListeners();
        loadTopics();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initViews() {
        toolbar_iv_left.setVisibility(View.VISIBLE);
        toolbar_iv_right.setImageResource(R.drawable.ico_menu_camera);

        listView = (XListViewByAutoLoad) findViewById(R.id.lv_dynamic);
        emptyLayout = (LinearLayout) findViewById(R.id.ll_empty_content);
        emptyImage = (ImageView) findViewById(R.id.iv_empty_pic);
        emptyText = (TextView) findViewById(R.id.tv_empty_content);
        emptyImage.setImageResource(R.drawable.ico_moments_no_data);

        // Only your own dynamics get the camera button and the "my" title and empty text.
        if (personId == mUserId) {
            toolbar_iv_right.setVisibility(View.VISIBLE);
            toolbar_title.setText(R.string.my_dynamic);
            emptyText.setText(R.string.str_no_my_dynamic);
        } else {
            toolbar_title.setText(TextFilterUtil.filterText(
                    mContext,
                    toolbar_title,
                    getResources().getString(R.string.dynamic_with_nickname, nickname)
            ));
            emptyText.setText(R.string.str_no_user_dynamic);
        }

        adapter = new TopicListAdapter(mContext, topics);
        listView.setAdapter(adapter);
        listView.setXListViewListener(this);
        // Load-more stays off until a page succeeds.
        listView.setPullLoadEnable(false);
    }

    private void initListeners() {
        toolbar_iv_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBack();
            }
        });
        toolbar_iv_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, AddDynamicActivity.class);
                startActivityForResult(intent, 110);
            }
        });

        // Runs whenever the adapter reports a change and toggles the empty layout by its row
        // count.
        dataObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                if (adapter.getCount() == 0) {
                    emptyLayout.setVisibility(View.VISIBLE);
                } else {
                    emptyLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onInvalidated() {
                super.onInvalidated();
            }
        };
        // Registered here and removed in onDestroy.
        adapter.registerDataSetObserver(dataObserver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        adapter.unregisterDataSetObserver(dataObserver);
    }

    private void loadTopics() {
        long timestamp = new Date().getTime();

        Map<String, String> params = new HashMap<>();
        params.put("timestamp", "" + timestamp);
        params.put("userid", "" + mUserId);
        // The token is built from the same user id and timestamp that are sent, so the server can
        // check the signature against them.
        params.put("token", SignUtils.buildSignWithUser(mUserId, timestamp));
        params.put("personid", "" + personId);
        params.put("pagenum", "" + pageNum);

        HttpUtils.post(mContext, "DYGetTopicListPerson.ashx", params, new HttpCallback() {
            @Override
            public void onSuccess(String content) {
                // -999 is left when the response text or its result cannot be parsed, and it is
                // reported as a connection error. A missing "code" defaults to 1, which counts as
                // success.
                int responseCode = -999;
                String message = "";

                try {
                    JSONObject resultObj = new JSONObject(content);

                    responseCode = resultObj.optInt("code", 1);
                    message = resultObj.optString("des");

                    String topicList = resultObj.optString("result");
                    // If parsing throws before this line, topics keeps the previous response's
                    // list, which the -999 below keeps from being shown again.
                    topics = JSON.parseArray(topicList, TopicListInfo.class);
                } catch (Exception e) {
                    e.printStackTrace();
                    responseCode = -999;
                }

                // A positive code with no rows becomes 0, meaning "no data". For example, code 1
                // with result "[]" is handled as empty.
                if ((topics == null || topics.size() == 0) && responseCode > 0) {
                    responseCode = 0;
                }

                try {
                    // Success turns load-more on. Page 0 replaces the rows; later pages are
                    // appended.
                    if (responseCode > 0) {
                        listView.setPullLoadEnable(true);
                        if (pageNum == 0) {
                            adapter.setList(topics);
                            listView.stopRefresh();
                        } else {
                            adapter.addList(topics);
                            listView.stopLoadMore();
                        }
                    } else {
                        // A failed later page undoes onLoadMore's increment, so the next load asks
                        // for the same page again; for example, pageNum 3 fails and becomes 2. On
                        // page 0, only code 0 clears the list, so a connection error keeps the
                        // current rows.
                        if (pageNum > 0) {
                            pageNum--;
                        } else if (responseCode == 0) {
                            adapter.setList(null);
                        }
                        if (responseCode == -999) {
                            AppUtils.showToastRes(mContext, R.string.connct_error);
                        } else if (responseCode == 0) {
                            // Code 0 turns load-more off because there is nothing more to fetch.
                            listView.setPullLoadEnable(false);
                        }
                        if (!TextUtils.isEmpty(message))
                            AppUtils.showToast(mContext, message);

                        // Both are stopped because either a refresh or a load-more may be in
                        // progress.
                        listView.stopRefresh();
                        listView.stopLoadMore();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @SuppressLint("NewApi")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // 110 is the request code the camera button uses, so a new post reloads from the
                // first page.
                case 110:
                    pageNum = 0;
                    loadTopics();
                    break;
            }
        }
    }

    @Override
    public void onRefresh() {
        pageNum = 0;
        loadTopics();
    }

    @Override
    public void onLoadMore() {
        // The page number is raised before the request; loadTopics lowers it again if the page
        // fails or comes back empty.
        pageNum++;
        loadTopics();
    }
}
