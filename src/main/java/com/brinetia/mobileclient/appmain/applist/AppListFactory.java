/*
 * Builds the app list screen for an activity. It captures the display size and orientation, builds
 * the style config from the ReportStyle, creates the AppListView, which sets the activity's
 * content view, and fills the footer from the settings.
 */
package com.brinetia.mobileclient.appmain.applist;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.Display;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.List;

import app.definition.AppInfo;
import app.cache.ReportStyle;
import app.cache.RepositoryList;

public class AppListFactory {

    public static final AppListView create(Activity activity, ReportStyle reportStyle, List<AppInfo> apps, ViewMode viewMode, TextSize textSize, PromoFilter settings, RepositoryList repository, boolean hasBadge, SwipeRefreshLayout.OnRefreshListener refreshListener) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Configuration configuration = activity.getResources().getConfiguration();
        // Size and orientation are read again on each call, so a call after rotation sees the new
        // width and orientation.
        ScreenSize screenInfo = new ScreenSize(display.getWidth(), display.getHeight(), configuration.orientation);
        
        AppListConfig config = buildConfig(reportStyle, repository, hasBadge);
        AppListView view = new AppListView(activity, screenInfo, apps, config, viewMode, textSize, settings, refreshListener);
        view.setFooterText(settings.getPromoLevel(), settings.getEnvironment());
        return view;
    }

    /**
     * Public and separate from create, so the two styles can be built without creating a view.
     */
    public static final AppListConfig buildConfig(ReportStyle reportStyle, RepositoryList repository, boolean hasBadge) {
        AppListConfigBuilder builder = new AppListConfigBuilder();
        return new AppListConfig(builder.buildRowConfig(reportStyle, repository), builder.buildGridConfig(reportStyle, repository, hasBadge));
    }
}
