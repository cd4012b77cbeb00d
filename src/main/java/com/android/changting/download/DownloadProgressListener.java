/*
 * Callback interface reporting how much of a file has been downloaded so far.
 */
package com.android.changting.download;

public interface DownloadProgressListener {
	public void onDownloadSize(int size);
}
