/*
 * Drives the launch screen under Robolectric against songs that Host places on the device. The
 * first launch scans, reports the song count in a toast and opens MainActivity. A second launch
 * goes straight on without a toast. setUp runs Host.install and adds two five-second songs before
 * each test. launch builds AppStart and keeps advancing the clock until an activity start is
 * recorded.
 */
package com.android.changting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.ServiceConnection;

import com.android.changting.music.utils.ListData;
import com.android.changting.music.utils.Player;

import host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Before
	public void setUp() {
		Host.install();
		Host.addSong("晴天", "周杰伦", 5);
		Host.addSong("Yesterday", "The Beatles", 5);
	}

	private Intent launch() {
		Robolectric.buildActivity(AppStart.class).setup();
		// A one-element array lets the lambda hand back the intent it finds, because captured
		// locals must be effectively final.
		Intent[] next = new Intent[1];
		// Each poll idles 200 ms of looper time so delayed posts can fire, and the wait gives up
		// after 30000 ms.
		Host.idleUntil(() -> {
			Host.idleFor(200);
			next[0] = shadowOf(Host.app()).getNextStartedActivity();
			return next[0] != null;
		}, 30000);
		return next[0];
	}

	@Test
	public void firstLaunchScansThenOpensMain() {
		Intent next = launch();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("共扫描到2首音乐", ShadowToast.getTextOfLatestToast());
		assertEquals(2, ListData.getLocalList(Host.app()).size());
		// 主界面底栏的播放键放扫描到的第一首
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		Host.idleFor(200);
		main.findViewById(R.id.bottom_btn_play).performClick();
		// In these tests getPlaying is 2 after a play press, 1 after a pause and 0 when stopped,
		// so this waits for the first scanned song to be playing.
		Host.idleUntil(() -> Player.getPlayer().getPlaying() == 2
				&& "晴天".equals(Player.getPlayer().getMusic().getTitle()), 10000);
		// 服务断开后，底栏的键什么也不做
		for (ServiceConnection c : shadowOf(Host.app()).getBoundServiceConnections())
			if (c instanceof MainActivity.Connection)
				c.onServiceDisconnected(null);
		main.findViewById(R.id.bottom_btn_next).performClick();
		main.findViewById(R.id.bottom_btn_play).performClick();
		// After the disconnect, the next and play clicks leave the player on the same song and
		// still playing.
		assertEquals(2, Player.getPlayer().getPlaying());
		assertEquals("晴天", Player.getPlayer().getMusic().getTitle());
	}

	@Test
	public void secondLaunchSkipsTheScan() {
		// The first launch records that the scan was done, so the toast is cleared before the
		// second launch to prove none follows.
		launch();
		ShadowToast.reset();
		Intent next = launch();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertNull(ShadowToast.getLatestToast());
	}
}
