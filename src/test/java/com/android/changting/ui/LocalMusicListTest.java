/*
 * Drives the local-music screens end to end. Each test seeds two songs, scans them, and opens
 * MainMusicList either from the main screen's local tile or from its search box. The helpers chain
 * together: open clicks a view, checks the category extra on the started intent, builds the list
 * screen from that intent and lets a frame pass so rows exist. expand opens one row's action panel
 * and click presses one of its actions. assertRingtoneIs and assertDeleted then check the toast
 * together with the side effect in system settings, the file system and the adapter.
 */
package com.android.changting.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.changting.MainActivity;
import com.android.changting.R;
import com.android.changting.music.utils.ListData;
import com.android.changting.music.utils.Player;

import host.Host;

import java.io.File;
import java.text.DecimalFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LocalMusicListTest {

	/**
	 * File of the first seeded song, kept so the ringtone and delete checks can compare paths and
	 * existence against it.
	 */
	private File first;
	private MainActivity main;

	@Before
	public void setUp() {
		Host.install();
		Player.getPlayer().destroy(); // 单例的播放状态会留到下一个测试
		first = Host.addSong("晴天", "周杰伦", 5);
		// The 65-second length is what the info dialog must show as 01:05; the first song's 5
		// seconds is never checked for display.
		Host.addSong("Yesterday", "The Beatles", 65);
		// Scanning happens before MainActivity is built, so every screen opened afterwards reads a
		// local list that already holds both songs.
		Host.scan(2);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private ListView open(int viewId, String category) {
		main.findViewById(viewId).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		// Category "0" is expected from the local tile and "-1" from search; asserting here makes
		// a wrong tile fail before the list is built.
		assertEquals(category, next.getStringExtra("category_id"));
		MainMusicList screen = Robolectric.buildActivity(MainMusicList.class, next).setup().get();
		Host.idleFor(100); // 一帧，列表排出各行
		return screen.findViewById(R.id.list);
	}

	private ListView search(String key) {
		((EditText) main.findViewById(R.id.edit_search)).setText(key);
		// Types the key into the main screen's box and reuses open, so a search must start the
		// same list screen with category "-1".
		return open(R.id.btn_search, "-1");
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	// 展开一行
	private static View expand(ListView list, int position) {
		// getChildAt indexes laid-out children, which matches the adapter position only because
		// both rows fit on screen and the list is unscrolled.
		View row = list.getChildAt(position);
		row.findViewById(R.id.expandable_toggle_button).performClick();
		assertEquals(View.VISIBLE, row.findViewById(R.id.expandable).getVisibility());
		return row;
	}

	private static void click(View row, int id) {
		row.findViewById(id).performClick();
		// The 100 ms idle lets work the click leaves for later looper turns finish before the
		// caller asserts.
		Host.idleFor(100);
	}

	private static void assertRingtoneIs(File song) {
		assertEquals(Host.app().getString(R.string.set_bell_suc), ShadowToast.getTextOfLatestToast());
		// The ringtone setting holds a content URI; reading that row's _data and is_ringtone
		// columns proves it points at this song's file and that the row was flagged.
		Uri uri = Uri.parse(Settings.System.getString(Host.app().getContentResolver(), Settings.System.RINGTONE));
		try (Cursor c = Host.app().getContentResolver().query(uri, new String[] { "_data", "is_ringtone" }, null, null, null)) {
			c.moveToFirst();
			assertEquals(song.getAbsolutePath(), c.getString(0));
			assertEquals(1, c.getInt(1));
		}
	}

	private static void assertDeleted(ListView list, File song, int left) {
		assertEquals(Host.app().getString(R.string.delete_suc), ShadowToast.getTextOfLatestToast());
		assertFalse(song.exists());
		// Two songs were seeded, so the stored local list must keep one; left is the visible
		// count, which is 1 on the local screen but 0 on a search list that held only the deleted
		// song.
		assertEquals(1, ListData.getLocalList(Host.app()).size());
		assertEquals(left, list.getAdapter().getCount());
	}

	@Test
	public void localTileListsSongsAndTapPlays() {
		ListView list = open(R.id.tk_local_menu, "0");
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("晴天", text(list.getChildAt(0), R.id.list_item_title));
		assertEquals("周杰伦", text(list.getChildAt(0), R.id.list_item_artist));
		assertEquals("Yesterday", text(list.getChildAt(1), R.id.list_item_title));
		// Row 1 is "Yesterday"; playback starts asynchronously, so idleUntil polls up to 10000 ms
		// for state 2 and that title.
		list.performItemClick(list.getChildAt(1), 1, 0);
		Player player = Player.getPlayer();
		Host.idleUntil(() -> player.getPlaying() == 2 && "Yesterday".equals(player.getMusic().getTitle()), 10000);
	}

	@Test
	public void localRowShowsInfoDialog() {
		click(expand(open(R.id.tk_local_menu, "0"), 1), R.id.playlist_colour_bell);
		Dialog dlg = ShadowDialog.getLatestDialog();
		// Reads the real file so the expected size follows whatever bytes Host.addSong wrote;
		// bytes divided by 1048576 give megabytes with two decimals, e.g. 1572864 bytes gives
		// "1.50M".
		File song = new File(ListData.getLocalList(Host.app()).get(1).getPath());
		assertEquals("歌名：Yesterday", ((TextView) dlg.findViewById(R.id.songinfo_tv_title)).getText().toString());
		assertEquals("歌手：The Beatles", ((TextView) dlg.findViewById(R.id.songinfo_tv_artist)).getText().toString());
		assertEquals("大小：" + new DecimalFormat("0.00").format(song.length() / 1048576.0) + "M",
				((TextView) dlg.findViewById(R.id.songinfo_tv_size)).getText().toString());
		assertEquals("时长：01:05", ((TextView) dlg.findViewById(R.id.songinfo_tv_duration)).getText().toString());
	}

	@Test
	public void localRowSetsRingtone() {
		click(expand(open(R.id.tk_local_menu, "0"), 0), R.id.playlist_bell);
		assertRingtoneIs(first);
	}

	@Test
	public void localRowDeletesSong() {
		ListView list = open(R.id.tk_local_menu, "0");
		click(expand(list, 0), R.id.playlist_delete);
		assertDeleted(list, first, 1);
		// With the first row gone, "Yesterday" moves up to child 0.
		assertEquals("Yesterday", text(list.getChildAt(0), R.id.list_item_title));
	}

	@Test
	public void searchListsLocalMatchesWithRowActions() {
		// "晴" matches only one of the two seeded titles, so the search list has one row, and the
		// same row actions are then checked on it.
		ListView list = search("晴");
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("晴天", text(list.getChildAt(0), R.id.list_item_title));
		View row = expand(list, 0);
		click(row, R.id.playlist_colour_bell);
		assertEquals("歌名：晴天", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.songinfo_tv_title)).getText().toString());
		click(row, R.id.playlist_bell);
		assertRingtoneIs(first);
		click(row, R.id.playlist_delete);
		// Left is 0 because the only row in this search list was the deleted song.
		assertDeleted(list, first, 0);
	}
}
