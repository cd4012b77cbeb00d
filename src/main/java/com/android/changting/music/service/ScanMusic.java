/*
 * Started service that copies every audio entry of the external media store into the database as
 * local songs, on a worker thread. scan() first reads all rows into memory. Only if that succeeds
 * does it replace the old local rows, set the change flag and broadcast the count. Any failure
 * broadcasts scan_fail and leaves the database untouched.
 */
package com.android.changting.music.service;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;
import android.provider.MediaStore;

import com.android.changting.Config;
import com.android.changting.music.bean.Music;

import net.tsz.afinal.FinalDb;

import java.util.ArrayList;
import java.util.List;

/**
 * 从媒体库读取音频，作为本地歌曲（collect 0）存入数据库，然后广播扫描结果。
 */
public class ScanMusic extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				scan();
				stopSelf();
			}
		}).start();
		return START_NOT_STICKY;
	}

	private void scan() {
		List<Music> list = new ArrayList<Music>();
		Cursor cursor = null;
		try {
			// The column order here fixes the indices 0 to 4 read below.
			cursor = getContentResolver().query(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					new String[] { MediaStore.Audio.Media.TITLE,
							MediaStore.Audio.Media.ARTIST,
							MediaStore.Audio.Media.DATA,
							MediaStore.Audio.Media.DURATION,
							MediaStore.Audio.Media.SIZE }, null, null, null);
			// query may return null, which is treated as a failed scan.
			if (cursor == null) {
				sendBroadcast(new Intent("com.android.changting.music_scan_fail"));
				return;
			}
			while (cursor.moveToNext()) {
				Music music = new Music();
				music.setTitle(cursor.getString(0));
				music.setArtist(cursor.getString(1));
				music.setPath(cursor.getString(2));
				music.setDuration(cursor.getLong(3));
				music.setSize(String.valueOf(cursor.getLong(4)));
				music.setCollect(0); // 本地歌曲
				list.add(music);
			}
		} catch (Exception e) {
			e.printStackTrace();
			sendBroadcast(new Intent("com.android.changting.music_scan_fail"));
			return;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		// 用扫描结果替换原有的本地歌曲
		FinalDb db = FinalDb.create(this, "kymjs_music_db", true);
		// Only collect 0 rows are removed, so downloaded and queued songs survive a rescan.
		db.deleteByWhere(Music.class, "collect=?", "0");
		for (Music music : list) {
			db.save(music);
		}
		Config.changeMusicInfo = true;

		Intent it = new Intent("com.android.changting.music_scan_success");
		// An empty media store gives 0 here, after all local rows have been deleted.
		it.putExtra("SCAN_MUSIC_COUNT", list.size());
		sendBroadcast(it);
	}
}
