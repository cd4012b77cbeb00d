/*
 * Tests the download queue and the download records kept through AppContext and ListData. Queued
 * songs keep insertion order and are matched on title and artist, ignoring case.
 * updateDownloadInfo turns a finished title.temp into a listed mp3 under a free name, and drops a
 * temp file that is not music. setUp marks external storage as mounted, and that decides the
 * download path used.
 */
package com.android.changting.music.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.android.changting.AppContext;
import com.android.changting.music.bean.Music;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import server.Mp3Maker;

@RunWith(RobolectricTestRunner.class)
public class ListDataTest {

	private Context ctx;
	private File dir;

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // 否则下载目录是真实的 /CTMusic
		dir = new File(AppContext.getDownloadPath());
		// Created up front because the tests write temp files straight into it.
		dir.mkdirs();
	}

	private static Music song(String title, String artist) {
		Music music = new Music();
		music.setTitle(title);
		music.setArtist(artist);
		return music;
	}

	@Test
	public void queueKeepsOrderAndMatchesIgnoringCase() {
		AppContext.addDownLoadTask(song("Hello", "Adele"));
		AppContext.addDownLoadTask(song("Halo", "Beyonce"));
		assertEquals("Hello", ListData.getDownloadMnList(ctx).get(0).getTitle());
		assertEquals("Halo", ListData.getDownloadMnList(ctx).get(1).getTitle());
		// Title and artist both match ignoring case; the next line shows that a matching title
		// alone is not enough.
		assertTrue(AppContext.isDownloadingOrDownloadded(song("HELLO", "adele")));
		assertFalse(AppContext.isDownloadingOrDownloadded(song("Hello", "Beyonce")));
		AppContext.removeDownLoadTask(ListData.getDownloadMnList(ctx).get(0));
		assertEquals(1, ListData.getDownloadMnList(ctx).size());
		// Once its task is removed, the song no longer counts as downloading.
		assertFalse(AppContext.isDownloadingOrDownloadded(song("Hello", "Adele")));
	}

	@Test
	public void finishedDownloadIsListedAsLocalAndDownloaded() throws Exception {
		// Writes a two-second tagged mp3 as the temp file of a finished download, named after the
		// title.
		Mp3Maker.write(new File(dir, "Hello.temp"), "Hello", "Adele", 2);
		new File(dir, "Hello.mp3").createNewFile(); // 已有同名文件，不覆盖
		assertTrue(AppContext.updateDownloadInfo("Hello"));
		// Hello.mp3 is taken, so the finished file gets the suffix "(1)".
		String path = new File(dir, "Hello(1).mp3").getPath();
		assertEquals(path, ListData.getLocalList(ctx).get(0).getPath());
		assertEquals(path, ListData.getDownloadList(ctx).get(0).getPath());
		assertTrue(AppContext.isDownloadingOrDownloadded(song("hello", "ADELE")));
		// 删一条记录只删那一条；按路径删则删该文件的全部记录
		ListData.delete(ctx, ListData.getDownloadList(ctx).get(0));
		assertTrue(ListData.getDownloadList(ctx).isEmpty());
		assertEquals(1, ListData.getLocalList(ctx).size());
		ListData.delete(ctx, path);
		assertTrue(ListData.getLocalList(ctx).isEmpty());
	}

	@Test
	public void nonMusicDownloadIsDroppedUnlisted() throws Exception {
		Files.writeString(new File(dir, "page.temp").toPath(), "<html>");
		// Returns false for a temp file that is not music: nothing is renamed and no record is
		// made.
		assertFalse(AppContext.updateDownloadInfo("page"));
		assertFalse(new File(dir, "page.mp3").exists());
		assertTrue(ListData.getLocalList(ctx).isEmpty());
		assertTrue(ListData.getDownloadList(ctx).isEmpty());
	}
}
