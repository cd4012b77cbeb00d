/*
 * Tests ScanActivity's scan button. Pressing and releasing it starts a scan: the text switches to
 * the scanning string at once, and the test then waits for the result text. That text reports the
 * count found, or the failure string when no media provider exists.
 */
package com.android.changting.ui;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.android.changting.R;
import com.android.changting.music.utils.ListData;

import host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {

	/**
	 * Controller kept so tearDown can drive the activity through its lifecycle to destroy.
	 */
	private ActivityController<ScanActivity> controller;
	private ScanActivity activity;

	@Before
	public void setUp() {
		Host.install();
		controller = Robolectric.buildActivity(ScanActivity.class).setup();
		activity = controller.get();
	}

	@After
	public void tearDown() {
		controller.pause().stop().destroy(); // 清掉静态的 is_scaning
	}

	// 按下再抬起扫描按钮，等结果文字
	private String touchScan() {
		View img = activity.findViewById(R.id.img_scan);
		// Both down and up are dispatched, and the assert straight after shows the scanning text
		// is set synchronously by the touch.
		img.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		img.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		TextView tv = activity.findViewById(R.id.tv_scan);
		String scanning = activity.getString(R.string.scanning_music);
		assertEquals(scanning, tv.getText().toString());
		// Polls up to 10000 ms for the text to leave the scanning string.
		Host.runUntil(() -> !scanning.equals(tv.getText().toString()), 10000);
		return tv.getText().toString();
	}

	@Test
	public void touchScansAndShowsCount() {
		Host.addSong("晴天", "周杰伦", 5);
		Host.addSong("Yesterday", "The Beatles", 5);
		assertEquals("共扫描到2首音乐", touchScan());
		assertEquals(2, ListData.getLocalList(Host.app()).size());
	}

	@Test
	public void showsFailTextWithoutMediaStore() {
		// The reset comes after setUp, so the activity exists but its scan query finds no
		// provider.
		ShadowContentResolver.reset(); // 没有媒体库 provider
		assertEquals(activity.getString(R.string.scan_failed), touchScan());
	}
}
