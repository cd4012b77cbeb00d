/*
 * Sends a UTF-8 text POST and reads the whole reply as UTF-8; every failure turns into null.
 */
package com.android.changting.ui;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 简单的 HTTP/HTTPS POST 工具（HTTPS 使用系统默认的证书设置）。
 */
public class HttpConnectHelper {

	/** 把 body 以文本 POST 到 url，返回响应文本；失败返回 null */
	public static String doPost(String url, String body) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(5 * 1000);
			conn.setReadTimeout(10 * 1000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
			// A null body is sent as empty.
			byte[] data = (body == null ? "" : body).getBytes("UTF-8");
			// Sets Content-Length from the byte count, and must be called before getOutputStream.
			conn.setFixedLengthStreamingMode(data.length);
			OutputStream out = conn.getOutputStream();
			out.write(data);
			out.close();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			while ((len = in.read(buffer)) != -1) {
				bos.write(buffer, 0, len);
			}
			in.close();
			return bos.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			// conn stays null when the URL fails to parse.
			if (conn != null)
				conn.disconnect();
		}
	}
}
