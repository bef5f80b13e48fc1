/*
 * Container that shows an indeterminate spinner. loadAttributes creates the ProgressBar.
 * buildLayout sizes it to the container, tints it when a "color" attribute is set, attaches it,
 * and caps the container at 100 by 100, centred. refreshDataSource hides the container; applyState
 * and applyOnLoad do nothing.
 */
package com.obsavio.android.container;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.obsavio.android.container.view.WireLayout;

import java.util.Map;

public class ProgressWireContainer extends WireContainer {

	private ProgressBar progressBar;

	public ProgressWireContainer(Context context) {
		super(context);
	}

	@Override
	public void refreshDataSource() {
		super.refreshDataSource();
		hide();
	}

	@Override
	public void applyState() {
	}

	@Override
	public void loadAttributes() {
		super.loadAttributes();
		// Created on each attribute load; buildLayout needs this to have run first.
		progressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleLargeInverse);
		progressBar.setIndeterminate(true);
	}

	@Override
	public void buildLayout() {
		super.buildLayout();

		progressBar.setMinimumHeight(getLayoutParams().height);
		progressBar.setMinimumWidth(getLayoutParams().width);
		progressBar.setLayoutParams(new WireLayout.LayoutParams(getLayoutParams().width, getLayoutParams().height));

		String color = getAttributeManager().getAttribute("color", this);
		if (color != null && color.trim().length() > 0) {
			// parseColor gets android.R.color.darker_gray as its fallback argument. MULTIPLY
			// tinting blends the colour with the drawable instead of replacing it.
			progressBar.setIndeterminateTintList(ColorStateList.valueOf(parseColor(color, android.R.color.darker_gray)));
				progressBar.setIndeterminateTintMode(PorterDuff.Mode.MULTIPLY);
		}

		// A view can have only one parent, so the bar is detached before addView; otherwise a
		// rebuild would make addView throw.
		ViewGroup pbParent = (ViewGroup)progressBar.getParent();
		if (pbParent != null) {
			pbParent.removeView(progressBar);
		}
		addView(progressBar);

		// The bar was sized before this cap. A 300-wide container gives the bar a 300 minimum
		// width, then the container shrinks to 100 and is centred.
		if (getLayoutParams().width>100) {
			getLayoutParams().width=100;
			applyHorizontalAlign("center", null);
			applyVerticalAlign("center", null);
		}
		if (getLayoutParams().height>100) {
			getLayoutParams().height=100;
			applyHorizontalAlign("center", null);
			applyVerticalAlign("center", null);
		}
		
		// Pins the bar to the container's top-left corner.
		progressBar.setX(0);
		progressBar.setY(0);

		setLayoutBuilt(true);
	}

	@Override
	public void applyOnLoad(Map<String, String> params) {
		//Do nothing
	}

}
