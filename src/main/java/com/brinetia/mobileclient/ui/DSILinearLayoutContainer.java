/*
 * Linear layout that tracks its own enabled flag instead of View's. While that flag is false, it
 * consumes every touch and pre-IME key event so none reach its children.
 */
package com.brinetia.mobileclient.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class DSILinearLayoutContainer extends LinearLayout {
	
	private boolean enabled = true;
	
	public DSILinearLayoutContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public boolean dispatchKeyEventPreIme(KeyEvent event) {
		if (enabled) {
			return super.dispatchKeyEventPreIme(event);
		}
		return true;
	}	
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (enabled) {
			return super.dispatchTouchEvent(ev);
		} else {
			return true;
		}
	}
	
	@Override
	public boolean isEnabled() {
		return enabled;
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		// Only the field changes: super.setEnabled is not called, so View's own enabled state
		// stays as it was.
		this.enabled = enabled;
	}
	
}
