/*
 * Reads the current activity's default display size in pixels and reports landscape only when
 * width exceeds height, so a square display counts as portrait. AppMain.currentActivity must be
 * non-null.
 */
package com.brinetia.mobileclient.ui;

import com.brinetia.mobileclient.appmain.AppMain;

public class ScreenSize {
    public int getScreenHeight() {
        return AppMain.currentActivity.getWindowManager().getDefaultDisplay().getHeight();
    }

    public int getScreenWidth() {
        return AppMain.currentActivity.getWindowManager().getDefaultDisplay().getWidth();
    }

    public boolean isLandscape() {
        return (getScreenWidth() > getScreenHeight());
    }
}
