/*
 * Returns the device's API level by reading Build.VERSION.SDK_INT behind a method.
 */
package adplay.ir.api.compat;

import android.os.Build;

public class SdkVersion {
	public static int get() {
		return Build.VERSION.SDK_INT;
	}
}
