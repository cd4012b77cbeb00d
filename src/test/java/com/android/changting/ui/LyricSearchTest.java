/*
 * Checks lyric fetching on the now-playing screen against the local MusicServer. Songs from the
 * server's catalogue are seeded as local files and played from the local list; then the LrcView is
 * tapped, or auto-search is switched on first. Success means the lrc file in the download folder
 * equals the server's lyric text. Failure means a not-found toast, with the tip text left in
 * place.
 */
package com.android.changting.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;

import com.android.changting.AppContext;
import com.android.changting.R;
import com.android.changting.music.bean.Music;
import com.android.changting.music.ui.widget.LrcView;
import com.android.changting.music.utils.ListData;
import com.android.changting.music.utils.Player;
import com.android.changting.music.utils.PreferenceHelper;

import host.Host;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.MusicServer;

@RunWith(RobolectricTestRunner.class)
public class LyricSearchTest {

	@Before
	public void setUp() {
		Host.install();
		// 存储已挂载，否则下载目录是真实的 /CTMusic
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// 上一个测试留下的播放器
		Player.getPlayer().destroy();
		// The online flag is static, so it is reset together with the player to make the songs in
		// these tests count as local playback.
		Player.isOnlineMusic = false;
	}

	/** 让时钟走（界面帧随时钟），直到 cond 成立 */
	private static void await(BooleanSupplier cond) {
		Host.runUntil(cond, 20000);
	}

	/** 扫描这些本地歌 */
	private static void scan(String... titleSinger) {
		// Arguments come as title/singer pairs, each seeded 20 seconds long, and the scan count is
		// the number of pairs.
		for (int i = 0; i < titleSinger.length; i += 2)
			Host.addSong(titleSinger[i], titleSinger[i + 1], 20);
		Host.scan(titleSinger.length / 2);
	}

	/** 在本地列表点这首歌，等它播放，再点底栏打开正在播放界面 */
	private static LrcView playAndOpen(String title) {
		// Builds the local list intent directly with category "0", skipping the main screen.
		Intent local = new Intent(Host.app(), MainMusicList.class).putExtra("category_id", "0")
				.putExtra("title", "本地音乐");
		MainMusicList screen = Robolectric.buildActivity(MainMusicList.class, local).setup().get();
		ListView list = screen.findViewById(R.id.list);
		Host.idleFor(200); // 等 PlayerService 连上
		List<Music> songs = ListData.getLocalList(Host.app());
		// Finds the title's position in the stored local list, which the adapter order is taken to
		// follow; if the title is missing nothing is clicked and the await below runs out after
		// 20000 ms.
		for (int i = 0; i < songs.size(); i++)
			if (songs.get(i).getTitle().equals(title))
				list.performItemClick(null, i, 0);
		await(() -> Player.getPlayer().getPlaying() == 2 && title.equals(Player.getPlayer().getMusic().getTitle()));
		screen.findViewById(R.id.bottom_bar).performClick();
		Intent next = shadowOf(screen).getNextStartedActivity();
		LyicActivity lyric = Robolectric.buildActivity(LyicActivity.class, next).setup().get();
		return lyric.findViewById(R.id.lyric_pager_lrcView);
	}

	private static void assertLyricFromServer(MusicServer.Song song) throws Exception {
		File lrc = new File(AppContext.getDownloadPath() + "/lrc", song.title + ".lrc");
		// Both sides are compared as UTF-8 text, so any byte change in the saved file fails the
		// test.
		assertEquals(song.lyric(), new String(Files.readAllBytes(lrc.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void tappingLrcViewFetchesAndShowsTheLyric() throws Exception {
		MusicServer.Song song = MusicServer.find("雨后", "苏晴");
		scan(song.title, song.singer);
		LrcView view = playAndOpen(song.title);
		assertEquals("点击搜索歌词", view.getLoadingTipText());
		view.performClick();
		// The tip text becomes null once a lyric has been loaded into the view.
		await(() -> view.getLoadingTipText() == null);
		assertLyricFromServer(song);
	}

	@Test
	public void songWithoutServerLyricToastsNotFound() {
		// 服务器有这首歌但没有歌词；服务器不认识的歌
		scan("旧唱片", "周小禾", "无名小调", "无名氏");
		for (String title : new String[] { "旧唱片", "无名小调" }) {
			// The toast is reset in each round, so the await sees only the toast caused by this
			// song's tap.
			ShadowToast.reset();
			LrcView view = playAndOpen(title);
			view.performClick();
			await(() -> ShadowToast.getLatestToast() != null);
			assertEquals(Host.app().getString(R.string.not_find_lry), ShadowToast.getTextOfLatestToast());
			assertEquals("点击搜索歌词", view.getLoadingTipText());
		}
	}

	@Test
	public void autoSearchFetchesTheLyricWhenTheSongStarts() throws Exception {
		// Written before playback starts, so the setting is already on when the lyric screen
		// opens.
		PreferenceHelper.write(Host.app(), "setting", "autosearch", true);
		MusicServer.Song song = MusicServer.find("Northern Lights", "Kai Berg");
		scan(song.title, song.singer);
		LrcView view = playAndOpen(song.title);
		await(() -> view.getLoadingTipText() == null);
		assertLyricFromServer(song);
	}
}
