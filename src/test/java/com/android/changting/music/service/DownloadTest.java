/*
 * Covers DownLoadMusicService through both the list UI and the task queue, against MusicServer.
 * Tapping a row's download button queues the song, and tapping it again is refused as a repeat.
 * The service downloads queued songs one at a time and skips one that fails, broadcasting
 * music_fail. Finished songs appear in both the download list and the local list. await and music
 * are also used by DownloadManagerActivityTest.
 */
package com.android.changting.music.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.android.changting.AppContext;
import com.android.changting.R;
import com.android.changting.music.bean.Music;
import com.android.changting.music.utils.ListData;
import com.android.changting.ui.MainMusicList;

import host.Host;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import server.MusicServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	@Before
	public void setUp() {
		Host.install();
		// Clears the downloading flag kept by AppContext so each test starts with no download
		// marked in progress.
		AppContext.setDownloadingmusic(false);
	}

	/** 等待时让时钟走，界面帧（及其同步屏障）才会过去 */
	public static void await(BooleanSupplier cond) {
		Host.runUntil(cond, 30000);
	}

	public static Music music(String title, String artist, String url) {
		Music m = new Music();
		m.setTitle(title);
		m.setArtist(artist);
		int cut = url.lastIndexOf('/') + 1;
		m.setEncode(url.substring(0, cut));
		m.setDecode(url.substring(cut));
		return m;
	}

	/** 点一行的下载；只走界面（服务留到 Host.runServices 才运行），返回提示 */
	private String tapDownload(ListView list, int position) throws InterruptedException {
		ShadowToast.reset();
		View row = list.getAdapter().getView(position, null, list);
		row.findViewById(R.id.playlist_download_music).performClick();
		// Up to 300 rounds of 100 ms looper time plus a 20 ms real sleep, so work posted from
		// background threads can reach the main looper. That is about 6 s of real time at most.
		for (int i = 0; i < 300 && ShadowToast.getLatestToast() == null; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void onlineRowDownloadsTheSongInTheBackground() throws InterruptedException {
		Intent intent = new Intent(Host.app(), MainMusicList.class).putExtra("title", "热歌").putExtra("category_id", "402");
		ListView list = Robolectric.buildActivity(MainMusicList.class, intent).setup().get().findViewById(R.id.list);
		// Category 402 is expected to list three songs once loading finishes.
		await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		MusicServer.Song song = MusicServer.songs("402").get(1);

		// The first tap queues the song, and a second tap on the same row is refused because the
		// song is already queued.
		assertEquals(Host.app().getString(R.string.downloading_music_background), tapDownload(list, 1));
		assertEquals(Host.app().getString(R.string.download_repeat), tapDownload(list, 1));
		// The service started by the tap runs only here, after both taps.
		Host.runServices();
		await(() -> ListData.getDownloadList(Host.app()).size() == 1);

		File file = new File(AppContext.getDownloadPath(), song.title + ".mp3");
		// The song is saved under the download path as its title plus ".mp3", with the same length
		// as the server's file.
		assertEquals(MusicServer.file(song).length(), file.length());
		assertEquals(file.getPath(), ListData.getDownloadList(Host.app()).get(0).getPath());
		assertEquals(song.title, ListData.getLocalList(Host.app()).get(0).getTitle());
		// Still refused once finished, because the song is now among the downloaded ones.
		assertEquals(Host.app().getString(R.string.download_repeat), tapDownload(list, 1));
	}

	@Test
	public void queuedSongsDownloadInTurnAndAFailedOneIsSkipped() {
		List<MusicServer.Song> songs = MusicServer.songs("500");
		// The missing song is queued first, so both real songs must run after its failure.
		AppContext.addDownLoadTask(music("不存在", "无名", MusicServer.BASE + "file/999.mp3"));
		for (MusicServer.Song s : songs.subList(0, 2))
			AppContext.addDownLoadTask(music(s.title, s.singer, s.url()));
		Host.app().startService(new Intent(Host.app(), DownLoadMusicService.class));
		await(() -> ListData.getDownloadList(Host.app()).size() == 2);
		// The queue is empty afterwards, so the failed task was removed too.
		assertTrue(ListData.getDownloadMnList(Host.app()).isEmpty());

		// 失败的一首发出 music_fail；进度广播（不算完成那条）一首接一首，不交错
		boolean failed = false;
		List<String> order = new ArrayList<String>();
		for (Intent i : shadowOf(Host.app()).getBroadcastIntents()) {
			String title = i.getStringExtra("DOWN_MUSIC_TITLE");
			failed |= title.equals("不存在") && i.getAction().equals("com.android.changting.download.music_fail");
			// Skips completion broadcasts, where finished size equals file size; a broadcast with
			// neither extra reads 0 on both sides and is skipped as well.
			if (i.getIntExtra("DOWN_FINISHED_SIZE", 0) == i.getIntExtra("DOWN_FILE_SIZE", 0))
				continue;
			// A title is added only when it differs from the last one, so interleaved progress
			// would give more than two entries and fail.
			if (order.isEmpty() || !order.get(order.size() - 1).equals(title))
				order.add(title);
		}
		assertTrue(failed);
		assertEquals(List.of(songs.get(0).title, songs.get(1).title), order);
	}
}
