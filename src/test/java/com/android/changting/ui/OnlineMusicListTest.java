/*
 * Tests online lists served by the local MusicServer. The hot tile on the main screen opens
 * MainMusicList, which loads its songs from the server; the rows, the audition button, next and
 * previous, and the detail dialog are checked against the server's own song data. Several tests
 * stop the server to force connection failures and restart it in finally, so later tests find it
 * running. setUp clears static state held by Player and MainMusicList and records today's update
 * check.
 */
package com.android.changting.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.text.format.Time;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.changting.MainActivity;
import com.android.changting.R;
import com.android.changting.music.utils.Player;
import com.android.changting.music.utils.PreferenceHelper;

import host.Host;

import java.text.DecimalFormat;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.MusicServer;

@RunWith(RobolectricTestRunner.class)
public class OnlineMusicListTest {

	/**
	 * Expected contents of server list "402", which the hot tile is expected to load; row i is
	 * compared with element i, so order matters.
	 */
	private final List<MusicServer.Song> songs = MusicServer.songs("402");
	private MainMusicList screen;

	@Before
	public void setUp() {
		Host.install();
		// 上一个测试留下的播放器和在线列表
		Player.getPlayer().destroy();
		Player.isOnlineMusic = false;
		// The static list is cleared so that each test's screen starts without a list kept from an
		// earlier test.
		MainMusicList.onlinelist = null;
		// 今天已查过更新，免得更新对话框插进来
		Time now = new Time("GMT+8");
		now.setToNow();
		PreferenceHelper.write(Host.app(), "setting", "lastcheckupdateday", now.yearDay);
	}

	/** 在主界面点"热歌"磁贴，打开它启动的列表，等列表加载完 */
	private ListView openHot() {
		return open(R.id.tk_hot_menu);
	}

	private ListView open(int tile) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(tile).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		screen = Robolectric.buildActivity(MainMusicList.class, intent).setup().get();
		ListView list = screen.findViewById(R.id.list);
		// The list counts as settled once an adapter is set or, on failure, an empty view is in
		// place; the extra 200 ms lets the rows lay out.
		await(() -> list.getAdapter() != null || list.getEmptyView() != null);
		Host.idleFor(200);
		return list;
	}

	/** 让时钟走（界面帧随时钟），直到 cond 成立 */
	private static void await(BooleanSupplier cond) {
		Host.runUntil(cond, 20000);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private void awaitPlaying(MusicServer.Song song) {
		View bar = screen.getWindow().getDecorView();
		// Player.url is static, so matching the song's stream URL together with state 2 and the
		// bar title shows this exact stream is playing; the artist is checked once the wait ends.
		await(() -> song.url().equals(Player.url) && Player.getPlayer().getPlaying() == 2
				&& song.title.equals(text(bar, R.id.bottom_tv_title)));
		assertEquals(song.singer, text(bar, R.id.bottom_tv_artist));
	}

	@Test
	public void hotTileListsServerSongs() {
		ListView list = openHot();
		assertEquals(songs.size(), list.getCount());
		for (int i = 0; i < songs.size(); i++) {
			assertEquals(songs.get(i).title, text(list.getChildAt(i), R.id.on_line_list_item_title));
			assertEquals(songs.get(i).singer, text(list.getChildAt(i), R.id.on_line_list_item_artist));
		}
	}

	@Test
	public void serverDownShowsConectFailed() {
		// The server is stopped before the screen opens, so the first load fails and the not-found
		// text shows the connection-failed string.
		MusicServer.stop();
		try {
			openHot();
			assertEquals(screen.getString(R.string.conect_failed),
					text(screen.getWindow().getDecorView(), R.id.tv_not_fond));
		} finally {
			MusicServer.start();
		}
	}

	@Test
	public void rowAndAuditionPlayTheStreamAndNextPreviousFollowTheList() {
		ListView list = openHot();
		list.performItemClick(list.getChildAt(0), 0, 0);
		awaitPlaying(songs.get(0));
		screen.findViewById(R.id.bottom_btn_next).performClick();
		awaitPlaying(songs.get(1));
		screen.findViewById(R.id.bottom_btn_previous).performClick();
		awaitPlaying(songs.get(0));
		// The audition button on row 2 must play that row's song directly.
		list.getChildAt(2).findViewById(R.id.playlist_colour_bell).performClick();
		awaitPlaying(songs.get(2));
	}

	// 加载失败的列表上点下一首：提示连接失败，不崩溃；服务器回来后列表能加载、下一首能播放
	@Test
	public void nextOnAListThatFailedToLoadToastsConectFailed() {
		ListView list = openHot();
		list.performItemClick(list.getChildAt(0), 0, 0);
		awaitPlaying(songs.get(0));
		MusicServer.stop();
		try {
			// The ranking list is opened while the server is down, so its load fails; pressing
			// next on it must toast and not crash.
			open(R.id.tk_ranking_menu);
			ShadowToast.reset();
			screen.findViewById(R.id.bottom_btn_next).performClick();
			await(() -> ShadowToast.getLatestToast() != null);
			assertEquals(screen.getString(R.string.conect_failed), ShadowToast.getTextOfLatestToast());
		} finally {
			MusicServer.start();
		}
		openHot();
		// 失败的那次已把位置移到第 2 首
		screen.findViewById(R.id.bottom_btn_next).performClick();
		awaitPlaying(songs.get(2));
	}

	@Test
	public void detailShowsSizeAndDurationFromServer() {
		ListView list = openHot();
		MusicServer.Song song = songs.get(1);
		list.getChildAt(1).findViewById(R.id.playlist_detail_song_info).performClick();
		// The size and duration fields appear only after the server answers, so the wait polls for
		// the size view.
		await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.songinfo_tv_size) != null);
		View dlg = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		// The size is the server file's length in megabytes; the duration is seconds split into
		// mm:ss, e.g. 125 seconds gives 02:05.
		String size = new DecimalFormat("0.00").format(MusicServer.file(song).length() / 1048576.0);
		assertEquals("大小：" + size + "M", text(dlg, R.id.songinfo_tv_size));
		assertEquals(String.format("时长：%02d:%02d", song.seconds / 60, song.seconds % 60),
				text(dlg, R.id.songinfo_tv_duration));
	}

	// MusicUtil.downUrlInfo 连不上服务器也回调：等待框收起，提示连接失败
	@Test
	public void tapWithServerDownToastsConectFailed() {
		ListView list = openHot();
		MusicServer.stop();
		try {
			list.performItemClick(list.getChildAt(0), 0, 0);
			await(() -> ShadowToast.getLatestToast() != null);
			assertEquals(screen.getString(R.string.conect_failed), ShadowToast.getTextOfLatestToast());
			// The latest dialog is the waiting spinner, and it must already be dismissed.
			Dialog spinner = ShadowDialog.getLatestDialog();
			assertEquals(false, spinner.isShowing());
		} finally {
			MusicServer.start();
		}
	}
}
