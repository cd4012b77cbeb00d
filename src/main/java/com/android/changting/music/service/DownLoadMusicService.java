/*
 * Downloads queued songs one at a time on background threads, sharing a queue and a downloading
 * flag through AppContext. startdownloadMusic takes the queue head only when the flag is clear,
 * sets the flag, and runs a DownloadTask whose FileDownloader reports progress to a listener. Each
 * report is broadcast. On completion or an exception, stopDownloading clears the flag and removes
 * the entry, then startdownloadMusic takes the next one. Bound clients get the service from
 * DownMusicHolder.
 */
package com.android.changting.music.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.android.changting.AppContext;
import com.android.changting.download.DownloadProgressListener;
import com.android.changting.download.FileDownloader;
import com.android.changting.music.bean.Music;
import com.android.changting.music.utils.PreferenceHelper;

import java.io.File;

/**
 * 
 * 该类为下载音乐的线程service<br/>
 * 1.service启动 开始下载<br/>
 * 1.1 检查下载队列 有没有需要下载的音乐<br/>
 * 1.2 没有下载完成的音乐则继续下载<br/>
 * 2.下载不结束 下载线程不销毁<br/>
 *
 */
public class DownLoadMusicService extends Service {
	private DownMusicHolder holder = new DownMusicHolder();
	private DownloadTask downloadtask = null;
	/**
	 * Queue entry last taken by startdownloadMusic; stopDownloading removes this entry from the
	 * queue.
	 */
	private Music music = null;
	
	@Override
	public IBinder onBind(Intent intent) {
		startdownloadMusic();
		return holder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startdownloadMusic();
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
	}

	/**
	 * The flag is set before the thread starts, inside this synchronized method, so a second call
	 * cannot start a parallel download. The save directory comes from the "setting" preference and
	 * defaults to AppContext.getDownloadPath().
	 */
	public synchronized void startdownloadMusic() {
		if((AppContext.getDownloadQueue().size() > 0) && !AppContext.isDownloadingmusic()){
			AppContext.setDownloadingmusic(true);
			music = AppContext.getDownloadQueue().get(0);
			String fileDir = PreferenceHelper.readString(DownLoadMusicService.this, "setting", "music_download_dir", AppContext.getDownloadPath());
			File file = new File(fileDir);
			downloadtask = new DownloadTask (music, file);
			Thread downloadUrlThread = new Thread(downloadtask);
			downloadUrlThread.start();
		}
	}
	
	public void moveToNext(){
		if(downloadtask != null){
			downloadtask.exit();
		}
		// The flag must be cleared first, or the guard in startdownloadMusic would refuse to take
		// the next entry.
		stopDownloading();
		startdownloadMusic();
	}
	
	/**
	 * Acts only while the flag is set, so a repeated call removes no further entry.
	 */
	private synchronized void stopDownloading(){
		if(AppContext.isDownloadingmusic()){
			AppContext.setDownloadingmusic(false);
			if((AppContext.getDownloadQueue().size() > 0)&&(music != null)){
				AppContext.removeDownLoadTask(music);
			}
		}
	}
	
	private void sendBroadcast(Music music, int MaxSize, int finished, boolean failed){
		Intent download = new Intent();
		String action ; 
		if(failed){
			action = "com.android.changting.download.music_fail";
			download.putExtra("DOWN_MUSIC_TITLE", music.getTitle());
			download.setAction(action);
			// A failed entry is dropped so it cannot block the rest of the queue.
			stopDownloading();
			startdownloadMusic();
		}else{
			action = "com.android.changting.downloading.music";
			download.setAction(action);
			download.putExtra("DOWN_MUSIC_TITLE", music.getTitle());
			download.putExtra("DOWN_FILE_SIZE", MaxSize);
			download.putExtra("DOWN_FINISHED_SIZE", finished);
			// Equal sizes, such as 5000 of 5000, mark the song as finished.
			if(MaxSize == finished){
				AppContext.updateDownloadInfo(music.getTitle());
			}
		}
		sendBroadcast(download);
	}
	
	public class DownMusicHolder extends Binder{
		public DownLoadMusicService getService(){
			 return  DownLoadMusicService.this;
		}
	}
	
	/**
	 * Its own music field shadows the service's, so its broadcasts keep naming this song after the
	 * service has moved on to the next entry.
	 */
	private final class DownloadTask implements Runnable {
		private Music music;
		private File saveDir;
		private FileDownloader loader;

		public DownloadTask( Music music, File saveDir) {
			this.music = music;
			this.saveDir = saveDir;
		}

		public void exit() {
			if (loader != null)
				loader.exit();
		}

		DownloadProgressListener downloadProgressListener = new DownloadProgressListener() {
			@Override
			public void onDownloadSize(int size) {// 可以实时得到文件下载的长度
				Log.d("CTLOG", "DownloadProgressListener size = " + size);
				// The queue advances before this final broadcast, which still sees equal sizes and
				// so records the finish.
				if(loader.getFileSize() == size){
					stopDownloading();
					startdownloadMusic();
				}
				sendBroadcast(music, loader.getFileSize(), size, false);
			}
		};

		public void run() {
			try {
				// 实例化一个文件下载器
				loader = new FileDownloader(DownLoadMusicService.this
						.getApplicationContext(), music.getEncode() + music.getDecode(),
						saveDir, music.getTitle(), 1);
				// 开始下载
				loader.download(downloadProgressListener);
			} catch (Exception e) {
				e.printStackTrace();
				sendBroadcast(music, 0, 0 ,true);
			}
		}
	}
}
