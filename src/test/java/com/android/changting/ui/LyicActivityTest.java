/*
 * Exercises LyicActivity, the now-playing screen opened from the main screen's bottom bar. Songs
 * are seeded and scanned, playback starts from the bottom play button, and the intent the bar
 * starts is used to build the screen. nowPlayingScreen advances virtual time to check the progress
 * text and the highlighted lyric line, then drags the lyric area, toggles pause, steps between
 * tracks and cycles the loop modes. The second test deletes the song that is playing.
 */
package com.android.changting.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.changting.AppContext;
import com.android.changting.MainActivity;
import com.android.changting.R;
import com.android.changting.music.ui.widget.LrcView;
import com.android.changting.music.ui.widget.TabLayout;
import com.android.changting.music.utils.ListData;
import com.android.changting.music.utils.Player;

import host.Host;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LyicActivityTest {

	/**
	 * Process-wide player singleton, fetched once; every wait below polls its state.
	 */
	private final Player player = Player.getPlayer();

	private LyicActivity lyic;

	private String text(int id) {
		return ((TextView) lyic.findViewById(id)).getText().toString();
	}

	private int image(int id) {
		// Returns the resource id the button's current drawable was created from, so icon changes
		// compare directly with R.drawable ids.
		return shadowOf(((ImageButton) lyic.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** 歌词视图里用高亮色画出的那一行 */
	private String highlighted() {
		// The one-element array lets the anonymous Canvas hand back a value; its drawText keeps
		// only text painted in the highlight colour and ignores every other lyric line.
		String[] row = new String[1];
		lyic.findViewById(R.id.lyric_pager_lrcView).draw(new Canvas() {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				if (paint.getColor() == Color.parseColor("#1888d4"))
					row[0] = text;
			}
		});
		return row[0];
	}

	private void waitPlaying(String title) {
		// Waits up to 10000 ms for state 2, a started clock and the screen's title showing the
		// song, so the UI is in step and not only the player.
		Host.runUntil(() -> player.getPlaying() == 2 && player.getCurrentPosition() > 0 && title.equals(text(R.id.lrc_text_song_name)), 10000);
	}

	@Test
	public void nowPlayingScreen() throws Exception {
		Host.install();
		Host.addSong("晴天", "周杰伦", 30);
		Host.addSong("Yesterday", "The Beatles", 30);
		Host.scan(2);
		// The lrc file is written before any screen opens, named after the title and placed under
		// the download folder; its lines are stamped at 1, 4 and 8 seconds.
		File lrc = new File(AppContext.getDownloadPath() + "/lrc", "晴天.lrc");
		lrc.getParentFile().mkdirs();
		Files.write(lrc.toPath(), "[00:01.00]故事的小黄花\n[00:04.00]从出生那年就飘着\n[00:08.00]童年的荡秋千\n"
				.getBytes(StandardCharsets.UTF_8));

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Host.idleFor(200);
		main.findViewById(R.id.bottom_btn_play).performClick();
		// Waiting until the position passes 0 makes the offset computed below relative to a
		// running clock.
		Host.runUntil(() -> player.getPlaying() == 2 && player.getCurrentPosition() > 0, 10000);
		main.findViewById(R.id.bottom_bar).performClick();
		lyic = Robolectric.buildActivity(LyicActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();

		// 标题、进度和当前歌词行随时间走
		Host.idleFor(4900 - player.getCurrentPosition());
		// The idle above lands playback at about 4.9 s, so progress reads 00:04 and the line
		// stamped 00:04 is current; the next 4000 ms lands at about 8.9 s, giving 00:08 and the
		// third line.
		assertEquals("晴天", text(R.id.lrc_text_song_name));
		assertEquals("00:04", text(R.id.mTextProg));
		// The total comes from the 30-second seeded length.
		assertEquals("00:30", text(R.id.mTextTotal));
		assertEquals("从出生那年就飘着", highlighted());
		Host.idleFor(4000);
		assertEquals("00:08", text(R.id.mTextProg));
		assertEquals("童年的荡秋千", highlighted());

		// 第二屏上往上拖 100 像素：歌词区从屏幕下沿滑上来 100 像素
		TabLayout tabs = lyic.findViewById(R.id.lrc_tablayout);
		// The drag is checked on screen 1, and the tabs are put back on screen 0 before the button
		// checks below.
		tabs.setToScreen(1);
		View area = lyic.findViewById(R.id.main_aty_lyric);
		// Records the area's starting top margin; a move from y 900 to y 800 is an upward drag of
		// 100 px, so the margin must drop by exactly 100.
		int below = ((FrameLayout.LayoutParams) area.getLayoutParams()).topMargin;
		// The listener is taken from the shadow and called directly, so the events reach it
		// without any hit testing.
		View.OnTouchListener drag = shadowOf(tabs).getOnTouchListener();
		drag.onTouch(tabs, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 900, 0));
		drag.onTouch(tabs, MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 800, 0));
		assertEquals(below - 100, ((FrameLayout.LayoutParams) area.getLayoutParams()).topMargin);
		drag.onTouch(tabs, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 800, 0));
		tabs.setToScreen(0);

		// 暂停、继续
		lyic.findViewById(R.id.lrc_btn_play).performClick();
		// The test expects state 1 and the play icon after a pause, then state 2 and the pause
		// icon after resuming.
		assertEquals(1, player.getPlaying());
		assertEquals(R.drawable.selector_btn_play, image(R.id.lrc_btn_play));
		lyic.findViewById(R.id.lrc_btn_play).performClick();
		assertEquals(2, player.getPlaying());
		assertEquals(R.drawable.selector_btn_pause, image(R.id.lrc_btn_play));

		// 下一首没有歌词：提示点击搜索
		lyic.findViewById(R.id.lrc_btn_next).performClick();
		waitPlaying("Yesterday");
		// "Yesterday" has no lrc file, so the view falls back to the tap-to-search tip.
		assertEquals("点击搜索歌词", ((LrcView) lyic.findViewById(R.id.lyric_pager_lrcView)).getLoadingTipText());
		lyic.findViewById(R.id.lrc_btn_prev).performClick();
		waitPlaying("晴天");

		// 循环模式：单曲循环 -> 列表循环 -> 随机播放 -> 播放完停止
		String[] toast = { "列表循环", "随机播放", "播放完停止" };
		// Toasts and icons are aligned by index: starting from single-cycle, each click moves one
		// mode on, so three clicks reach stop-after-play and a fourth wraps back.
		int[] img = { R.drawable.bt_playing_mode_cycle, R.drawable.bt_playing_mode_shuffle, R.drawable.bt_playing_mode_order };
		for (int i = 0; i < 3; i++) {
			lyic.findViewById(R.id.lrc_btn_loop).performClick();
			assertEquals(toast[i], ShadowToast.getTextOfLatestToast());
			assertEquals(img[i], image(R.id.lrc_btn_loop));
		}
		// 改过的模式当下就生效：放完就停
		Host.idleFor(player.getDuration() - player.getCurrentPosition() - 500);
		Host.runUntil(() -> {
			// 停止的广播由主线程送达后按钮才换图
			return player.getPlaying() == 0 && image(R.id.lrc_btn_play) == R.drawable.selector_btn_play;
		}, 10000);
		assertEquals(R.drawable.selector_btn_play, image(R.id.lrc_btn_play));
		lyic.findViewById(R.id.lrc_btn_loop).performClick();
		assertEquals("单曲循环", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.bt_playing_mode_singlecycle, image(R.id.lrc_btn_loop));
	}

	// 从主界面底栏打开，删除正在播放的最后一首：文件和记录删掉，提示删除成功，接着放列表第一首
	@Test
	public void deleteTheLastSongFromTheMainBar() {
		Host.install();
		Host.addSong("晴天", "周杰伦", 30);
		File last = Host.addSong("Yesterday", "The Beatles", 30);
		Host.scan(2);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Host.idleFor(200);
		main.findViewById(R.id.bottom_btn_play).performClick();
		Host.runUntil(() -> player.getPlaying() == 2, 10000);
		// Next from the first of two songs makes the last song current before the lyric screen
		// opens.
		main.findViewById(R.id.bottom_btn_next).performClick();
		main.findViewById(R.id.bottom_bar).performClick();
		lyic = Robolectric.buildActivity(LyicActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		waitPlaying("Yesterday");

		lyic.findViewById(R.id.playlist_delete).performClick();
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		assertFalse(last.exists());
		assertEquals(1, ListData.getLocalList(Host.app()).size());
		// Deleting the last song wraps playback to the first; the toast is checked again after the
		// wait to show that nothing replaced it.
		waitPlaying("晴天");
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
	}
}
