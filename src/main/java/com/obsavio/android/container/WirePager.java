/*
 * Lays out a pager's child wire nodes as pages inside a horizontal or vertical scroll view that
 * wraps one LinearLayout. loadAttributes reads orientation, pagination and stickiness and builds
 * one PlacePanel per child node. buildLayout then sets up the scroll view and LinearLayout on the
 * first run and posts a build task for each panel still flagged for layout. Flings, swipes and
 * finger lifts go to goToPage or snapToPage, which turn the zero-based pageIndex into a scroll
 * offset and run the onscrollaway and onscrollto actions of the pages left and reached.
 * loadAttributes must run before buildLayout, because buildScrollLayout throws while the scroll
 * view is still null.
 */
package com.obsavio.android.container;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.obsavio.android.container.view.WireLayout;
import com.obsavio.android.core.WireNode;

import app.core.ApplicationContext;
import app.nodes.AttributeManager;
import app.nodes.BuildLayoutTask;
import app.nodes.NodeUtil;
import app.nodes.RuntimeManager;
import app.nodes.WireException;
import app.property.IntegerProperty;
import app.property.Property;
import app.util2.Logger;
import app.util2.WireHorizontalScrollView;
import app.util2.WireVerticalScrollView;
import app.wire.AppConfig;
import app.wire.WireFragment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WirePager extends WireContainer implements NodeConsumer, PageContainer {

    /**
     * True from the constructor and again after rotation; while set, buildLayout drops every view
     * and initLayout rebuilds the scroll view and LinearLayout pair, then buildScrollLayout clears
     * it.
     */
    private boolean firstRun;
    private boolean paginated;
    private int orientation;
    private boolean smoothScroll;

    /**
     * Zero-based: setPage stores the one-based page number minus one and getPage adds one back, so
     * page 1 is index 0.
     */
    private int pageIndex;
    private LinearLayout linearLayout;
    /**
     * Typed as FrameLayout because ScrollView and HorizontalScrollView both extend it;
     * readOrientation fills it with a WireVerticalScrollView or WireHorizontalScrollView, and
     * instanceof checks elsewhere pick the axis from it.
     */
    private FrameLayout scrollView;

    private final RuntimeManager wireManager = ApplicationContext.getInstance().getSessionStore();
    private boolean sticky;
    /**
     * Set by runDeviceRotateAction and consumed once by the next onLayout, which re-scrolls to the
     * current page.
     */
    private boolean needsPageReset = false;
    /**
     * Read only by getPage when pagination is off: the first panel whose subtree holds a child
     * with this name decides the reported page.
     */
    String placePanelNameForPage;
    private final Map<String, WireContainer> panelsByName = new HashMap<>();
    private final Map<String, WireContainer> containersByName = new HashMap<>();
    /**
     * Filled from the onscroll attribute in loadAttributes and run by onScrollOffsetChanged
     * whenever it is non-null.
     */
    private String onScrollAction = "";


    @Override
    public void refreshDataSource(){
        super.refreshDataSource();
        // Runs after the superclass refresh, so the session store unloads this pager's children
        // from the refreshed state.
        ApplicationContext.getInstance().getSessionStore().unloadChildren(this);
    }

    public WirePager(Context context) {
        super(context);

        // Forces the first buildLayout to perform the full view setup in initLayout.
        firstRun = true;
    }

    /**
     * Creates a fresh LinearLayout for the pages and puts it as the only child of the scroll view,
     * which becomes a child of this container.
     */
    private void initLayout() {
        setLinearLayout(new LinearLayout(WireFragment.activity));
        // Removing before adding keeps the scroll view attached only once, even when it is already
        // a child from an earlier run.
        removeView(getScrollView());
        addView(getScrollView());

        getScrollView().removeAllViews();
        getScrollView().addView(getLinearLayout());

        // FrameLayout params are used because the LinearLayout's parent is the scroll view, a
        // FrameLayout; the scroll view itself gets WireLayout params below because its parent is
        // this container.
        getLinearLayout().setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        getLinearLayout().removeAllViews();

        getScrollView().setLayoutParams(new WireLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));

    }


    /**
     * Makes a horizontal pager as wide as all its pages together: three panels 300 wide give 900,
     * which is applied to the LinearLayout, the scroll view and the pager itself. Children with no
     * layout params add nothing.
     */
    private void fitWidthToChildren(){

        getLinearLayout().setOrientation(LinearLayout.HORIZONTAL);
        // The row keeps the pager's own height while only the width grows.
        getLinearLayout().getLayoutParams().height = getLayoutParams().height;
        int totalWidth = 0;
        for (WireContainer c : children) {
            if (c.getLayoutParams() != null) {
                totalWidth += c.getLayoutParams().width;
            }
        }
        getLinearLayout().getLayoutParams().width = totalWidth;
        getScrollView().getLayoutParams().width = totalWidth;
        getLayoutParams().width = totalWidth;

        Logger.info("Pager", "Fit width of pager " + getName() + " to " + totalWidth + ".");


    }


    /**
     * Vertical counterpart of fitWidthToChildren: panel heights are summed, for example 2 × 500 =
     * 1000, and applied to the LinearLayout, the scroll view and the pager.
     */
    private void fitHeightToChildren() {
        getLinearLayout().setOrientation(LinearLayout.VERTICAL);
        getLinearLayout().getLayoutParams().width = getLayoutParams().width;
        int totalHeight = 0;
        for (WireContainer c : children) {
            if (c.getLayoutParams() != null) {
                totalHeight += c.getLayoutParams().height;
            }
        }
        getLinearLayout().getLayoutParams().height = totalHeight;
        getScrollView().getLayoutParams().height = totalHeight;
        getLayoutParams().height = totalHeight;

        Logger.info("Pager", "Fit height of pager " + getName() + " to " + totalHeight + ".");

    }

    /**
     * Uses the LinearLayout's measured size, so 2400 pixels tall with 4 pages gives 600. Callers
     * reach this only through goToPage, which first checks that the page count is positive.
     */
    private int pageHeightFor(int pageCount) {
        return linearLayout.getHeight() / pageCount;
    }
    private int pageWidthFor(int pageCount){
        return linearLayout.getWidth() / pageCount;
    }

    /**
     * Runs only when fit height or fit width is set, and the axis comes from the scroll view type,
     * not from which flag is set: a vertical pager with only fitWidth still fits its height.
     */
    private void refitToChildren(){
        if (isFitHeight() || isFitWidth()){
            if (getScrollView() instanceof ScrollView) {
                fitHeightToChildren();
            } else if (getScrollView() instanceof HorizontalScrollView) {
                fitWidthToChildren();
            }
        }
    }

    /**
     * The argument is the page count, used to derive the page size; the target page comes from the
     * pageIndex field, so setPage must run first.
     */
    private void scrollToPageIndex(int pageCount) {
        if (orientation == LinearLayout.VERTICAL){
            setVerticalPage(pageCount);
        } else if (orientation == LinearLayout.HORIZONTAL){
            setHorizontalPage(pageCount);
        }
    }


    /**
     * Picks the removal path from the child's actual parent view: a PlacePanel or the
     * LinearLayout. Any other parent is only logged.
     */
    private void removeChildContainer(WireContainer child) {

        ViewParent parent = child.getParent();
        if (parent instanceof PlacePanel){
            removeFromPager(child, parent);
        } else if(parent instanceof LinearLayout) {
            removeFromLinearLayout(child, parent);
        } else {
            Logger.error("Pager", "Couldn't locate child container to remove it.  This is probably a programmer error.");
        }
    }

    /**
     * In a horizontal pager a vertical fling cannot change pages, so it is treated as a swipe. In
     * a vertical pager a positive velocity (finger moving down) goes back one page when paginated.
     */
    private boolean handleVerticalFling(float velocityY) {
        markInteraction();
        if (orientation == LinearLayout.HORIZONTAL){
            return velocityY > 0 ? onSwipeDown() : onSwipeUp();
        } else {
            if (paginated){
                goToPage(velocityY > 0 ? getPage() - 1 : getPage() + 1);
            }else {
                ((WireVerticalScrollView)getScrollView()).fling((int)(velocityY *-1));
            }
        }
        return true;
    }
    /**
     * Mirrors handleVerticalFling on the X axis: a positive velocityX goes back a page in a
     * paginated horizontal pager, and a vertical pager treats the fling as a left or right swipe.
     */
    private boolean handleHorizontalFling(float velocityX) {
        markInteraction();
        if (orientation == LinearLayout.VERTICAL) {
            return velocityX > 0 ? onSwipeRight() : onSwipeLeft();
        } else {
            if (paginated){
                goToPage(velocityX > 0 ? getPage() - 1 : getPage() + 1);
            }else {
                ((WireHorizontalScrollView)getScrollView()).fling((int)(velocityX * -1));
            }
        }
        return true;
    }

    /**
     * After removing the child, the parent view is dropped from this container when the pager's
     * own LinearLayout has no children left.
     */
    private void removeFromLinearLayout(WireContainer child, ViewParent parent) {
        LinearLayout viewGroup = (LinearLayout)parent;
        viewGroup.removeView(child);
        if (linearLayout.getChildCount() == 0){
            this.removeView(viewGroup);
        }
    }


    /**
     * The child leaves the panel's children list first; the panel view is dropped from this
     * container only when that list is then empty.
     */
    private void removeFromPager(WireContainer child, ViewParent parent) {
        PlacePanel containerPanel = (PlacePanel)parent;
        containerPanel.removeChild2(child);
        if (containerPanel.children.isEmpty()){
            this.removeView(containerPanel);
        }
    }


    private void resetToFirstPage() {
        // Page numbers are one-based, so 1 is the first page; the scroll is smooth.
        showPage(1, true);
    }

    /**
     * The returned runnable is wrapped in a BuildLayoutTask by buildChildLayouts and posted
     * through wireManager. It sizes the panel to the pager's layout params so that each panel is
     * exactly one page, moves it into the LinearLayout, then lays out and post-processes each of
     * its children.
     */
    private Runnable createPanelBuildTask(final PlacePanel panel){
        return new Runnable() {

            @Override
            public void run() {

                // Fresh LinearLayout params are needed because the panel will live in the
                // LinearLayout; the pager's width and height are copied into them next.
                panel.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
                panel.getLayoutParams().width = getLayoutParams().width;
                panel.getLayoutParams().height = getLayoutParams().height;
                panel.setLayoutBuilt(true);
                // Kept so the same params can be applied again after the panel is re-added below.
                LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams) panel.getLayoutParams();

                // get the parent so we can add the view and layout params...
                ViewGroup parent = (ViewGroup) panel.getParent();
                // A view can have only one parent and addView throws IllegalStateException
                // otherwise, so the panel is detached first.
                if (parent != null){
                    parent.removeView(panel);
                }

                getLinearLayout().addView(panel);
                panel.setLayoutParams(layout);

                panel.setRootView(getRootView());
                panel.setParent(WirePager.this);

                for (WireContainer child : panel.children){
                    // Any child whose view parent is not the pager is detached from its current
                    // parent and added to the panel view.
                    if (child.getParent() != WirePager.this){
                        if (child.getParent()!=null){
                            ((ViewGroup)child.getParent()).removeView(child);
                        }
                        panel.addView(child);
                    }

                    // The child's wire parent is set to the pager before layoutTree and
                    // postProcessTree run on it.
                    child.setParent(WirePager.this);
                    WirePager.this.wireManager.layoutTree(child);

                    WirePager.this.wireManager.postProcessTree(child);

                    if (AppConfig.isDebugLayouts())
                        Logger.warnFormat("Pager", "buildLayout() - C: %s: %s", WirePager.this.getName(), child);
                }

                // Unpaginated pagers scroll freely, so each panel fits its content along the
                // scroll axis instead of keeping a fixed page size.
                if (!paginated) {
                    if (orientation == LinearLayout.VERTICAL) {
                        panel.setFitHeight(true);
                    } else {
                        panel.setFitWidth(true);
                    }
                }

                panel.setClip(true);
            }
        };
    }

    /**
     * Stores both the offset and the viewport size as string attributes, because
     * restoreScrollState scales the offset by the ratio of the new size to the saved size.
     */
    private void saveScrollState() {
        getAttributeManager().setAttribute("scrollx", String.valueOf(getScrollView().getScrollX()));
        getAttributeManager().setAttribute("scrolly", String.valueOf(getScrollView().getScrollY()));
        getAttributeManager().setAttribute("scrollheight", String.valueOf(getScrollView().getHeight()));
        getAttributeManager().setAttribute("scrollwidth", String.valueOf(getScrollView().getWidth()));
        Logger.infoFormat("Pager", "%s saved scroll position: %sx %sy %sh %sw", getPath(), getScrollView().getScrollX(), getScrollView().getScrollY(), getScrollView().getHeight(), getScrollView().getWidth());
    }

    /**
     * Only "vertical", in any case, selects vertical scrolling; a missing or any other value gives
     * horizontal. This must run before readPaginate, whose touch listener is installed on the
     * scroll view created here.
     */
    private void readOrientation() {
        String attVal = getAttributeManager().getAttribute("orientation", this);
        if (attVal == null) {
            Logger.info("Pager", "The 'orientation' attribute of the 'pager' tag is required.  Defaulting to horizontal.");
            setupHorizontalScroll();
        } else {
            if (attVal.toLowerCase().equals("vertical")) {
                setupVerticalScroll();
            } else {
                setupHorizontalScroll();
            }
        }
    }

    private void setupHorizontalScroll() {
        orientation = LinearLayout.HORIZONTAL;
        HorizontalScrollView horizontalScrollView = new WireHorizontalScrollView(WireFragment.activity);
        scrollView = horizontalScrollView;
        // With fillViewport off, the content keeps its own size instead of stretching to the
        // viewport; the pager registers itself as the scroll-end listener.
        horizontalScrollView.setFillViewport(false);
        ((WireHorizontalScrollView) scrollView).setScrollEndListener(this);
    }

    private void readPaginate() {
        // pagination is on unless it is set to "no"
        String attVal = getAttributeManager().getAttribute("paginate", this);
        if (attVal != null && attVal.equals("no")) {
            paginated = false;
        }else{
            paginated = true;
            // The snapping touch listener is installed only for paginated pagers.
            installTouchListener();
        }
    }

    /**
     * The row is one page wide per page: a pager 400 wide with 3 pages gets a 1200-wide
     * LinearLayout.
     */
    private void layoutHorizontal() {
        getLinearLayout().setOrientation(LinearLayout.HORIZONTAL);
        getLinearLayout().getLayoutParams().height = getLayoutParams().height;
        getLinearLayout().getLayoutParams().width = getLayoutParams().width * getPageCount();
    }

    private void buildScrollLayout() {

        // The scroll view is null until loadAttributes has run readOrientation, so building before
        // that is reported as an error.
        synchronized (this) {
            if (getScrollView() == null) {
                throw new ContainerException("Pager was building layout before it was initially built.");
            }

            if (firstRun) {
                initLayout();
                firstRun = false;
            }

            // The axis-specific layout runs on every build, not only the first, so a changed page
            // count resizes the row.
            if (getScrollView() instanceof ScrollView) {
                layoutVertical();
            } else if (getScrollView() instanceof HorizontalScrollView) {
                layoutHorizontal();
            }
        }
    }

    /**
     * The offset is pageIndex times the measured LinearLayout width divided by the count: width
     * 1200, 3 pages, pageIndex 2 gives x = 800.
     */
    private void setHorizontalPage(int pageCount) {
        int pageWidth = pageWidthFor(pageCount);

        if (smoothScroll){
            ((WireHorizontalScrollView) scrollView).smoothScrollTo(pageIndex * pageWidth, 0);
        }else {
            scrollView.scrollTo(pageIndex * pageWidth, 0);
        }
    }

    private void setPage(int pageIndex) {
        // Converts a one-based page to the zero-based index: page 3 becomes 2.
        this.pageIndex = pageIndex - 1;
    }

    /**
     * Vertical counterpart of setHorizontalPage: height 1800, 3 pages, pageIndex 1 gives y = 600.
     */
    private void setVerticalPage(int pageCount) {
        int pageHeight = pageHeightFor(pageCount);
        if (smoothScroll){
            ((WireVerticalScrollView) scrollView).smoothScrollTo(0, pageIndex * pageHeight);
        }else {
            scrollView.scrollTo(0, pageIndex * pageHeight);
        }
    }


    /**
     * The column is one page tall per page: height 500 with 4 pages gives 2000.
     */
    private void layoutVertical() {
        getLinearLayout().setOrientation(LinearLayout.VERTICAL);
        getLinearLayout().getLayoutParams().height = getLayoutParams().height * getPageCount();
        getLinearLayout().getLayoutParams().width = getLayoutParams().width;
    }

    private void setupVerticalScroll() {
        orientation = LinearLayout.VERTICAL;
        ScrollView verticalScrollView = new WireVerticalScrollView(WireFragment.activity);
        scrollView = verticalScrollView;
        verticalScrollView.setFillViewport(false);
        ((WireVerticalScrollView) scrollView).setScrollEndListener(this);
    }

    /**
     * The gesture detector gets each event first and consumes flings. On finger lift or cancel the
     * listener snaps to the nearest page and returns true, which keeps the scroll view's own touch
     * handling, and so its own release fling, from running.
     */
    private void installTouchListener(){
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                markInteraction();
                if (getWireGestureDetector().onTouchEvent(event)) {
                    return true;
                }
                if (event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    // Detect when user has finished scrolling here, snap to page:
                    snapToPage();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * x is a pixel offset, not a page number; smoothScroll decides whether the move animates.
     */
    private void scrollHorizontalTo(int x) {
        if (smoothScroll){
            ((WireHorizontalScrollView) scrollView).smoothScrollTo(x, 0);
        }else {
            scrollView.scrollTo(x, 0);
        }
    }



    private void scrollVerticalTo(int y) {
        if (smoothScroll){
            ((WireVerticalScrollView) scrollView).smoothScrollTo(0, y);
        }else {
            scrollView.scrollTo(0, y);
        }
    }


/**
 * Flings under 180 on both axes only snap to the nearest page. Otherwise the dominant axis
 * decides: a mostly-X fling goes to handleHorizontalFling with velocityX, and a mostly-Y fling goes to
 * handleVerticalFling with velocityY.
 */
@Override
public boolean handleFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY){
    markInteraction();
    // The fling is treated as too slow only when both axes are below the threshold; snapping then
    // settles on the nearest page and the event is reported as not consumed.
    if (Math.abs(velocityX) < 180.0F
            && Math.abs(velocityY) < 180.0F) {
        snapToPage();
        return false;
    }
    // When both magnitudes are equal, the vertical handler is chosen.
    if (Math.abs(velocityX) > Math.abs(velocityY)){
        return handleHorizontalFling(velocityX);
    }else {
        return handleVerticalFling(velocityY);
    }
}



/**
 * Sticky pagers save their scroll position before rotating. Every panel is flagged for rebuild,
 * and firstRun makes the next buildLayout clear and rebuild the views. Every child must be a
 * PlacePanel or the cast throws.
 */
@Override
public void runDeviceRotateAction() {
    // prepare the pager for our rotation resurrection
    if (sticky){
        // The publishAttributes override saves scroll position and size so restoreScrollState can
        // rescale them after rotation.
        this.publishAttributes();
    }

    setFirstRun(true);
    for (WireContainer place : this.children){
        ((PlacePanel)place).setNeedsBuildLayout(true);
    }

    // run the on rotate event
    super.runDeviceRotateAction();

    needsPageReset = true;

    // The sticky attribute is read again here, not from the sticky field.
    if (!getAttributeManager().getBoolean("sticky", this)){
        resetToFirstPage();
    }
}

/**
 * Replaces the children list with one PlacePanel per child wire node, named placepanel0,
 * placepanel1 and so on. A child whose build throws WireException is logged and skipped, so there
 * can be fewer pages than child nodes.
 */
void createPlacePanels(){

    this.children = new ArrayList<>();
    for (int c = 0; c < this.getWireNode().getChildCount(); c++){

        PlacePanel placePanel = new PlacePanel(WireFragment.getCurrentActivity());
        if (placePanel.isNeedsBuildLayout()) {
            placePanel.setRootView(this.getRootView());
            placePanel.setAttributeManager(new AttributeManager(this.getRootView(), placePanel));
        }

        // give our pages names
        placePanel.setName("placepanel" + c);
        try {
            WireNode p = this.getWireNode().getChildren()[c];
            NodeUtil.build(wireManager, this.getRootView(), placePanel, p, p.getAttributes());
            // Added only after a successful build, so a failed panel never enters the children
            // list.
            this.addChild2(placePanel);
        } catch (WireException e) {
            Logger.errorFormatWithThrowable("Pager", e, "An error was encountered while building the child of a pager: %s", e.getMessage());
        }

    }
}

@Override
public void publishAttributes() {
    // The scroll view exists only after readOrientation, so scroll state is saved only once
    // loadAttributes has run.
    if (this.getScrollView()!= null){
        this.saveScrollState();
    }
    super.publishAttributes();
}

/**
 * pageIndex is a zero-based index into the LinearLayout's children; an index past the end is
 * ignored. It runs onscrollaway across the whole subtree of that panel.
 */
void scrollAwayChildren(int pageIndex) {

    if (pageIndex >= getLinearLayout().getChildCount()) return;
    WireContainer currentPlacePanel = (WireContainer) getLinearLayout().getChildAt(pageIndex);

    if (currentPlacePanel != null) {
        // loop the tree to find all actions with onscrollaway
        for (WireContainer c : currentPlacePanel.children){
            runScrollAway(c);
        }
    }
}

/**
 * Depth-first: a container's action runs before those of its children, and an action that throws
 * is logged without stopping the walk.
 */
void runScrollAway(WireContainer container){
    if (container.getAttributeManager().hasAttribute("onscrollaway")) {
        String scrollAwayAction = container.getAttributeManager().getAttribute("onscrollaway", container);
        try {
            Logger.infoFormat("Pager", "scroll from %s", container.getName());
            this.getRootView().getActionManager().runActionByName(scrollAwayAction, container, null);
        } catch (Exception e) {
            Logger.errorFormatWithThrowable("Pager", e, "Error running onscrollaway action %s for container %s.", scrollAwayAction, container.getName());
        }
    }

    for (WireContainer c : container.children){
        runScrollAway(c);
    }
}

/**
 * Same indexing and bounds rule as scrollAwayChildren, but it runs onscrollto actions in the
 * reached page.
 */
void scrollIntoPage(int pageIndex) {

    if (pageIndex >= getLinearLayout().getChildCount()) return;
    WireContainer currentPlacePanel = (WireContainer) getLinearLayout().getChildAt(pageIndex);

    // loop the tree to find all actions with scrollto
    for (WireContainer c : currentPlacePanel.children){
        runScrollTo(c);
    }

}

@Override
protected boolean onSwipeDown() {
    markInteraction();
    // Only a paginated vertical pager goes back a page on a downward swipe; in every other case it
    // snaps to the nearest page. The onswipedown action runs either way, and its result is
    // returned.
    if (paginated && orientation == LinearLayout.VERTICAL) {
        goToPage(getPage() - 1);
    } else {
        snapToPage();
    }
    return super.runSwipeAction("onswipedown");
}


/**
 * The action runs against the container found at the scrolltotarget path relative to the source
 * container, receiving the source container's attributes. Errors are logged and the recursion
 * continues.
 */
void runScrollTo(WireContainer container){
    if (container.getAttributeManager().hasAttribute("onscrollto")){
        String scrollToAction = container.getAttributeManager().getAttribute("onscrollto", container);
        String scrollToTarget = container.getAttributeManager().getAttribute("scrolltotarget", container);
        WireContainer target = container.findContainerByPath(scrollToTarget);
        try {
            this.getRootView().getActionManager().runActionByNameWithTarget(scrollToAction, target, container.getAttributeManager().getAttributes(), container);
        } catch (Exception e) {
            Logger.errorFormatWithThrowable("Pager", e, "Error running onscrollfrom action %s for container %s.", scrollToAction, container.getName());
        }
    }

    // loop the tree to find all actions with scrollto
    for (WireContainer c : container.getChildrenArray()){
        runScrollTo(c);
    }
}


@Override
protected boolean onSwipeLeft() {
    markInteraction();
    // A left swipe advances only in a paginated horizontal pager.
    if (paginated && orientation == LinearLayout.HORIZONTAL) {
        goToPage(getPage() + 1);
    } else {
        snapToPage();
    }
    return super.runSwipeAction("onswipeleft");
}

@Override
protected boolean onSwipeRight() {
    markInteraction();
    // A right swipe goes back only in a paginated horizontal pager.
    if (paginated && orientation == LinearLayout.HORIZONTAL) {
        goToPage(getPage() - 1);
    } else {
        snapToPage();
    }
    return super.runSwipeAction("onswiperight");
}

@Override
protected boolean onSwipeUp() {
    markInteraction();
    // An upward swipe advances only in a paginated vertical pager.
    if (paginated && orientation == LinearLayout.VERTICAL) {
        goToPage(getPage() + 1);
    } else {
        snapToPage();
    }
    return super.runSwipeAction("onswipeup");
}

    @Override
    public void loadContainerType(AttributeManager attManager){

        super.loadContainerType(attManager);

        // go to the initial page if we're a reset pager
        if (this.containerType!=null)
            if (this.containerType.equals("reset")){
                resetToFirstPage();
            }
    }

    @Override
    public void applyState(){
        // Returns early until the pager, the LinearLayout and the scroll view all have layout
        // params, which first happens once buildLayout has run initLayout.
        if (getLayoutParams() == null || getLinearLayout().getLayoutParams() == null || getScrollView().getLayoutParams() == null){
            return;
        }

        for (WireContainer child : this.getChildrenArray()){
            ApplicationContext.getInstance().getSessionStore().postProcessTree(child);
        }

        // Refitting runs after post-processing, because the sums it takes come from the children's
        // current layout params.
        refitToChildren();
        requestLayout();
    }

    @Override
    public void loadAttributes(){
        // Order matters here: readOrientation creates the scroll view that readPaginate installs
        // its listener on, and createPlacePanels comes last.
        super.loadAttributes();

        getAttributeManager().getAttribute("orientation", this);

        String scrollAction = getAttributeManager().getAttribute("onscroll", this);
        this.onScrollAction = scrollAction;

        // Exposes a read-only "page" property that reports the one-based page from getPage.
        PropertyMap.add(new IntegerProperty("page", Property.Access.ReadOnly) {
            @Override
            public Integer getValue() {
                return getPage();
            }
        });

        readOrientation();

        readPaginate();
        sticky = getAttributeManager().getBoolean("sticky", this);
        createPlacePanels();

    }

    /**
     * Children that are not PlacePanels are logged and skipped. The flag is cleared before the
     * task is posted, so a panel is queued once until runDeviceRotateAction flags it again.
     */
    void buildChildLayouts() {
        for (int i = 0; i < children.size(); i++) {
            WireContainer c = children.get(i);
            if (!(c instanceof PlacePanel)){
                Logger.errorFormat("Pager", "This isn't a PlacePanel - outta my pager!  %s", c);
            }else{
                PlacePanel placePanel = (PlacePanel)c;
                if (placePanel.isNeedsBuildLayout()) {
                    placePanel.setNeedsBuildLayout(false);
                    Runnable buildTask = createPanelBuildTask(placePanel);
                    wireManager.postAction(new BuildLayoutTask(placePanel, buildTask));
                }
            }
        }
    }

    /**
     * The page argument is passed straight to scrollVerticalTo or scrollHorizontalTo as a pixel
     * offset, and pageIndex is not updated.
     */
    @Override
    public void selectPage(int page, boolean smooth){
        this.smoothScroll = smooth;
        if (orientation == LinearLayout.VERTICAL){
            scrollVerticalTo(page);
        }else if (orientation == LinearLayout.HORIZONTAL){
            scrollHorizontalTo(page);
        }
    }

    /**
     * On the first run all views are dropped before buildScrollLayout re-adds the scroll view.
     */
    @Override
    public void buildLayout() {
        super.buildLayout();

        this.setLayoutBuilt(true);
        if (firstRun) {
            removeAllViews();
        }
        // buildScrollLayout must come before buildChildLayouts, because the posted panel tasks add
        // panels to the LinearLayout it creates.
        buildScrollLayout();

        // final layout to PlacePanels
        buildChildLayouts();

        if (sticky){
            // restoreScrollState itself posts to the scroll view, so the scroll happens after the
            // pending layout gives real sizes.
            restoreScrollState();
        }
    }

    /**
     * Accepts only pages 1 through the page count: with 3 pages, goToPage(4) logs a warning and
     * nothing moves, while goToPage(2) sets pageIndex 1 and scrolls one page size.
     */
    void goToPage(int pageNumber) {
        int pageCount = getPageCount();
        Rect scrollBounds = new Rect();
        scrollView.getHitRect(scrollBounds);
        if (pageCount > 0 && pageNumber >= 1 && pageNumber <= pageCount) {
            setPage(pageNumber);
            scrollToPageIndex(pageCount);

        } else {
            Logger.warnFormat("Pager", "Error trying to set page to %d of %d.", pageNumber, getPageCount());
        }
    }

    @Override
    public void addNode(WireNode child) {
        // The new panel is named from the node count before this child is appended, so it matches
        // the placepanelN naming of createPlacePanels.
        int pageCount = this.getWireNode().getChildCount();
        PlacePanel container = new PlacePanel(WireFragment.getCurrentActivity());
        container.setRootView(this.getRootView());
        container.setAttributeManager(new AttributeManager(this.getRootView(), container));
        container.setName("placepanel" + pageCount);
        container.loadAttributes();

        // merge our classes...
        if (child.getName().equals("class")){
            for (WireNode cc : child.getChildren()){
                this.getWireNode().addChild(cc);
            }
        }else {
            this.getWireNode().addChild(child);
        }

        try {
            // don't pass inherited attributes
            NodeUtil.buildObjectList(wireManager, this.getRootView(), container, child, new HashMap<>());
            this.addChild2(container);
            onPanelAdded(container);

            WireContainer[] children = container.getChildrenArray();

            for (WireContainer c : children){
                container.addView(c);
            }


            // The LinearLayout exists only after the first build; before that the panel is kept
            // only in the children list.
            if (linearLayout != null){
                linearLayout.addView(container);
            }
        } catch (WireException e) {
            Logger.errorFormatWithThrowable("Pager", e, "An error was encountered while building the child of a pager: %s ", e.getMessage());
        }
    }

    @Override
    public void removeChild2(WireContainer child) {

        // Only direct children whose parent container is this pager are removed; any other request
        // is logged and ignored.
        if (this != child.getParentContainer()){
            Logger.warnFormat("Pager", "Could not remove child container: %s.", child);
            return;
        }

        // The wire node is removed before the view, so the node tree and the view tree both lose
        // the child.
        this.getWireNode().removeChild(child.getWireNode());
        this.removeChildContainer(child);

    }

    @Override
    public List<WireContainer> getChildList() {
        return children;
    }

    LinearLayout getLinearLayout() {
        return linearLayout;
    }

    int getOrientation() {
        return orientation;
    }


    /**
     * When paginated this is pageIndex + 1. Otherwise it is the one-based position of the first
     * panel holding a child named placePanelNameForPage, falling back to pageIndex + 1 when none
     * matches.
     */
    @Override
    public int getPage() {

        int index = pageIndex;
        index++;
        if (!paginated){
            for (int i=0; i < children.size(); i++) {
                WireContainer wire = children.get(i);
                if (wire.findChildByName(placePanelNameForPage) != null){
                    index = i + 1;
                    break;
                }
            }
        }
        return index;
    }

    int getPageCount() {
        return children.size();
    }

    /**
     * The pager's own layout-param height is the page height, or 0 when the LinearLayout holds no
     * pages.
     */
    int getPageHeight() {
        if (getLinearLayout().getChildCount() <= 0) {
            return 0;
        } else {
            return getLayoutParams().height;
        }
    }

    int getPageWidth() {
        if (getLinearLayout().getChildCount() <= 0) {
            return 0;
        } else {
            return getLayoutParams().width;
        }
    }

    FrameLayout getScrollView() {
        return scrollView;
    }

    /**
     * Rounds the scroll offset to the nearest page: with pages 600 tall and scrollY 950, (950 +
     * 300) / 600 = 2, so it scrolls to 1200. When the page changes, the old page's onscrollaway
     * and the new page's onscrollto actions run.
     */
    void snapToPage() {
        int newPage;
        if (!paginated) {
            return;
        }
        int lastPageIndex = 0;
        if (getLinearLayout().getChildCount() <= 0) {
            // Page 0 is outside goToPage's range, so an empty pager only logs a warning.
            goToPage(0);
            return;
        }
        if (orientation == LinearLayout.VERTICAL) {
            int pageHeight = getPageHeight();
            int scrollY = scrollView.getScrollY();
            lastPageIndex = pageIndex;
            int currentPageIndex = (scrollY + (pageHeight / 2)) / pageHeight;

            pageIndex = currentPageIndex;
            newPage = currentPageIndex;

            ((WireVerticalScrollView) scrollView).smoothScrollTo(0, currentPageIndex * pageHeight);
        } else if (orientation == LinearLayout.HORIZONTAL) {
            int pageWidth = getPageWidth();
            int scrollX = scrollView.getScrollX();
            lastPageIndex = pageIndex;
            int currentPageIndex = (scrollX + (pageWidth / 2)) / pageWidth;
            this.pageIndex = currentPageIndex;
            newPage = currentPageIndex;
            ((WireHorizontalScrollView) scrollView).smoothScrollTo(currentPageIndex * pageWidth, 0);
        } else {
            // With no known orientation, both indexes stay 0, so no scroll actions run.
            newPage = 0;
        }
        // run the scroll actions of the page left and the page reached
        if (lastPageIndex != newPage) {
            this.scrollAwayChildren(lastPageIndex);
            this.scrollIntoPage(newPage);
        }
    }

    @Override
    public void addChild(WireContainer child) {
        // Only records the child by name; it neither joins the children list nor becomes a view.
        this.containersByName.put(child.getName(), child);
    }

    @Override
    public void applyOnLoad(Map<String, String> inheritedAttributes) throws IOException {
        // Pagers with more than 10 descendants leave loading to the session store; smaller ones
        // apply load directly to each child with a non-null attribute map.
        if (getRecursiveChildCount() > 10) {
            ApplicationContext.getInstance().getSessionStore().loadChildren(this);
        } else {
            if (inheritedAttributes == null) {
                inheritedAttributes = new HashMap<>();
            }
            for (WireContainer child: this.children){
                child.applyOnLoad(inheritedAttributes);
            }
        }
    }


    /**
     * Runs only after saveScrollState has stored scrollx. The saved offset is scaled to the new
     * size: sx 800 saved at width 1200 becomes 1200 at a new width of 1800.
     */
    void restoreScrollState() {
        if (getAttributeManager().hasAttribute("scrollx")) {
            getScrollView().post(new Runnable() {
                @Override
                public void run() {
                    int sx = getAttributeManager().getInt("scrollx", WirePager.this);
                    int sy = getAttributeManager().getInt("scrolly", WirePager.this);
                    int w = getAttributeManager().getInt("scrollwidth", WirePager.this);
                    int h = getAttributeManager().getInt("scrollheight", WirePager.this);

                    int x = (int)(((float)sx / (float)w) * getScrollView().getWidth());
                    int y = (int)(((float)sy / (float)h) * getScrollView().getHeight());

                    getScrollView().scrollTo(x, y);

                    Logger.infoFormat("Pager", "%s scrolled to (%sx, %sy).", getPath(), x, y);

                }
            });

        }
    }

    @Override
    public String getProperty(String k){

        // "offset", in any case, returns the last scroll position along the pager's axis, rounded;
        // every other key goes to the superclass.
        if (k.equalsIgnoreCase("offset")) {
            if (scrollView instanceof WireVerticalScrollView) {
                return String.valueOf(Math.round(((WireVerticalScrollView) scrollView).lastScrollY));
            } else {
                return String.valueOf(Math.round(((WireHorizontalScrollView) scrollView).lastScrollX));
            }
        } else {
            return super.getProperty(k);
        }
    }


    @Override
    public void showPage(int page, boolean smooth){
        // The smooth flag stays in the field and also affects later scrolls until it is changed
        // again.
        this.smoothScroll = smooth;
        this.goToPage(page);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed, l, t, r, b);

        // Runs once after rotation, when layout has given sizes, and passes the zero-based index
        // getPage() - 1 to setPageNoScrollTo.
        if (needsPageReset)
        {
            needsPageReset = false;
            setPageNoScrollTo(getPage() - 1);
        }
    }


    @Override
    public void onScrollOffsetChanged(int offset) {
        String onLoad = this.onScrollAction;
        if (onLoad != null){
            try {
                // The pager is both the target and the source, and the offset value itself is not
                // passed to the action.
                rootView.getActionManager().runActionByNameWithTarget(onLoad, this, getVariables(), this);
            } catch (Exception e) {
                Logger.errorFormatWithThrowable("Pager", e, "Error running onscrollaway action %s for container %s.", onScrollAction, getName());
            }
        }
    }

    @Override
    public void removeChild(WireContainer child) {

            // Only records the child by name; no view or wire node is removed.
            this.panelsByName.put(child.getName(), child);

    }

    /**
     * Used only by unpaginated pagers. It compares each panel's visible rectangle with its inView
     * flag, so scroll-into and scroll-away actions run once per change of visibility, and
     * pageIndex follows the panel that most recently came into view.
     */
    @Override
    public void selectTab(int tabIndex){
        if (paginated){
            return;
        }

        Rect scrollBounds = new Rect();
        scrollView.getHitRect(scrollBounds);

        for (int i=0; i<children.size(); i++){
            PlacePanel panel = (PlacePanel)children.get(i);
            if (panel.getLocalVisibleRect(scrollBounds)){
                if (!panel.isInView()){
                    // setPage(i + 1) stores index i, so getPage reports i + 1.
                    setPage(i + 1);
                    panel.setInView(true);
                    this.scrollIntoPage(i);

                }
            }else if (panel.isInView()){
                panel.setInView(false);
                this.scrollAwayChildren(i);

            }
        }
    }

    public void setChildList(List<WireContainer> children) {
        this.children = children;
    }

    @Override
    public void setEnabled(boolean enabled){
        if (scrollView != null){
            scrollView.setEnabled(enabled);
            scrollView.setFocusable(enabled);
            scrollView.setFocusableInTouchMode(enabled);
        }

        super.setEnabled(enabled);
    }

    public void setFirstRun(boolean firstRun) {
        this.firstRun = firstRun;
    }

    void setLinearLayout(LinearLayout container) {
        linearLayout = container;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    /**
     * Scrolls smoothly whatever the smoothScroll field says, to pageNumber times a page size taken
     * from the LinearLayout's layout params rather than its measured size: height 1800 with 3
     * pages and pageNumber 2 gives y = 1200.
     */
    void setPageNoScrollTo(int pageNumber) {
        int pageCount = getPageCount();
        if (pageCount > 0 && pageNumber >= 1 && pageNumber <= pageCount) {


            Logger.error("Pager", "paging to " + pageNumber + " count: " + pageCount);

            if (orientation == LinearLayout.VERTICAL) {
                int pageHeight = linearLayout.getLayoutParams().height / pageCount;
                ((WireVerticalScrollView) scrollView).smoothScrollTo(0, pageNumber * pageHeight);
            } else if (orientation == LinearLayout.HORIZONTAL) {
                int pageWidth = linearLayout.getLayoutParams().width / pageCount;
                ((WireHorizontalScrollView) scrollView).smoothScrollTo(pageNumber * pageWidth, 0);
            }
        } else {
            Logger.warnFormat("Pager", "Error trying to set page to %d of %d.", pageNumber, getPageCount());
        }
    }

    public void setPaginate(boolean paginated) {
        this.paginated = paginated;
    }

    public void setPlacePanelNameForPage(String name){
        this.placePanelNameForPage = name;
    }

    public void setScrollView(ScrollView scrollView) {
        this.scrollView = scrollView;
    }

}
