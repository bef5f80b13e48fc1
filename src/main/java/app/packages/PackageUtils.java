package app.packages;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Package state queries for the connection tracker.
 */
public final class PackageUtils {

	private PackageUtils() {
	}

	/**
	 * True when the package is installed and marked stopped (force-stopped or never started);
	 * an unknown package is not stopped.
	 */
	public static boolean isPackageStopped(Context context, String packageName) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
			return (info.flags & ApplicationInfo.FLAG_STOPPED) != 0;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
