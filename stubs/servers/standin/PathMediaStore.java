package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the device's media store as it was before Android 10, where a file is registered
 * by its path (Robolectric's own refuses that). It keeps what it registers: insert records the
 * row's _data path, and query answers the _data=? selection with that row's _id.
 */
public class PathMediaStore extends ContentProvider {
	private final Map<String, Long> rows = new HashMap<>();

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = rows.size() + 1;
		rows.put(values.getAsString(MediaStore.MediaColumns.DATA), id);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.MediaColumns._ID});
		Long id = rows.get(selectionArgs[0]);
		if (id != null) {
			cursor.addRow(new Object[] {id});
		}
		return cursor;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
