/*
 * WebView subclass bound to its WebWireContainer. It forwards file-link loads and finished-page
 * notices to the container and ignores configuration changes. While locked it swallows every
 * touch.
 */
package com.obsavio.android.container;

import android.content.Context;
import android.content.res.Configuration;
import android.view.MotionEvent;
import android.webkit.WebView;

import app.util2.Logger;

public class RWWebView extends WebView {
	private WebWireContainer container;

	private boolean locked =false;

	public RWWebView(Context context, WebWireContainer container) {
		super(context);
		this.container = container;
	}

	public void loadFileUrl(String link) {
		container.loadFileUrl(link);
	}
	
	public void onPageNavigated(String url) {
		// A null container would break the logging and the forwarding below, so the call is
		// dropped.
		if (container==null) {
			Logger.warn("RWWebView", "Null webview parent.  This is a programmer error.");
			return;
		}
		Logger.verboseFormat("RWWebView", "Webview %s navigated to URL: %s", container.getPath(), url);
		container.onNavigated(url);
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		//Do nothing
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Returning true marks the event as handled, so a locked view neither scrolls nor reacts
		// to taps.
		if(locked) {
			return true;
		}
		// Stops enclosing scroll views from taking over gestures that start on the page.
		requestDisallowInterceptTouchEvent(true);
		return super.onTouchEvent(ev);
	}
	public void setLocked(boolean locked) {
		this.locked = locked;
	}


}
