/*
 * Shows the page named by the intent_url extra inside this screen. The toolbar is titled from
 * intent_title and has a back arrow that leaves through onBack.
 */
package com.tortelix.douyue.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tortelix.douyue.R;

/**
 * 网页界面：显示 intent_url 的页面，标题取 intent_title（只有部分调用方会传）
 */
public class WebViewActivity extends BaseSimpleActivity {

	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);
		toolbar_iv_left.setVisibility(View.VISIBLE);
		// When the title extra is missing, setText receives null and the title shows empty.
		toolbar_title.setText(getIntent().getStringExtra("intent_title"));
		toolbar_iv_left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBack();
			}
		});
		webView = (WebView) findViewById(R.id.wv_content);
		// Links open in this view rather than in a browser.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getStringExtra("intent_url"));
	}
}
