/*
 * Checks MainActivity's double-back exit. A first back press only shows a toast, and a second
 * press more than 1.5 s later just shows it again. A press within 1.5 s finishes the activity and
 * calls System.exit(0). A temporary SecurityManager turns that exit into an exception instead of
 * ending the JVM.
 */
package com.android.changting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.view.KeyEvent;

import host.Host;

import java.security.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityBackTest {

	/**
	 * Sends a full down and up pair, as a real key press would.
	 */
	private static void back(MainActivity main) {
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	@SuppressWarnings("removal")
	public void backTwiceWithinOneAndAHalfSecondsExits() throws InterruptedException {
		Host.install();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Host.idleFor(200);
		back(main);
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		// 间隔超过 1.5 秒：仍只是提示（应用按墙上时钟计时）
		Thread.sleep(1600);
		ShadowToast.reset();
		back(main);
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());

		// 1.5 秒内再按：退出进程（System.exit 在测试 JVM 里被拦下）
		SecurityManager old = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			back(main);
			fail("no exit");
		} catch (SecurityException e) {
			// The message carries the exit status, so "exit 0" shows the app asked for a normal
			// exit.
			assertEquals("exit 0", e.getMessage());
		} finally {
			// Restored in finally so that later tests in the same JVM are not blocked from
			// exiting.
			System.setSecurityManager(old);
		}
		// The activity was already finishing when the exception cut back() short at System.exit.
		assertTrue(main.isFinishing());
	}
}
