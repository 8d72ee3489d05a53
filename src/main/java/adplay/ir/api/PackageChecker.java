/*
 * Reports whether a package is installed: PackageManager throwing NameNotFoundException means it
 * is not.
 */
package adplay.ir.api;

import android.content.Context;
import android.content.pm.PackageManager;

public class PackageChecker {
	public static boolean isInstalled(String packageName, Context context) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
