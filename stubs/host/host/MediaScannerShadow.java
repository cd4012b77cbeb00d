/*
 * Host stand-in: the device's media scanner. Robolectric's MediaScannerConnection only records the
 * paths; a device reports each scanned path back, so this shadow calls the callback.
 */
package host;

import android.content.Context;
import android.media.MediaScannerConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaScannerConnection.class)
public class MediaScannerShadow {

	@Implementation
	protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
			MediaScannerConnection.OnScanCompletedListener callback) {
		if (callback == null)
			return;
		for (String path : paths) {
			// The Uri is always null here, which Android reports only when a scan fails.
			callback.onScanCompleted(path, null);
		}
	}
}
