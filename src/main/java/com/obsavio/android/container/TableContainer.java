package com.obsavio.android.container;

import android.content.Context;
import android.graphics.Point;
import android.util.LruCache;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import app.core.ApplicationContext;
import app.datasource.DataSource;
import app.nodes.AttributeManager;
import app.nodes.ConditionEvaluator;
import app.nodes.NodeUtil;
import app.nodes.RuntimeManager;
import app.util2.DisplayUtil;
import app.util2.Logger;
import app.wire.WireFragment;

import com.obsavio.android.core.PropertyManager;
import com.obsavio.android.core.WireNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import util.StringUtils;

/**
 * List view container: for each data source row, every object of the object
 * list is wrapped inside a place panel and added to the list.
 */
public class TableContainer extends WireContainer implements NodeConsumer, PageContainer {
    // Cached height of each row
    private int rowHeight = 0;
    /**
     * Groups this many RowEntries into one list item. It must be at least 1, or getCount divides
     * by zero.
     */
    private int step = 1; // Number of rows per listview row

    private int startIndex = 0;
    public TableContainer(Context c) {

        super(c);
        setObjectList(new ArrayList<WireNode>());

        // The adapter holds this same rows list, so buildRows changes are seen directly before
        // notifyDataSetChanged.
        adapter = new RowAdapter(this, rows);
        viewCache = new LruCache<Object, View>(10);

    }

    /**
     * @return the objectList
     */
    public ArrayList<WireNode> getObjectList() {
        return objectList;
    }

    /**
     * @param objectList the objectList to set
     */
    void setObjectList(ArrayList<WireNode> objectList) {
        this.objectList = objectList;
    }

    /**
     * List view holding the rows
     */
    private ListView listView;

    /**
     * ObjectList from the container
     */
    private ArrayList<WireNode> objectList;


    private RowAdapter adapter;


    private Point lastSize;

    /**
     * Compares the parent container's params with the previous call and always records the new
     * size. The first call returns false. Calling it twice in one pass makes the second call
     * return true.
     */
    private boolean sizeUnchanged() {

        ViewGroup.LayoutParams currentSize = getParentContainer().getLayoutParams();
        if (lastSize == null) {
            lastSize = new Point(currentSize.width, currentSize.height);
            return false;
        }

        boolean returnValue = false;
        returnValue = ((currentSize.height == lastSize.y) && (currentSize.width == lastSize.x));
        lastSize = new Point(currentSize.width, currentSize.height);


        return returnValue;
    }


    private PropertyManager propertyManager = null;
    private List<RowEntry> rows = new ArrayList<RowEntry>();

    /**
     * The current data source
     */
    private DataSource resolvedDataSource = null;


    private LruCache<Object, View> viewCache;


    /**
     * Rebuilds every row. Each data-source result is combined with each node in objectList, so row
     * count is results times nodes, minus rows skipped below.
     */
    private void buildRows() {
        try {

            Map<String, String> data = new HashMap<String, String>();
            Map<String, String> attributes;

            RuntimeManager dataManager = ApplicationContext.getInstance().getSessionStore();
            rows.clear();
            // For each row.
            for (int i = 0; i < resolvedDataSource.getResultCount(); i++) {
                // Read the datasource
                data = resolvedDataSource.getItemInfo(i);

                // for each model in the object list.
                for (WireNode node : objectList) {
                    // Create a place panel for the row
                    PlacePanel row = new PlacePanel(WireFragment.activity);

                    row.setName("Row for " + i);


                    // Fill in the values of attributes from the datasource
                    attributes = node.getAttributes();
                    // With no item data, attribute values stay unexpanded.
                    if (data != null) {
                        for (String key : attributes.keySet()) {
                            String value = attributes.get(key);
                            // Expanded values are written back into the map that getAttributes()
                            // returned. propertyManager must already be set.
                            String expandAttributeValue = propertyManager.expandTags(value, this, data);
                            attributes.put(key, expandAttributeValue);
                        }
                    }


                    // Read the class name
                    String className = attributes.get("class");
                    // If the class name is not null and the evaluated condition

                    if (className != null && ConditionEvaluator.evaluateCondition(attributes)) {

                        // Attach the row to this table's root view
                        row.setRootView(getRootView());
                        row.setAttributeManager(new AttributeManager(getRootView(), row));
                        row.setParent(this);
                        // A nonzero `rowheight` overrides each node's `height`. A node height is
                        // in dp, truncated to int, and an unparsable one leaves 0.
                        int height = rowHeight;
                        String h = attributes.get("height");
                        if (rowHeight == 0 && h != null) {
                            try {
                                height = DisplayUtil.dpToPx((int) (Float.parseFloat(h)));
                            } catch (NumberFormatException e) {
                                Logger.warn("TableView", "Invalid height on object: " + h);
                            }
                        }
                        // A height of 0 means the row wraps its content.
                        if (height == 0) {
                            Logger.verbose("TableView", "No height specified So using dynamic mode");
                            row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                        } else {
                            Logger.verboseFormat("TableView", "height specified as %d", height);
                            row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
                        }

                        row.setLayoutBuilt(true);
                        // One set of objects is built for each row.

                        WireNode rnode = dataManager.getWireParser().getClassNode(className);

                        NodeUtil.buildObjectList(dataManager, getRootView(), row, rnode, attributes);

                        new PanelBuilder(row).refreshPanel();


                        RowEntry newrow = new RowEntry(row, rnode, attributes);
                        rows.add(newrow);
                    }

                }

            }

            // Notifies once after the whole rebuild. Any exception ends the rebuild with the rows
            // built so far and the catch block notifies instead.
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            Logger.errorFormat("TableView", "Exception %s in buildRowPanelsForListView", e);
            e.printStackTrace();
            adapter.notifyDataSetChanged();
        }

    }

    private class RowEntry {
        private WireContainer panel;
        private WireNode node;
        private Map<String, String> values;

        public RowEntry(WireContainer panel, WireNode node, Map<String, String> values) {

            this.panel = panel;
            this.node = node;
            this.values = values;
        }

        public WireContainer getPanel() {
            return this.panel;
        }
    }

    /**
     * Moves each child of a panel into that panel, then runs the session store's layout and
     * post-process passes on it.
     */
    private class PanelBuilder implements Runnable {
        private final WireContainer panel;

        PanelBuilder(WireContainer row) {
            panel = row;
        }

        public void refreshPanel() {
            try {
                Logger.verboseFormat("TableView", "Refreshing  %s", panel.getName());

                for (WireContainer thisChild : panel.children) {
                    // A View can have only one parent, so it is detached first. Otherwise addView
                    // throws.
                    ViewGroup valid = (ViewGroup) thisChild.getParent();
                    if (valid != null) {
                        valid.removeView(thisChild);
                    }
                    panel.addView(thisChild);
                    ApplicationContext.getInstance().getSessionStore().layoutTree(thisChild);
                    ApplicationContext.getInstance().getSessionStore().postProcessTree(thisChild);
                    thisChild.setParent(panel);
                }
            } catch (Exception e) {
                Logger.errorFormat("TableView", "Exception in Refreshing  %s", panel.getName());
                e.printStackTrace();
            }
        }

        @Override
        public void run() {
            Logger.verboseFormat("TableView", "Running TableViewPostBuilder for  %s", panel.getName());
            refreshPanel();
        }
    }


    /**
     * Runs the session store's layout pass on each direct child of the row.
     */
    private void unregisterChildren(WireContainer row) {
        for (WireContainer child : row.children) {
            ApplicationContext.getInstance().getSessionStore().layoutTree(child);
        }
    }

    /**
     * Refresh table from datasource.
     */
    @Override
    public void refreshFromDataSource() {

        // Order matters. The data source is found, leading items are dropped, rows are built, then
        // layout runs and the load-complete action fires. startIndex is read in buildLayout, so
        // this uses the value from the previous layout, or 0 before any layout.
        resolvedDataSource = getRootView().getDataSourceByName(getDataSource());
        // Sizes the cache to the result count. The +1 keeps the LruCache maximum positive when
        // there are no results.
        viewCache = new LruCache<Object, View>(resolvedDataSource.getResultCount() + 1);
        if (startIndex < resolvedDataSource.getResultCount()) {
            // Issues `removeindex` with "1" once per skipped item, and only when the data source
            // has more results than startIndex.
            for (int i = 0; i < startIndex; i++) {
                resolvedDataSource.accept("removeindex", "1");
            }
        }
        propertyManager = getRootView().getPropertyManager();
        buildRows();
        buildLayout();
        runLoadCompleteAction();

    }

    /**
     * Passes the children of every cached row view to the session store's
     * layout pass.
     */
    void recycleCachedViews() {
        if (viewCache == null) {
            return;
        }

        for (View v : viewCache.snapshot().values()) {
            if ((v != null) && (v instanceof LinearLayout)) {
                LinearLayout layout = (LinearLayout) v;
                for (int i = 0; i < layout.getChildCount(); i++) {
                    View child = layout.getChildAt(i);
                    if (child instanceof WireContainer) {
                        unregisterChildren((WireContainer) child);
                    }
                }
            }
        }
    }

    /**
     * Apply the container state.  Restores the saved scroll position, if any.
     */
    @Override
    public void applyState() {
        // Posted so the selection runs after the list has been laid out. listView must exist by
        // then.
        if (getAttributeManager().hasAttribute("savedscrollitem")) {
            adapter.owner.post(new Runnable() {
                @Override
                public void run() {
                    int position = getAttributeManager().getInt("savedscrollitem", TableContainer.this);
                    listView.setSelection(position);
                }
            });
        }
    }

    /**
     * Builds the list view and sizes it to this container.
     */
    @Override
    public void buildLayout() {
        super.buildLayout();
        if (listView == null) {
            listView = new ListView(WireFragment.activity) {
                @Override
                public boolean onInterceptTouchEvent(MotionEvent ev) {
                    // Intercepting every touch while disabled keeps row panels from receiving
                    // input.
                    if (TableContainer.this.enabled) {
                        return super.onInterceptTouchEvent(ev);
                    } else {
                        return true;
                    }

                }

            };
            listView.setAdapter(adapter);

            listView.setDividerHeight(0);
            listView.setDivider(null);
        }

        // `step` is parsed on every call, even when the size is unchanged. Non-numeric values
        // throw.
        String stp = getAttributeManager().getAttribute("step", this);
        if (stp != null && stp.length() > 0) {
            step = Integer.valueOf(stp);
        }

        // Nothing to rebuild if the parent size is unchanged
        if (sizeUnchanged())
            return;
        String startIndexString = getAttributeManager().getAttribute("startindex", this);
        if (!StringUtils.isEmpty(startIndexString)) {
            try {
                startIndex = Integer.parseInt(startIndexString);

                // Minus 1 so that the actual index matches with the index set in property
                startIndex = startIndex - 1;
            } catch (Exception e) {
                Logger.errorWithThrowable("TableView", e, "Error in setting start Index");
            }
        }

        // Copy params
        listView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // This container must already have layout params here.
        listView.getLayoutParams().height = getLayoutParams().height;
        listView.getLayoutParams().width = getLayoutParams().width;

        ViewGroup x = (ViewGroup) listView.getParent();
        if (x != null)
            x.removeView(listView);

        addView(listView);


        // `rowheight` is in dp. A value of 0 lets buildRows use each node's own `height`.
        rowHeight = DisplayUtil.dpToPx(getAttributeManager().getInt("rowheight", this));

        // buildRows depends on this manager to expand row attributes.
        propertyManager = getRootView().getPropertyManager();
        // Refresh the children of the cached row views.
        recycleCachedViews();

        setLayoutBuilt(true);
    }

    /**
     * Add a node to the set of  nodes that will comprise the
     * table rows and add it to the list.
     */
    @Override
    public void addNode(WireNode node) {
        objectList.add(node);
        adapter.notifyDataSetChanged();

        // Only if we have been laid out
        if (getLayoutParams() != null) {
            // Finish the container in the layout manager
            ApplicationContext.getInstance().getSessionStore().finishContainer(this);
        }
    }

    /* Page Manager related methods */

    @Override
    public void selectTab(int index) {
    }

    @Override
    public void onScrollOffsetChanged(int offset) {
    }

    @Override
    public int getPage() {
        if (listView == null)
            return 0;
        // Pages are 1-based. If positions 0 to 4 are visible, the page is 5.
        return listView.getLastVisiblePosition() + 1; //get Page returns from 1...
    }

    /* Page container related methods *****/
    @Override
    public void showPage(int index, boolean animate) {
        if (listView == null)
            return;
        // Converts the 1-based page to a 0-based list position.
        if (animate)
            listView.smoothScrollToPosition(index - 1);
        else
            listView.setSelection(index - 1);
    }

    @Override
    public void selectPage(int page, boolean fired) {
    }

    @Override
    public void addChild(WireContainer message) {
    }

    @Override
    public void removeChild(WireContainer message) {
    }


    @Override
    public List<WireContainer> getChildList() {
        // Callers receive null, not an empty list.
        return null;
    }

    @Override
    /**
     * Table cannot be onloaded
     */
    public void applyOnLoad(Map<String, String> attributes) {
    }

    /**
     * ListView row adapter
     */
    private class RowAdapter extends BaseAdapter {
        private List<RowEntry> rowPanels = null;

        final RuntimeManager dataManager = ApplicationContext.getInstance().getSessionStore();

        private Map<String, WireNode> nodeMap = new HashMap<String, WireNode>();
        private final TableContainer owner;

        public RowAdapter(TableContainer tableContainer, List<RowEntry> rows) {
            this.owner = tableContainer;
            rowPanels = rows;
        }

        @Override
        public int getCount() {
            // Ceiling of rows divided by step. For example, 7 rows with step 3 gives 3 items.
            int size = rowPanels.size();
            if (size % step != 0) {
                size = (size / step) + 1;
            } else {
                size = size / step;
            }

            return size;
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public android.view.View getView(final int position, android.view.View convertView, ViewGroup parent) {

            // Each list item shows only the first RowEntry of its group.
            int rowPosition = position * step;

            Logger.verboseFormat("TableView", "Returning row position #%d for tableview %s", rowPosition, getPath());

            WireContainer rowData = this.rowPanels.get(rowPosition).getPanel();

            if (convertView == null) {

                convertView = (View) new LinearLayout(WireFragment.activity);
                ((LinearLayout) convertView).setOrientation(LinearLayout.VERTICAL);

            }

            ViewGroup holder = (LinearLayout) convertView;
            // Clears whatever panel a recycled holder held, without requesting a new layout.
            holder.removeAllViewsInLayout();

            // A panel still attached to another holder is moved into this one.
            ViewGroup previous = (ViewGroup) rowData.getParent();
            if (previous != null) {
                previous.removeView(rowData);
            }
            holder.addView(rowData);

            return convertView;
        }
    }

    /**
     * Enables or disables the list view along with this container.
     */
    @Override
    public void setEnabled(boolean enabled) {
        // The list view is switched before the container itself, so touch and focus follow the
        // same state.
        if (listView != null) {
            listView.setEnabled(enabled);
            listView.setFocusable(enabled);
            listView.setFocusableInTouchMode(enabled);
        }

        super.setEnabled(enabled);
    }
}
