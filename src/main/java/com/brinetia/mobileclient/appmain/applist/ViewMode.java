/*
 * Layout modes for the app list; AppListView builds a layout only for the last three.
 */
package com.brinetia.mobileclient.appmain.applist;

public enum ViewMode {

	Default, List, SmallIcons, LargeIcons
}
