/*
 * Captures display facts once, when the class first loads. Configuration fields and density come
 * from WireFragment's resources and activity, then init() reads the display metrics, decides
 * orientation and subtracts a bar height from the height. Size queries convert these cached pixels
 * to dp, some mixing in the visible window frame, which getRealDisplaySize reads fresh from the
 * current activity on each call. matchesQualifier tests device-class and density names against the
 * same cached values. Orientation changes only when init() or setDisplaySize() runs again.
 */
package app.util2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import app.wire.WireFragment;
import util.ServiceRegistry;

@SuppressLint("NewApi")
public class DisplayUtil {
	private static Point displaySize;
	private static boolean landscape;
	private static final Configuration config = WireFragment.instance
			.getResources().getConfiguration();
	private static final int screenWidthDp = config.screenWidthDp;
	private static final int screenHeightDp = config.screenHeightDp;
	private static final int screenSizeClass = config.screenLayout
			& Configuration.SCREENLAYOUT_SIZE_MASK;
	private static final int orientation = config.orientation;
	private static final int densityDpi = queryDensityDpi();
	/**
	 * -1 means not yet measured; static initializers run in textual order, so this already holds
	 * -1 when the static block below calls init().
	 */
	private static int barHeight = -1;

	static {
		init();
	}

	private static int queryDensityDpi() {
		DisplayMetrics metrics = new DisplayMetrics();
		WireFragment.activity.getWindowManager().getDefaultDisplay()
				.getMetrics(metrics);
		return metrics.densityDpi;
	}

	private static Point queryDisplaySize(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		Point size = new Point(metrics.widthPixels, metrics.heightPixels);
		Logger.error("PlatformUtil","Display Size :::::"+size.x +" X  " + size.y);
		return size;
	}

	/**
	 * Converts a dp value to px.
	 * 
	 * @param dp
	 *            The dp value to convert to px.
	 * @return Returns the px value, truncated to an int.
	 */
	public static int dpToPx(int dp) {
		// Example at 480 dpi: 10 dp becomes 10 * 3.0 = 30 px, with fractions truncated.
		return (int) (dp * ((float) densityDpi / 160));
	}

	/**
	 * Measured once as the metrics height minus the visible frame height, then cached; for example
	 * 1920 and 1845 give 75, and later calls keep returning 75 after rotation or setDisplaySize.
	 */
	private static int getBarHeight() {
		if (barHeight == -1) {
			ServiceRegistry.logger.logError(3, "Bar Height is " +( getDisplaySize().y - getRealDisplaySize().y ), null);
			barHeight = getDisplaySize().y - getRealDisplaySize().y ;
		}
		return barHeight;
	}

	public static Point getDisplaySize() {
		return displaySize;
	}

	/**
	 * Returns the available width in density-independent pixels. Depending on
	 * the device and orientation, this value may not match the value of
	 * android.content.res.Configuration.screenWidthDp.
	 * 
	 * @return The width, in dp.
	 */
	public static int getAvailableWidth() {
		// In landscape the cached height serves as the width; only tablets in portrait subtract
		// the bar height.
		if (isLandscape())
			return pxToDp(getDisplaySize().y );
		else if (isPhoneSize())
			return pxToDp(getDisplaySize().x);
		else
			return pxToDp(getDisplaySize().x - getBarHeight());
	}

	/**
	 * Returns the available height in density-independent pixels. Depending on
	 * the device and orientation, this value may not match the value of
	 * android.content.res.Configuration.screenHeightDp.
	 * 
	 * @return The height, in dp.
	 */
	public static int getAvailableHeight() {
		// Phones in landscape use the cached width; the other cases read the live visible frame.
		if (isLandscape()) {
			if (isPhoneSize())
				return pxToDp(getDisplaySize().x);
			else
				return pxToDp(getRealDisplaySize().x);
		} else {
			if (isPhoneSize())
				return pxToDp(getRealDisplaySize().y    - getBarHeight());
			else
				return pxToDp(getRealDisplaySize().y);
		}
	}

	public static String getOrientationName() {
		return isLandscape() ? "landscape" : "portrait";
	}

	public static String getDeviceTypeName() {
		return isPhoneSize() ? "androidphone" : "androidtablet";
	}

	public static int getWidthDp() {
		if (isPortrait())
			return pxToDp(getDisplaySize().y);
		else
			return pxToDp(getDisplaySize().x - getBarHeight());
	}

	public static int getHeightDp() {
		if (isPortrait())
			return pxToDp(getRealDisplaySize().x );
		else
			return pxToDp(getRealDisplaySize().y);
	}

	private static Point getRealDisplaySize() {
		return queryRealDisplaySize(WireFragment.getCurrentActivity());
	}

	/**
	 * Uses the decor view's visible frame, which leaves out space covered by system decorations
	 * such as the status bar.
	 */
	private static Point queryRealDisplaySize(Activity activity) {
		Rect rect = new Rect();
		activity.getWindow().getDecorView()
				.getWindowVisibleDisplayFrame(rect);
		Point size = new Point(rect.width(), rect.height());
		Logger.error("PlatformUtil","Real Display Size :::::"+size.x +" X  " + size.y);
		return size;
	}

	public static void init() {
		displaySize = queryDisplaySize(WireFragment.getCurrentActivity());
		// A square display counts as landscape here.
		landscape = displaySize.x >= displaySize.y;
		// The compound assignment reads y before getBarHeight runs, and getBarHeight measures
		// against the unreduced y; for example 1920 becomes 1845.
		displaySize.y -=  getBarHeight();
	}

	public static boolean isLandscape() {
		return landscape;
	}

	private static boolean isPhoneSize() {
		return screenSizeClass == Configuration.SCREENLAYOUT_SIZE_SMALL
				|| screenSizeClass == Configuration.SCREENLAYOUT_SIZE_NORMAL;
	}

	public static boolean isPortrait() {
		return !landscape;
	}

	private static boolean isTablet() {
		return !isPhoneSize();
	}

	/**
	 * Converts a px value to dp.
	 * 
	 * @param px
	 *            The px value to convert to dp.
	 * @return Returns the dp value, truncated to an int.
	 */
	public static int pxToDp(int px) {
		// Example at 480 dpi: 1080 px times 160/480 gives 360 dp after truncation.
		return (int) (px * ((float) 160 / densityDpi));
	}

	/**
	 * Case-insensitive. A string such as "androidtablet|androidxdpi" matches if any part matches,
	 * so it is true on a tablet or a 320 dpi device. Split parts contain no "|", so the recursion
	 * stops after one level. Null, empty and unknown names give false.
	 */
	public static boolean matchesQualifier(String qualifier) {
		if (qualifier == null)
			return false;
		if (qualifier.contains("|"))
			return matchesAnyQualifier(qualifier.split("\\|"));
		if ("android".equalsIgnoreCase(qualifier))
			return true;
		else if ("androidphone".equalsIgnoreCase(qualifier))
			return isPhoneSize();
		else if ("androidtablet".equalsIgnoreCase(qualifier))
			return isTablet();
		else if ("androidsmall".equalsIgnoreCase(qualifier))
			return screenSizeClass == Configuration.SCREENLAYOUT_SIZE_SMALL;
		else if ("androidnormal".equalsIgnoreCase(qualifier))
			return screenSizeClass == Configuration.SCREENLAYOUT_SIZE_NORMAL;
		else if ("androidlarge".equalsIgnoreCase(qualifier))
			return screenSizeClass == Configuration.SCREENLAYOUT_SIZE_LARGE;
		else if ("androidxlarge".equalsIgnoreCase(qualifier))
			return screenSizeClass == Configuration.SCREENLAYOUT_SIZE_XLARGE;
		else if ("androidmdpi".equalsIgnoreCase(qualifier))
			return densityDpi == DisplayMetrics.DENSITY_MEDIUM;
		else if ("androidhdpi".equalsIgnoreCase(qualifier))
			return densityDpi == DisplayMetrics.DENSITY_HIGH;
		else if ("androidldpi".equalsIgnoreCase(qualifier))
			return densityDpi == DisplayMetrics.DENSITY_LOW;
		else if ("androidxdpi".equalsIgnoreCase(qualifier))
			return densityDpi == DisplayMetrics.DENSITY_XHIGH;
		else if ("androidxxdpi".equalsIgnoreCase(qualifier))
			return densityDpi == DisplayMetrics.DENSITY_XXHIGH;
		else
			return false;

	}

	private static boolean matchesAnyQualifier(String[] qualifierList) {
		for (String qualifier : qualifierList)
			if (matchesQualifier(qualifier))
				return true;
		return false;
	}

	public static void setDisplaySize(Point displaySize) {
		DisplayUtil.displaySize = displaySize;
		// Uses a strict comparison, so a square size counts as portrait here, unlike in init(); no
		// bar height is subtracted.
		landscape = displaySize.x > displaySize.y;
	}

}
