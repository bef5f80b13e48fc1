/*
 * A WebView with JavaScript and built-in zoom turned on, whose page start, page finish and load
 * errors are logged through ServiceRegistry.logger. The public touchLocked flag blocks touch input
 * in two places, the touch listener and onTouchEvent. setVisible switches between VISIBLE and GONE
 * only when the state differs.
 */
package com.brinetia.mobileclient.ui.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import util.ServiceRegistry;

public class LockableWebView extends WebView {
	public boolean touchLocked = false;
	
	public LockableWebView(Context context) {
		super(context);
        configure();
	}

    @SuppressLint("SetJavaScriptEnabled")
    private void configure() {
        getSettings().setJavaScriptEnabled(true);
        getSettings().setBuiltInZoomControls(true);

        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                ServiceRegistry.logger.logError(3,"DSIWebView : Page Finished Loading "+url,null);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                ServiceRegistry.logger.logError(3,"DSIWebView : Page Started Loading "+url,null);
            }

            // The WebResourceError form of this callback exists from API 23 (M), which TargetApi
            // marks.
            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                String msg = String.format("DSIWebView: Error Loading Page %s : %s ", error.getErrorCode(), error.getDescription());
                ServiceRegistry.logger.logError(3,msg,null);
            }
        });

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // When locked, the view drops focus and consumes the event; otherwise the false
                // returned below lets the WebView's normal handling run.
                if(touchLocked){
                    v.clearFocus();
                    return true;
                }

                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }

                return false;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
		// Events the listener did not already consume are still swallowed here while locked.
		if(touchLocked)
			return true;
		else
			return super.onTouchEvent(event);
	}

	public void setVisible(boolean pVisible) {
		// An INVISIBLE view counts as not visible: setVisible(false) leaves it INVISIBLE, while
		// setVisible(true) makes it VISIBLE.
		if(this.getVisibility() == View.VISIBLE) {
			if(!pVisible)
				this.setVisibility(View.GONE);
		} else {
			if(pVisible)
				this.setVisibility(View.VISIBLE);
		}
	}
}
