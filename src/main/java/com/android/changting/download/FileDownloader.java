/*
 * Downloads one URL in a single pass to a .temp file and reports progress to a listener; another
 * thread can stop it through exit(). download() reads Content-Length into fileSize and streams the
 * body in 8 KB blocks. It reports the full size only after both streams are closed, so the file is
 * complete when that call arrives.
 */
package com.android.changting.download;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 文件下载器：把 url 下载到 saveDir/fileName.temp（下载完成后由 AppContext.updateDownloadInfo 改名）。
 * 调用方只用一个线程，所以这里整个文件一次取完，不保存断点。
 */
public class FileDownloader {
	private Context context;
	private String downloadUrl;
	private File saveFile;
	private int fileSize = 0;
	/**
	 * Volatile because exit() is called from another thread while download() loops. The loop
	 * checks it before each read.
	 */
	private volatile boolean exit = false;

	public FileDownloader(Context context, String downloadUrl, File saveDir,
			String fileName, int threadNum) {
		this.context = context;
		this.downloadUrl = downloadUrl;
		if (!saveDir.exists())
			saveDir.mkdirs();
		this.saveFile = new File(saveDir, fileName + ".temp");
	}

	/** 服务器给出的文件长度 */
	public int getFileSize() {
		return fileSize;
	}

	/** 停止正在进行的下载 */
	public void exit() {
		exit = true;
	}

	/**
	 * 开始下载，数据到达时回调已下载的长度；最后一次回调的值等于 getFileSize()（此时文件已关闭）。
	 * exit() 之后安静地返回，不再回调；失败时抛出异常。
	 */
	public void download(DownloadProgressListener listener) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(downloadUrl)
				.openConnection();
		conn.setConnectTimeout(5 * 1000);
		conn.setReadTimeout(10 * 1000);
		try {
			conn.connect();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("server response code "
						+ conn.getResponseCode());
			// getContentLength gives -1 when the header is absent or the length is beyond int
			// range, and the next check rejects that.
			fileSize = conn.getContentLength();
			if (fileSize <= 0)
				throw new IOException("unknown file size");

			int downloadSize = 0;
			InputStream in = conn.getInputStream();
			FileOutputStream out = new FileOutputStream(saveFile);
			try {
				byte[] buffer = new byte[8 * 1024];
				int len;
				while (!exit && (len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
					downloadSize += len;
					// Only sizes below fileSize are reported here, keeping the equal value for the
					// final call. With 20000 bytes, 8192 and 16384 are reported in the loop, and
					// 20000 only after close.
					if (downloadSize < fileSize)
						listener.onDownloadSize(downloadSize);
				}
			} catch (IOException e) {
				// 已经 exit() 的下载，连接随后断开不算失败
				if (!exit)
					throw e;
			} finally {
				out.close();
				in.close();
			}
			if (exit)
				return;
			// Short and over-long bodies both fail, for example 19000/20000.
			if (downloadSize != fileSize)
				throw new IOException("file incomplete: " + downloadSize + "/"
						+ fileSize);
			// 文件关闭后再通知完成，以便改名
			listener.onDownloadSize(downloadSize);
		} finally {
			conn.disconnect();
		}
	}
}
