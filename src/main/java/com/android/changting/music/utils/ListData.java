/*
 * Static queries on the song table. Each call opens the database by name, the same name ScanMusic
 * uses.
 */
package com.android.changting.music.utils;

import android.content.Context;

import com.android.changting.music.bean.Music;

import net.tsz.afinal.FinalDb;

import java.util.List;

/**
 * 数据库 "kymjs_music_db" 中的歌曲列表（collect：0 本地，2 已下载，3 下载队列）。返回的列表不为 null。
 */
public class ListData {

	private static FinalDb db(Context context) {
		return FinalDb.create(context, "kymjs_music_db", true);
	}

	private static List<Music> byCollect(Context context, int collect) {
		// 按 id 升序，即先存先出
		return db(context).findAllByWhere(Music.class, "collect=?", "id",
				String.valueOf(collect));
	}

	// 本地歌曲
	public static List<Music> getLocalList(Context context) {
		return byCollect(context, 0);
	}

	// 已下载
	public static List<Music> getDownloadList(Context context) {
		return byCollect(context, 2);
	}

	// 下载队列，最早加入的在前
	public static List<Music> getDownloadMnList(Context context) {
		return byCollect(context, 3);
	}

	// 删除这一条记录
	public static void delete(Context context, Music music) {
		// Removes just this row, matched by its id.
		db(context).deleteById(Music.class, music.getId());
	}

	// 删除该文件的所有记录
	public static void delete(Context context, String path) {
		// Removes every row with this path whatever its collect value, such as a song listed as
		// both local and downloaded.
		db(context).deleteByWhere(Music.class, "path=?", path);
	}
}
