/*
 * The start: runs the app as Android would launch it, on Robolectric as the host. It does the host's
 * part (Host), puts a few songs on the device, launches AppStart, lets the clock run until
 * MainActivity shows, and prints the screen's visible texts (and a PNG where native graphics work).
 * Run with: mvn -q test -Dtest=Launcher
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.changting.AppStart;
import com.android.changting.MainActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	@Test
	public void start() {
		Host.install();
		Host.addSong("晴天", "周杰伦", 30);
		Host.addSong("Yesterday", "The Beatles", 30);
		Host.addSong("月亮代表我的心", "邓丽君", 30);
		Robolectric.buildActivity(AppStart.class).setup();
		Intent[] main = new Intent[1];
		Host.idleUntil(() -> {
			shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
			Intent next = shadowOf(Host.app()).getNextStartedActivity();
			if (next != null && MainActivity.class.getName().equals(next.getComponent().getClassName()))
				main[0] = next;
			return main[0] != null;
		}, 60000);
		// Android creates MainActivity from the started intent itself; Robolectric only records
		// that intent, so the activity is built here from main[0].
		Activity activity = Robolectric.buildActivity(MainActivity.class, main[0]).setup().get();
		Host.idleFor(1000);
		View root = activity.getWindow().getDecorView();
		System.out.println("== " + activity.getClass().getSimpleName() + " ==");
		print(root);
		try {
			Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bmp));
			try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
				bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("screenshot: target/main-screen.png");
		} catch (Throwable e) {
			System.out.println("no screenshot on this machine: " + e);
		}
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(((TextView) view).getText());
		else if (view.getContentDescription() != null)
			System.out.println("[" + view.getContentDescription() + "]");
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
