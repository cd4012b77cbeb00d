/* Stand-in for the device's media store provider (authority "media"), which Robolectric lacks: an in-memory table of audio rows. */
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Register with Robolectric.setupContentProvider(MediaStoreProvider.class, "media"). Every audio
 * URI (external or internal, e.g. MediaStore.Audio.Media.EXTERNAL_CONTENT_URI) uses the one table;
 * a URI ending in a number also selects that _id.
 */
public class MediaStoreProvider extends ContentProvider {

	private static final String TABLE = "audio";

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		// Only these columns exist; the device's provider has many more, such as album, and an
		// insert or projection naming another column fails here.
		db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, title TEXT,"
				+ " artist TEXT, duration INTEGER, _size INTEGER, mime_type TEXT, is_ringtone INTEGER,"
				+ " is_notification INTEGER, is_alarm INTEGER, is_music INTEGER)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String[] args = idArgs(uri, selectionArgs);
		return db.query(TABLE, projection, where(uri, selection), args, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = db.insert(TABLE, null, values);
		return id < 0 ? null : ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return db.update(TABLE, values, where(uri, selection), idArgs(uri, selectionArgs));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return db.delete(TABLE, where(uri, selection), idArgs(uri, selectionArgs));
	}

	@Override
	public String getType(Uri uri) {
		// No MIME type for any URI, whereas the device's media provider returns one for its media
		// URIs.
		return null;
	}

	private static boolean hasId(Uri uri) {
		String last = uri.getLastPathSegment();
		return last != null && last.matches("\\d+");
	}

	private static String where(Uri uri, String selection) {
		if (!hasId(uri)) {
			return selection;
		}
		return selection == null || selection.isEmpty() ? "_id=?" : "(" + selection + ") AND _id=?";
	}

	private static String[] idArgs(Uri uri, String[] selectionArgs) {
		if (!hasId(uri)) {
			return selectionArgs;
		}
		int n = selectionArgs == null ? 0 : selectionArgs.length;
		String[] args = new String[n + 1];
		for (int i = 0; i < n; i++) {
			args[i] = selectionArgs[i];
		}
		args[n] = uri.getLastPathSegment();
		return args;
	}
}
