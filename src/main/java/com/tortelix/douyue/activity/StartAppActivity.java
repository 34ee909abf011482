/*
 * Splash screen. It goes fullscreen and finishes at once if the package signature check fails.
 * Otherwise it schedules a 500 ms jump to the main tabs or to login, then initializes the device
 * id and the push service. Every resume makes sure the app's root folder and a .nomedia file
 * inside it exist.
 */
package com.tortelix.douyue.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.tortelix.douyue.R;
import com.tortelix.douyue.application.AppConfig;
import com.tortelix.douyue.openudid.OpenUdid;
import com.tortelix.douyue.util.SignatureVerifier;
import com.igexin.sdk.PushManager;

import java.io.File;
import java.io.IOException;

public class StartAppActivity extends BaseSimpleActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
        );
        mIsStatusBar = false;
        setContentView(R.layout.activity_start);

        // When the check fails, the activity finishes before scheduling navigation or running
        // either init call below.
        if (!SignatureVerifier.verifySignature(this, getPackageName())) {
            finish();
            return;
        }

        // This only posts a delayed task, so OpenUdid and push initialization still run before the
        // next screen opens.
        openNextScreen();

        OpenUdid.init(this);
        PushManager.getInstance().initialize(this.getApplicationContext(), null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        com.umeng.analytics.MobclickAgent.onResume(this);

        File file = new File(AppConfig.ROOT_PATH);
        // mkdirs also creates any missing parent folders.
        if (!file.exists())
            file.mkdirs();

        //1.创建一个.nomedia文件
        File nomediaFile = new File(file, ".nomedia");
        // A .nomedia file tells the Android media scanner to skip this folder.
        try {
            if (!nomediaFile.exists()) {
                nomediaFile.createNewFile();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 启动下一个Activity
     * 已登录进入MainTabActivity中，未登录进入LoginOrRegisterActivity
     */
    private void openNextScreen() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // A positive mUserId picks the main tabs; otherwise login opens. Both switch
                // without animation, and finish removes the splash from the back stack.
                if (mUserId > 0) {
                    Intent intent = new Intent(StartAppActivity.this,
                            MainTabActivity.class);
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                } else {
                    Intent intent = new Intent(StartAppActivity.this,
                            LoginOrRegisterActivity.class);
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                }
                finish();
            }
        }, 500);
    }
}
