/*
 * Plays scanned songs through the Player singleton. It checks what happens at a song's end in each
 * loop mode. A missing file in repeat-one gives a single toast and a stop. stop then replay
 * resumes the same song with only one new PlayMusicThread left. setUp destroys the previous test's
 * player before Host.install.
 */
package com.android.changting.music.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Set;

import host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

	private final Player player = Player.getPlayer();

	@Before
	public void setUp() {
		// 上一个测试留下的播放器
		player.destroy();
		Host.install();
	}

	/** 放到末尾，等播放器停下或从头放起下一首 */
	private void playToEnd(int playing) {
		// Jumps the clock to 500 ms before the end, then waits for the end-of-song handling.
		Host.idleFor(player.getDuration() - player.getCurrentPosition() - 500);
		Host.runUntil(() -> {
			int at = player.getCurrentPosition();
			// For a stop the state is enough; otherwise the position must be back in the first 5
			// s, which shows a restart rather than the old song's tail.
			return player.getPlaying() == playing && (playing == 0 || at > 0 && at < 5000);
		}, 10000);
	}

	private void start(int mode, int index) {
		player.setMode(mode);
		player.play(Host.app(), index);
		awaitPlaying(index);
	}

	private void awaitPlaying(int index) {
		// A position above 0 means audio has started, not just the state flag.
		Host.runUntil(() -> player.getPlaying() == 2 && player.getListPosition() == index && player.getCurrentPosition() > 0, 10000);
	}

	@Test
	public void songEndFollowsLoopMode() {
		Host.addSong("晴天", "周杰伦", 30);
		Host.addSong("Yesterday", "The Beatles", 30);
		Host.addSong("月亮代表我的心", "邓丽君", 30);
		Host.scan(3);

		// 0 播放完停止
		start(0, 1);
		playToEnd(0);
		// 1 单曲循环：同一首从头再放
		start(1, 1);
		playToEnd(2);
		assertEquals("Yesterday", player.getMusic().getTitle());
		// 2 列表循环：最后一首之后回到第一首
		start(2, 2);
		playToEnd(2);
		assertEquals("晴天", player.getMusic().getTitle());
		// 3 随机播放：列表里任一首接着放
		start(3, 2);
		playToEnd(2);
		// Random mode gives no fixed next song, so only the bound of 3 is checked.
		assertTrue(player.getListPosition() < 3);
	}

	@Test
	public void missingSongInRepeatOneToastsOnceAndStops() {
		File song = Host.addSong("晴天", "周杰伦", 30);
		Host.scan(1);
		song.delete();
		ShadowToast.reset();
		player.setMode(1);
		player.play(Host.app(), 0);
		Host.idleUntil(() -> ShadowToast.shownToastCount() > 0, 10000);
		// Another 2 s in repeat-one gives a second failed attempt time to toast again.
		Host.idleFor(2000);
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals(0, player.getPlaying());
	}

	@Test
	public void replayAfterStopPlaysTheSongAgainAndOnlyThePlayersThreadStays() {
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		Host.addSong("晴天", "周杰伦", 30);
		Host.addSong("Yesterday", "The Beatles", 30);
		Host.scan(2);
		start(2, 0);
		player.next(Host.app());
		awaitPlaying(1);
		player.stop();
		player.replay();
		awaitPlaying(1);
		assertEquals("Yesterday", player.getMusic().getTitle());
		// Counts threads new since the test began whose stack has a frame from a class ending in
		// PlayMusicThread, so next, stop and replay must not leave extra ones.
		long playThreads = Thread.getAllStackTraces().entrySet().stream().filter(e -> !before.contains(e.getKey())
				&& Arrays.stream(e.getValue()).anyMatch(f -> f.getClassName().endsWith("PlayMusicThread"))).count();
		assertEquals(1, playThreads);
	}
}
