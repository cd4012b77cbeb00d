/*
 * Drives the download manager screen, whose ViewPager holds a waiting list and a finished list.
 * The first test queues a stalled song ahead of two server songs with no active network and lets
 * MainActivity resume the queue. It then opens the manager from the download button, removes a
 * waiting row and cancels the running one. The second test downloads one song first, then uses the
 * finished row's info, ringtone and delete buttons. FileDownloaderTest and DownloadTest supply the
 * stalled server, the queued Music and the waits that let the clock run.
 */
package com.android.changting.ui;

import static com.android.changting.download.FileDownloaderTest.stalledSong;
import static com.android.changting.music.service.DownloadTest.await;
import static com.android.changting.music.service.DownloadTest.music;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.changting.AppContext;
import com.android.changting.MainActivity;
import com.android.changting.R;
import com.android.changting.music.service.DownLoadMusicService;
import com.android.changting.music.utils.ListData;
import com.tjerkw.slideexpandable.library.ActionSlideExpandableListView;

import host.Host;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.MusicServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerActivityTest {

	private final List<MusicServer.Song> songs = MusicServer.songs("503");

	@Before
	public void setUp() {
		Host.install();
		AppContext.setDownloadingmusic(false);
	}

	private static ListView page(DownloadManagerActivity act, boolean finished) {
		ViewPager pager = act.findViewById(R.id.vPager);
		// Waits until both pages are attached, then picks by type: the finished page is the
		// ActionSlideExpandableListView.
		await(() -> pager.getChildCount() == 2);
		for (int i = 0;; i++)
			if (pager.getChildAt(i) instanceof ActionSlideExpandableListView == finished)
				return (ListView) pager.getChildAt(i);
	}

	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void mainResumesTheQueueAndTheManagerShowsAndCancelsIt() throws Exception {
		CountDownLatch release = new CountDownLatch(1);
		AppContext.addDownLoadTask(music("慢歌", "某人", stalledSong(release)));
		for (MusicServer.Song s : songs.subList(0, 2))
			AppContext.addDownLoadTask(music(s.title, s.singer, s.url()));
		// With no active network, MainActivity still resumes the queue and shows the
		// background-download toast.
		shadowOf(Host.app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(main.getString(R.string.downloading_music_background), ShadowToast.getTextOfLatestToast());
		Host.runServices();
		main.findViewById(R.id.btn_download).performClick();
		DownloadManagerActivity act = Robolectric.buildActivity(DownloadManagerActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();

		// With downloads waiting, the manager opens on page 1; in the second test, with none
		// waiting, it opens on page 0.
		assertEquals(1, ((ViewPager) act.findViewById(R.id.vPager)).getCurrentItem());
		ListView waiting = page(act, false);
		// The stalled server sends exactly 1 MB of 2 MB, shown as "1.00M/2.00M", so the first row
		// is the running stalled song.
		await(() -> "1.00M/2.00M".equals(text(row(waiting, 0), R.id.tv_progress)));
		// Row 2 is the second server song, still waiting; deleting it asks nothing and leaves two
		// rows, with the first server song second in the queue.
		row(waiting, 2).findViewById(R.id.btn_delete).performClick();
		assertEquals(2, waiting.getAdapter().getCount());
		assertEquals(songs.get(0).title, ListData.getDownloadMnList(act).get(1).getTitle());

		// Deleting the running row asks for confirmation first.
		row(waiting, 0).findViewById(R.id.btn_delete).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(act.getString(R.string.sure_delete), shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// After the cancel, the service moves on to the first server song, and release then lets
		// the stalled server reset its connection.
		await(() -> ListData.getDownloadList(act).size() == 1);
		release.countDown();
		// Only the first server song is recorded; the cancelled stalled song is not.
		assertEquals(songs.get(0).title, ListData.getDownloadList(act).get(0).getTitle());
		assertTrue(ListData.getDownloadMnList(act).isEmpty());
	}

	@Test
	public void finishedRowsShowInfoSetRingtoneAndDeleteTheRecord() {
		MusicServer.Song song = songs.get(2);
		AppContext.addDownLoadTask(music(song.title, song.singer, song.url()));
		Host.app().startService(new Intent(Host.app(), DownLoadMusicService.class));
		await(() -> ListData.getDownloadList(Host.app()).size() == 1);
		DownloadManagerActivity act = Robolectric.buildActivity(DownloadManagerActivity.class).setup().get();
		assertEquals(0, ((ViewPager) act.findViewById(R.id.vPager)).getCurrentItem());
		ListView done = page(act, true);

		row(done, 0).findViewById(R.id.playlist_colour_bell).performClick();
		View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		// The info dialog shows the song_name label, a full-width colon and the title.
		assertEquals(act.getString(R.string.song_name) + "：" + song.title, text(info, R.id.songinfo_tv_title));
		row(done, 0).findViewById(R.id.playlist_bell).performClick();
		assertEquals(act.getString(R.string.set_bell_suc), ShadowToast.getTextOfLatestToast());
		// Setting the bell must leave a default ringtone URI recorded.
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(act, RingtoneManager.TYPE_RINGTONE));
		row(done, 0).findViewById(R.id.playlist_delete).performClick();
		assertEquals(act.getString(R.string.delete_recode_succesee), ShadowToast.getTextOfLatestToast());
		assertTrue(ListData.getDownloadList(act).isEmpty());
		// Deleting the record also empties the finished page's adapter.
		assertEquals(0, done.getAdapter().getCount());
	}
}
