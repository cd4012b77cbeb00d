/*
 * Stand-in for the online music server the app calls at http://music.baidu.com/ (the hosts file stubs/hosts maps
 * that name to 127.0.0.2). Our own small catalogue and API, not modelled on any real service:
 *   GET /list?id=CATEGORY            -> JSON array [{"song":..,"singer":..}, ..] (unknown id: [])
 *   GET /song?title=T&artist=A       -> JSON {"url":"http://music.baidu.com/file/N.mp3","size":BYTES,
 *                                       "duration":MS,"lrcId":ID or ""}; 404 when not in the catalogue
 *   GET /file/N.mp3                  -> the MP3 (silent frames + ID3v2 title/artist, made by Mp3Maker), with
 *                                       Content-Length; honours "Range: bytes=a-" / "bytes=a-b" (206)
 *   GET /lrc/ID                      -> the lyric as LRC text (UTF-8); 404 when unknown
 *   GET /search?key=..               -> a small HTML page of catalogue matches (OnLineMusicActivity's page)
 */
package server;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class MusicServer {

	public static final String HOST = "127.0.0.2";
	public static final int PORT = 80;
	public static final String BASE = "http://music.baidu.com/";
	// The running server is kept in the system properties, so classes loaded again by another
	// Robolectric sandbox see the same server instead of binding the port a second time.
	private static final String KEY = "server.MusicServer.instance";

	/** One catalogue entry. lrcId and lyric are null for songs without a lyric. */
	public static final class Song {
		public final int number;
		public final String category, title, singer, lrcId;
		public final int seconds;

		Song(int number, String category, String title, String singer, int seconds, boolean hasLyric) {
			this.number = number;
			this.category = category;
			this.title = title;
			this.singer = singer;
			this.seconds = seconds;
			this.lrcId = hasLyric ? String.valueOf(9000 + number) : null;
		}

		public long durationMs() {
			return seconds * 1000L;
		}

		/** Address of the MP3 on the server, as /song returns it. */
		public String url() {
			return BASE + "file/" + number + ".mp3";
		}

		/** LRC text (lines "[mm:ss.xx]text"), null without a lyric. */
		public String lyric() {
			if (lrcId == null)
				return null;
			StringBuilder sb = new StringBuilder();
			for (int t = 0, i = 1; t < seconds; t += 5, i++)
				sb.append(String.format("[%02d:%02d.00]%s 第%d句\n", t / 60, t % 60, title, i));
			return sb.toString();
		}
	}

	private static final String[] CATEGORIES = { "510", "500", "402", "403", "502", "503", "513", "512" };
	private static final String[][] NAMES = {
			{ "晨光小路", "林一" }, { "海边的风", "周小禾" }, { "Paper Boats", "The Lanterns" },
			{ "夜行列车", "陈默" }, { "Blue Hour", "Mira Stone" }, { "山间来信", "林一" },
			{ "雨后", "苏晴" }, { "Northern Lights", "Kai Berg" }, { "旧唱片", "周小禾" },
			{ "City Pulse", "DJ Orbit" }, { "远方的灯", "陈默" }, { "Slow Dance", "Mira Stone" },
			{ "青石板", "苏晴" }, { "Run Free", "The Lanterns" }, { "月光下", "王一帆" },
			{ "Echoes", "Kai Berg" }, { "小城故事会", "王一帆" }, { "Golden Days", "DJ Orbit" },
			{ "春天的信", "林一" }, { "Ocean Eyes Blue", "Mira Stone" }, { "风筝", "周小禾" },
			{ "Midnight Drive", "The Lanterns" }, { "归途", "陈默" }, { "Sunny Side", "Kai Berg" } };
	private static final List<Song> CATALOGUE = new ArrayList<Song>();
	static {
		// Three songs a category; every third song has no lyric.
		for (int i = 0; i < NAMES.length; i++)
			CATALOGUE.add(new Song(i + 1, CATEGORIES[i / 3], NAMES[i][0], NAMES[i][1], 20 + (i % 4) * 5, i % 3 != 2));
	}

	private static File dir;

	/** The songs of one category id (empty for an unknown id). */
	public static List<Song> songs(String categoryId) {
		List<Song> list = new ArrayList<Song>();
		for (Song s : CATALOGUE)
			if (s.category.equals(categoryId))
				list.add(s);
		return list;
	}

	/** The catalogue entry with this title and singer, or null. */
	public static Song find(String title, String singer) {
		for (Song s : CATALOGUE)
			if (s.title.equals(title) && s.singer.equals(singer))
				return s;
		return null;
	}

	public static synchronized void start() {
		if (System.getProperties().get(KEY) != null)
			return;
		try {
			HttpServer server = HttpServer.create(new InetSocketAddress(HOST, PORT), 0);
			server.createContext("/", MusicServer::handle);
			server.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "music-server");
				t.setDaemon(true);
				return t;
			}));
			server.start();
			System.getProperties().put(KEY, server);
		} catch (IOException e) {
			throw new RuntimeException("music server cannot bind " + HOST + ":" + PORT, e);
		}
	}

	public static synchronized void stop() {
		Object server = System.getProperties().remove(KEY);
		if (server != null)
			((HttpServer) server).stop(0);
	}

	/** The MP3 of a song, made on first use (size and length are what the server reports). */
	public static synchronized File file(Song s) {
		try {
			if (dir == null)
				dir = Files.createTempDirectory("musicserver").toFile();
			dir.deleteOnExit();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		File f = new File(dir, s.number + ".mp3");
		if (!f.exists()) {
			Mp3Maker.write(f, s.title, s.singer, s.seconds);
			f.deleteOnExit();
		}
		return f;
	}

	/** The MP3 the server serves at this address (a song's url()), or null. */
	public static File file(String url) {
		Song s = url.startsWith(BASE + "file/") ? byNumber(url.substring(BASE.length() + 5).replace(".mp3", "")) : null;
		return s == null ? null : file(s);
	}

	private static void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String query = ex.getRequestURI().getRawQuery();
			if (path.equals("/list")) {
				StringBuilder sb = new StringBuilder("[");
				for (Song s : songs(param(query, "id"))) {
					if (sb.length() > 1)
						sb.append(',');
					sb.append("{\"song\":").append(quote(s.title)).append(",\"singer\":").append(quote(s.singer)).append('}');
				}
				send(ex, 200, "application/json; charset=utf-8", sb.append(']').toString());
			} else if (path.equals("/song")) {
				Song s = find(param(query, "title"), param(query, "artist"));
				if (s == null) {
					send(ex, 404, "application/json; charset=utf-8", "{}");
					return;
				}
				send(ex, 200, "application/json; charset=utf-8", "{\"url\":" + quote(s.url()) + ",\"size\":"
						+ file(s).length() + ",\"duration\":" + s.durationMs() + ",\"lrcId\":"
						+ quote(s.lrcId == null ? "" : s.lrcId) + "}");
			} else if (path.startsWith("/file/") && path.endsWith(".mp3")) {
				Song s = byNumber(path.substring(6, path.length() - 4));
				if (s == null)
					send(ex, 404, "text/plain", "not found");
				else
					sendFile(ex, file(s));
			} else if (path.startsWith("/lrc/")) {
				String id = path.substring(5);
				Song s = null;
				for (Song c : CATALOGUE)
					if (id.equals(c.lrcId))
						s = c;
				if (s == null)
					send(ex, 404, "text/plain", "not found");
				else
					send(ex, 200, "text/plain; charset=utf-8", s.lyric());
			} else if (path.equals("/search")) {
				String key = param(query, "key");
				StringBuilder sb = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body><ul>");
				for (Song s : CATALOGUE)
					if (key != null && (key.contains(s.title) || s.title.contains(key)))
						sb.append("<li>").append(s.title).append(" - ").append(s.singer).append("</li>");
				send(ex, 200, "text/html; charset=utf-8", sb.append("</ul></body></html>").toString());
			} else {
				send(ex, 404, "text/plain", "not found");
			}
		} finally {
			ex.close();
		}
	}

	private static Song byNumber(String n) {
		for (Song s : CATALOGUE)
			if (String.valueOf(s.number).equals(n))
				return s;
		return null;
	}

	private static String param(String query, String name) {
		if (query == null)
			return null;
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0 && pair.substring(0, eq).equals(name))
				return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
		}
		return null;
	}

	private static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		boolean head = "HEAD".equals(ex.getRequestMethod());
		ex.sendResponseHeaders(code, head ? -1 : bytes.length);
		if (!head)
			ex.getResponseBody().write(bytes);
	}

	private static void sendFile(HttpExchange ex, File f) throws IOException {
		long total = f.length(), from = 0, to = total - 1;
		String range = ex.getRequestHeaders().getFirst("Range");
		int code = 200;
		// Only a single "bytes=a-" or "bytes=a-b" range is read; HTTP also allows suffix ranges
		// such as "bytes=-n" and lists of ranges, which this server does not serve.
		if (range != null && range.startsWith("bytes=")) {
			String[] r = range.substring(6).split("-", 2);
			from = Long.parseLong(r[0].trim());
			if (r.length > 1 && !r[1].trim().isEmpty())
				to = Math.min(Long.parseLong(r[1].trim()), total - 1);
			code = 206;
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + total);
		}
		long length = to - from + 1;
		ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		if ("HEAD".equals(ex.getRequestMethod())) {
			ex.getResponseHeaders().set("Content-Length", String.valueOf(length));
			ex.sendResponseHeaders(code, -1);
			return;
		}
		ex.sendResponseHeaders(code, length);
		try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
			in.seek(from);
			OutputStream out = ex.getResponseBody();
			byte[] buf = new byte[8192];
			while (length > 0) {
				int n = in.read(buf, 0, (int) Math.min(buf.length, length));
				if (n < 0)
					break;
				out.write(buf, 0, n);
				length -= n;
			}
		}
	}
}
