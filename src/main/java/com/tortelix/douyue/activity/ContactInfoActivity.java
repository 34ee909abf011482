/*
 * Edits four contact fields that arrive as intent extras and leaves by the same path from either
 * toolbar button. onBack compares the edited values with the originals. If nothing changed it just
 * finishes. Otherwise it stores the new values, sets them as a RESULT_OK result and posts them to
 * the server. The activity finishes in the request callback, so the caller gets the new values
 * whatever the server replies.
 */
package com.tortelix.douyue.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.tortelix.douyue.R;
import com.tortelix.douyue.util.AppUtils;
import com.tortelix.douyue.util.HttpCallback;
import com.tortelix.douyue.util.HttpUtils;
import com.tortelix.douyue.util.SignUtils;
import com.tortelix.douyue.util.TextFilterUtil;
import com.lzy.okgo.request.Request;

import java.util.HashMap;

import org.json.JSONObject;

public class ContactInfoActivity extends BaseActivity {

    private EditText phoneEdit;
    private EditText wechatEdit;
    private EditText qqEdit;
    private EditText douyinEdit;
    private LinearLayout phoneLayout;
    private LinearLayout wechatLayout;
    private LinearLayout qqLayout;
    private LinearLayout douyinLayout;
    /**
     * These "" defaults are overwritten in onCreate by getStringExtra, which returns null for a
     * missing extra; onBack then counts that field as changed, because equals(null) is false.
     */
    private String phoneNumber = "";
    private String wechatId = "";
    private String qqNumber = "";
    private String douyinId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_info);
        phoneNumber = getIntent().getStringExtra("intent_phone");
        wechatId = getIntent().getStringExtra("intent_wx");
        qqNumber = getIntent().getStringExtra("intent_qq");
        douyinId = getIntent().getStringExtra("intent_douyin");
        initViews();
        initListeners();
    }

    private void initViews() {
        toolbar_title.setText(R.string.str_contact_way);
        toolbar_iv_left.setVisibility(View.VISIBLE);
        toolbar_iv_right.setImageResource(R.drawable.ico_save);
        toolbar_iv_right.setVisibility(View.VISIBLE);

        phoneLayout = (LinearLayout) findViewById(R.id.ll_contact_phone);
        wechatLayout = (LinearLayout) findViewById(R.id.ll_contact_wx);
        qqLayout = (LinearLayout) findViewById(R.id.ll_contact_qq);
        douyinLayout = (LinearLayout) findViewById(R.id.ll_contact_douyin);
        phoneEdit = (EditText) findViewById(R.id.et_contact_phone);
        wechatEdit = (EditText) findViewById(R.id.et_contact_wx);
        qqEdit = (EditText) findViewById(R.id.et_contact_qq);
        douyinEdit = (EditText) findViewById(R.id.et_contact_douyin);

        phoneEdit.setText(phoneNumber);
        qqEdit.setText(qqNumber);
        // WeChat and Douyin values go through TextFilterUtil both when shown and when read back in
        // onBack; phone and QQ are only trimmed.
        wechatEdit.setText(TextFilterUtil.filterText(mContext, wechatEdit, wechatId));
        douyinEdit.setText(TextFilterUtil.filterText(mContext, douyinEdit, douyinId));
    }

    private void initListeners() {
        toolbar_iv_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBack();
            }
        });
        // Tapping anywhere on a row focuses that row's field and opens the keyboard.
        phoneLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.showKeyboard(phoneEdit);
                phoneEdit.requestFocus();
            }
        });
        wechatLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.showKeyboard(wechatEdit);
                wechatEdit.requestFocus();
            }
        });
        qqLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.showKeyboard(qqEdit);
                qqEdit.requestFocus();
            }
        });
        douyinLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.showKeyboard(douyinEdit);
                douyinEdit.requestFocus();
            }
        });
        // The save icon has no action of its own; saving happens through the same onBack path as
        // the back arrow.
        toolbar_iv_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBack();
            }
        });
    }

    @Override
    public void onBack() {
        // The keyboard is hidden before the fields are read and the screen is closed.
        AppUtils.hideKeyboard(mContext);
        String phone = phoneEdit.getText().toString().trim();
        String qq = qqEdit.getText().toString().trim();
        String wechat = TextFilterUtil.filterText(mContext, wechatEdit.getText().toString().trim());
        String douyin = TextFilterUtil.filterText(mContext, douyinEdit.getText().toString().trim());
        // Example: only the QQ field edited from "123" to "456" gives a false comparison, so the
        // else branch runs and the request is sent.
        if (phone.equals(phoneNumber) && qq.equals(qqNumber) && wechat.equals(wechatId) && douyin.equals(douyinId)) {
            finish();
        } else {
            // Overwriting the fields means the request body carries the edited values.
            phoneNumber = phone;
            qqNumber = qq;
            wechatId = wechat;
            douyinId = douyin;
            Intent intent = new Intent();
            intent.putExtra("intent_phone", phoneNumber);
            intent.putExtra("intent_wx", wechatId);
            intent.putExtra("intent_qq", qqNumber);
            intent.putExtra("intent_douyin", douyinId);
            // The result is set before posting, so the caller receives the new values when the
            // activity finishes, even if the server rejects them.
            setResult(RESULT_OK, intent);
            // finish is deferred to the request callback rather than called here.
            submitContactInfo();
        }
    }

    private void submitContactInfo() {
        java.util.Date now = new java.util.Date();
        long timeMillis = now.getTime();
        HashMap<String, String> params = new HashMap<>();
        params.put("userid", mUserId + "");
        params.put("timestamp", timeMillis + "");
        params.put("token", SignUtils.buildSignWithUser(mUserId, timeMillis));
        params.put("phone", phoneNumber);
        params.put("wechat", wechatId);
        params.put("qq", qqNumber);
        params.put("douyin", douyinId);
        HttpUtils.post(mContext, "DYUpdateUser.ashx", params, new HttpCallback() {
            @Override
            public void onStart(Request request) {
                super.onStart(request);
            }

            @Override
            public void onSuccess(String t) {
                // -999 marks a body that is not JSON; a reply without "code" gets 1 and counts as
                // success.
                int code = -999;
                String des = "";
                try {
                    JSONObject jsonObj = new JSONObject(t);
                    code = jsonObj.optInt("code", 1);
                    des = jsonObj.optString("des");

                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    // Zero or negative codes only show a toast, either the connection error for
                    // -999 or the server's des text when present.
                    if (code <= 0) {
                        if (code == -999) {
                            AppUtils.showToastRes(mContext, R.string.connct_error);
                        } else if (!TextUtils.isEmpty(des)) {
                            AppUtils.showToast(mContext, des);
                        }
                    }
                    // Closes for every parsed outcome, errors included.
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
