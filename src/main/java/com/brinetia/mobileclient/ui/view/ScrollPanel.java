/*
 * A vertical linear layout that, once buildLayout() has run, holds a single ScrollView filling it,
 * which in turn holds the GroupContentView that callers fill with content. The background colour
 * goes to that inner container, and the enabled state also controls descendant focus.
 */
package com.brinetia.mobileclient.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.ui.DSILinearLayout;

import util.ServiceRegistry;

public class ScrollPanel extends DSILinearLayout  {
	GroupContentView panelInnerContainer = null;
	Context context = null;
	public ScrollPanel(Context context) {
		super(context);
		this.context = context;
	}
	public void buildLayout() {
		this.setOrientation(LinearLayout.VERTICAL);
		ScrollView pane = new ScrollView(context);
		// Inverts whatever default the ScrollView has for smooth scrolling.
		pane.setSmoothScrollingEnabled(!pane.isSmoothScrollingEnabled());
		panelInnerContainer = new GroupContentView(AppMain.appContext);
		pane.addView(panelInnerContainer, new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		this.addView(pane, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * Null until buildLayout() has run.
	 */
	public GroupContentView getPanelInnerContainer() {
		return panelInnerContainer;
	}

	/**
	 * The colour goes to the inner container so it shows behind the scrolled content.
	 */
	@Override
	public void setBackgroundColor(int color) {
		try {
			panelInnerContainer.setBackgroundColor(color);
		} catch (Exception e) {
			ServiceRegistry.logger.logError(1,"Error in setting background for ScrollView", e);
			panelInnerContainer.setBackgroundColor(Color.TRANSPARENT);
		}
	}

	@Override
	public void setEnabled(boolean shouldEnable) {
		super.setEnabled(shouldEnable);
		if(shouldEnable) {
			// Blocking descendant focus while disabled keeps the inner controls from taking focus.
			this.setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
		} else {
			this.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
		}
	}
}
