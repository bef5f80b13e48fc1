/*
 * Shows a help page fetched through the session's comm client. onCreate requires a HELP_URL extra,
 * builds the views, then starts LoadHelpTask. That task fetches in the background and either hands
 * the returned text to the WebView or finishes with result code 2 when it is empty. The close
 * button returns RESULT_OK.
 */
package com.brinetia.mobileclient.screens;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.license.ResultCode;
import app.license.StatusMessages;

import com.brinetia.mobileclient.R;
import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.appmain.MCActivity;

import session.ClientSession;

import java.util.ArrayList;

import util.StringUtils;

import app.cache.SessionTracer;

/* Shows a help page in a WebView without the window title bar */

public class HelpURLActivity extends MCActivity {

	WebView webView = null;
	ProgressBar progressBar = null;
	TextView titleView = null;
	ImageView closeButton = null;
	String helpUrl = null;
	
	private void setupViews(String title, String url) {
		
		webView = (WebView) findViewById(R.id.helpurl_webview);
		progressBar = (ProgressBar) findViewById(R.id.helpurl_webview_progressbar);
		titleView = (TextView) findViewById(R.id.helpurl_title_textview);
		titleView.setText(title);
		closeButton = (ImageView) findViewById(R.id.helpurl_close_imageview);
		
		// The progress bar shows while a page loads and hides when it finishes. Links are loaded
		// in this same WebView and not passed to another app.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				progressBar.setVisibility(View.GONE);
				super.onPageFinished(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				progressBar.setVisibility(View.VISIBLE);
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HelpURLActivity.this.setResult(RESULT_OK);
				HelpURLActivity.this.finish();
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The title-bar request that follows must come before setContentView, as Android requires
		// for window features.
		super.onCreate(savedInstanceState);
		
		/* Removes the title bar. */
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		String title = getIntent().getStringExtra("APPLICATION_TITLE");
		helpUrl = getIntent().getStringExtra("HELP_URL");

		if (StringUtils.isEmpty(helpUrl)) {
			throw new RuntimeException("Help URL parameter not available");
		}

		setContentView(R.layout.activity_help_url);
		setupViews(title, helpUrl);

		LoadHelpTask loadHelpTask = new LoadHelpTask(this);
		loadHelpTask.execute();
	}

	/**
	 * Runs on the background thread. On a non-OK status it stores the first error message (or the
	 * status message when there are none) and the status ordinal in the session's appState. It
	 * still returns whatever content was gathered, possibly empty.
	 */
	private static String loadHelpContent(String url) {

		StringBuilder content = new StringBuilder();
		ArrayList<String> errors = new ArrayList<String>();

		ClientSession appSession = AppMain.controller;
		ResultCode status = appSession.commClient.getHelpUrl(url, content, errors);
		if (status != ResultCode.OK) {
			// If there are error messages, use the first error message as the error, otherwise use the status
			String error = errors.size() > 0 ? errors.get(0) : StatusMessages.getCommMessage(status);
			appSession.logger.traceFormatted(SessionTracer.TraceCategory.Comm, "ShowHelpUrl Execute(): ShowHelpURL %s: message status: %s", appSession.appState.defaultText, StatusMessages.getStatusDetail(status));

			appSession.appState.errorMessage = error;
			appSession.appState.errorCode = status.ordinal();
		}

		return content.toString();
	}

	static class LoadHelpTask extends AsyncTask<Object,Object,Object> {

		HelpURLActivity activity;

		public LoadHelpTask(HelpURLActivity activity) {
			this.activity = activity;
		}

		@Override
		protected Object doInBackground(Object... params) {
			return loadHelpContent(activity.helpUrl);
		}

		@Override
		protected void onPostExecute(Object result) {
			activity.progressBar.setVisibility(View.GONE);

			if (result == null) {
				activity.setResult(2);
				activity.finish();
				return;
			}

			String helpContent = (String) result;

			// An empty reply closes the screen with result code 2, the same code used for a null
			// result.
			if (helpContent.isEmpty()) {
				activity.setResult(2);
				activity.finish();
			} else {
				activity.webView.setVisibility(View.VISIBLE);
				// The fetched text is passed to loadUrl, so it serves as the address of the page
				// shown.
				activity.webView.loadUrl(helpContent);
			}
		}

		@Override
		protected void onPreExecute() {
			activity.progressBar.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through the WebView's history first and closes the screen only when there is
		// no earlier page.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
}
