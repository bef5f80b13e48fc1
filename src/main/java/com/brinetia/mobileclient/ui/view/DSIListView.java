/*
 * Extends ListView with two touch behaviours: horizontal swipes that toggle a row's action button,
 * and pull-to-refresh on a header row. Each touch goes first to a SwipeGestureListener, unless the
 * view's tag, which must be a GridItem, disables swiping, and then to a pull-to-refresh state
 * machine. The header is hidden by a negative top margin, and dragging down changes that margin,
 * moving the state from PULL_TO_REFRESH to RELEASE_TO_REFRESH to REFRESHING. REFRESHING calls the
 * RefreshListener, and a header animation and its listener set the final margin. Client item
 * listeners are wrapped so that positions skip the header and clicks only pass through in
 * PULL_TO_REFRESH.
 */
package com.brinetia.mobileclient.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.chart.GridItem;
import com.brinetia.mobileclient.R;
import util.ServiceRegistry;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * ListView that detects swipe touch events and supports pull to refresh.
 */
@SuppressLint("SimpleDateFormat")
public class DSIListView extends ListView implements SizeListener {

  /**
   * Drives the header's texts and icons and gates item clicks; it is changed through setState,
   * except that beginRefresh writes it directly.
   */
  private RefreshState state;
  private SwipeGestureListener touchHelper;
  private LinearLayout headerContainer;
  private RelativeLayout headerView;
  private TextView statusText;
  private TextView lastUpdatedText;
  private String lastUpdatedPattern;
  private SimpleDateFormat lastUpdatedDateFormat;
  private ImageView arrowImage;
  private ProgressBar progressBar;
  private RotateAnimation rotateUpAnimation;
  private RotateAnimation rotateDownAnimation;
  private AdapterView.OnItemClickListener itemClickListener;
  private AdapterView.OnItemLongClickListener itemLongClickListener;
  private DSIListView.RefreshListener refreshListener;
  private String pullText;
  private String releaseText;
  private String refreshingText;
  private boolean showLastUpdatedText;
  private boolean lockScrollWhileRefreshing;
  private boolean pullToRefreshEnabled;
  /**
   * Y of the last handled touch; -1 when the gesture began with the list scrolled past the header,
   * which makes ACTION_MOVE ignore the drag.
   */
  private float touchStartY;
  /**
   * Mirrors the top margin last applied to headerView; negative values hide part or all of the
   * header.
   */
  private int headerPadding;
  /**
   * -1 means no refresh has happened yet, so setState does not show the last-updated line.
   */
  private long lastUpdatedTime;
  /**
   * Set when resetHeader is called while a header animation runs; the animation's end handler then
   * runs resetHeader again.
   */
  private boolean refreshPending;
  private boolean scrollBarWasEnabled;
  /**
   * Static, so every instance shares the last height measured by any HeaderSizeMeasurer; read when
   * a header animation ends.
   */
  private static int headerHeight;

  public DSIListView(Context context, AttributeSet attributeSet) {
    super(context, attributeSet);
    lastUpdatedDateFormat = new SimpleDateFormat("dd/MM HH:mm");
    lastUpdatedTime = -1;
    pullToRefreshEnabled = false;
    init();
  }

  /**
   * Finds the vertical distance from the header's current place to its target. Example: REFRESHING
   * with headerView 80 high and headerContainer 120 high gives offset 80 - 120 = -40; otherwise,
   * with the container 120 high at top 0, the offset is -120 - 0 = -120.
   */
  private void animateHeader() {
    int animTo;
    int animFrom;
    if (state == RefreshState.REFRESHING) {
      animTo = headerView.getHeight();
      animFrom = headerContainer.getHeight();
    }
    else {
      animTo = -headerContainer.getHeight();
      animFrom = headerContainer.getTop();
    }
    int offset;
    // Type 0 is Animation.ABSOLUTE; offset is assigned inline so the listener can grow the list's
    // height by the same amount while the animation runs.
    Animation animation = new TranslateAnimation(0, 0f, 0, 0f, 0, 0f, 0, offset = animTo - animFrom);
    // With zero duration no motion is shown; the visible change comes from the listener's start
    // and end callbacks.
    animation.setDuration(0);
    animation.setFillEnabled(true);
    animation.setFillAfter(false);
    animation.setFillBefore(true);
    animation.setInterpolator(new OvershootInterpolator(1.0f));
    animation.setAnimationListener(new HeaderAnimationListener(offset));
    startAnimation(animation);
  }

  private void init() {
    setVerticalFadingEdgeEnabled(false);

    // Inflated without a parent and kept GONE until the first touch with pull-to-refresh enabled
    // makes it visible.
    headerContainer = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.ptr_header, null);
    headerView = (RelativeLayout) headerContainer.findViewById(R.id.ptr_id_header);
    statusText = (TextView) headerView.findViewById(R.id.ptr_id_text);
    headerContainer.setVisibility(View.GONE);

    lastUpdatedText = (TextView) headerView.findViewById(R.id.ptr_id_last_updated);
    arrowImage = (ImageView) headerView.findViewById(R.id.ptr_id_image);
    progressBar = (ProgressBar) headerView.findViewById(R.id.ptr_id_spinner);

    pullText = "";
    releaseText = "";
    refreshingText = "";
    // Used as the String.format pattern, with the formatted date as its argument.
    lastUpdatedPattern = "_Last updated";

    // Flips the arrow about its centre in 250 ms; fillAfter keeps it flipped, and
    // rotateDownAnimation turns it back.
    rotateUpAnimation = new RotateAnimation(0.0f, -180.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
        0.5f);
    rotateUpAnimation.setInterpolator(new LinearInterpolator());
    rotateUpAnimation.setDuration(250);
    rotateUpAnimation.setFillAfter(true);

    rotateDownAnimation = new RotateAnimation(-180.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f,
        Animation.RELATIVE_TO_SELF, 0.5f);
    rotateDownAnimation.setInterpolator(new LinearInterpolator());
    rotateDownAnimation.setDuration(250);
    rotateDownAnimation.setFillAfter(true);

    // The header occupies list position 0, so handleSwipe and the click forwarders subtract it
    // from positions.
    addHeaderView(headerContainer);
    setState(RefreshState.PULL_TO_REFRESH);
    // Remembered so the header animation can hide the scrollbar and restore it only if it was on.
    scrollBarWasEnabled = isVerticalScrollBarEnabled();
    // Measures the header once after layout so it can be hidden by its own height.
    headerView.getViewTreeObserver().addOnGlobalLayoutListener(new HeaderSizeMeasurer());
    touchHelper = new SwipeGestureListener(this.getContext(), this);
    // The superclass gets the forwarders; the overridden setters below only store the client's
    // listeners.
    super.setOnItemClickListener(new ItemClickForwarder());
    super.setOnItemLongClickListener(new ItemLongClickForwarder());
  }

  /**
   * If the list is scrolled past the header, it is hidden at once without animating; if an
   * animation is still running, the reset is deferred through refreshPending; otherwise it is
   * animated.
   */
  private void resetHeader() {
    if (getFirstVisiblePosition() > 0) {
      setHeaderPadding(-headerView.getHeight());
      setState(RefreshState.PULL_TO_REFRESH);
      return;
    }
    if ((getAnimation() != null) && (!getAnimation().hasEnded())) {
      refreshPending = true;
      return;
    }
    else {
      animateHeader();
      return;
    }
  }

  /**
   * Uses the top margin, not padding; a margin of minus the header height moves the header fully
   * out of view.
   */
  private void setHeaderPadding(int pad) {
    headerPadding = pad;
    MarginLayoutParams mlp = (MarginLayoutParams) headerView.getLayoutParams();
    mlp.setMargins(0, Math.round(pad), 0, 0);
    headerView.setLayoutParams(mlp);
  }

  private void setState(RefreshState refreshState) {
    state = refreshState;
    switch (state) {
    case PULL_TO_REFRESH:
      progressBar.setVisibility(View.INVISIBLE);
      arrowImage.setVisibility(View.VISIBLE);
      statusText.setText(pullText);
      if (showLastUpdatedText && lastUpdatedTime != -1) {
        lastUpdatedText.setVisibility(View.VISIBLE);
        lastUpdatedText.setText(String.format(lastUpdatedPattern, lastUpdatedDateFormat
            .format(new Date(lastUpdatedTime))));
      }
      break;
    case RELEASE_TO_REFRESH:
      progressBar.setVisibility(View.INVISIBLE);
      arrowImage.setVisibility(View.VISIBLE);
      statusText.setText(releaseText);
      break;
    case REFRESHING:
      showRefreshing();
      // The timestamp is taken before the listener runs; with no listener the state falls straight
      // back to PULL_TO_REFRESH through a recursive call.
      lastUpdatedTime = System.currentTimeMillis();
      if (refreshListener == null) {
        setState(RefreshState.PULL_TO_REFRESH);
        return;
      }
      refreshListener.onRefresh(this);
    }
  }

  private void showRefreshing() {
    progressBar.setVisibility(View.VISIBLE);
    arrowImage.clearAnimation();
    arrowImage.setVisibility(View.INVISIBLE);
    statusText.setText(refreshingText);
  }

  @Override
  public void onSwipeLeft(int x, int y) {
    handleSwipe(x, y);
  }

  @Override
  public void onSwipeRight(int x, int y) {
    handleSwipe(x, y);
  }

  @Override
  protected void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
    super.onScrollChanged(left, top, oldLeft, oldTop);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Needs the tag to be a GridItem; a gesture taken by the swipe helper ends all further
    // handling here.
    if (!((GridItem) getTag()).swipeDisabled && touchHelper.onTouch(this, event)) {
      return true;
    }

    if (!pullToRefreshEnabled) {
      return super.onTouchEvent(event);
    }
    // Unless locked, the ListView still scrolls, but its result is ignored and every event is
    // reported as consumed.
    headerContainer.setVisibility(View.VISIBLE);

    // When locking is on, events are swallowed without scrolling while refreshing or while a
    // header animation is unfinished.
    if ((lockScrollWhileRefreshing)
        && (((state == RefreshState.REFRESHING) || (getAnimation() != null) && (!getAnimation().hasEnded())))) {
      return true;
    }
    super.onTouchEvent(event);
    switch (event.getActionMasked()) {
    case MotionEvent.ACTION_UP:
      // Acts only if the gesture started at the top; releasing in RELEASE_TO_REFRESH starts a
      // refresh, and releasing in PULL_TO_REFRESH collapses the header.
      if ((touchStartY != -1)
          && ((state == RefreshState.RELEASE_TO_REFRESH) || (getFirstVisiblePosition() == 0))) {
        switch (state) {
        case RELEASE_TO_REFRESH:
          setState(RefreshState.REFRESHING);
          animateHeader();
          return true;
        case REFRESHING:
          return true;
        case PULL_TO_REFRESH:
          resetHeader();
          return true;
        }
      }
      return true;
    case MotionEvent.ACTION_DOWN:
      // A drag is tracked only when the header is the first visible item.
      if (getFirstVisiblePosition() == 0) {
        touchStartY = event.getY();
        return true;
      }
      touchStartY = -1;
      return true;
    case MotionEvent.ACTION_MOVE:
      if (touchStartY <= 0) {
        return true;
      }
      float y = event.getY();
      float dy = y - touchStartY;
      // Downward drags move the header by half the finger distance. Example: touchStartY 100, y
      // 140 gives dy 20; with headerPadding -80 the new pad is -60. The max() stops the header
      // from going higher than fully hidden.
      if (dy > 0) {
        dy /= 2.0f;
      }
      // Updated on each move, so each step adds only the new distance.
      touchStartY = y;
      int pad = Math.max(Math.round(headerPadding + dy), -headerView.getHeight());
      // While refreshing, the header margin stays where it is.
      if (pad == headerPadding || state == RefreshState.REFRESHING) {
        return true;
      }
      else {
        setHeaderPadding(pad);

        // Crossing a zero margin, meaning the header is fully shown, switches between pull and
        // release states and flips the arrow to match.
        if (state == RefreshState.PULL_TO_REFRESH && headerPadding > 0) {
          setState(RefreshState.RELEASE_TO_REFRESH);
          arrowImage.clearAnimation();
          arrowImage.startAnimation(rotateUpAnimation);
        }
        else if (state == RefreshState.RELEASE_TO_REFRESH && headerPadding < 0) {
          setState(RefreshState.PULL_TO_REFRESH);
          arrowImage.clearAnimation();
          arrowImage.startAnimation(rotateDownAnimation);
        }
        return true;
      }
    }
    return true;
  }

  /**
   * Forces PULL_TO_REFRESH and collapses the header, then stamps the time; it does not call the
   * refresh listener.
   */
  public void beginRefresh() {
    state = RefreshState.PULL_TO_REFRESH;
    resetHeader();
    lastUpdatedTime = System.currentTimeMillis();
  }

  public void setLastUpdatedDateFormat(SimpleDateFormat dateFormat) {
    lastUpdatedDateFormat = dateFormat;
  }

  public void setLockScrollWhileRefreshing(boolean lock) {
    lockScrollWhileRefreshing = lock;
  }

  @Override
  public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
    // Called by ItemClickForwarder instead of being installed on the superclass.
    itemClickListener = listener;
  }

  @Override
  public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
    itemLongClickListener = listener;
  }

  public void setOnRefreshListener(DSIListView.RefreshListener listener) {
    refreshListener = listener;
  }

  public void setPullToRefreshEnabled(boolean enabled) {
    pullToRefreshEnabled = enabled;
  }

  public void setShowLastUpdatedText(boolean should) {
    showLastUpdatedText = should;
    if (!should) {
      lastUpdatedText.setVisibility(View.GONE);
    }
  }

  /**
   * Each text setter also updates the status line at once if the current state uses that text.
   */
  public void setTextPullToRefresh(String pullToRefreshText) {
    pullText = pullToRefreshText;
    if (state == RefreshState.PULL_TO_REFRESH) {
      statusText.setText(pullToRefreshText);
    }
  }

  public void setTextRefreshing(String refreshingText) {
    this.refreshingText = refreshingText;
    if (state == RefreshState.REFRESHING) {
      statusText.setText(refreshingText);
    }
  }

  public void setTextReleaseToRefresh(String releaseToRefreshText) {
    releaseText = releaseToRefreshText;
    if (state == RefreshState.RELEASE_TO_REFRESH) {
      statusText.setText(releaseToRefreshText);
    }
  }

  /**
   * Toggles the action button of the row under the given point and hides the
   * one of the previously swiped row.
   *
   * @param x
   *          x coordinate of the swipe
   * @param y
   *          y coordinate of the swipe
   */
  void handleSwipe(int x, int y) {
    ServiceRegistry.logger.logError(2, "swipeRightOrLeft Called -------------------------", null);
    // The adapter is a HeaderViewListAdapter because of addHeaderView; it must wrap a
    // ListRowAdapter. pointToPosition gives -1 when no row is under the point, so pos becomes -2
    // and the method returns.
    ListRowAdapter adapter = (ListRowAdapter) ((HeaderViewListAdapter) this.getAdapter()).getWrappedAdapter();
    int pos = pointToPosition(x, y) - 1; // Taking header row into account.

    if (pos < 0) {
      // header row or no row under the point
      return;
    }
    else {
      if (adapter.getItemViewType(pos) == 1) {
        // rows of view type 1 are not swipeable
        return;
      }
    }

    // settings.children is indexed by adapter position, the same index as pos.
    ListRowView view = (ListRowView) adapter.settings.children.get(pos);
    view.toggleActionButton();

    int prevSwipedPos = adapter.settings.swipedPosition;

    // The earlier row is hidden only if its index is in range, it is of view type 0, and it is not
    // this row; swiping the same row again only toggles it.
    if ((prevSwipedPos >= 0) && (prevSwipedPos < adapter.settings.children.size())
        && (adapter.getItemViewType(prevSwipedPos) == 0) && (prevSwipedPos != pos)) {
      ListRowView pView = (ListRowView) adapter.settings.children.get(prevSwipedPos);
      pView.hideActionButton();
    }

    // Records the swiped row so the adapter can lay rows out around it on the next refresh of the
    // data.
    adapter.settings.swipedPosition = pos;
    adapter.settings.rowsBeforeSwiped = adapter.countRowsBefore(pos);
    adapter.settings.actionPosition = pos;
    adapter.notifyDataSetChanged();
  }

  public interface RefreshListener {

    void onRefresh(DSIListView dSIListView);

  }

  /**
   * Grows the list's height by the animation offset at start and hides the scrollbar, then at the
   * end restores the saved height and scrollbar and sets the final header margin.
   */
  private class HeaderAnimationListener implements Animation.AnimationListener {

    private RefreshState startState;
    private int savedHeight;
    private int offset;

    public HeaderAnimationListener(int offset) {
      this.offset = offset;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
      // A refresh leaves the header fully shown with margin 0; otherwise the margin is the
      // measured height plus the container's top, negated.
      setHeaderPadding(startState == RefreshState.REFRESHING ? 0 : -headerHeight - headerContainer.getTop());
      setSelection(0);
      ViewGroup.LayoutParams lp = getLayoutParams();
      lp.height = savedHeight;
      setLayoutParams(lp);
      if (scrollBarWasEnabled) {
        setVerticalScrollBarEnabled(true);
      }
      if (refreshPending) {
        refreshPending = false;
        // Posted, so resetHeader runs after this callback returns, when the finished animation no
        // longer counts as running.
        postDelayed(new Runnable() {

          @Override
          public void run() {
            resetHeader();
          }
        }, 0);
      }
      else if (startState != RefreshState.REFRESHING) {
        // A finished collapse hides the header by its current height and returns to the pull
        // state.
        setHeaderPadding(-headerView.getHeight());
        setState(RefreshState.PULL_TO_REFRESH);
      }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
      startState = state;

      final ViewGroup.LayoutParams lp = getLayoutParams();
      savedHeight = lp.height;
      // Example: height 500 and offset -120 give 620 during the animation.
      lp.height = getHeight() - offset;
      setLayoutParams(lp);

      if (scrollBarWasEnabled) {
        setVerticalScrollBarEnabled(false);
      }
    }
  }

  private class HeaderSizeMeasurer implements ViewTreeObserver.OnGlobalLayoutListener {

    @SuppressWarnings("deprecation")
    @Override
    public void onGlobalLayout() {
      // The height is 0 before the header is laid out; in that case it is not stored, and the
      // listener is removed after this first call either way.
      final int height = headerView.getHeight();
      if (height > 0) {
        headerHeight = height;
        if ((headerHeight > 0) && (state != RefreshState.REFRESHING)) {
          setHeaderPadding(-headerHeight);
          requestLayout();
        }
      }
      getViewTreeObserver().removeGlobalOnLayoutListener(this);
    }
  }

  private class ItemClickForwarder implements AdapterView.OnItemClickListener {

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
      // Clicks are dropped unless the state is PULL_TO_REFRESH; subtracting the header count makes
      // the first data row position 0.
      if ((itemClickListener != null) && (state == RefreshState.PULL_TO_REFRESH)) {
        itemClickListener.onItemClick(adapterView, view, i - getHeaderViewsCount(), l);
      }
    }
  }

  private class ItemLongClickForwarder implements AdapterView.OnItemLongClickListener {

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
      if ((itemLongClickListener != null) && (state == RefreshState.PULL_TO_REFRESH)) {
        return itemLongClickListener.onItemLongClick(adapterView, view, i - getHeaderViewsCount(), l);
      }
      // Returning false reports the long click as not consumed.
      return false;
    }
  }

  private enum RefreshState {
    PULL_TO_REFRESH, RELEASE_TO_REFRESH, REFRESHING;
  }

}
