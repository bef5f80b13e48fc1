/*
 * Shows data-source results as a pager of PlacePanel children, one or more per result row.
 * Template nodes arrive through addNode. refresh is guarded by the building flag: loadData runs
 * buildPanels on a background task, then rebuilds the layout and posts an onload task that clears
 * the flag. buildPanels expands each template's attributes against a row's item info, keeps the
 * entries whose condition passes, and builds a PlacePanel for each from the named class node.
 * layoutPanel queues a LayoutTask that sizes each panel to the list and builds its children.
 */
package com.obsavio.android.container;

import android.content.Context;
import android.os.SystemClock;
import android.util.LruCache;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.obsavio.android.core.WireNode;

import app.core.ApplicationContext;
import app.datasource.DataSource;
import app.nodes.AttributeManager;
import app.nodes.BuildLayoutTask;
import app.nodes.ConditionEvaluator;
import app.nodes.LayoutTask;
import app.nodes.NodeUtil;
import app.nodes.RuntimeManager;
import app.nodes.LayoutException;
import app.nodes.WireException;
import app.nodes.WireTask;
import app.property.BooleanProperty;
import app.property.Property;
import app.property.StringProperty;
import app.util2.Logger;
import app.wire.WireFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A List View
 */
public class ListPanel extends WirePager {
    /**
     * Keyed by the "row:k" panel name and sized to twice the result count. Panels are stored only
     * when the cachepanels property is true.
     */
    private LruCache<Object, WireContainer> cache;
    /**
     * Template nodes received through addNode. Every row of the data source is matched against
     * each of them, in insertion order.
     */
    private ArrayList<WireNode> nodes;
    /**
     * The session store from ApplicationContext, which receives the layout tasks and containers
     * posted by this list.
     */
    private RuntimeManager layoutQueue;
    /**
     * Stride over data-source indices and divisor for child slots. It is reset to 1 and then read
     * from the "step" attribute in loadAttributes.
     */
    private int step;
    /**
     * Set by refresh and cleared by the onload task or by the early returns in loadData's
     * onResult. While it is set, further refresh calls are deferred.
     */
    private boolean building;

	/**
	 * Constructor.
	 * 
	 * @param context
	 *            context
	 */
	public ListPanel(Context context) {
		super(context);

		layoutQueue = ApplicationContext.getInstance()
				.getSessionStore();
		step = 1;
		building = false;
		nodes = new ArrayList<WireNode>();
	}

	    /**
	     * Sleeps 200 ms on the thread pool, then calls refresh again on the result callback, so
	     * the retry repeats every 200 ms until building is cleared.
	     */
	    private void scheduleRetry() {
	        WireTask<Void, Void, Void> task = new WireTask<Void, Void, Void>() {
	            /** {@inheritDoc} */
	            @Override
	            protected Void runInBackground(Void... params) {
	                SystemClock.sleep(200);
	                return null;
	            }

	            /** {@inheritDoc} */
	            @Override
	            protected void onResult(Void result) {
	                refresh();
	            }
	        };
	        
	        task.executeOnThreadPool(new Void[]{null});
	    }

		/**
		 * Build the list item.
		 * 
		 * @param node
		 *            a node
		 * @param values
		 *            map of values
		 * @param target
		 *            target Object to fill up
		 */
    private void buildItem(WireNode node, Map<String, String> values, WireContainer target) throws WireException {
		// The class attribute names the class node in the root view's parser that serves as the
		// item template.
		String classname = node.getAttribute("class"); //$NON-NLS-1$

		if (classname == null) {
			throw new WireException("Error building list item due to a null class name in object "+node.getAttribute("name")); //$NON-NLS-1$
		} else {
			WireNode t = getRootView().getWireParser().findClassNode(classname);

			// Fills target with objects built from the class node, substituting the already
			// expanded values.
			NodeUtil.buildObjectList(layoutQueue, getRootView(), target, t, values);
		}
	}
    
    /**
     * Separates two failures: no datasource name configured, and a name that resolves to nothing.
     * Both throw RuntimeException, which buildPanels does not catch because it only handles
     * WireException.
     */
    private void validateDataSource(DataSource db) {
        if (getDataSource() == null) {
            Logger.info("Jordan","List " + getName() + " has no datasource specified.");
            throw new RuntimeException("List " + getName() + " has no datasource specified."); //$NON-NLS-1$
        } else if (db == null) {
            Logger.info("Jordan","List " + getName() + " specifies datasource " + this.getDataSource() + " which does not exist.");
            throw new RuntimeException("List " + getName() + " specifies datasource " + getDataSource() + " which does not exist."); //$NON-NLS-1$
        }
    }

    /**
     * i is the "row:k" label built in buildPanels, used for the panel name and the cache key. The
     * method returns null when the list's datasource cannot be resolved.
     */
    private WireContainer createPlacePanel(String i, RowEntry re) throws WireException {
        Logger.info("List","Create Place Panel for list "+this+"called for Row "+i);
        WireContainer ret = new PlacePanel(WireFragment.activity);
        initPanel((PlacePanel)ret, i);
        
        if(getRootView().getDataSourceByName(getDataSource()) == null)
        {
            Logger.errorFormat("List", "Error finding datasource %s.", getDataSource());
            return null;
        }
        // Registered in loadAttributes as read-only with default false.
        boolean cachePane = PropertyMap.getBoolean("cachepanels");
        buildItem(re.node, re.properties, ret);
        // The name is written again as an attribute after the build, matching the name set in
        // initPanel.
        ret.getAttributeManager().setAttribute("name", "placepanel"+i);
        Logger.debugFormat("List", "Created placepanel with %d children: %s.", nodes.size(), ret);
        if (cachePane) {
            cache.put(i, ret);
        }
        return ret;
    }

    /**
     * Each attribute value has tags expanded against the row's item info and is written back under
     * the same key. When props is null, the attributes are returned unexpanded.
     */
    private Map<String, String> resolveProperties(WireNode node, Map<String, String> props) {
        Map<String, String> values = node.getAttributes();
        if (props != null) {
            for (String key: values.keySet()) {
                String s = values.get(key);
                String rep = getRootView().getPropertyManager().expandTags(
                        s, 
                        this, 
                        props);
                
                values.put(key, rep);
            }
        }
        return values;
    }

    /**
	 * {@inheritDoc}
	 */
	@Override
	protected void buildChildLayouts() { 
            //Remove all the linear layouts that have been added by previous runs
            getLinearLayout().removeAllViews();
            // A View can have only one parent, so each panel is removed from its previous parent
            // before it is added to the list's linear layout. Only panels flagged needsBuildLayout
            // are laid out, and the flag is cleared before queuing.
            for(int i = 0; i < this.children.size(); i++) {
                    PlacePanel place = (PlacePanel) this.children.get(i);
                    if (place != null) {
                        ViewGroup vg = ((ViewGroup) place.getParent());
                            if (vg != null) {
                                   vg.removeView(place);
                            } 
                            getLinearLayout().addView(place);
                            if (place.isNeedsBuildLayout()) {
                                place.setNeedsBuildLayout(false);
                                    layoutPanel(i, place);
                            }
                    }
            }
        }

	/**
	 * Intentionally empty: panels are added by buildPanels, not through this callback.
	 */
	@Override
	public void onPanelAdded(WireContainer v) {

	}

    /**
     * The previous source must be looked up before setDataSource changes the name, so its listener
     * can be removed. The list then registers on the new source and refreshes it.
     */
    private void applyDataSource(String key, String value) {
        DataSource previous = getRootView().getDataSourceByName(getDataSource());
        if (previous != null) {
            previous.removeListener(0, this);
        }

        super.setAttribute(key, value);
        setDataSource(value);
        getAttributeManager().setAttribute(key, value);
        final DataSource db = getRootView().getDataSourceByName(getDataSource());
        db.addListener(0, this);
        db.refresh();
    }

    /**
     * Gives a new panel the root view, its own attribute manager, this list as parent, and the
     * name "placepanel"+i.
     */
    private void initPanel(PlacePanel panel, String i) {
        panel.setRootView(getRootView());
        panel.setAttributeManager(new AttributeManager(getRootView(), panel));
        panel.setParent(this);
        panel.setName("placepanel"+i);
    }

    /**
     * Pads children with blank PlacePanels up to n. It never removes surplus entries.
     */
    private void ensurePanels(int n) {
        while (children.size() < n) {
            WireContainer ret = new PlacePanel(WireFragment.getCurrentActivity());
            ret.setAttributeManager(new AttributeManager(rootView, ret));
            ret.setParent(this);
            children.add(ret);
        }
    }

    /**
     * Yields one RowEntry per template node whose expanded attributes pass ConditionEvaluator, in
     * the order of nodes. It is empty when no condition passes.
     */
    private List<RowEntry> collectRows(Map<String, String> props) {
        List<RowEntry> rows = new ArrayList();
        for (WireNode n: nodes) {
            Map<String, String> entryProps = resolveProperties(n, props);
            if (ConditionEvaluator.evaluateCondition(entryProps)) {
                RowEntry re = new RowEntry(n, entryProps);
                rows.add(re);
            }
        }
        return rows;
    }

    /**
     * Only posts the work. Sizing and child building run later, when the session store executes
     * the LayoutTask.
     */
    protected void layoutPanel(final int i, final WireContainer place) {
            layoutQueue.postAction(new LayoutTask(place) {
                private void applyFitSize(WireContainer place) {
                    // Orientation 1 is LinearLayout.VERTICAL. A vertical list gives the panel full
                    // width and a height that fits its content; a horizontal one gives full height
                    // and a width that fits.
                    if(1 == (ListPanel.this.getOrientation())){ 
                        place.getAttributeManager().setAttribute("width",  "100%");
                        place.setFitHeight(true);
                    } else { 
                        place.getAttributeManager().setAttribute("height",  "100%");
                        place.setFitWidth(true);
                    }
                }

                private void applyLayoutSize(LinearLayout l) {
                    // For a vertical inner layout, only the width is copied from the list;
                    // otherwise only the height.
                    if(l.getOrientation() == 1) {
                        l.getLayoutParams().width = ListPanel.this.getLayoutParams().width;
                    } else {
                        l.getLayoutParams().height = ListPanel.this.getLayoutParams().height;
                    }
                }
            
                private void buildChildren(final WireContainer place) {
                    // There are two paths. If the panel's first child is a LinearLayout, each
                    // child is re-parented into it with parsed sizes, and its own children are
                    // queued. Otherwise, each child is finished and given a BuildLayoutTask.
                    if(place.getChildCount() >  0 && place.getChildAt(0) instanceof LinearLayout) {
                        final LinearLayout l = (LinearLayout) place.getChildAt(0); 
                        l.removeAllViews();
                        for(WireContainer vo: place.getChildrenArray()) {
                            if(vo.getParent() != null) {
                                ((ViewGroup)vo.getParent()).removeView(vo);
                            }
                            l.addView(vo);
                            // The width and height attributes are parsed into pixel or
                            // LayoutParams values for the new LinearLayout.LayoutParams.
                            int width = parseHorizontalSize(vo.getAttributeManager().getAttribute("width", vo));
                            int height = parseVerticalSize(vo.getAttributeManager().getAttribute("height", vo));
                            vo.setLayoutParams(new LinearLayout.LayoutParams(width, height));
                            final List<WireContainer> vo1 = vo.children;
                            for(WireContainer v: vo1) {
                                layoutQueue.queueLayout(v);
                            }
                        }
                        applyLayoutSize(l);
                        applyFitSize(place);
                    } else {
                        List<WireContainer> children = place.children;
                        if(children != null) {
                            for(final WireContainer c: children) {
                                layoutQueue.finishContainer(c);
                                layoutQueue.postAction(new BuildLayoutTask(c, new Runnable() {
                                    @Override
                                    public void run() {
                                        // The panel grows to its largest child. For example, a
                                        // panel height of 300 with a child of 450 becomes 450, and
                                        // a child of 200 leaves it at 300.
                                        place.getLayoutParams().height = Math.max(place.getLayoutParams().height, c.getLayoutParams().height);
                                        place.getLayoutParams().width = Math.max(place.getLayoutParams().width, c.getLayoutParams().width);
                                                place.setLayoutBuilt(true);
                                        // Post-processing runs per child, after that child's
                                        // layout is built.
                                        ApplicationContext.getInstance().getSessionStore().postProcessTree(c);
                                    }
                                }));
                            }
                        }                   
                    }
                }

                @Override
                public void execute() {                     
                    // Rebound before buildLayout so the build sees this list as parent and root.
                    place.setRootView(getRootView());
                    place.setAttributeManager(new AttributeManager(rootView, place));    
                    place.setParent(ListPanel.this);
	                try
	                {
	                    // A ContainerException only logs a warning. Sizing and child building
	                    // still proceed.
	                    place.buildLayout();
	                }
	                catch(ContainerException le)
	                {
	                    Logger.warn("List", le.getMessage());
	                }
                
                    // MATCH_PARENT is then overwritten with the list's own width and
                    // height.
                    place.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                    place.getLayoutParams().width = ListPanel.this.getLayoutParams().width;
                    place.getLayoutParams().height = ListPanel.this.getLayoutParams().height;
                    place.setRootView(getRootView());

                    // Mirrors applyFitSize, and also records fitheight or fitwidth as attributes.
                    if(ListPanel.this.getOrientation() == 1)
                    {
                        place.setFitHeight(true);
                        place.getAttributeManager().setAttribute("fitheight",  "yes");
                        place.getAttributeManager().setAttribute("width",  "100%");
                    }
                    else
                    {
                        place.setFitWidth(true);
                        place.getAttributeManager().setAttribute("fitwidth",  "yes");
                        place.getAttributeManager().setAttribute("height",
                                "100%");
                    }
                    // The panel is marked built before its children are handled.
                    place.setClip(true);
                    place.setLayoutBuilt(true);

                    buildChildren(place);
                    // The container is posted only after its children are queued, then the list's
                    // state is applied.
                    layoutQueue.postContainer(place);
                    applyState();
                }

                @Override
                public String toString() {
                    return String.format("List: layoutPlacePanel: %s", place.getPath());
                }
            });
    }
    
    /**
     * Runs on the background thread from loadData. It rebuilds children from the current
     * data-source results.
     */
    protected void buildPanels() {
        DataSource source = getRootView().getDataSourceByName(getDataSource());
        validateDataSource(source);
        
        if(children == null) {
            children = new ArrayList<WireContainer>();
        }
        int size = source.getResultCount();

        // The cache is recreated when it is missing or too small, with capacity 2×size; for
        // example, 5 results give 10. The zero-result early return happens only while no cache
        // exists; once one exists, zero results fall through and leave children empty.
        if(this.cache == null || this.cache.maxSize() < size) {
            if(size == 0) {
                Logger.info("Jordan","Not building PlacePanels as result count is zero for List "+getName());
                return;
            }
            this.cache = new LruCache<Object, WireContainer>(size*2);
        }

        // Locks the children list while it is cleared and refilled.
        synchronized (children) {
            // Empties the list and then refills it with size blank panels, which built panels
            // replace slot by slot.
            children.removeAll(children);
            ensurePanels(size);            
            int k = 0;
    
            // With step 2 and single-entry rows, rows 0, 2 and 4 go to slots 0, 1 and 2. Rows in
            // between are skipped.
            for (int i = 0; i < size; i += step) {
                try {
                    Map<String, String> props = source.getItemInfo(i);
                    List<RowEntry> rows = collectRows(props);
                    for (RowEntry re: rows) {
                        WireContainer place = createPlacePanel(i + ":" + k, re);
                        // Layout is queued only once the list itself has layout params.
                        if (getLayoutParams() != null) {
                            layoutPanel((i + k)/step, place);
                        }
                        // Slots beyond the current list are appended; existing slots, such as the
                        // blank ones from ensurePanels, are overwritten.
                        if (children.size() <= (i+k)/step) {
                            addChild2(place);
                        } else {
                            children.set((i+k)/step, place);
                        }
                        // k grows after each entry of a multi-entry row except the last and is
                        // never reset. With step 1, row 0 with two entries fills slots 0 and 1,
                        // and a single-entry row 1 then goes to slot 2.
                        if (re != rows.get(rows.size() - 1)) {
                            k++;
                        }
                    }
                } catch (WireException e) {
                    // A failing row is logged and shown as a wire error, and the loop continues
                    // with the next row.
                    Logger.errorWithThrowable("List", e, e.getMessage());
                    ((WireFragment)WireFragment.getCurrentFragment()).showWireError(e);
                }
            }
        }
    }

	/**
	 * Handle the "sticky" attribute property, changes manager state.
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public void refresh() {
	    // A refresh during a build is not dropped; it is retried through scheduleRetry.
	    if(building) {
	        Logger.info("Jordan", "List "+getName()+" is already building ...so wait");
	        scheduleRetry();
	    } else {
	        building  = true;
            setFirstRun(true);
	        // A sticky list publishes its attributes before the data reloads.
	        if (getAttributeManager().getBoolean("sticky", this)) {
                this.publishAttributes();
            }
            loadData();
	    }
	}

    /**
     * The background part only builds the panels. The layout and onload steps run in onResult.
     */
    private void loadData() {
        WireTask<Void, Void, Void> task = new WireTask<Void, Void, Void>() {
            /** {@inheritDoc} */
            @Override
            protected Void runInBackground(Void... params) {
                Logger.info("Jordan", "Executing Query Complete Task for List "+getName());
                Logger.info("Jordan", "DataSource result for List "+getName()+" is "+getPageCount());
                buildPanels();
                return null;
            }

			/** {@inheritDoc} */
			@Override
			protected void onResult(Void result) {
			    Logger.info("Jordan", "Executing doAfter for List "+getName());
			    // Without layout params, the panels stay unlaid, and building is cleared so a
			    // later refresh can proceed.
			    if(getLayoutParams() == null) {
			        Logger.info("Jordan", "Retuning since getLayoutParams is null ");
			        building = false;
			        return;
			    }
			    // Cleared so buildLayout rebuilds the whole subtree instead of skipping panels
			    // already marked built.
			    ApplicationContext.getInstance().getSessionStore().setLayoutBuiltRecursive(ListPanel.this, false);
                try {
                    buildLayout();
                    
                } catch (ContainerException e) {
                    Logger.errorWithThrowable("List", e, e.getMessage());
                    building = false;
                    return;
                }
			    // Queued after buildLayout so that onLoaded, which restores scroll state, runs as
			    // a session-store action. Clearing building there ends the refresh cycle.
			    ApplicationContext.getInstance().getSessionStore().postAction(new LayoutTask(ListPanel.this) {
			        @Override
			        public void execute() {
			            Logger.verboseFormat("List", "List running `onload` actions: %s.", ListPanel.this);
			            onLoaded();
			            building = false;
			        }
			        /** {@inheritDoc} */
			        @Override
			        public String toString() {
			            return String.format("List: runOnLoadCompleteAction: %s", getPath());
			        }
			    });
			}
        };
        
        task.executeOnThreadPool(new Void[]{null});
    }

	/**
	 * Handle the "sticky" attribute property, changes manager state.
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public void runDeviceRotateAction() {
	    // A sticky list publishes its attributes before the rotation is handled by the superclass.
	    if(getAttributeManager().getBoolean("sticky", this)) {
            this.publishAttributes();
        }
		super.runDeviceRotateAction();
	}

	/**
	 * Implementation of node consumer interface. This list panel will 
     * NEVER have panels, but rather store node information that gets interpolated
     * by the data source.
	 * 
	 * @see com.obsavio.android.container.NodeConsumer#addNode(WireNode)
	 * {@inheritDoc}
	 */
	@Override
	public void addNode(WireNode n)
	{
	    // Duplicates are kept. Each added node yields its own entry per row.
	    nodes.add(n);
	}
	
	/**
     * {@inheritDoc}
     */
    @Override
    protected int getPageCount() {
        // Returns 0 when the datasource name does not resolve.
        DataSource ds = getRootView().getDataSourceByName(this.getDataSource());
        if(ds == null) {
            return 0;
        } else {
            return ds.getResultCount();
        }
    }
    
    /**
     * Intentionally empty: panels come from buildPanels.
     */
    @Override
    protected void createPlacePanels() {
    }
    
    /**
     * After Loading default attributes.
     * 
     * {@inheritDoc}
     */
    @Override
    public void loadAttributes() 
    {
        // A failing superclass load is logged, and the step and properties below are still set.
        try
        {
            super.loadAttributes();
        }
        catch(Exception e)
        {
            Logger.errorFormatWithThrowable("List", e, "There was an error building panels for list %s: %s.", getPath(), e.getMessage());
        }
        step = 1;
        
        PropertyMap.addProperty(new StringProperty("datasource", Property.Access.ReadWrite));
        
        PropertyMap.addProperty(new BooleanProperty("cachepanels", Property.Access.ReadOnly, false));
        
        // An empty or missing attribute keeps step at 1. A non-numeric value makes Integer.valueOf
        // throw NumberFormatException.
        String stepString = getAttributeManager().getAttribute("step", this);
        if ((stepString != null) && (stepString.length() > 0)) {
        	step = Integer.valueOf(stepString);
        }
    }
    @Override
    public void applyState()
    {
        super.applyState();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onLoaded() {
        super.onLoaded();
        restoreScrollState();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void setAttribute(String key, String value) {
		// Only "datasource" is intercepted, so it also rewires listeners and refreshes the source.
		if(key.equals("datasource"))
        {
            applyDataSource(key, value);
        }
            else super.setAttribute(key, value);
    }

    /**
     * Intentionally empty.
     */
    @Override
    public void applyOnLoad(Map<String, String> m) {
        
    }

    /** {@inheritDoc} */
    @Override
    public String getProperty(String key) {
        // Delegate this up to your superclass if it owns it 
        String value = super.getProperty(key);
        // A superclass value wins. Otherwise "datasource" returns the name, and any other key
        // returns an empty string rather than null.
        if(value != null) {
            return value;
        }
        
        // Lets now check if we own it, if not return a blank string
        if(key.equals("datasource")) {
            return getDataSource();
        } 
        return "";
    }

    /**
     * Intentionally empty.
     */
    @Override
    public void selectPage(int index, boolean slide) {

    }

    @Override
    public void buildLayout()
    {
        // Logs the name, datasource and result count before delegating.
        Logger.info("Jordan","Laying out list with name "+getName()+ " and data source "+getDataSource()+"With records "+getPageCount());
        
        super.buildLayout();
    }
    
    /**
     * The gesture detector gets the first chance. On ACTION_UP or ACTION_CANCEL the list snaps to
     * a page and consumes the event; other events are not consumed.
     */
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent e) {
            if (getWireGestureDetector().onTouchEvent(e)) {
                return true;
            }
            
            if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL) {
                snapToPage();
                return true;
            }
            return false;
        }
    };
    
    /**
     * Pairs a template node with its attributes expanded for one row, for use in createPlacePanel.
     */
    private class RowEntry {
        WireNode node;
        Map<String, String> properties;

        public RowEntry(WireNode node, Map<String, String> props) {
            this.node = node;
            this.properties = props;
        }
        
    }
    
    
    
}
