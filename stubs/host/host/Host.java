/*
 * Host stand-in: the part of a device that Robolectric lacks, for the start and the tests. It starts
 * the stand-in servers, registers the media store provider, gives MediaPlayer media info for every
 * source, creates the app's services when they are bound or started, and lets the clock run.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.android.changting.music.service.DownLoadMusicService;
import com.android.changting.music.service.DownMusicLrc;
import com.android.changting.music.service.PlayerService;
import com.android.changting.music.service.ScanMusic;
import com.android.changting.music.utils.ListData;
import com.android.changting.music.utils.Player;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import server.MusicServer;
import server.UpdateServer;

public final class Host {
	/** Length every media source reports, as a device's decoder would read it. */
	public static final int DURATION_MS = 30000;

	private static final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
	private static int startId = 0;

	private Host() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public static void install() {
		MusicServer.start();
		UpdateServer.start();
		services.clear();
		// a device with its SD card in
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// frames follow the clock, as on a device, instead of running back to back
		ShadowChoreographer.setPaused(true);
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(DURATION_MS, 0));
		for (Class<? extends Service> cls : java.util.List.of(PlayerService.class, DownLoadMusicService.class, DownMusicLrc.class)) {
			Intent intent = new Intent(app(), cls);
			Service service = service(cls, intent);
			shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent,
					new ComponentName(app(), cls), service.onBind(intent));
		}
	}

	/** Puts an MP3 on external storage and its row in the media store, as a device's scanner would. */
	public static File addSong(String title, String artist, int seconds) {
		File file = new File(Environment.getExternalStorageDirectory(), "Music/" + title + ".mp3");
		file.getParentFile().mkdirs();
		try {
			server.Mp3Maker.write(file, title, artist, seconds);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		values.put(MediaStore.MediaColumns.TITLE, title);
		values.put(MediaStore.Audio.AudioColumns.ARTIST, artist);
		values.put(MediaStore.Audio.AudioColumns.DURATION, seconds * 1000L);
		values.put(MediaStore.MediaColumns.SIZE, file.length());
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, 1);
		app().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		return file;
	}

	/** Runs the app's scan (ScanMusic) until it stores count songs, and hands them to the player, which a device builds after that scan. */
	public static void scan(int count) {
		app().startService(new Intent(app(), ScanMusic.class));
		idleUntil(() -> ListData.getLocalList(app()).size() == count, 10000);
		Player.getPlayer().setMUSICTYPE(Player.MUSIC_TYPE.LOCAL);
	}

	@SuppressWarnings("unchecked")
	private static Service service(Class<?> cls, Intent intent) {
		Service service = services.get(cls);
		if (service == null) {
			service = Robolectric.buildService((Class<? extends Service>) cls, intent).create().get();
			services.put(cls, service);
		}
		return service;
	}

	/** Runs the services the app has started since the last call, as Android would. */
	public static void runServices() {
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			try {
				service(Class.forName(intent.getComponent().getClassName()), intent).onStartCommand(intent, 0, ++startId);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Lets the app run (its services, main looper and background threads) until cond holds. */
	public static void idleUntil(BooleanSupplier cond, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			runServices();
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for the app");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Moves the clock on by ms in small steps, running services and background work between. */
	public static void idleFor(long ms) {
		for (long done = 0; done < ms; done += 100) {
			runServices();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		runServices();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
