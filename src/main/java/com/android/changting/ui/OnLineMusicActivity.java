/*
 * Shows the page named by the URL extra in a full-screen WebView, with a back button that closes
 * the activity.
 */
package com.android.changting.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.android.changting.R;

/**
 * 在线搜索页:在 WebView 里打开 intent 的 "URL"
 */
public class OnLineMusicActivity extends Activity {

	private WebView webView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Called before setContentView, as the framework requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_search);
		ImageButton btn_back = (ImageButton) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		webView = (WebView) findViewById(R.id.wv_recommend);
		// 页面内的链接仍在本 WebView 中打开
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getStringExtra("URL"));
	}
}
