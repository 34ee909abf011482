/*
 * Collects feedback text and an optional contact string, and enables the submit button only while
 * the trimmed feedback is non-empty. It posts both to the server together with a signed user
 * token. When the reply's code is positive the screen closes; any message in the reply is shown as
 * a toast first.
 */
package com.tortelix.douyue.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.tortelix.douyue.R;
import com.tortelix.douyue.util.AppUtils;
import com.tortelix.douyue.util.HttpCallback;
import com.tortelix.douyue.util.HttpUtils;
import com.tortelix.douyue.util.SignUtils;
import com.tortelix.douyue.util.TextFilterUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The toolbar fields, mContext and mUserId used here are inherited from the base activities.
 */
public class AdviceActivity extends BaseActivity  {

    /**
     * 提交按钮
     */
    private TextView submitView;
    /**
     * 输入内容
     */
    private EditText contentInput;
    private EditText contactInput;
    /**
     * Last trimmed feedback text. The watcher rewrites it on each keystroke, and the submit click
     * sets it again, filtered, just before upload.
     */
    private String content = "";
    /**
     * Filtered contact text, set only when submit is tapped.
     */
    private String contact = "";

    private ProgressDialog progressDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advice);
        initViews();
        setListeners();
    }

    private void initViews() {
        toolbar_title.setText(R.string.str_advice);
        toolbar_iv_left.setVisibility(View.VISIBLE);
        submitView = (TextView) findViewById(R.id.tv_submit);
        contentInput = (EditText) findViewById(R.id.ad_content);
        contactInput = (EditText) findViewById(R.id.et_contact);
    }

    private void setListeners() {
        toolbar_iv_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBack();
            }
        });

        contentInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Reads the whole field rather than the changed slice s. For example, typing only
                // spaces trims to "" and keeps submit disabled.
                content = contentInput.getText().toString().trim();
                if (!TextUtils.isEmpty(content)) {
                    submitView.setEnabled(true);
                } else {
                    submitView.setEnabled(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        submitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Both values go through TextFilterUtil before upload. The content set here
                // replaces the unfiltered value the watcher stored.
                content = TextFilterUtil.filterText(mContext, contentInput.getText().toString().trim());
                contact = TextFilterUtil.filterText(mContext, contactInput.getText().toString().trim());
                submitAdvice();

            }
        });
    }





    private void submitAdvice() {
        // Milliseconds since the epoch. The same value is sent as timestamp and used to build the
        // token, so the two must stay in step for the signature to match.
        long timeStamp = new Date().getTime();
        Map<String, String> params = new HashMap<String, String>();
        params.put("userid", "" + mUserId);
        params.put("timestamp", "" + timeStamp);
        String token = SignUtils.buildSignWithUser(mUserId, timeStamp);
        params.put("token", token);
        params.put("content", content);
        params.put("contact", contact);

        HttpUtils.post(mContext, "DYPostAdvice.ashx", params, new HttpCallback() {
            @Override
            public void onSuccess(String response) {
                String des = "";
                // The value -999 remains only if parsing throws. A parsed reply without "code"
                // defaults to 1, so it counts as success and closes the screen.
                int code = -999;
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    code = jsonObject.optInt("code", 1);
                    des = jsonObject.optString("des");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    if (!TextUtils.isEmpty(des)) {
                        AppUtils.showToast(mContext, des);
                    }
                    // Any positive code, such as 1, finishes the activity. Zero or a negative code
                    // keeps the screen open so the user can send again.
                    if (code > 0) {
                        finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


}
