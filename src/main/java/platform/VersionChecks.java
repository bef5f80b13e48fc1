package platform;

import android.os.Build;

/**
 * Answers whether the device runs at least a given Android release.
 */
public final class VersionChecks {

	private VersionChecks() {
	}

	public static boolean isAtLeastApi18() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
	}

	public static boolean isAtLeastKitKat() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}

	public static boolean isAtLeastOreo() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
	}
}
