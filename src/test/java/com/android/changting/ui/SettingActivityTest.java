/*
 * Tests rows of SettingActivity. The auto-search checkbox must persist in preferences, the chosen
 * download folder must receive the next file written by DownLoadMusicService, and the about page
 * must show its name and version. follow opens a fresh settings screen, clicks a row, checks which
 * class was started and builds that screen. The await and music helpers come from DownloadTest.
 */
package com.android.changting.ui;

import static com.android.changting.music.service.DownloadTest.await;
import static com.android.changting.music.service.DownloadTest.music;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.android.changting.AppContext;
import com.android.changting.R;
import com.android.changting.music.service.DownLoadMusicService;
import com.android.changting.music.utils.ListData;
import com.android.changting.music.utils.PreferenceHelper;

import host.Host;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.MusicServer;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

	@Before
	public void setUp() {
		Host.install();
		// AppContext's downloading flag is set through a static call and survives between tests,
		// so it is cleared first.
		AppContext.setDownloadingmusic(false);
	}

	private static SettingActivity open() {
		return Robolectric.buildActivity(SettingActivity.class).setup().get();
	}

	/** 点设置里的一行，打开它启动的界面 */
	private static <T extends Activity> T follow(int rowId, Class<T> cls) {
		SettingActivity settings = open();
		settings.findViewById(rowId).performClick();
		Intent next = shadowOf(settings).getNextStartedActivity();
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(cls, next).setup().get();
	}

	private static String text(Activity act, int id) {
		return ((TextView) act.findViewById(id)).getText().toString();
	}

	@Test
	public void autoSearchCheckboxKeepsItsStateAcrossOpenings() {
		// Every check opens a new settings screen, so the state shown must come from the stored
		// preference and not from a reused view.
		CheckBox box = open().findViewById(R.id.ckb_auto_search);
		assertFalse(box.isChecked());
		box.performClick();
		box = open().findViewById(R.id.ckb_auto_search);
		assertTrue(box.isChecked());
		// LyicActivity 的自动搜词读的就是这一项
		assertTrue(PreferenceHelper.readBoolean(Host.app(), "setting", "autosearch", false));
		box.performClick();
		assertFalse(((CheckBox) open().findViewById(R.id.ckb_auto_search)).isChecked());
	}

	@Test
	public void chosenDownloadFolderReceivesTheNextDownload() {
		File chosen = new File(Environment.getExternalStorageDirectory(), "MySongs");
		chosen.mkdirs();
		SettingDirActivity dirs = follow(R.id.download_dir, SettingDirActivity.class);
		ListView list = dirs.findViewById(R.id.listView1);
		int position = 0;
		// Walks the adapter until the item equals the folder name created above.
		while (!"MySongs".equals(list.getItemAtPosition(position)))
			position++;
		list.performItemClick(null, position, position);
		// Clicking the folder makes it current, shown as its absolute path; btn_open then confirms
		// it and closes the chooser.
		assertEquals(chosen.getAbsolutePath(), text(dirs, R.id.title_name));
		dirs.findViewById(R.id.btn_open).performClick();
		assertTrue(dirs.isFinishing());

		MusicServer.Song song = MusicServer.songs("513").get(0);
		// The task is queued before the service starts, so the service finds it when it begins.
		AppContext.addDownLoadTask(music(song.title, song.singer, song.url()));
		Host.app().startService(new Intent(Host.app(), DownLoadMusicService.class));
		// Waits until the download list records one file, which must be title.mp3 in the chosen
		// folder with the same length as the server's file.
		await(() -> ListData.getDownloadList(Host.app()).size() == 1);
		File file = new File(chosen, song.title + ".mp3");
		assertEquals(file.getPath(), ListData.getDownloadList(Host.app()).get(0).getPath());
		assertEquals(MusicServer.file(song).length(), file.length());
	}

	@Test
	public void aboutShowsNameAndVersion() {
		AboutActivity about = follow(R.id.about, AboutActivity.class);
		assertEquals(about.getString(R.string.app_name), text(about, R.id.about_text));
		assertEquals(about.getString(R.string.versionName), text(about, R.id.tv_soft_version));
		about.findViewById(R.id.btn_back).performClick();
		assertTrue(about.isFinishing());
	}
}
