/*
 * Plays local songs from the list screen and controls them from the bottom bars of both the list
 * screen and the main screen, which must show the same song. Three songs are seeded at 30, 20 and
 * 30 seconds. Tapping row 1 plays the 20-second "Yesterday". waitPlaying polls the shared player
 * and the given activity's bar title together. The test then pauses, resumes, seeks, and steps
 * next and previous across the end of the list.
 */
package com.android.changting.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.changting.MainActivity;
import com.android.changting.R;
import com.android.changting.music.utils.Player;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainMusicListPlayTest {

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static int playIcon(Activity a) {
		// Resource id the play button's current drawable was created from.
		return shadowOf(((ImageButton) a.findViewById(R.id.bottom_btn_play)).getDrawable()).getCreatedFromResId();
	}

	/** 等到播放器在放 title、进度已走且底栏已显示它 */
	private static void waitPlaying(Activity bar, String title) {
		// Requiring a position above 0 as well as the bar title means the bar has been updated for
		// a song that is really running; the wait gives up after 10000 ms.
		Host.runUntil(() -> {
			Player p = Player.getPlayer();
			return p.getPlaying() == 2 && p.getCurrentPosition() > 0 && title.equals(p.getMusic().getTitle())
					&& title.equals(text(bar, R.id.bottom_tv_title));
		}, 10000);
	}

	@Test
	public void tapLocalSongThenControlItFromTheBars() {
		Host.install();
		Host.addSong("晴天", "周杰伦", 30);
		Host.addSong("Yesterday", "The Beatles", 20);
		Host.addSong("月亮代表我的心", "邓丽君", 30);
		Host.scan(3);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.tk_local_menu).performClick();
		MainMusicList list = Robolectric.buildActivity(MainMusicList.class, shadowOf(main).getNextStartedActivity())
				.setup().get();
		Host.idleFor(200);

		// Position 1 is the second seeded song, "Yesterday".
		shadowOf((ListView) list.findViewById(R.id.list)).performItemClick(1);
		waitPlaying(list, "Yesterday");
		// After 4000 ms of playback the seek bar must be at 2000 ms or more and the time text
		// still under 10 seconds.
		Host.idleFor(4000);
		for (Activity a : new Activity[] { list, main }) {
			assertEquals("Yesterday", text(a, R.id.bottom_tv_title));
			assertEquals("The Beatles", text(a, R.id.bottom_tv_artist));
			assertEquals(R.drawable.selector_btn_pause, playIcon(a));
		}
		SeekBar seek = (SeekBar) list.findViewById(R.id.bottom_seekbar_music);
		// The seek bar's max is in milliseconds: 20000 / 1000 gives the 20-second length.
		assertEquals(20, seek.getMax() / 1000);
		assertTrue(seek.getProgress() >= 2000);
		assertTrue(text(list, R.id.bottom_tv_time).matches("00:0\\d/00:20"));

		// 暂停：进度不再走
		list.findViewById(R.id.bottom_btn_play).performClick();
		Host.idleFor(200);
		assertEquals(1, Player.getPlayer().getPlaying());
		assertEquals(R.drawable.selector_btn_play, playIcon(list));
		// Position captured after the pause; 2000 ms of idling must leave it unchanged.
		int at = Player.getPlayer().getCurrentPosition();
		Host.idleFor(2000);
		assertEquals(at, Player.getPlayer().getCurrentPosition());
		// 继续
		list.findViewById(R.id.bottom_btn_play).performClick();
		Host.idleFor(1000);
		assertEquals(2, Player.getPlayer().getPlaying());
		assertTrue(Player.getPlayer().getCurrentPosition() > at);
		assertEquals(R.drawable.selector_btn_pause, playIcon(list));

		// 拖动进度条
		seek.setProgress(15000);
		// setProgress alone does not seek; calling onStopTrackingTouch, as when a finger lifts,
		// hands the new position to the player.
		shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
		Host.idleFor(200);
		assertTrue(Player.getPlayer().getCurrentPosition() >= 15000);

		// 下一首到末尾后回到第一首，上一首从第一首回到末尾
		list.findViewById(R.id.bottom_btn_next).performClick();
		waitPlaying(list, "月亮代表我的心");
		// Next is pressed on the main screen's bar to show that both bars drive the one player;
		// from the last song it wraps to "晴天", and the main bar's artist follows.
		main.findViewById(R.id.bottom_btn_next).performClick();
		waitPlaying(list, "晴天");
		assertEquals("周杰伦", text(main, R.id.bottom_tv_artist));
		list.findViewById(R.id.bottom_btn_previous).performClick();
		waitPlaying(list, "月亮代表我的心");
	}
}
