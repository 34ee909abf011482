/*
 * Shows a grid of gift items loaded from the server together with the user's gold balance, and
 * lets the user spend gold on one of them. onCreate builds the grid, binds listeners and then
 * calls loadGiftTop, which fills giftTopList and gold from the response and hands the list to the
 * adapter. A tap stores the item in selectedGift and compares its price with gold: too little
 * opens the recharge screen, otherwise a confirm dialog leads to addGiftTop, which posts
 * selectedGift and finishes with RESULT_OK on success. Returning from a successful recharge
 * reloads the list so gold is current.
 */
package com.tortelix.douyue.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;

import com.alibaba.fastjson.JSON;
import com.tortelix.douyue.R;
import com.tortelix.douyue.adapter.GiftTopAdapter;
import com.tortelix.douyue.bean.GiftTopInfo;
import com.tortelix.douyue.util.AppUtils;
import com.tortelix.douyue.util.HttpCallback;
import com.tortelix.douyue.util.HttpUtils;
import com.tortelix.douyue.util.SignUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class RecommendMyselfActivity extends BaseActivity {

    private List<GiftTopInfo> giftTopList;
    private GridView gridView;
    private GiftTopAdapter adapter;
    /**
     * Set by the grid tap and read later by the confirm dialog text and by addGiftTop's giftid, so
     * it must be assigned before either runs.
     */
    private GiftTopInfo selectedGift;
    /**
     * Balance taken from the "ext" field of the last list response; it stays 0 until then, so
     * every item with a positive price opens the gold-short dialog.
     */
    private int gold;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mIsStatusBar = false;
        setContentView(R.layout.activity_recommend_myself);
        // From Lollipop the layout is drawn under the status bar, so the toolbar panel is pushed
        // down by the status bar height to stay visible.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            FrameLayout.LayoutParams 
            params = (android.widget.FrameLayout.LayoutParams) rl_toolbar_panel
                    .getLayoutParams();
            params.topMargin = AppUtils.getStatusBarHeight(this);

            
        }
        initGridView();
        bindListeners();
        loadGiftTop();
    }

    private void initGridView() {
        gridView = (GridView) findViewById(R.id.gv_gifttop);
        // giftTopList is still unassigned here; the data reaches the adapter later through setList
        // once loadGiftTop's response arrives.
        adapter = new GiftTopAdapter(mContext, giftTopList);
        gridView.setAdapter(adapter);
    }

    private void bindListeners() {
        toolbar_iv_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBack();
            }
        });

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                selectedGift = adapter.getItem(position);
                // Strict comparison: with gold 50, an item priced 80 opens the recharge offer,
                // while with gold 80 the same item goes to the exchange dialog.
                if (gold < selectedGift.getGold()) {
                    showGoldShortDialog();
                } else {
                    showExchangeDialog();
                }
            }
        });
    }

    private void showGoldShortDialog() {
        AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(mContext);
        builder.setMessage(R.string.dialog_gold_short).setPositiveButton(R.string.go_recharge, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent(mContext, GoldCenterActivity.class);
                // 114 is the request code that onActivityResult matches to reload the list after
                // recharging.
                startActivityForResult(intent, 114);
            }
        }).setNegativeButton(R.string.get_it, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    private void showExchangeDialog() {
        AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(mContext);
        builder.setMessage(mContext.getResources().getString(R.string.dialog_gift_top_with_str, selectedGift.getTitle())).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                addGiftTop();
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    private void loadGiftTop() {
        // The same millisecond timestamp is sent as a field and fed into the token, so both must
        // come from this one value for the signature to match.
        long timestamp = new Date().getTime();
        Map<String, String> params = new HashMap<String, String>();
        params.put("userid", mUserId + "");
        params.put("timestamp", timestamp + "");
        params.put("token", SignUtils.buildSignWithUser(mUserId, timestamp));
        HttpUtils.post(mContext, "DYGetGiftTop.ashx", params, new HttpCallback() {
            @Override
            public void onSuccess(String result) {
                String des = "";
                // -999 survives only when parsing throws before optInt runs, such as a non-JSON
                // body, and then selects the connection-error toast.
                int code = -999;
                try {
                    JSONObject data = new JSONObject(result);
                    // A missing "code" defaults to 1, which the check below treats as success.
                    code = data.optInt("code", 1);
                    des = data.optString("des");
                    // gold and the list are overwritten whenever the body parses, even if code
                    // reports failure.
                    gold = data.optInt("ext");
                    giftTopList = JSON.parseArray(data.optString("result"), GiftTopInfo.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    // Positive codes are success; any other non-sentinel code shows the server's
                    // "des" text, or nothing when it is empty.
                    if (code > 0) {
                        adapter.setList(giftTopList);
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

    private void addGiftTop() {
        long timestamp = new Date().getTime();
        Map<String, String> params = new HashMap<String, String>();
        params.put("userid", mUserId + "");
        params.put("timestamp", timestamp + "");
        params.put("token", SignUtils.buildSignWithUser(mUserId, timestamp));
        // Identifies the item chosen in the grid; the server charges for this giftid.
        params.put("giftid", selectedGift.getGiftID() + "");
        HttpUtils.post(mContext, "DYAddGiftTop.ashx", params, new HttpCallback() {
            @Override
            public void onSuccess(String result) {
                String des = "";
                int code = -999;
                try {
                    JSONObject data = new JSONObject(result);
                    code = data.optInt("code", 1);
                    des = data.optString("des");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    if (code > 0) {
                        // RESULT_OK tells the launching screen the exchange went through before
                        // this screen closes.
                        setResult(RESULT_OK);
                        finish();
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
        // Only a successful return from request 114 triggers a reload; a cancelled recharge leaves
        // the grid and balance unchanged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 114:
                    loadGiftTop();
                    break;
            }
        }
    }
}
