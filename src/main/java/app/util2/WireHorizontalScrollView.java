/*
 * Vertical counterpart aside, this horizontal scroll container forwards each scroll offset to a
 * PageContainer and asks it to select a tab once scrolling settles or reaches an edge. fling marks
 * a fling as in progress and onScrollChanged clears that flag when scrolling settles; touch
 * handling is blocked while the view is disabled and survives framework IllegalArgumentExceptions.
 */
package app.util2;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

import com.obsavio.android.container.PageContainer;

/**
 * A {@link HorizontalScrollView} that reports its scroll position to a scroll-end listener.
 */
public class WireHorizontalScrollView extends HorizontalScrollView {
    private static final String LOG_TAG = "WireHorizontalScrollView";

    private final int mode;
    private PageContainer scrollEndListener;
    private boolean flinging;

    public float lastScrollX;

    public WireHorizontalScrollView(Context context) {
        super(context);
        mode = 2;
    }

    @Override
    public void fling(int velocityX) {
        super.fling(velocityX);

        this.flinging = true;
    }

    public PageContainer getScrollEndListener() {
        return this.scrollEndListener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            // While disabled, returning true intercepts every touch so child views never receive
            // it; while enabled, the normal interception decision applies.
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
            // The raw offset is reported on every change, before the settle check, so the listener
            // also sees positions in the middle of a fling.
            this.scrollEndListener.onScrollOffsetChanged(x);
        }

        /*  Has scrolling settled or reached an edge? */
        if (Math.abs(x - oldl) < 2 || x >= getMeasuredWidth() || x == 0) {
            // Settled means x moved by less than 2 pixels since the last call (oldl 299 to x 300
            // gives 1); an offset of 0, or one at least the measured view width, also counts.
            if (scrollEndListener != null) {
                scrollEndListener.selectTab(x);
            }

            this.flinging = false;
        }

        this.lastScrollX = x;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            // As with interception, a disabled view consumes the event without scrolling.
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
