/*
 * A TabHost that can be switched off. While isEnabled() is false it drops key, trackball,
 * selection and window-focus dispatch, turns touches into cancels, and draws a gray tint over
 * itself. Tab changes made through setCurrentTab reach one TabChangeListener, but only when the
 * public notifyOnTabChange flag is set.
 */
package com.brinetia.mobileclient.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TabHost;

public class DisableableTabHost extends TabHost {
    private TabChangeListener mTabChangeListener;
    public boolean notifyOnTabChange = false;
    public interface TabChangeListener{
        void onTabChanged(Object sender,String tabTag);
    }
    /**
     * Sends the view's tag as the sender together with the current tab tag; does nothing when no
     * listener is registered.
     */
    void notifyTabChanged(){
        if(mTabChangeListener != null)
            mTabChangeListener.onTabChanged(this.getTag(),this.getCurrentTabTag());
    }
    public void setDSIOnTabChangeListener(TabChangeListener listener){
        mTabChangeListener = listener;
    }
    public DisableableTabHost(Context context) {
        super(context);
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        // Multiply blending darkens the tabs already drawn instead of covering them.
        if(!isEnabled())
            canvas.drawColor(Color.parseColor("gray"),PorterDuff.Mode.MULTIPLY);

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (!isEnabled()) {
            return false;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        if (!isEnabled()) {
            return false;
        } else {
            return super.dispatchKeyEventPreIme(event);
        }
    }

    @Override
    public void dispatchSetSelected(boolean pSelected) {
        if (!isEnabled()) {
            return;
        } else {
            super.dispatchSetSelected(pSelected);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Rewriting the event to ACTION_CANCEL still lets it reach the children, so a press
        // already in progress is ended rather than left pending.
        if (!isEnabled()) {
            ev.setAction(MotionEvent.ACTION_CANCEL);
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent ev) {
        if (!isEnabled()) {
            return false;
        } else {
            return super.dispatchTrackballEvent(ev);
        }
    }

    /**
     * This and the other plain pass-throughs forward even when the host is disabled.
     */
    @Override
    public boolean dispatchUnhandledMove(View focused, int direction) {
        return super.dispatchUnhandledMove(focused, direction);
    }

    @Override
    public void dispatchWindowFocusChanged(boolean hasFocus) {
        if (!isEnabled()) {
            return;
        } else {
            super.dispatchWindowFocusChanged(hasFocus);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Never intercepts, so children always receive the event; when disabled, the cancel
        // rewrite here repeats the one in dispatchTouchEvent.
        if (!isEnabled()) {
            ev.setAction(MotionEvent.ACTION_CANCEL);
        }

        return false;
    }

    @Override
    protected boolean onRequestFocusInDescendants(int direction,
                                                  Rect previouslyFocusedRect) {
        return super
                .onRequestFocusInDescendants(direction, previouslyFocusedRect);
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        // Returning true while disabled consumes trackball events.
        if (!isEnabled()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void setDescendantFocusability(int focusability) {
        super.setDescendantFocusability(focusability);
    }
	@Override
	public void setCurrentTab(int index) {
		super.setCurrentTab(index);
		// Runs after the switch, so getCurrentTabTag() already returns the new tab.
		if(notifyOnTabChange)
			notifyTabChanged();
	}

}
