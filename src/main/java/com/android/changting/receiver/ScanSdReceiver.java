/*
 * Starts ScanMusic whenever the system media scanner finishes, so the local song list follows the
 * media store.
 */
package com.android.changting.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.android.changting.music.service.ScanMusic;

/**
 * 系统媒体扫描结束后启动 ScanMusic（Android 4.3 及以下由 Tool.scanSdCard 注册）。
 */
public class ScanSdReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Any other action is ignored.
		if (Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(intent.getAction())) {
			Intent it = new Intent();
			it.setClass(context, ScanMusic.class);
			context.startService(it);
		}
	}
}
