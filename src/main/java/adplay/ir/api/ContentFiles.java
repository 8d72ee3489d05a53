package adplay.ir.api;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * The downloaded content of the tokens, one file each under its contentName.
 */
public class ContentFiles {

	public static File[] getContentFiles(Context context) {
		return AdStorage.getStorageDir(context, "content").listFiles();
	}

	/**
	 * A file already downloaded is kept unless force is set; a failed download leaves none.
	 */
	public static void download(Context context, String url, String name, boolean force) {
		File directory = AdStorage.getStorageDir(context, "content");
		File target = new File(directory, name);
		if (target.exists() && !force) {
			return;
		}
		try {
			InputStream inputStream = new URL(url).openStream();
			OutputStream outputStream = new FileOutputStream(target, false);
			byte[] buf = new byte[8192];
			int read;
			while ((read = inputStream.read(buf)) != -1) {
				outputStream.write(buf, 0, read);
			}
			outputStream.close();
			inputStream.close();
		} catch (IOException e) {
			target.delete();
		}
	}
}
