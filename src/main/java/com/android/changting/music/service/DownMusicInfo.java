/*
 * Started service that looks up one song online on a worker thread and reports the outcome by
 * broadcast. MusicUtil.downUrlInfo calls back synchronously, so the broadcast is sent before the
 * service stops itself.
 */
package com.android.changting.music.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.android.changting.baidu.netmusic.MusicUtil;
import com.android.changting.music.bean.Music;
import com.android.changting.music.utils.DownFinishMusicInfoInterface;

/**
 * 到服务器查歌曲信息(歌词id)。找到歌词id时广播 download.xml(附带 music),
 * 否则广播 download.lyric,界面提示找不到歌词
 */
public class DownMusicInfo extends Service {

	public static final String ACTION_XML = "com.android.changting.music.download.xml";
	public static final String ACTION_LYRIC = "com.android.changting.music.download.lyric";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		final Music music = (Music) intent.getSerializableExtra("music");
		new Thread(new Runnable() {
			@Override
			public void run() {
				MusicUtil.downUrlInfo(music, new DownFinishMusicInfoInterface() {
					@Override
					public void DownFinishMusicInfoDo(Music music, int mode) {
						// Both tests matter: a successful lookup with no lyric id has a size but
						// an empty lrcId, and it still ends in the lyric broadcast.
						Intent result;
						// size 为 null 表示没取到信息
						if (music.getSize() != null && music.getLrcId() != null
								&& music.getLrcId().length() > 0) {
							result = new Intent(ACTION_XML);
							result.putExtra("music", music);
						} else {
							result = new Intent(ACTION_LYRIC);
						}
						sendBroadcast(result);
					}
				}, 0);
				// stopSelf(startId) stops only if no newer start request has arrived, so
				// overlapping lookups are not cut short.
				stopSelf(startId);
			}
		}).start();
		return START_NOT_STICKY;
	}
}
