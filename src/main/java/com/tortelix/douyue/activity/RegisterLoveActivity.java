/*
 * Shows four choices read from a string array resource as tappable text views. Tapping one
 * highlights only that view, stores its text in the user info held statically on LoginActivity,
 * and opens Register1Activity with request code 103. When that screen returns RESULT_OK for code
 * 103, this screen also returns RESULT_OK and closes, so a success further along passes back to
 * whatever started it.
 */
package com.tortelix.douyue.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.tortelix.douyue.R;

public class RegisterLoveActivity extends BaseSimpleActivity {

    // region Fields
    private String[] loveOptions;

    private TextView loveView1;
    private TextView loveView2;
    private TextView loveView3;
    private TextView loveView4;
    // endregion

    // region onCreate
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_register_love);

        // initViews has to run first, because the listeners are attached to the view fields it
        // assigns.
        initViews();
        initListeners();
    }
    // endregion

    // region Initiate UI
    private void initViews() {
        toolbar_iv_left.setVisibility(View.VISIBLE);

        loveOptions = getResources().getStringArray(R.array.love);

        loveView1 = (TextView) findViewById(R.id.tv_love1);
        loveView2 = (TextView) findViewById(R.id.tv_love2);
        loveView3 = (TextView) findViewById(R.id.tv_love3);
        loveView4 = (TextView) findViewById(R.id.tv_love4);

        // Each view shows the option at the same index its click handler later stores, so
        // displayed and saved text match.
        loveView1.setText(loveOptions[0]);
        loveView2.setText(loveOptions[1]);
        loveView3.setText(loveOptions[2]);
        loveView4.setText(loveOptions[3]);
    }
    // endregion

    // region Initiate Controls
    private void initListeners() {
        toolbar_iv_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBack();
            }
        });

        loveView1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selection is exclusive: each handler selects its own view and clears the other
                // three, so at most one option appears chosen.
                loveView1.setSelected(true);
                loveView2.setSelected(false);
                loveView3.setSelected(false);
                loveView4.setSelected(false);

                // The stored value is the displayed text itself, not an index; a later tap
                // overwrites the earlier choice.
                LoginActivity.sharedUserInfo.setLove(loveOptions[0]);    // 保存选择的想恋爱对象

                Intent intent = new Intent(mContext, Register1Activity.class);
                startActivityForResult(intent, 103);
            }
        });

        loveView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loveView1.setSelected(false);
                loveView2.setSelected(true);
                loveView3.setSelected(false);
                loveView4.setSelected(false);

                LoginActivity.sharedUserInfo.setLove(loveOptions[1]);   // 保存选择的想恋爱对象

                Intent intent = new Intent(mContext, Register1Activity.class);
                startActivityForResult(intent, 103);
            }
        });

        loveView3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loveView1.setSelected(false);
                loveView2.setSelected(false);
                loveView3.setSelected(true);
                loveView4.setSelected(false);

                LoginActivity.sharedUserInfo.setLove(loveOptions[2]);    // 保存选择的想恋爱对象

                Intent intent = new Intent(mContext, Register1Activity.class);
                startActivityForResult(intent, 103);
            }
        });

        loveView4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loveView1.setSelected(false);
                loveView2.setSelected(false);
                loveView3.setSelected(false);
                loveView4.setSelected(true);

                LoginActivity.sharedUserInfo.setLove(loveOptions[3]);    // 保存选择的想恋爱对象

                Intent intent = new Intent(mContext, Register1Activity.class);
                startActivityForResult(intent, 103);
            }
        });
    }
    // endregion

    // region 返回结果
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancel or any other result leaves this screen open with its current selection, so the
        // user can pick again.
        if (resultCode == RESULT_OK) {
            if (requestCode == 103) {
                setResult(RESULT_OK);
                finish();
            }
        }
    }
    // endregion
}
