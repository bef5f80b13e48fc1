/*
 * Wraps a horizontal progress bar and runs named actions when loading finishes. loadAttributes
 * creates the bar and reads the onloadcomplete and ondownloadcomplete action names. It must
 * therefore run before setMax, setProgress or buildLayout, which all use the bar. buildLayout
 * attaches the bar and reads the action names again. setProgress fires the load-complete action
 * when progress reaches the maximum, at most once until setComplete(false) clears the guard flag,
 * and skips the action in manual mode.
 */
package com.obsavio.android.container;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import app.util2.Logger;
import app.wire.WireFragment;
import com.obsavio.android.container.view.WireLayout;

import java.util.Map;

public class ProgressContainer extends WireContainer {

	private ProgressBar progressBar;

	private String loadComplete = null;
	private String downloadComplete = null;
	/**
	 * Set when the load-complete action has fired. setComplete can set or clear it directly.
	 */
	private boolean complete = false;
	private int max = 100;
	private boolean manual = false;
	
	private WireContainer activeContainer = null;
	
	
	
	
	public ProgressContainer(Context context) {
		super(context);
	}

	boolean isManual() {
		return manual;
	}
	
	/**
	 * Runs both actions in order with the container's variables. An exception in the first skips
	 * the second, and either failure is only logged.
	 */
	public void runCompleteActions() {

		try {
			if (loadComplete != null) {
				getRootView().getActionManager().runActionByName(loadComplete, this, getVariables());
			}

			if (downloadComplete != null) {
				getRootView().getActionManager().runActionByName(downloadComplete, this, getVariables());
			}


		} catch (Exception e) {
			Logger.errorFormatWithThrowable("WireProgressBar", e, "Error running an action: %s.",
					e.getMessage());
		}

	}

	@Override
	public void loadAttributes() {
		super.loadAttributes();
		
		progressBar = new ProgressBar(WireFragment.activity, null,
				android.R.attr.progressBarStyleHorizontal);

		setMax(100);

		this.loadComplete = getAttributeManager().getAttribute("onloadcomplete", this);
		this.downloadComplete = getAttributeManager().getAttribute("ondownloadcomplete", this);
		
		
	}

	@Override
	public void buildLayout() {
		super.buildLayout();

		
		// The height is then fixed at 10 pixels.
		progressBar.setLayoutParams(new WireLayout.LayoutParams(WireLayout.LayoutParams.MATCH_PARENT, WireLayout.LayoutParams.WRAP_CONTENT));
		progressBar.getLayoutParams().height = 10;
		progressBar.getLayoutParams().width = getLayoutParams().width;

		// A view can have only one parent, so the bar is detached from any previous parent before
		// it is added here.
		ViewGroup parent = (ViewGroup) progressBar.getParent();
		
		if (parent != null) {
			parent.removeView(progressBar);
		}
		addView(progressBar);
		
		// Re-read on each build, which replaces any names given through the setters.
		this.loadComplete = getAttributeManager().getAttribute("onloadcomplete", this);
		this.downloadComplete = getAttributeManager().getAttribute("ondownloadcomplete", this);
		
		setLayoutBuilt(true);
	}
	
	
	
	
	
	
	public WireContainer getActiveContainer() {
		return activeContainer;
	}

	public String getDownloadComplete() {
		return downloadComplete;
	}

	
	public String getLoadComplete() {
		return loadComplete;
	}
	
	int getMax() {
		return max;
	}

	@Override
	public void applyOnLoad(Map<String, String> params) {
		
	}

	public void setActiveContainer(WireContainer container) {
		activeContainer = container;
	}
	
	public void setComplete(boolean isDownload) {
		this.complete = isDownload;		
	}
	
	public void setDownloadComplete(String string) {
		this.downloadComplete = string;		
	}

	public void setLoadComplete(String string) {
		this.loadComplete = string;
	}

	public void setManual(boolean manual) {
		this.manual = manual;		
	}

	void setMax(int value) {
		max = value;
		progressBar.setMax(value);
	}

	/**
	 * With max 100, setProgress(100) sets complete and runs the action, and a later call finds
	 * complete set and does nothing. complete is set before the action runs, so a failing action
	 * is not retried.
	 */
	public void setProgress(int progress) {
		this.progressBar.setProgress(progress);

		if (progressBar.getProgress() >= getMax() && loadComplete != null && !complete) {

			try {
				complete = true;

				if (!isManual()) {
					getRootView().getActionManager().runActionByName(loadComplete, this, null);
				}

			} catch (Exception e) {
				Logger.error("WireProgressBar", "failed to run action: " + loadComplete);
			}
		}		
	}

}
