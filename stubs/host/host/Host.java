/*
 * Host stand-in: the part of a device that Robolectric lacks, for the start and the tests. It starts
 * the stand-in servers, registers the media store provider, gives MediaPlayer each source's own
 * length, creates the app's services the first time they are bound or started, and lets the clock run.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.android.changting.music.service.ScanMusic;
import com.android.changting.music.utils.ListData;
import com.android.changting.music.utils.Player;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.jaudiotagger.audio.AudioFileIO;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import server.MusicServer;
import server.UpdateServer;

public final class Host {
	private static final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
	/**
	 * One counter for every service, whereas Android numbers each service's start requests
	 * separately from 1.
	 */
	private static int startId = 0;

	private Host() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public static void install() {
		MusicServer.start();
		UpdateServer.start();
		// Drops the instances without calling onDestroy, which Android calls before a service goes
		// away.
		services.clear();
		// a device with its SD card in
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// frames follow the clock, as on a device, instead of running back to back
		ShadowChoreographer.setPaused(true);
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		ShadowMediaPlayer.setMediaInfoProvider(Host::mediaInfo);
		// as on Android, unbinding tells the connection nothing
		shadowOf(app()).setUnbindServiceCallsOnServiceDisconnected(false);
	}

	/** What a device's decoder reads from a source: a file's own length, or that of the file the music server serves there. */
	private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource dataSource) {
		String source = ReflectionHelpers.getField(dataSource, "dataSource");
		File file = source.startsWith(MusicServer.BASE) ? MusicServer.file(source) : new File(source);
		try {
			return new ShadowMediaPlayer.MediaInfo(
					(int) Math.round(AudioFileIO.read(file).getAudioHeader().getPreciseTrackLength() * 1000), 0);
		} catch (Exception e) {
			return null; // no media there: setDataSource fails, as on a device
		}
	}

	/** Called at each bind (BindServiceShadow): makes the service on the first, and hands its binder on. */
	static void bind(Intent intent) {
		shadowOf(app()).setComponentNameAndServiceForBindService(intent.getComponent(), service(intent).onBind(intent));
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

	/** The service the intent names, created the first time it is asked for. */
	@SuppressWarnings("unchecked")
	private static Service service(Intent intent) {
		Class<?> cls;
		try {
			cls = Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		Service service = services.get(cls);
		if (service == null) {
			service = Robolectric.buildService((Class<? extends Service>) cls, intent).create().get();
			// Kept for good: unlike Android, the service is not destroyed once it is unbound and
			// stopped, so later binds and starts reuse this same instance.
			services.put(cls, service);
		}
		return service;
	}

	/** Runs the services the app has started since the last call, as Android would. */
	public static void runServices() {
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			service(intent).onStartCommand(intent, 0, ++startId);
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

	/** As idleUntil, but the clock moves on 100 ms before each check, so timers, frames and broadcasts due by then run. */
	public static void runUntil(BooleanSupplier cond, long timeoutMs) {
		idleUntil(() -> {
			idleFor(100);
			return cond.getAsBoolean();
		}, timeoutMs);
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
