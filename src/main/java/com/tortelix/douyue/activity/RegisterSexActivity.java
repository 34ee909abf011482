/*
 * Tapping male or female highlights that view, stores 1 or 0 as the sex in the user info held
 * statically on LoginActivity, and opens RegisterLoveActivity with request code 103. That screen
 * returns RESULT_OK under the same code once its own next step succeeds. This screen then passes
 * RESULT_OK on and finishes, unwinding the chain back to its caller.
 */
package com.tortelix.douyue.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.tortelix.douyue.R;

public class RegisterSexActivity extends BaseSimpleActivity {

    // region Fields
    private TextView maleView;
    private TextView femaleView;
    // endregion

    // region onCreate
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_register_sex);

        // Order matters: initListeners uses maleView and femaleView, which initViews assigns.
        initViews();
        initListeners();
    }
    // endregion

    // region Initiate UI
    private void initViews() {
        toolbar_iv_left.setVisibility(View.VISIBLE);

        maleView = (TextView) findViewById(R.id.tv_sex_male);
        femaleView = (TextView) findViewById(R.id.tv_sex_female);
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

        maleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The two selections stay exclusive because each tap clears the other view.
                maleView.setSelected(true);
                femaleView.setSelected(false);

                LoginActivity.sharedUserInfo.setSex(1);  // 保存男

                Intent intent = new Intent(mContext, RegisterLoveActivity.class);
                startActivityForResult(intent, 103);
            }
        });

        femaleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                maleView.setSelected(false);
                femaleView.setSelected(true);

                LoginActivity.sharedUserInfo.setSex(0);    // 保存女

                Intent intent = new Intent(mContext, RegisterLoveActivity.class);
                startActivityForResult(intent, 103);
            }
        });
    }
    // endregion

    // region 返回结果
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any other result, such as backing out of the next screen, keeps this screen open so the
        // user can choose again.
        if (resultCode == RESULT_OK) {
            if (requestCode == 103) {
                setResult(RESULT_OK);
                finish();
            }
        }
    }
    // endregion
}
