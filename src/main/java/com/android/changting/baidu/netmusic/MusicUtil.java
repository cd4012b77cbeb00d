/*
 * Talks to the online music server by HTTP GET. getMusicByListId turns a category's JSON array
 * into song/singer maps. downUrlInfo fills a Music with its play address, size, duration and lyric
 * id, then calls back. Both go through get, which blocks on the network, so they must run off the
 * main thread.
 */
package com.android.changting.baidu.netmusic;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.util.Log;

import com.android.changting.music.bean.Music;
import com.android.changting.music.utils.DownFinishMusicInfoInterface;

/**
 * 在线音乐服务器的访问(分类歌单、歌曲信息),须在子线程调用
 */
public class MusicUtil {

	private static final String TAG = "MusicUtil";
	public static final String BASE_URL = "http://music.baidu.com/";
	private static final int TIMEOUT = 10 * 1000;

	/**
	 * 取一个分类的歌单
	 * 
	 * @param listId
	 *            分类id
	 * @return 每首歌一个 Map(键 "song"、"singer");连不上服务器时返回 null
	 */
	public static List<Map<String, String>> getMusicByListId(String listId) {
		try {
			// The id is URL-encoded so spaces and non-ASCII text survive. A non-200 answer comes
			// back as null and is passed straight on.
			String json = get(BASE_URL + "list?id=" + URLEncoder.encode(listId, "utf-8"));
			if (json == null)
				return null;
			// Any item missing song or singer throws JSONException, so one bad item makes the
			// whole call return null rather than a shorter list.
			JSONArray array = new JSONArray(json);
			List<Map<String, String>> list = new ArrayList<Map<String, String>>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = array.getJSONObject(i);
				Map<String, String> map = new HashMap<String, String>();
				map.put("song", item.getString("song"));
				map.put("singer", item.getString("singer"));
				list.add(map);
			}
			return list;
		} catch (IOException e) {
			Log.d(TAG, "getMusicByListId failed: " + e);
		} catch (JSONException e) {
			Log.d(TAG, "getMusicByListId bad answer: " + e);
		}
		return null;
	}

	/**
	 * 按歌名和歌手查歌曲信息,填入 encode/decode(播放地址的两段)、size、duration、lrcId, 最后总会调用
	 * callback.DownFinishMusicInfoDo(music, mode);没取到信息时 size 为 null
	 */
	public static void downUrlInfo(Music music, DownFinishMusicInfoInterface callback, int mode) {
		// Cleared first so that every failure path leaves size null, which callers read as no
		// result.
		music.setSize(null);
		try {
			String json = get(BASE_URL + "song?title="
					+ URLEncoder.encode(music.getTitle(), "utf-8") + "&artist="
					+ URLEncoder.encode(music.getArtist(), "utf-8"));
			if (json != null) {
				JSONObject obj = new JSONObject(json);
				String url = obj.getString("url");
				// Splits after the last slash: for a/b/c.mp3, encode gets a/b/ and decode gets
				// c.mp3. With no slash, -1 + 1 = 0 puts the whole url in decode.
				int split = url.lastIndexOf('/') + 1;
				music.setEncode(url.substring(0, split));
				music.setDecode(url.substring(split));
				music.setDuration(obj.getLong("duration"));
				music.setLrcId(obj.optString("lrcId", ""));
				// Set last, so a non-null size means every earlier field was read. A missing
				// duration throws before this line, though encode and decode may already be
				// changed.
				music.setSize(String.valueOf(obj.getLong("size")));
			}
		} catch (IOException e) {
			Log.d(TAG, "downUrlInfo failed: " + e);
		} catch (JSONException e) {
			Log.d(TAG, "downUrlInfo bad answer: " + e);
		}
		callback.DownFinishMusicInfoDo(music, mode);
	}

	/**
	 * GET 一个地址,返回 UTF-8 文本;非 200 时返回 null
	 */
	public static String get(String address) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1)
				out.write(buf, 0, n);
			in.close();
			// The body is buffered whole before decoding, so multi-byte UTF-8 characters split
			// across reads still decode correctly.
			return out.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}
}
