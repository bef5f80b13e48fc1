/*
 * Turns a click on one grid page into a position in the whole app list before passing it on.
 */
package com.brinetia.mobileclient.appmain.applist;

import android.view.View;
import android.widget.AdapterView;

public class ItemClickOffsetListener implements AdapterView.OnItemClickListener {
	final int positionOffset;
	final AdapterView.OnItemClickListener clickListener;

	public ItemClickOffsetListener(AdapterView.OnItemClickListener clickListener,
			int pageIndex, int pageSize) {
		// Page index 2 with 12 per page gives offset 24, so a click at page position 3 reports 27.
		this.positionOffset = pageIndex * pageSize;
		this.clickListener = clickListener;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		clickListener.onItemClick(parent, view, positionOffset + position, id);
	}

}
