/*
 * Scroll container that reports each vertical offset to a PageContainer and asks it to select a
 * tab once scrolling settles or reaches an edge. fling marks a fling as in progress and
 * onScrollChanged clears that flag on settling; touches are blocked while the view is disabled,
 * and framework IllegalArgumentExceptions are logged instead of propagating.
 */
package app.util2;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.ScrollView;

import com.obsavio.android.container.PageContainer;

/**
 * A {@link ScrollView} that reports its scroll position to a scroll-end listener.
 */
public class WireVerticalScrollView extends ScrollView {
    private static final String LOG_TAG = "WireVerticalScrollView";

    private final int mode;
    private PageContainer scrollEndListener;
    private boolean flinging;

    public float lastScrollY;

    public WireVerticalScrollView(Context context) {
        super(context);
        mode = 2;
    }

    @Override
    public void fling(int velocityY) {
        super.fling(velocityY);

        this.flinging = true;
    }

    public PageContainer getScrollEndListener() {
        return this.scrollEndListener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            // Returning true while disabled intercepts every touch, so children never see it.
            return this.isEnabled() ? super.onInterceptTouchEvent(ev) : true;
        } catch (IllegalArgumentException e) {
            // Swallow the framework's IllegalArgumentException instead of crashing.
            Logger.warnFormat(LOG_TAG, "Android crash averted.  " +
                    "Message: `%s`.", e.getMessage());
            return false;
        }
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldl, int oldt) {
        super.onScrollChanged(x, y, oldl, oldt);

        /*  Where are we? */
        if (this.scrollEndListener != null) {
            // The listener gets every offset, including intermediate ones during a fling, before
            // the settle test.
            this.scrollEndListener.onScrollOffsetChanged(y);
        }

        /*  Has scrolling settled or reached an edge? */
        if (Math.abs(y - oldt) < 2 || y >= getMeasuredHeight() || y == 0) {
            if (this.scrollEndListener != null) {
                // Runs when y changed by under 2 pixels (oldt 500 to y 501 gives 1), or y is 0, or
                // y is at least the measured view height.
                this.scrollEndListener.selectTab(y);
            }

            this.flinging = false;
        }

        this.lastScrollY = y;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            // A disabled view consumes the event without scrolling.
            return this.isEnabled() ? super.onTouchEvent(ev) : true;
        } catch (IllegalArgumentException e) {
            // Swallow the framework's IllegalArgumentException instead of crashing.
            Logger.warnFormat(LOG_TAG, "Android crash averted.  " +
                    "Message: `%s`.", e.getMessage());
            return false;
        }
    }

    public void setScrollEndListener(PageContainer scrollEndListener) {
        this.scrollEndListener = scrollEndListener;
    }
}
