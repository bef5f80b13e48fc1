/*
 * Lets a tab page report to its host that its visibility changed.
 */
package com.brinetia.mobileclient.ui.presenter;

interface TabVisibilityListener
{
	void onTabVisibilityChanged(int page, boolean visible);
}
