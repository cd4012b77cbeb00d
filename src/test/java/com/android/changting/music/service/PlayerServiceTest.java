/*
 * Drives PlayerService the way the notification and system events do. Each button press is a
 * startService intent carrying MSG_TYPE, and the test then waits on the Player singleton's state
 * and title. setUp destroys the leftover player before Host.install and scans two 30-second songs,
 * so every test starts stopped on the first song. The tests also cover the notification title,
 * unplug and headset broadcasts, call state and audio focus. The last test checks that
 * MainActivity's call listener is removed when it is destroyed.
 */
package com.android.changting.music.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.changting.MainActivity;
import com.android.changting.R;
import com.android.changting.music.utils.Player;

import host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {

	/**
	 * Player.getPlayer hands every test the same instance, hence the destroy in setUp.
	 */
	private final Player player = Player.getPlayer();

	@Before
	public void setUp() {
		player.destroy();
		Host.install();
		Host.addSong("晴天", "周杰伦", 30);
		Host.addSong("Yesterday", "The Beatles", 30);
		Host.scan(2);
	}

	private void waitState(int playing, String title) {
		// Waits on both state and title, since a matching state alone could still belong to the
		// previous song.
		Host.runUntil(() -> player.getPlaying() == playing && title.equals(player.getMusic().getTitle()), 10000);
	}

	private static void button(int msg) {
		// Builds the same intent the notification buttons would send, so the service's command
		// handling is what runs.
		Host.app().startService(new Intent(Host.app(), PlayerService.class).putExtra(PlayerService.MSG_TYPE, msg));
	}

	private static String notificationTitle() {
		NotificationManager nm = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
		// Reads the notification posted with id 110 and inflates its RemoteViews into a throwaway
		// parent to read the title text.
		Notification n = shadowOf(nm).getNotification(110);
		View v = n.contentView.apply(Host.app(), new FrameLayout(Host.app()));
		return ((TextView) v.findViewById(R.id.bottom_tv_title)).getText().toString();
	}

	@Test
	public void notificationButtonsControlPlayback() {
		// The play button toggles: the first press plays, the second pauses and the third resumes.
		button(PlayerService.MSG_PLAY_SONG);
		waitState(2, "晴天");
		Host.idleUntil(() -> "晴天".equals(notificationTitle()), 5000);
		button(PlayerService.MSG_PLAY_SONG);
		waitState(1, "晴天");
		button(PlayerService.MSG_PLAY_SONG);
		waitState(2, "晴天");
		button(PlayerService.MSG_NEXT_SONG);
		waitState(2, "Yesterday");
		Host.idleUntil(() -> "Yesterday".equals(notificationTitle()), 5000);
		button(PlayerService.MSG_PRE_SONG);
		waitState(2, "晴天");
	}

	@Test
	public void unplugCallAndFocusLossPause() {
		button(PlayerService.MSG_PLAY_SONG);
		waitState(2, "晴天");
		// 拔耳机
		Host.app().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		waitState(1, "晴天");
		button(PlayerService.MSG_PLAY_SONG);
		waitState(2, "晴天");
		// Headset plug state 0 pauses; state 1 must not resume on its own.
		Host.app().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
		waitState(1, "晴天");
		Host.app().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		// 500 ms of idling gives any unwanted resume time to happen before the assertion.
		Host.idleFor(500);
		assertEquals(1, player.getPlaying());

		// 来电暂停，挂断后继续；用户自己暂停的不因挂断而继续
		TelephonyManager tm = (TelephonyManager) Host.app().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
		// A song the user paused before the call stays paused after hang-up.
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
		Host.idleFor(500);
		assertEquals(1, player.getPlaying());
		button(PlayerService.MSG_PLAY_SONG);
		waitState(2, "晴天");
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
		waitState(1, "晴天");
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
		waitState(2, "晴天");

		// 暂时失去焦点暂停，重获继续；彻底失去则停止
		AudioManager am = (AudioManager) Host.app().getSystemService(Context.AUDIO_SERVICE);
		// Takes the listener from the most recent focus request the service made.
		AudioManager.OnAudioFocusChangeListener focus = shadowOf(am).getLastAudioFocusRequest().listener;
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		waitState(1, "晴天");
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		waitState(2, "晴天");
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		// A permanent loss stops the player, so getPlaying drops to 0 rather than 1.
		Host.idleUntil(() -> player.getPlaying() == 0, 5000);
	}

	@Test
	public void closingTheMainScreenStopsListeningForCalls() {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		Host.idleFor(200);
		TelephonyManager tm = (TelephonyManager) Host.app().getSystemService(Context.TELEPHONY_SERVICE);
		// The listener is registered while MainActivity lives, and destroy must unregister it.
		assertEquals(PhoneStateListener.LISTEN_CALL_STATE, shadowOf(tm).getEventFlags());
		main.destroy();
		assertEquals(PhoneStateListener.LISTEN_NONE, shadowOf(tm).getEventFlags());
	}
}
