/*
 * Writes an LRC file named after the song title into the lrc folder under the download path. It
 * then checks that LyricHelper.resolve turns it into rows sorted by time. Info tags and untimed
 * lines give no rows. A song without a saved file gives null.
 */
package com.android.changting.music.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Environment;

import com.android.changting.AppContext;
import com.android.changting.music.bean.Music;
import com.android.changting.music.ui.widget.LrcRow;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LyricHelperTest {

	private static Music music(String title) {
		Music m = new Music();
		m.setTitle(title);
		return m;
	}

	@Test
	public void parsesTagsSortedAndSkipsInfoLines() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File lrc = new File(AppContext.getDownloadPath() + "/lrc", "晴天.lrc");
		lrc.getParentFile().mkdirs();
		// A line with two time tags yields one row per tag, so "副歌" appears twice.
		Files.write(lrc.toPath(), ("[ti:晴天]\n[ar:周杰伦]\n[00:10.50][01:02.00]副歌\n[00:01.00]第一行\n"
				+ "[00:02.345]毫秒\n[00:05]第二行\n没有时间的行\n").getBytes(StandardCharsets.UTF_8));
		List<LrcRow> rows = new LyricHelper().resolve(music("晴天"));
		// [00:02.345] becomes 2345 ms, [01:02.00] becomes 62000, and [00:05] without a fraction
		// becomes 5000.
		int[] time = { 1000, 2345, 5000, 10500, 62000 };
		String[] text = { "第一行", "毫秒", "第二行", "副歌", "副歌" };
		assertEquals(time.length, rows.size());
		for (int i = 0; i < time.length; i++) {
			assertEquals(time[i], rows.get(i).time);
			assertEquals(text[i], rows.get(i).content);
		}
		// 没存过歌词的歌
		assertNull(new LyricHelper().resolve(music("Yesterday")));
	}
}
