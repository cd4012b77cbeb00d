/*
 * Tests Tool's time formatting and that MD5Helper's file hash matches its string hash. It also
 * tests Tool.getMusicInfoByPath, which fills a Music from a file. A tagged mp3 gives tags, size
 * and duration. A file that is not music leaves only the path and the default format.
 */
package com.android.changting.music.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.android.changting.music.bean.Music;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.Mp3Maker;

@RunWith(RobolectricTestRunner.class)
public class ToolTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void toTimeShowsHoursOnlyFromOneHourOn() {
		assertEquals("00:00", Tool.toTime(0));
		// 65999 ms truncates to 65 s, which is 01:05.
		assertEquals("01:05", Tool.toTime(65999));
		// 3725000 ms is 1 h 2 min 5 s, and the hour field is not zero-padded.
		assertEquals("1:02:05", Tool.toTime(3725000));
	}

	@Test
	public void fileMd5HasAll32DigitsLikeTheStringMd5() throws Exception {
		File f = tmp.newFile("song7");
		Files.writeString(f.toPath(), "song7"); // MD5 005f00aa…
		// Both hashes see the same bytes, so they must match digit for digit, leading zeros
		// included.
		assertEquals(MD5Helper.createMD5Strings("song7"), MD5Helper.getFileMD5(f.getPath()));
	}

	@Test
	public void taggedMp3GivesTagsSizeAndDuration() throws Exception {
		File f = tmp.newFile("a.mp3");
		Mp3Maker.write(f, "晴天", "周杰伦", 2);
		Music music = new Music();
		Tool.getMusicInfoByPath(f.getPath(), music);
		assertEquals("晴天", music.getTitle());
		assertEquals("周杰伦", music.getArtist());
		assertEquals(String.valueOf(f.length()), music.getSize());
		// 2 s asked of Mp3Maker comes out as 2011 ms because the duration counts whole frames.
		assertEquals(2011, music.getDuration()); // 77 帧 × 1152 / 44100 Hz
		assertEquals("a.mp3", music.getName());
	}

	@Test
	public void nonMp3KeepsOnlyPathAndDefaults() throws Exception {
		File f = tmp.newFile("b.mp3");
		Files.writeString(f.toPath(), "not music");
		Music music = new Music();
		Tool.getMusicInfoByPath(f.getPath(), music);
		assertEquals(f.getPath(), music.getPath());
		assertEquals("MP3", music.getFormat());
		assertNull(music.getTitle());
		assertNull(music.getSize());
	}
}
