package com.brinetia.mobileclient.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebView whose touches can be locked so the parent container handles them instead.
 */
public class TouchLockWebView extends WebView
{
	//Locks the touch on the web view to prevent scrolling of the webview so that the container can handle touches
	public boolean touchLocked = false;

	public TouchLockWebView(Context context)
	{
		super(context);

		setupWebView();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void setupWebView()
	{
		getSettings().setJavaScriptEnabled(true);
		getSettings().setBuiltInZoomControls(true);
		setWebViewClient(new WebViewClient());

		this.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Consuming the event here stops the WebView from scrolling, and clearing focus
				// releases it.
				if (touchLocked)
				{
					//Let touches go to the container view
					v.clearFocus();
					return true;
				}
				else
				{
					final int action = event.getAction();
					// Focus is requested on press and release only. Returning false still lets the
					// WebView handle the touch.
					if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP)
					{
						if (!v.hasFocus())
						{
							v.requestFocus(); // Set focus to the WebView
						}
					}
				}

				return false;
			}
		});
	}
	/**
	 * Also swallows touches while locked, even if the touch listener is replaced.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (touchLocked) {
			return true;
		}
		return super.onTouchEvent(event);
	}

	//Helper method for showing and hiding the webview
	public void setVisible(boolean enabled)
	{
		// Hiding uses GONE, so the view leaves the layout. An INVISIBLE view counts as hidden and
		// becomes VISIBLE when enabled.
		if (getVisibility() == View.VISIBLE)
		{
			if (!enabled)
			{
				setVisibility(View.GONE);
			}
		}
		else if (enabled)
		{
			setVisibility(View.VISIBLE);
		}
	}
}
