/*
 * Shows one page of the app list by shifting every position by page index times page size before
 * delegating to AppListAdapter.
 */
package com.brinetia.mobileclient.appmain.applist;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;

import app.drawing.Preconditions;
import app.drawing.ScanFlags;
import app.definition.AppInfo;
import app.image.CacheBitmapResolver;
import app.image.ImageResolver;

public class PagedAppAdapter extends AppListAdapter {

	int pageIndex = 0;
	/**
	 * Starts at 1, so the offset math and the index check never divide by zero before setPageSize
	 * runs.
	 */
	int pageSize = 1;
	int pageOffset = 0;

	public PagedAppAdapter(Context context, int resource, float textSize,
			CacheBitmapResolver imageLoader,
			ImageResolver<Typeface> typefaceLoader) {
		super(context, resource, textSize, imageLoader, typefaceLoader);
	}

	@Override
	public AppInfo getItem(int position) {
		return super.getItem(pageIndex * pageSize + position);
	}

	@Override
	public int getCount() {
		int totalItems = super.getCount();
		pageOffset = pageIndex * pageSize;
		// With 30 apps, 12 per page and page index 2: offset 24, min(36, 30) - 24 = 6 items.
		return Math.min(pageOffset + pageSize, totalItems) - pageOffset;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return super.getView(pageIndex * pageSize + position, convertView,
				parent);
	}

	@Override
	boolean isBadgeEnabled() {
		return true;
	}

	public void setPageIndex(int pageIndex) {
		// The range check runs only under the flag and needs the apps and page size set first;
		// index 3 of a 30-app list at 12 per page fails it.
		if (ScanFlags.honeywellSupported) {
			int totalItems = super.getCount();
			if (pageIndex >= totalItems / pageSize
					+ (totalItems % pageSize == 0 ? 0 : 1))
				Preconditions.checkState(false);
		}

		this.pageIndex = pageIndex;
	}

	public void setPageSize(int pageSize) {
		// Zero or negative sizes are ignored, and the old size is kept.
		if (pageSize <= 0)
			return;
		this.pageSize = pageSize;
	}

}
