/*
 * Horizontal scroll view that greys itself out and withholds input while disabled, and decides per
 * touch whether to scroll by consulting the current FormPanel from AppMain.controller. After the
 * children draw, a gray tint is multiplied over them when disabled. While disabled, key,
 * trackball, selection and window-focus dispatch do not reach the children, and touches are turned
 * into cancels. onInterceptTouchEvent and onTouchEvent run the same checks in the same order:
 * default handling or no panel means normal scrolling, and disabled horizontal scrolling stops it.
 * A touch inside any of the panel's scroll views or layouts is left to the children.
 */
package com.brinetia.mobileclient.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

import com.brinetia.mobileclient.appmain.AppMain;
import app.dialog.FormPanel;

public class DSIHorizontalScrollView extends HorizontalScrollView {
	
	public DSIHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Compares raw screen coordinates with the view's on-screen bounds, using strict comparisons,
	 * so a touch exactly on an edge counts as outside. For a view at screen x 100 with measured
	 * width 50, raw x must lie strictly between 100 and 150.
	 */
	private boolean isTouchOnView(View view, MotionEvent event) {
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		int offset = 0;
		int x = location[0];
		int y = location[1] - offset;
		if (event.getRawX() > x && event.getRawX() < (x + view.getMeasuredWidth())) {
			if (event.getRawY() > y && event.getRawY() < (y + view.getMeasuredHeight())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void dispatchDraw(Canvas canvas) {
		// The tint is drawn after super draws the children, so the multiply darkens them as well
		// as the background.
		super.dispatchDraw(canvas);
		if (!isEnabled()) {
			int color = Color.parseColor("gray");
			canvas.drawColor(color, PorterDuff.Mode.MULTIPLY);
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (isEnabled()) {
			return super.dispatchKeyEvent(event);
		}
		// A disabled view reports the key unhandled, so it goes back to ancestors and never
		// reaches the children.
		return false;
	}

	@Override
	public boolean dispatchKeyEventPreIme(KeyEvent event) {
		if (isEnabled()) {
			return super.dispatchKeyEventPreIme(event);
		}
		return false;
	}

	@Override
	public void dispatchSetSelected(boolean selected) {
		if (isEnabled()) {
			super.dispatchSetSelected(selected);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			// The event is not dropped: it is rewritten as a cancel and still dispatched, so
			// children end any gesture already under way.
			event.setAction(MotionEvent.ACTION_CANCEL);
		}
		return super.dispatchTouchEvent(event);
	}

	@Override
	public boolean dispatchTrackballEvent(MotionEvent event) {
		if (isEnabled()) {
			return super.dispatchTrackballEvent(event);
		}
		return false;
	}

	@Override
	public boolean dispatchUnhandledMove(View view, int direction) {
		return super.dispatchUnhandledMove(view, direction);
	}

	@Override
	public void dispatchWindowFocusChanged(boolean hasFocus) {
		if (isEnabled()) {
			super.dispatchWindowFocusChanged(hasFocus);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (AppMain.controller.isDefaultTouchHandling()) {
			return super.onInterceptTouchEvent(ev);
		}
		FormPanel rgm = AppMain.controller.getCurrentPanel();
		if (rgm == null) {
			return super.onInterceptTouchEvent(ev);
		}
		// A manager with no views and no layouts, while horizontal scrolling is enabled, leaves scrolling unchanged.
		if ((rgm.scrollViews == null || rgm.scrollViews.size() == 0)
				&& (rgm.layouts == null || rgm.layouts.size() == 0) && rgm.isHorizontalScrollEnabled()) {
			return super.onInterceptTouchEvent(ev);
		}
		if (!rgm.isHorizontalScrollEnabled()) {
			// Returning false means the scroll view never takes a gesture from its children while
			// the panel has horizontal scrolling turned off.
			return false;
		}
		// touches on the manager's views are left to those views
		int size = rgm.scrollViews.size();
		for (int i=0; i<size; i++) {
			if (isTouchOnView(rgm.scrollViews.get(i), ev)) {
				return false;
			}
		}
		int layoutCount = rgm.layouts.size();
		for (int i=0; i<layoutCount; i++) {
			if (isTouchOnView(rgm.layouts.get(i), ev)) {
				return false;
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
		return super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (AppMain.controller.isDefaultTouchHandling()) {
			return super.onTouchEvent(ev);
		}
		FormPanel rgm = AppMain.controller.getCurrentPanel();
		if (rgm == null) {
			return super.onTouchEvent(ev);
		}
		if ((rgm.scrollViews == null || rgm.scrollViews.size() == 0)
				&& (rgm.layouts == null || rgm.layouts.size() == 0) && rgm.isHorizontalScrollEnabled()) {
			return super.onTouchEvent(ev);
		}
		if (!rgm.isHorizontalScrollEnabled()) {
			// Reporting the touch unhandled keeps the view from scrolling on it.
			return false;
		}
		// touches on the manager's views are left to those views
		int size = rgm.scrollViews.size();
		for (int i=0; i<size; i++) {
			if (isTouchOnView(rgm.scrollViews.get(i), ev)) {
				return false;
			}
		}
		int layoutCount = rgm.layouts.size();
		for (int i=0; i<layoutCount; i++) {
			if (isTouchOnView(rgm.layouts.get(i), ev)) {
				return false;
			}
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		// Consumes trackball events only while disabled; while enabled it returns false without
		// calling the superclass.
		return !isEnabled();
	}	
	
}
