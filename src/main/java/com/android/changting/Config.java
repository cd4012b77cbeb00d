/*
 * Static flags set to true when a song table changes, as ScanMusic does after a rescan.
 */
package com.android.changting;

/**
 * 列表变化标志：本地、已下载、下载队列改变时置为 true，持有列表者据此重新读取。
 */
public class Config {
	public static boolean changeMusicInfo = false; // 本地音乐列表已变
	public static boolean changeDownloadInfo = false; // 已下载列表已变
	public static boolean changeDownloadMnInfo = false; // 下载队列已变
}
