/*
 * Hosts AdrActivity as the only tab of a TabHost inside this activity, through a
 * LocalActivityManager. That manager must be created with the saved state and then driven through
 * the host's resume and pause. The toolbar's back arrow is routed through onKeyDown, which closes
 * the page.
 */
package com.tortelix.douyue.activity;

import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TabHost;

import com.tortelix.douyue.R;

public class AdrTabActivity extends BaseActivity {
	//创建一个TabActivity需要
	LocalActivityManager activityManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		
		setContentView(R.layout.activity_tab);		
		// With false, the manager does not run in single-activity mode. dispatchCreate passes the
		// saved state on before any tab is added.
		activityManager = new LocalActivityManager(this, false);
		activityManager.dispatchCreate(savedInstanceState);

		// Tabs need the manager to exist already, because setup hands it to the TabHost.
		initTabs();
		initToolbar();
		initBackButton();
	}
	
	private void initToolbar() {
		toolbar_iv_left.setVisibility(View.VISIBLE);
		toolbar_title.setText(R.string.str_location);
	}
	
	private void initBackButton() {
		toolbar_iv_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_BACK);
                // A synthetic back key-down sends the arrow down the same path as the hardware
                // key.
                AdrTabActivity.this.onKeyDown(KeyEvent.KEYCODE_BACK, event);
			}
		});
	}
	
	private void initTabs() {
		TabHost tabHost = (TabHost) findViewById(android.R.id.tabhost);
		// 设置当前TabHost的正在Activity上下文环境
		tabHost.setup(activityManager);
		// 为TabHost添加标签
		// 新建一个newTabSpec(newTabSpec)
		// 设置其标签(setIndicator)
		// 设置内容(setContent)

		Intent intent = new Intent().setClass(this, AdrActivity.class);
		tabHost.addTab(tabHost.newTabSpec("adr").setIndicator("adr").setContent(intent));
	}
	
	@Override
    protected void onResume() {
        super.onResume();
         
        // Embedded activities resume and pause together with this one; isFinishing tells them
        // whether they are being finished too.
        activityManager.dispatchResume();
    }
     
    @Override
    protected void onPause() {
        super.onPause();
         
        activityManager.dispatchPause(isFinishing());
    }
     
    // 返回键直接关闭页面
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event acts; repeated events fall through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
