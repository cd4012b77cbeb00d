/*
 * Lets the user start a music scan of the SD card by tapping an image, spins a background image
 * while the scan runs, and shows the result when a broadcast reports it. A touch release on the
 * image calls scanMusic, which sets is_scaning and starts the scan, and then startAnimation, which
 * keeps restarting itself while that flag holds. The receiver registered in onCreate handles the
 * success or failure broadcast and calls stopAnimation, which clears the flag so the spinning
 * stops. onDestroy clears the flag and unregisters the receiver.
 */
package com.android.changting.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.changting.R;
import com.android.changting.music.utils.Tool;

public class ScanActivity extends Activity {

	/**
	 * Swapped each time one rotation pass ends, so the background alternates between two
	 * drawables; static, so it is shared by every instance.
	 */
	private static boolean is_use_increase = false;
	/**
	 * Set by scanMusic and cleared by stopAnimation and onDestroy; it blocks new touches and
	 * decides whether the rotation restarts.
	 */
	private static boolean is_scaning = false;
	private ImageView img_scan = null;
	private ImageView rote_bg = null;
	private TextView tv_scan = null;
	private ImageButton btn_back = null;
	private ScanMusicReceiver receiver = new ScanMusicReceiver();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.scan_activity);
		btn_back = (ImageButton) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();

			}
		});
		img_scan = (ImageView) findViewById(R.id.img_scan);
		rote_bg = (ImageView) findViewById(R.id.rote_bg);
		tv_scan = (TextView) findViewById(R.id.tv_scan);
		img_scan.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// While a scan runs, every touch is consumed so a second scan cannot be started.
				if (is_scaning) {
					return true;
				}
				// Press shows the pressed drawable; only the release restores the rotating
				// drawable and actually starts the scan.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					rote_bg.setImageResource(R.drawable.scan_press);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					rote_bg.setImageResource(R.drawable.rotate);
					tv_scan.setText(R.string.scanning_music);

					// start scan
					scanMusic();
					startAnimation();

				}
				return false;
			}
		});

		// These action strings must match the ones the scanner broadcasts; registration lasts
		// until onDestroy, so results reach only a live activity.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.android.changting.music_scan_success");
		filter.addAction("com.android.changting.music_scan_fail");
		registerReceiver(receiver, filter);
	}

	/**
	 * Plays one run of the rotate animation; when it ends, the drawable is swapped and the method
	 * calls itself again while is_scaning is true, giving a continuous spin until stopAnimation.
	 */
	private void startAnimation() {
		Animation rotateAnimation = AnimationUtils.loadAnimation(this,
				R.anim.rotate);
		LinearInterpolator lin = new LinearInterpolator();
		rotateAnimation.setInterpolator(lin);
		rotateAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Example: the first end shows rotate_increase and sets the flag, the next end
				// shows rotate and clears it, and so on.
				if (is_use_increase == false) {
					rote_bg.setImageResource(R.drawable.rotate_increase);
					is_use_increase = true;
				} else {
					is_use_increase = false;
					rote_bg.setImageResource(R.drawable.rotate);
				}
				if (is_scaning) {
					startAnimation();
				}
			}
		});
		rote_bg.startAnimation(rotateAnimation);
	}

	@Override
	protected void onDestroy() {
		// Clearing the flag keeps a pending animation end from restarting the rotation after the
		// activity is gone.
		is_scaning = false;
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	public class ScanMusicReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("CTLOG", "ScanMusicReceiver onReceive:");
			// Any action other than success, including the fail action, is shown as a failure.
			if ("com.android.changting.music_scan_success".equalsIgnoreCase(intent
					.getAction())) {
				stopAnimation();
				// The count falls back to 0 if the extra is missing; with 12 songs the text is the
				// scanned prefix, then 12, then the amount suffix.
				String scan_result = getString(R.string.scanned_music)
						+ intent.getIntExtra("SCAN_MUSIC_COUNT", 0)
						+ getString(R.string.amount_music);
				tv_scan.setText(scan_result);

			} else {
				tv_scan.setText(R.string.scan_failed);
				stopAnimation();
			}
		}

	}

	private void scanMusic() {
		// Set before the scan begins, so touches are ignored from this point on.
		is_scaning = true;
		Tool.scanSdCard(ScanActivity.this);
	}

	private void stopAnimation() {
		// Cleared first so that any later animation end does not restart the rotation.
		is_scaning = false;
		rote_bg.clearAnimation();
	}
}
