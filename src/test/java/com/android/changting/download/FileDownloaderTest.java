/*
 * Exercises FileDownloader over real HTTP. A full download from MusicServer reports the final size
 * only once the temp file is complete. An HTTP error status throws IOException. exit() during a
 * blocked read ends the download without an exception. stalledSong is a one-shot local server,
 * also used by DownloadManagerActivityTest, that holds a download half done.
 */
package com.android.changting.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import server.MusicServer;

public class FileDownloaderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** 一首 2 MB 的歌：送出 1 MB 后每秒只滴一个字节；release 后断开连接（RST） */
	public static String stalledSong(CountDownLatch release) throws IOException {
		// Port 0 picks a free port, and the backlog is 1 because only one connection is ever
		// served.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(() -> {
			try (ServerSocket ss = server; Socket s = ss.accept()) {
				// Reads and discards the request once, because the response is the same whatever
				// is asked.
				s.getInputStream().read(new byte[4096]);
				OutputStream out = s.getOutputStream();
				// 2 << 20 is 2097152 bytes, twice the 1048576 written next, so the client always
				// waits for more.
				out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + (2 << 20) + "\r\n\r\n").getBytes());
				out.write(new byte[1 << 20]);
				// One byte a second keeps the connection alive without ever completing the body,
				// until release counts down.
				while (!release.await(1, TimeUnit.SECONDS))
					out.write(0);
				// A linger time of 0 makes the close send RST instead of FIN, so the client sees a
				// reset rather than a clean end of stream.
				s.setSoLinger(true, 0);
			} catch (Exception e) {
			}
		});
		// A daemon thread stuck in accept or write cannot keep the JVM alive.
		t.setDaemon(true);
		t.start();
		return "http://127.0.0.1:" + server.getLocalPort() + "/slow.mp3";
	}

	@Test
	public void reportsTheFullSizeOnceTheFileIsCompleteAndThrowsOnHttpErrors() throws Exception {
		MusicServer.start();
		MusicServer.Song song = MusicServer.songs("510").get(0);
		File dir = tmp.newFolder();
		FileDownloader loader = new FileDownloader(null, song.url(), dir, "a", 1);
		List<Long> doneLengths = new ArrayList<Long>();
		// Records the temp file's length only on a callback whose size equals the full file size.
		loader.download(size -> {
			if (size == loader.getFileSize())
				doneLengths.add(new File(dir, "a.temp").length());
		});
		byte[] expected = Files.readAllBytes(MusicServer.file(song).toPath());
		assertEquals(expected.length, loader.getFileSize());
		// Exactly one entry equal to the full length means the full size was reported once, with
		// every byte already on disk.
		assertEquals(List.of((long) expected.length), doneLengths);
		assertArrayEquals(expected, Files.readAllBytes(new File(dir, "a.temp").toPath()));
		try {
			// 999 is a file the server does not have, so the error status must surface as
			// IOException.
			new FileDownloader(null, MusicServer.BASE + "file/999.mp3", dir, "b", 1).download(size -> {
			});
			fail();
		} catch (IOException e) {
		}
	}

	@Test
	public void exitEndsQuietlyEvenWhenTheConnectionThenBreaks() throws Exception {
		CountDownLatch release = new CountDownLatch(1);
		FileDownloader loader = new FileDownloader(null, stalledSong(release), tmp.newFolder(), "s", 1);
		CountDownLatch halfway = new CountDownLatch(1);
		Throwable[] thrown = new Throwable[1];
		Thread t = new Thread(() -> {
			try {
				loader.download(size -> {
					// 1 << 20 is the 1 MB that stalledSong sends before it stalls.
					if (size >= 1 << 20)
						halfway.countDown();
				});
			} catch (Throwable e) {
				thrown[0] = e;
			}
		});
		t.start();
		halfway.await(10, TimeUnit.SECONDS);
		// exit() 时下载线程正阻塞在读连接上
		while (!Arrays.stream(t.getStackTrace()).anyMatch(f -> f.getMethodName().equals("park")
				&& f.getClassName().endsWith("NioSocketImpl")))
			Thread.sleep(10);
		loader.exit();
		// Releasing after exit() makes the server reset the connection, which is the break that
		// must not surface as an error.
		release.countDown();
		t.join(10000);
		// thrown stays null when download returns normally after exit().
		assertNull(thrown[0]);
	}
}
