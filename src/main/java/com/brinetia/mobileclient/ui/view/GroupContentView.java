package com.brinetia.mobileclient.ui.view;

import android.content.Context;

import com.brinetia.mobileclient.ui.DSIRelativeLayout;

/**
 * The inner layout of a group, border or scroll panel: the layout its child controls are laid out
 * in (each by its RelativeLayout.LayoutParams), greyed and blocked while disabled.
 */
public class GroupContentView extends DSIRelativeLayout {

	public GroupContentView(Context context) {
		super(context);
	}
}
