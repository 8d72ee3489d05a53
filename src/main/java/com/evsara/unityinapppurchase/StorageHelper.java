/*
 * Provides static helpers for shared preferences, the app cache and files folders, recursive
 * folder deletion and size counting. Preferences are cached in a static field the first time
 * getPrefs(Context) runs; the no-argument getPrefs and the saved block size both depend on that
 * call having happened. The directory helpers prefer external storage and fall back to internal
 * storage, optionally creating a named subfolder. getBlockSize supplies a block size that
 * getDirSize can use to count the space files take on disk instead of their plain lengths.
 */
package com.evsara.unityinapppurchase;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;

import java.io.File;

public class StorageHelper {

	private static SharedPreferences sharedPreferences;
	private static SharedPreferences.Editor editorSharedPreferences;

	public static SharedPreferences getPrefs(Context context) {
		if (sharedPreferences == null) {
			sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		}
		return sharedPreferences;
	}

	@Nullable
	public static SharedPreferences getPrefs() {
		return sharedPreferences;
	}

	/**
	 * One editor is created and shared by every caller; edits stay pending until some caller
	 * commits or applies them.
	 */
	public static SharedPreferences.Editor getPrefsEditor(Context context) {
		if (editorSharedPreferences == null) {
			editorSharedPreferences = getPrefs(context).edit();
		}
		return editorSharedPreferences;
	}

	public static File getCacheDir(Context context,
	                               @Nullable String folderName) {
		File file = getExternalCacheDir(context);
		// External storage is used when available; a null result or an exception falls back to the
		// internal cache folder.
		if (file == null) {
			file = context.getCacheDir();
		}
		return getFolder(file, folderName);
	}

	private static File getExternalCacheDir(Context context) {
		File file = null;
		try {
			file = context.getExternalCacheDir();
		} catch (Exception e) {
			//storage failed
		}
		return file;
	}

	public static File getFolder(File parent,
	                             @Nullable String folderName) {
		// A null folder name returns the parent unchanged; otherwise the subfolder is created with
		// mkdirs, and an existing folder is simply returned.
		if (folderName != null) {
			parent = new File(parent, folderName);
			//noinspection ResultOfMethodCallIgnored
			parent.mkdirs();
		}
		return parent;
	}

	public static File getFilesDir(Context context,
	                               @Nullable String folderName) {
		File file = getExternalFilesDir(context);
		if (file == null) {
			file = context.getFilesDir();
		}
		return getFolder(file, folderName);
	}

	private static File getExternalFilesDir(Context context) {
		File file = null;
		try {
			file = context.getExternalFilesDir(null);
		} catch (Exception e) {
			//storage failed
		}
		return file;
	}

	public static void deleteFolder(File dir) {
		deleteFolder(dir, true);
	}

	public static void deleteFolder(File dir,
	                                boolean deleteThisDir) {
		File[] files = dir.listFiles();
		// listFiles gives null for a path that is not a readable directory; in that case nothing
		// is deleted, not even dir itself.
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					// Subfolders are always removed along with their contents, whatever
					// deleteThisDir says about the top folder.
					deleteFolder(file);
				} else {
					//noinspection ResultOfMethodCallIgnored
					file.delete();
				}
			}
			if (deleteThisDir) {
				//noinspection ResultOfMethodCallIgnored
				dir.delete();
			}
		}
	}

	public static long getDirSize(File dir) {
		return getDirSize(dir, 0);
	}

	public static long getDirSize(File dir,
	                              long blockSize) {
		// A blockSize of 0 or less counts plain file lengths; a positive one rounds each file up
		// to whole blocks.
		if (dir == null) {
			return 0;
		}
		if ((!dir.exists())) {
			return 0;
		}
		long dirSize = 0;
		File[] fileList = dir.listFiles();
		if (fileList == null) {
			return 0;
		}
		for (File file : fileList) {
			if (file.isDirectory()) {
				dirSize += getDirSize(file, blockSize);
			} else {
				dirSize += getSizeOnDisk(file, blockSize);
			}
		}

		return dirSize;
	}

	public static int getDirFileCount(File dir) {
		if (dir == null) return 0;
		if ((!dir.exists())) {
			return 0;
		}
		// Counts only the direct entries, folders included, without descending into subfolders.
		File[] fileList = dir.listFiles();
		return fileList == null ? 0 : fileList.length;
	}

	public static long getSizeOnDisk(File file,
	                                 long blockSize) {
		long eachSize = file.length();
		// without a known block size the plain file length is used
		if (blockSize <= 0) {
			return eachSize;
		}
		// Rounds up to the next block: a length of 5000 with a block size of 4096 gives 5000 +
		// 3192 = 8192. An exact multiple gains nothing, so 4096 gives 4096.
		return eachSize + (blockSize - eachSize % blockSize) % blockSize;
	}

	private static long blockSize;

	@SuppressLint("NewApi")
	public static long getBlockSize(File root) {
		// StatFs is consulted only when no value has been saved yet, or when preferences were
		// never loaded through getPrefs(Context). The result is then cached in the static field
		// and saved whenever preferences exist.
		if (blockSize == 0) {
			blockSize = getSavedBlockSize();
			if (blockSize == 4097) {
				StatFs stats = new StatFs(root.getPath());
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
					blockSize = stats.getBlockSizeLong();
				} else {
					blockSize = stats.getBlockSize();
				}
				setSavedBlockSize(blockSize);
			}
		}
		return blockSize;
	}

	private static long getSavedBlockSize() {
		SharedPreferences prefs = getPrefs();
		// Without loaded preferences, the method returns the same default as when the key is
		// absent, which makes getBlockSize query the file system.
		return prefs != null ? getPrefs().getLong("blockSize", 4097) : 4097;
	}

	private static void setSavedBlockSize(long blockSize) {
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			prefs.edit().putLong("blockSize", blockSize).apply();
		}
	}

}
