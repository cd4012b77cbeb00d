/*
 * Bound service that downloads a song's lyrics on a worker thread and saves them where
 * LyricHelper.resolve looks. Clients bind, get the service through DownLrcHolder, then call
 * downLrc. The lyric broadcast tells them to reread.
 */
package com.android.changting.music.service;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URLEncoder;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.android.changting.AppContext;
import com.android.changting.baidu.netmusic.MusicUtil;
import com.android.changting.music.bean.Music;

/**
 * 下载歌词(绑定服务):按 lrcId 取歌词,存为 下载目录/lrc/歌名.lrc, 然后广播 download.lyric
 */
public class DownMusicLrc extends Service {

	private static final String TAG = "DownMusicLrc";
	private final DownLrcHolder holder = new DownLrcHolder();

	public class DownLrcHolder extends Binder {
		public DownMusicLrc getService() {
			// Returns the service object itself, so this binder works only for clients in the same
			// process.
			return DownMusicLrc.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return holder;
	}

	public void downLrc(final Music music) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String lrc = MusicUtil.get(MusicUtil.BASE_URL + "lrc/"
							+ URLEncoder.encode(music.getLrcId(), "utf-8"));
					// Null means a non-200 answer. Nothing is written, but the broadcast below
					// still goes out.
					if (lrc != null) {
						File dir = new File(AppContext.getDownloadPath() + "/lrc");
						dir.mkdirs();
						Writer out = new OutputStreamWriter(new FileOutputStream(
								new File(dir, music.getTitle() + ".lrc")), "UTF-8");
						try {
							out.write(lrc);
						} finally {
							out.close();
						}
					}
				} catch (IOException e) {
					Log.d(TAG, "downLrc failed: " + e);
				}
				// 成功与否都广播,界面重新读取歌词或提示找不到
				sendBroadcast(new Intent(DownMusicInfo.ACTION_LYRIC));
			}
		}).start();
	}
}
