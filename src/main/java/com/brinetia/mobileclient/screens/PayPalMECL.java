/*
 * Hosts a JavaScript-enabled WebView and watches every URL it loads for a cancel prefix or a
 * return prefix from UrlConstants. On either prefix the WebView is hidden, stopped, detached and
 * destroyed. A cancel finishes the activity at once. A return posts message 0 from a background
 * thread to a Handler, which stops the loader's progress and finishes. The back button is disabled
 * for the whole flow.
 */
package com.brinetia.mobileclient.screens;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.brinetia.mobileclient.R;
import com.brinetia.mobileclient.appmain.MCActivity;

import app.core2.UrlConstants;

import util.ServiceRegistry;

@Deprecated
public class PayPalMECL extends MCActivity {
	WebView webView;
	FrameLayout mecLayout;

	/**
	 * Created with the no-argument constructor, so it runs on the looper of the thread that builds
	 * the activity. Only message 0 finishes the activity.
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// empty out our crypto store
            ServiceRegistry.applicationLoader.stopProgress();
			if (msg.what == 0)
				finish();
			super.handleMessage(msg);
			msg.obj = null;
		}
	};

	/**
	 * Returns true when the URL matched a prefix, so shouldOverrideUrlLoading reports it as
	 * handled; any other URL returns false and loads normally.
	 */
	public boolean handleRedirectUrl(String url) {
		if (url.startsWith(UrlConstants.cancelUrl)) {
			webView.setVisibility(View.GONE);
			webView.stopLoading();
			webView.freeMemory();
			mecLayout.removeAllViews();
			webView.destroy();
			finish();
			return true;
		} else if (url.startsWith(UrlConstants.returnUrl)) {
			webView.setVisibility(View.GONE);
			webView.stopLoading();
			webView.freeMemory();
			mecLayout.removeAllViews();
			webView.destroy();
			// finish through the handler from another thread
			(new Thread() {
				public void run() {
					// The empty message 0 is what makes the Handler finish the activity.
					handler.sendEmptyMessage(0);
				}
			}).start();
            // wipe crypto-store
            ServiceRegistry.applicationLoader.stopProgress();
			return true;
		}
		return false;
	}

	/** blocks the back button while we are running MEC */
	@Override
	public void onBackPressed() {
		// be sure to do nothing! don't call super()
	}

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.paypalmpcl);
		mecLayout = (FrameLayout) findViewById(R.id.MECLayout);
		webView = (WebView) findViewById(R.id.webViewPayPalMECL);
		// JavaScript, and scripts opening windows, are enabled for the loaded pages.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		// All three callbacks pass the URL to handleRedirectUrl, so a matching URL is caught
		// whether it shows up as a resource load, a page finish or a navigation.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onLoadResource(WebView view, String url) {
				System.out.println("onLoadResource url ------" + url);
				handleRedirectUrl(url);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				System.out.println("onPageFinished url ------" + url);
				handleRedirectUrl(url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				System.out.println("shouldOverrideUrlLoading url ------" + url);
				return handleRedirectUrl(url);
			}
		});
		webView.setWebChromeClient(new WebChromeClient());
		webView.loadUrl(null);
	}

}
