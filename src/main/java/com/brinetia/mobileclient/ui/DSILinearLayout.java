/*
 * Linear layout with zero padding that, while disabled, draws a gray tint over its children and
 * keeps key, trackball, selection and window-focus dispatch from reaching them. While disabled,
 * touches are still dispatched but are rewritten as cancels. The layout never intercepts touches
 * from its children, and its remaining overrides only delegate to LinearLayout.
 */
package com.brinetia.mobileclient.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.brinetia.mobileclient.ui.view.LayoutOverlay;

public class DSILinearLayout extends LinearLayout {
	
	public LayoutOverlay overlay = null;

	public DSILinearLayout(Context context) {
		super(context);
		// Clears any padding left by the superclass constructor, so children start at the layout's
		// edges.
		this.setPadding(0, 0, 0, 0);
	}

	@Override
	public void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (!isEnabled()) {
			// The tint is drawn after the children, so it dims them as well as the background.
			int color = Color.parseColor("gray");
			canvas.drawColor(color, PorterDuff.Mode.MULTIPLY);
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (isEnabled()) {
			return super.dispatchKeyEvent(event);
		}
		// The key is reported unhandled, so it goes back to ancestors instead of reaching
		// children.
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
			// A disabled layout sends children a cancel instead of the real action, which ends any
			// gesture in progress.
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
	protected void measureChild(View child, int parentWidthMeasureSpec,
			int parentHeightMeasureSpec) {
		super.measureChild(child, parentWidthMeasureSpec, parentHeightMeasureSpec);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!isEnabled()) {
			ev.setAction(MotionEvent.ACTION_CANCEL);
		}
		// Always false, so children receive every touch; the cancel rewrite above applies only
		// while disabled.
		return false;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected boolean onRequestFocusInDescendants(int direction,
			Rect previouslyFocusedRect) {
		return super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		// True only while disabled, which consumes trackball input; when enabled the event is left
		// unhandled.
		return !isEnabled();
	}

	@Override
	public void setDescendantFocusability(int focusability) {
		super.setDescendantFocusability(focusability);
	}

}
