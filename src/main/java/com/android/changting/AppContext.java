/*
 * Holds the process-wide static state and helpers for downloaded music. onCreate stores the
 * application instance, and getContext, and every helper that calls it, needs that to have
 * happened first. A download is recorded by addDownLoadTask and later finished by
 * updateDownloadInfo, which turns the temp file into an mp3 and saves its tags to the
 * "kymjs_music_db" database. The download folder comes from the "music_download_dir" setting, or
 * else the SD card path plus "CTMusic".
 */
package com.android.changting;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import com.android.changting.music.bean.Music;
import com.android.changting.music.utils.ListData;
import com.android.changting.music.utils.PreferenceHelper;
import com.android.changting.music.utils.Tool;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalDb;

public class AppContext extends Application {

	/**
	 * Replaced by a fresh list from ListData on every getDownloadQueue call, so the empty list
	 * here only lasts until the first call.
	 */
	private static List<Music> DownloadQueue = new ArrayList<Music>();

	public static List<Music> getDownloadQueue() {
		DownloadQueue = ListData.getDownloadMnList(getContext());
		return DownloadQueue;
	}

	/**
	 * Stays null until onCreate swaps in an empty list.
	 */
	public static List<Music> searchlist = null; // 搜索到的音乐列表

	/**
	 * A plain static flag with no synchronization; callers read and write it directly or through
	 * the accessors below.
	 */
	public static boolean downloadingmusic = false;

	public static boolean isDownloadingmusic() {
		return downloadingmusic;
	}

	public static void setDownloadingmusic(boolean downloadingmusic) {
		AppContext.downloadingmusic = downloadingmusic;
	}

	private static Application mApplication;

	public static Application getApplication() {
		return mApplication;
	}

	public static Context getContext() {
		// Throws NullPointerException if called before onCreate has set mApplication.
		return mApplication.getApplicationContext();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mApplication = this;
		searchlist = new ArrayList<Music>();
	}

	public static void addDownLoadTask(Music downtask) {
		downtask.setCollect(3); // 表示下载中的音乐
		// Opens the database on each call; the Config flag marks the download list as changed for
		// its readers.
		FinalDb db = FinalDb.create(getContext(), "kymjs_music_db", true);
		db.save(downtask);
		Config.changeDownloadMnInfo = true;
	}

	public static void removeDownLoadTask(Music downtask) {
		ListData.delete(getContext(), downtask);
		Config.changeDownloadMnInfo = true;
	}

	/**
	 * A task matches when artist and title are both equal, ignoring case; in-progress downloads
	 * are checked before finished ones.
	 */
	public static boolean isDownloadingOrDownloadded(Music downtask) {

		List<Music> downloadingdatas = ListData.getDownloadMnList(getContext());
		for (Music mn : downloadingdatas) {
			if (mn.getArtist().equalsIgnoreCase(downtask.getArtist())
					&& mn.getTitle().equalsIgnoreCase(downtask.getTitle()))
				return true;
		}

		List<Music> datas = ListData.getDownloadList(getContext());
		for (Music mn : datas) {
			if (mn.getArtist().equalsIgnoreCase(downtask.getArtist())
					&& mn.getTitle().equalsIgnoreCase(downtask.getTitle()))
				return true;
		}

		return false;
	}

	/**
	 * Looks up the fixed package name, not the caller's; returns 0 if it is not found.
	 */
	public static int getVersionCode(Context context) {
		int versionCode = 0;
		try {
			// 获取软件版本号，versionCode
			versionCode = context.getPackageManager().getPackageInfo(
					"com.android.changting", 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	public static String getApkVersion(Context context) {
		// Reads the versionName string resource through the application context.
		return AppContext.getContext().getString(R.string.versionName);
	}

	// 更新下载信息（下载完成后）
	public static boolean updateDownloadInfo(String fileName) {
		// Renames fileName.temp in the configured download folder to an mp3 and records it.
		// Returns true once recorded, false if the temp file is absent or has no title.
		Log.d("AppContext", "fileName = " + fileName);
		final FinalDb db = FinalDb.create(getContext(), "kymjs_music_db", true);
		Music music = new Music();

		// The user's chosen folder is used, falling back to the default download path.
		String downloadpath = PreferenceHelper.readString(getContext(),
				"setting", "music_download_dir", getDownloadPath());

		// 取出文件路径
		String tempfilename = downloadpath + File.separator + fileName
				+ ".temp";

		File tempfile = new File(tempfilename); // 原文件
		if (!tempfile.exists())
			return false;
		String changefilename = downloadpath + File.separator + fileName + ".mp3";
		File changeFile = new File(changefilename);// 更改后的文件名
		// If "song.mp3" exists it tries "song(1).mp3", then "song(2).mp3", until a name is free.
		int index = 1;
		while (changeFile.exists()) {
			changefilename = downloadpath + File.separator + fileName + "("
					+ index + ")" + ".mp3";
			index++;
			changeFile = new File(changefilename);
		}
		tempfile.renameTo(changeFile);
		// Tool fills the Music fields from the renamed file; a null title means no music tags were
		// found.
		Tool.getMusicInfoByPath(changefilename, music);
		if (music.getTitle() == null) { // 取不到title，表示这个文件不是音乐
			Log.e("CTLOG", "Tool.getMusicInfoByPath error!!!! can't get title");
			changeFile.delete(); // 删除非音乐文件
			return false;
		}

		// 转移下载信息 到音乐列表
		music.setCollect(0); // 默认未收藏
		// The same object is saved twice, first with collect 0 and then with collect 2.
		db.save(music);
		music.setCollect(2); // 下载音乐
		db.save(music);
		Config.changeMusicInfo = true;
		Config.changeDownloadInfo = true;
		return true;
	}

	/**
	 * Returns free space in whole MiB, or 0 when external storage is not mounted or the folder
	 * cannot be created.
	 */
	public static long getAvailaleSize() {
		long the_free_space = 0;
		String status = Environment.getExternalStorageState();
		if (status.equals(Environment.MEDIA_MOUNTED)) {
			String dir_music = PreferenceHelper.readString(getContext(),
					"setting", "music_download_dir", getDownloadPath());

			String str = dir_music + File.separator;
			File f = new File(str);
			if (!f.exists()) {
				// mkdir creates only the last folder level, so if a parent is missing the exists
				// check below fails and 0 is returned.
				f.mkdir();
			}
			if (f.exists()) {
				// Integer division by 1048576, so 5,000,000,000 free bytes gives 4768.
				the_free_space = (f.getFreeSpace()) / (1024 * 1024);
			}
		}
		return the_free_space;
	}

	// 获取SD卡路径（以/结尾的路径）
	public static String getSDpath() {
		String sdpath;
		boolean isExit = Environment.getExternalStorageState()
				.equals(Environment.MEDIA_MOUNTED);
		if (isExit) {
			sdpath = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
		} else {
			// With no mounted card the default download path becomes "/CTMusic".
			sdpath = "/";
		}
		// The trailing slash lets getDownloadPath append "CTMusic" directly.
		if (!sdpath.endsWith("/"))
			sdpath += "/";
		return sdpath;
	}

	// 获取默认的下载路径，比如：mnt/sdcard/CTMusic
	public static String getDownloadPath() {
		return getSDpath() + "CTMusic";
	}
}
