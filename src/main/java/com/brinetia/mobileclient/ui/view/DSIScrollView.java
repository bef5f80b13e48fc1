/*
 * Scrolls the current form only when a touch lands outside all of the form panel's registered
 * scroll views, layouts and widgets, so those views keep their own gestures. While the controller
 * blocks input, neither interception nor touch handling takes place; with no current panel the
 * default ScrollView behavior applies. onInterceptTouchEvent and onTouchEvent run the same checks
 * in the same order, and isTouchInside does the hit test for both.
 */
package com.brinetia.mobileclient.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import com.brinetia.mobileclient.appmain.AppMain;

import app.dialog.FormPanel;

public class DSIScrollView extends ScrollView {
    public DSIScrollView(Context context, AttributeSet set) {
        super(context, set);
    }

    /**
     * Hit test in screen coordinates from the view's on-screen origin and measured size, with
     * edges counting as outside: a view at (100, 200) measuring 50 by 40 accepts raw x strictly
     * between 100 and 150 and raw y strictly between 200 and 240.
     */
    private boolean isTouchInside(View target, MotionEvent event) {
        int src[] = new int[2];
        int left=0, top, right=0, bottom;
        target.getLocationOnScreen(src);
        left = src[0];
        top = src[1];
        right = left + target.getMeasuredWidth();
        bottom = top + target.getMeasuredHeight();

        return ( event.getRawX() > left && event.getRawX() < right
            && event.getRawY() > top && event.getRawY() < bottom );
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (AppMain.controller.isInputBlocked()) {
            return false;
        }
        FormPanel cp = AppMain.controller.getCurrentPanel();

        if (cp == null) {
            //handle events outside of form
            return super.onInterceptTouchEvent(event);
        }

        //check scrolling area boundaries
        if (cp.scrollViews == null || cp.scrollViews.size() == 0) {
            if (cp.layouts == null || cp.layouts.size() == 0) {
                if (cp.widgets == null || cp.widgets.size() == 0) {
                    if (cp.isVerticalScrollEnabled()) {
                        return super.onInterceptTouchEvent(event);
                    }
                }
            }
        }

        // A form without vertical scrolling never scrolls, even when it has no child views.
        if (!cp.isVerticalScrollEnabled()) {
            return false;
        }

        // Returning false leaves the touch to the child view under it; the first match among
        // scroll views, then layouts, then widgets ends the search, and only a touch outside all
        // of them reaches the default scrolling.
        for (int i = 0, L = cp.scrollViews.size(); i < L; i++) {
            if (isTouchInside(cp.scrollViews.get(i), event)) {
                return false;
            }
        }
        for (int i = 0, L = cp.layouts.size(); i < L; i++) {
            if (isTouchInside(cp.layouts.get(i), event)) {
                return false;
            }
        }
        for (int i = 0, L = cp.widgets.size(); i < L; i++) {
            if (isTouchInside(cp.widgets.get(i), event)) {
                return false;
            }
        }

        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false here means the touch is not consumed, so the form does not scroll while
        // input is blocked.
        if (AppMain.controller.isInputBlocked()) {
            return false;
        }
        FormPanel cp = AppMain.controller.getCurrentPanel();

        if (cp == null) {
            //handle events outside of form
            return super.onTouchEvent(event);
        }

        //check scrolling area boundaries
        if (cp.scrollViews == null || cp.scrollViews.size() == 0) {
            if (cp.layouts == null || cp.layouts.size() == 0) {
                if (cp.widgets == null || cp.widgets.size() == 0) {
                    if (cp.isVerticalScrollEnabled()) {
                        return super.onTouchEvent(event);
                    }
                }
            }
        }

        if (!cp.isVerticalScrollEnabled()) {
            return false;
        }

        for (int i = 0, L = cp.scrollViews.size(); i < L; i++) {
            if (isTouchInside(cp.scrollViews.get(i), event)) {
                return false;
            }
        }
        for (int i = 0, L = cp.layouts.size(); i < L; i++) {
            if (isTouchInside(cp.layouts.get(i), event)) {
                return false;
            }
        }
        for (int i = 0, L = cp.widgets.size(); i < L; i++) {
            if (isTouchInside(cp.widgets.get(i), event)) {
                return false;
            }
        }

        return super.onTouchEvent(event);
    }
}
