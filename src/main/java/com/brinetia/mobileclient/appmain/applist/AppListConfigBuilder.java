/*
 * Turns a ReportStyle into the two style objects the app list uses. Image and font names are
 * resolved through the repository, and colour strings are parsed with fallbacks.
 */
package com.brinetia.mobileclient.appmain.applist;

import android.graphics.Color;

import com.brinetia.mobileclient.ui.ColorUtils;

import app.cache.ReportStyle;
import app.cache.RepositoryFile;
import app.cache.RepositoryList;

public class AppListConfigBuilder {

	public ItemStyleBuilder buildRowConfig(ReportStyle reportStyle,
			RepositoryList repository) {
		String historyFileName = reportStyle.getHistory();
		// A history value of exactly "DEFAULT" gets a placeholder file instead of a repository
		// lookup; any other value is unwrapped and looked up.
		RepositoryFile icon = historyFileName != null
				&& historyFileName.equals("DEFAULT") ? new RepositoryFile(
				historyFileName, 0, "") : repository.getFile(RepositoryFile
				.unwrapName(reportStyle.getHistory()));
		String label = reportStyle.getTitle();
		String subtext = historyFileName;
		String hint = RepositoryFile.unwrapName(reportStyle.getHeaderFontName());
		
		// When a colour does not parse, the header background and divider fall back to grey and
		// the header text to white.
		ItemStyleBuilder builder = new ItemStyleBuilder()
				.setIcon(icon)
				.setSubtitle(subtext)
				.setLabel(label)
				.setHint(hint)
				.setTextColor(
						ColorUtils.parseColor(reportStyle.getHeaderBackColor(), Color.GRAY))
				.setMaxLines(
						ColorUtils.parseColor(reportStyle.getHeaderTextColor(), Color.WHITE))
				.setBackgroundColor(
						ColorUtils.parseColor(reportStyle.getHeaderDividerColor(),
								Color.GRAY));
		return builder;
	}

	public ListStyle buildGridConfig(ReportStyle reportStyle,
			RepositoryList repository, boolean badge) {
		RepositoryFile icon = repository.getFile(RepositoryFile
				.unwrapName(reportStyle.getBodyDisplayInfo()));
		// The result is always 10, because parseFloat accepts the trailing f suffix.
		float textSize = Float.parseFloat("10f");
		String font = RepositoryFile
				.unwrapName(reportStyle.getBodyFontName());
		// Body colours fall back to black for the separator and panel and to white for the text.
		ListStyle style = new ListStyle()
				.setFallbackIcon(icon)
				.setSecondaryColor(
						ColorUtils.parseColor(reportStyle.getBodySeparatorColor(), Color.BLACK))
				.setPrimaryColor(
						ColorUtils.parseColor(reportStyle.getBodyPanelColor(), Color.BLACK))
				.setTextColor(ColorUtils.parseColor(reportStyle.getBodyTextColor(), Color.WHITE))
				.setTextSize(textSize).setFontFamily(font).setShowBadge(badge);
		return style;
	}
}
