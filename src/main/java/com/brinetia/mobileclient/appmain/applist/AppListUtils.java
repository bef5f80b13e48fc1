/*
 * Static helpers for the app list. They resolve text-size dimensions per view mode, collect
 * repository icon files for apps and style entries, and compute the grid column width from the
 * screen size.
 */
package com.brinetia.mobileclient.appmain.applist;

import android.content.Context;
import android.content.res.Configuration;

import com.brinetia.mobileclient.R;

import java.util.HashMap;
import java.util.List;

import util.StringUtils;
import app.definition.AppInfo;
import app.cache.ReportStyle;
import app.cache.RepositoryFile;
import app.cache.RepositoryList;

public class AppListUtils {

	/**
	 * Default text size maps to medium for small icons but to small for large icons and list. For
	 * ViewMode.Default no branch matches and 0 is returned, which is not a resource id, so
	 * getTextSizePx needs one of the other three modes.
	 */
	public static int getTextSizeRes(ViewMode viewMode, TextSize textSize) {
		int res = 0;
		if (viewMode == ViewMode.SmallIcons) {
			switch (textSize) {
			case Small:
				res = R.dimen.smallIcons_smallTextsize;
				break;
			case Medium:
				res = R.dimen.smallIcons_mediumTextsize;
				break;
			case Large:
				res = R.dimen.smallIcons_largeTextsize;
				break;
			case Default:
				res = R.dimen.smallIcons_mediumTextsize;
				break;
			}
		} else if (viewMode == ViewMode.LargeIcons
				|| viewMode == ViewMode.List) {
			switch (textSize) {
			case Small:
				res = R.dimen.largeIcons_smallTextsize;
				break;
			case Medium:
				res = R.dimen.largeIcons_mediumTextsize;
				break;
			case Large:
				res = R.dimen.largeIcons_largeTextsize;
				break;
			case Default:
				res = R.dimen.largeIcons_smallTextsize;
				break;
			}
		}
		return res;
	}

	public static float getTextSizePx(Context context, ViewMode viewMode,
			TextSize textSize) {
		return context.getResources().getDimension(
				getTextSizeRes(viewMode, textSize));
	}

	/**
	 * The map is keyed by each file's app key, so a later file with the same key replaces an
	 * earlier one, and style entries are added after the apps. Each app whose icon resolves also
	 * gets its icon field set; apps with empty or unresolved names keep theirs. models may be
	 * null, but style may not.
	 */
	public static HashMap<String, RepositoryFile> buildIconMap(
			List<AppInfo> models, ReportStyle style, RepositoryList defaults) {
		HashMap<String, RepositoryFile> icons = new HashMap<String, RepositoryFile>();

		if (models != null) {
			for (AppInfo model : models) {
				String iconName = RepositoryFile.unwrapName(model.getIconName());
				if (StringUtils.isEmpty(iconName)) {
					continue;
				}

				RepositoryFile iconFile = defaults.getFile(iconName);
				if (iconFile == null) {
					continue;
				}

				icons.put(iconFile.getAppKey(), iconFile);
				model.icon = iconFile;
			}
		}
		for (String fileName : style.toArray()) {
			String defaultIconName = RepositoryFile.unwrapName(fileName);
			RepositoryFile iconFile = defaults.getFile(defaultIconName);
			if (iconFile != null) {
				icons.put(iconFile.getAppKey(), iconFile);
			}
		}
		return icons;
	}

	/**
	 * Width is the screen width divided by the column count plus one, e.g. 720 px with 4 portrait
	 * columns gives 720 / 5 = 144. Any mode
	 * other than SmallIcons uses the large-icon counts.
	 */
	public static int columnWidth(Context activity,
			final ScreenSize screenInfo, ViewMode viewMode) {
		if (viewMode == ViewMode.SmallIcons) {
			// Any orientation other than portrait, undefined included, uses the landscape column
			// count.
			if (screenInfo.getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
				return screenInfo.getWidth()
						/ (activity.getResources().getInteger(
								R.integer.smallIconsColumnCount_port) + 1);
			} else {
				return screenInfo.getWidth()
						/ (activity.getResources().getInteger(
								R.integer.smallIconsColumnCount_land) + 1);
			}
		}

		if (screenInfo.getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
			return screenInfo.getWidth()
					/ (activity.getResources().getInteger(
							R.integer.largeIconsColumnCount_port) + 1);
		} else {
			return screenInfo.getWidth()
					/ (activity.getResources().getInteger(
							R.integer.largeIconsColumnCount_land) + 1);
		}
	}
}
