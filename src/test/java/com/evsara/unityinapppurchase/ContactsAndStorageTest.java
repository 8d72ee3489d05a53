/*
 * Tests two plugin helpers under Robolectric: reading the phone's contacts and managing storage.
 * The contacts test registers the Contacts provider, sets a current activity, asks the plugin
 * singleton for contacts and reads the JSON the game receives through Game. The storage test
 * writes files of set lengths into a cache folder, then checks plain and block-rounded sizes, the
 * file count, the block size kept in prefs, and deleting a folder's contents or the folder itself.
 */
package com.evsara.unityinapppurchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.Game;

@RunWith(RobolectricTestRunner.class)
public class ContactsAndStorageTest {
	Application app = RuntimeEnvironment.getApplication();

	/** The phone's contacts: Ali has a number, Sara has none. */
	public static class Contacts extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// The contacts URI gets the contact list; any other URI is treated as the phone lookup
			// for one contact.
			if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
				MatrixCursor contacts = new MatrixCursor(new String[] {ContactsContract.Contacts._ID,
						ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER});
				contacts.addRow(new Object[] {1, "Ali", 1});
				contacts.addRow(new Object[] {2, "Sara", 0});
				return contacts;
			}
			MatrixCursor phones = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER});
			// Only contact id 1 has a number, so the other contact gets an empty cursor; a null
			// selectionArgs would throw here.
			if (selectionArgs[0].equals("1")) {
				phones.addRow(new Object[] {"0912 000 0000"});
			}
			return phones;
		}

		/**
		 * Only query is exercised; the other operations return empty answers.
		 */
		public boolean onCreate() {
			return true;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	@Test
	public void contactsReachTheGameWithoutThoseWithoutANumber() throws Exception {
		// Registering under ContactsContract.AUTHORITY routes the plugin's resolver queries to
		// Contacts.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		// UnityPlayer.currentActivity is static, so it is cleared in finally to keep this activity
		// out of later tests.
		UnityPlayer.currentActivity = Robolectric.buildActivity(android.app.Activity.class).setup().get();
		try (Game game = new Game()) {
			IabPlugin.getInstance().getContacts();
			// The contact with HAS_PHONE_NUMBER 0 is left out, and the other carries its one
			// number as an array.
			assertEquals("[{\"name\":\"Ali\",\"numbers\":[\"0912 000 0000\"]}]", game.await(IabPlugin.UNITY_OBJECT, "OnContacts"));
		} finally {
			UnityPlayer.currentActivity = null;
		}
	}

	/**
	 * setLength gives the file an exact byte size without writing any content.
	 */
	private static File file(File dir, String name, int length) throws Exception {
		File file = new File(dir, name);
		try (RandomAccessFile data = new RandomAccessFile(file, "rw")) {
			data.setLength(length);
		}
		return file;
	}

	@Test
	public void storageHelpersWorkAsTheirCommentsSay() throws Exception {
		// Repeated calls return the same editor, and the no-argument getPrefs returns the same
		// object as the context form.
		assertSame(StorageHelper.getPrefsEditor(app), StorageHelper.getPrefsEditor(app));
		assertSame(StorageHelper.getPrefs(app), StorageHelper.getPrefs());

		File dir = StorageHelper.getCacheDir(app, "sizes");
		assertTrue(dir.isDirectory());
		File sub = StorageHelper.getFolder(dir, "sub");
		file(dir, "a", 5000);
		file(sub, "b", 4096);
		// The plain size sums lengths across subfolders: 5000 + 4096 = 9096.
		assertEquals(5000 + 4096, StorageHelper.getDirSize(dir));
		// Each file is rounded up to a block; an exact multiple stays as it is.
		assertEquals(8192 + 4096, StorageHelper.getDirSize(dir, 4096));
		// Files in sub are counted, but the folder sub itself is not.
		assertEquals(2, StorageHelper.getDirFileCount(dir));

		long blockSize = StorageHelper.getBlockSize(dir);
		assertTrue(blockSize > 0);
		// getBlockSize also stores its result in prefs under "blockSize".
		assertEquals(blockSize, StorageHelper.getPrefs().getLong("blockSize", 0));

		// With false, only the contents go and the folder stays; the one-argument form removes the
		// folder as well.
		StorageHelper.deleteFolder(dir, false);
		assertTrue(dir.isDirectory());
		assertEquals(0, StorageHelper.getDirFileCount(dir));
		StorageHelper.deleteFolder(dir);
		assertFalse(dir.exists());
		assertTrue(StorageHelper.getFilesDir(app, "files").isDirectory());
	}
}
