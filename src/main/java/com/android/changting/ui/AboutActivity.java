/*
 * Portrait screen with a back button that shows the app name and the version text from string
 * resources.
 */
package com.android.changting.ui;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.changting.R;

/**
 * 关于：显示软件名称和版本。
 */
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Must come before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_about);

		ImageButton btn_back = (ImageButton) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView about_text = (TextView) findViewById(R.id.about_text);
		about_text.setText(R.string.app_name);
		TextView tv_soft_version = (TextView) findViewById(R.id.tv_soft_version);
		// The version comes from a string resource, not from package info.
		tv_soft_version.setText(getString(R.string.versionName));
	}
}
