/*
 * Splash screen that plays a fade animation and then opens MainActivity. On first launch it starts
 * the ScanMusic service and keeps replaying the animation until a scan success or failure
 * broadcast arrives. The first-install flag is cleared when the first animation starts, so later
 * launches skip scanning even if that scan never finished.
 */
package com.android.changting;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.changting.music.service.ScanMusic;
import com.android.changting.music.utils.PreferenceHelper;
import com.umeng.analytics.MobclickAgent;

public class AppStart extends Activity {

	private ImageView mImageView;
	/**
	 * Set by loadRes and cleared only by the scan receiver; onAnimationEnd reads it to choose
	 * between looping and leaving.
	 */
	private boolean is_scaning = false;
	/**
	 * Counts animation replays, so toasts appear on the 5th, 10th, 15th and later replays.
	 */
	private int toastShowCount = 0; // Toast显示次数计数

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉Activity上面的标题
		setContentView(R.layout.aty_start);
		MobclickAgent.updateOnlineConfig(this);
		mImageView = (ImageView) findViewById(R.id.img_start);

		Animation animation = AnimationUtils.loadAnimation(this, R.anim.alpha);
		animation.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				if (firstsInstall()) { // 第一次使用程序时
					// loadRes runs before writeLog, so the scan is started before the flag marks
					// the app as installed.
					loadRes(); // 后台初始化应用程序数据
					writeLog(); // 第一次作为标识
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (is_scaning) {
					// The same Animation object is restarted, so this listener fires again at its
					// end.
					mImageView.startAnimation(animation); // 循环播放动画直到扫描完成

					toastShowCount++;
					if (toastShowCount % 5 == 0) { // 每播放5个动画显示一次toast
						Toast toast = Toast.makeText(AppStart.this,
								getString(R.string.scanning_music),
								Toast.LENGTH_SHORT);
						toast.show();
					}
				} else {
					redirectTo(); // 跳转到主窗口
				}
			}
		});

		// Attaching the animation makes its start callback run the first-launch check.
		mImageView.setAnimation(animation);
	}

	// 跳转主窗口
	private void redirectTo() {
		Intent intent = new Intent();
		intent.setClass(this, MainActivity.class);
		startActivity(intent);
		// finish removes the splash screen from the back stack.
		finish();
	}

	// 判断是否第一次启动程序
	private boolean firstsInstall() {
		// A missing key defaults to true, so a fresh install counts as the first launch.
		boolean isFirst = PreferenceHelper.readBoolean(this, "first",
				"firstinstall", true);
		return isFirst;
	}

	// 第一次进入程序，写入标识
	private void writeLog() {
		PreferenceHelper.write(this, "first", "firstinstall", false);
	}

	// 扫描音乐
	private void loadRes() {

		is_scaning = true; // 标识正在扫描
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.android.changting.music_scan_success");
		filter.addAction("com.android.changting.music_scan_fail");
		// The receiver unregisters itself on the first broadcast of either action, so only one
		// scan result is handled.
		registerReceiver(new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {

				is_scaning = false; // 停止扫描
				unregisterReceiver(this);

				// The count comes from the SCAN_MUSIC_COUNT extra, defaulting to 0.
				String scan_result = getString(R.string.scanned_music)
						+ intent.getIntExtra("SCAN_MUSIC_COUNT", 0)
						+ getString(R.string.amount_music);

				Toast.makeText(context, scan_result, Toast.LENGTH_SHORT).show();
			}
		}, filter);
		// The receiver is registered before the service starts, so the result broadcast can't
		// arrive before anyone is listening.
		Intent it = new Intent();
		it.setClass(this, ScanMusic.class);
		startService(it);
	}
}
