package com.obsavio.android.container;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.obsavio.android.container.view.WireLayout;
import com.obsavio.android.core.PropertyManager;
import com.obsavio.android.core.WireNode;

import app.action.Action;
import app.datasource.DataSource;
import app.nodes.AttributeManager;
import app.nodes.PreferencesStore;
import app.nodes.ValueCallback2;
import app.property.PropertySet;
import app.util2.DisplayUtil;
import app.util2.Logger;
import util.ShapeDrawable2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of every wire container: a WireLayout that one wire tag builds. It holds the tag's
 * attributes (AttributeManager), the typed properties read from them (PropertyMap), its place in
 * the container tree (root view, parent, children, names) and its data source link. The build runs
 * loadAttributes, buildLayout (size, position, visibility), applyState and applyOnLoad.
 */
public class WireContainer extends WireLayout implements ValueCallback2 {

	protected PropertySet PropertyMap;
	public List<WireContainer> children = new CopyOnWriteArrayList<WireContainer>();
	protected boolean canBuildBeforeParents;
	protected RootView rootView;
	protected boolean enabled = true;
	protected String containerType;
	/** Start values of rotate and similar animations. */
	public float originX, originY;

	private String name;
	private WireContainer parentContainer;
	private AttributeManager attributeManager;
	private WireNode wireNode;
	private String dataSource;
	private Handler dataSourceHandler;
	private volatile boolean layoutBuilt;
	private final Map<String, WireContainer> namedChildren = new HashMap<String, WireContainer>();
	private final Map<String, String> variables = new HashMap<String, String>();
	private ShapeDrawable2 shapeDrawable;
	protected boolean hasBorderCornerDrawable;
	protected int cornerRadius;
	protected int borderWidth;
	protected int borderColor;
	private GestureDetector gestureDetector;
	private float scaleFactor = 1f;

	public WireContainer(Context context) {
		super(context);
		PropertyMap = new PropertySet(this);
	}

	/* ---- tree ---- */

	public RootView getRootView() {
		return rootView;
	}

	public void setRootView(RootView rootView) {
		this.rootView = rootView;
	}

	/**
	 * The root view this container belongs to; a root view without one of its own is its own root.
	 */
	private RootView rootOf() {
		if (rootView == null && this instanceof RootView)
			return (RootView) this;
		return rootView;
	}

	public WireContainer getParentContainer() {
		return parentContainer;
	}

	public void setParent(WireContainer parent) {
		this.parentContainer = parent;
		String myName = getName();
		if (parent != null && myName != null)
			parent.registerNamedChild(myName, this);
	}

	public void addChild2(WireContainer child) {
		if (child != null && !children.contains(child))
			children.add(child);
	}

	public void removeChild2(WireContainer child) {
		children.remove(child);
		synchronized (namedChildren) {
			namedChildren.values().remove(child);
		}
	}

	public void removeAllChildren() {
		for (WireContainer child : children)
			removeChild2(child);
		removeAllViews();
	}

	public WireContainer[] getChildrenArray() {
		return children.toArray(new WireContainer[0]);
	}

	public int getRecursiveChildCount() {
		int count = 0;
		for (WireContainer child : children)
			count += 1 + child.getRecursiveChildCount();
		return count;
	}

	/**
	 * True when every child has built its layout.
	 */
	public boolean areChildrenBuilt() {
		for (WireContainer child : children) {
			if (!child.isLayoutBuilt())
				return false;
		}
		return true;
	}

	/**
	 * Attaches each child container that is not yet in this view group.
	 */
	public void addMissingChildViews() {
		for (WireContainer child : children) {
			if (child.getParent() == null)
				addView(child, layoutParamsOf(child));
		}
	}

	public void registerNamedChild(String name, WireContainer container) {
		if (name == null || container == null)
			return;
		synchronized (namedChildren) {
			namedChildren.put(name, container);
		}
	}

	public WireContainer findChildByName(String childName) {
		if (childName == null)
			return null;
		synchronized (namedChildren) {
			WireContainer found = namedChildren.get(childName);
			if (found != null)
				return found;
		}
		for (WireContainer child : children) {
			if (childName.equals(child.getName()))
				return child;
		}
		for (WireContainer child : children) {
			WireContainer found = child.findChildByName(childName);
			if (found != null)
				return found;
		}
		return null;
	}

	public String getName() {
		if (name == null && attributeManager != null)
			return attributeManager.getAttributes().get("name");
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Names from the top container down, joined with dots.
	 */
	public String getPath() {
		String own = getName() != null ? getName() : getClass().getSimpleName();
		WireContainer parent = getParentContainer();
		return parent == null ? own : parent.getPath() + "." + own;
	}

	/**
	 * Finds a container by a dotted path such as "main.panel.label". The first name may be
	 * "this", "parent", "main" (the root), an alias of the root, this container, or a container
	 * named so below this one, below an ancestor or below the root; each further name is searched
	 * below the container found so far.
	 */
	public WireContainer findContainerByPath(String path) {
		if (path == null || path.trim().isEmpty())
			return null;
		String[] parts = path.trim().split("\\.");
		WireContainer current = findFirst(parts[0]);
		for (int i = 1; i < parts.length && current != null; i++)
			current = current.findChildByName(parts[i]);
		return current;
	}

	private WireContainer findFirst(String first) {
		if ("this".equalsIgnoreCase(first))
			return this;
		if ("parent".equalsIgnoreCase(first))
			return getParentContainer();
		RootView root = rootOf();
		if ("main".equalsIgnoreCase(first) && root != null)
			return root;
		if (first.equals(getName()))
			return this;
		if (root != null && root.getAliasMap() != null && root.getAliasMap().get(first) != null)
			return root.getAliasMap().get(first);
		for (WireContainer c = this; c != null; c = c.getParentContainer()) {
			if (first.equals(c.getName()))
				return c;
			WireContainer found = c.findChildByName(first);
			if (found != null)
				return found;
		}
		if (root != null && root != this) {
			if (first.equals(root.getName()))
				return root;
			return root.findChildByName(first);
		}
		return null;
	}

	public WireNode getWireNode() {
		return wireNode;
	}

	public void setWireNode(WireNode wireNode) {
		this.wireNode = wireNode;
	}

	/* ---- attributes and properties ---- */

	public AttributeManager getAttributeManager() {
		return attributeManager;
	}

	public void setAttributeManager(AttributeManager attributeManager) {
		this.attributeManager = attributeManager;
	}

	public PropertyManager getPropertyManager() {
		RootView root = rootOf();
		return root != null ? root.getPropertyManager() : null;
	}

	public boolean hasAttribute(String key) {
		return attributeManager != null && attributeManager.hasAttribute(key);
	}

	public String getAttribute(String key) {
		return attributeManager != null ? attributeManager.getAttribute(key, this) : null;
	}

	public boolean hasAllAttributes(String... keys) {
		for (String key : keys) {
			if (!hasAttribute(key))
				return false;
		}
		return true;
	}

	public void removeAttributes(String... keys) {
		if (attributeManager == null)
			return;
		for (String key : keys)
			attributeManager.removeAttribute(key);
	}

	/**
	 * Sets an attribute on the top container of this one.
	 */
	public void setRootAttribute(String key, String value) {
		RootView root = rootOf();
		if (root != null && root.getAttributeManager() != null)
			root.getAttributeManager().setAttribute(key, value);
	}

	/**
	 * Evaluates every attribute now, so later reads take the evaluated values.
	 */
	public void evaluateAllAttributes() {
		if (attributeManager != null)
			attributeManager.evaluateAll(null);
	}

	/**
	 * Reads the attributes that every container has: its name and its data source.
	 */
	public void applyAttributes() {
		if (attributeManager == null)
			return;
		String n = attributeManager.getAttribute("name", this);
		if (n != null)
			setName(n);
		String ds = attributeManager.getAttribute("datasource", this);
		if (ds != null)
			setDataSource(ds);
	}

	/**
	 * Registers the properties of this container from its attributes. Subclasses add theirs.
	 */
	public void loadAttributes() {
		applyAttributes();
		if (getName() != null && getParentContainer() != null)
			getParentContainer().registerNamedChild(getName(), this);
		String alias = getAttribute("alias");
		RootView root = rootOf();
		if (alias != null && root != null)
			root.addAlias(alias, this);
		if (getDataSource() != null)
			refreshDataSource();
	}

	/**
	 * Sets a property from an assign; unknown properties are set as attributes.
	 */
	@Override
	public void accept(String key, String value) {
		try {
			if (PropertyMap.containsKey(key))
				PropertyMap.setStringValue(key, value);
			else if (attributeManager != null)
				attributeManager.setAttribute(key, value);
		} catch (RuntimeException e) {
			Logger.warnFormat("WireContainer", "Couldn't set `%s` of %s to `%s`: %s", key, getPath(), value, e.getMessage());
			return;
		}
		if ("visible".equalsIgnoreCase(key) || "alpha".equalsIgnoreCase(key))
			applyVisibility();
	}

	/**
	 * A property's text, else the attribute of that name, else null.
	 */
	public String getProperty(String key) {
		if (PropertyMap.containsKey(key))
			return PropertyMap.getDisplayString(key);
		if ("name".equalsIgnoreCase(key))
			return getName();
		if ("path".equalsIgnoreCase(key))
			return getPath();
		return getAttribute(key);
	}

	public void applyProperty(String name, String value) {
		accept(name, value);
	}

	public void setPropertyValue(String name, String value) {
		PropertyMap.setStringValue(name, value);
	}

	public String getPropertyValue(String name) {
		return getProperty(name);
	}

	public void setAttribute(String key, String value) {
		if (attributeManager != null)
			attributeManager.setAttribute(key, value);
	}

	/**
	 * Keeps a completed in-app purchase as a preference of the app, under the product id.
	 */
	public void recordPurchase(String productId, String token) {
		RootView root = rootOf();
		if (root != null && root.getAppToken() != null)
			PreferencesStore.putValue(root.getAppToken(), productId, token);
	}

	public Map<String, String> getVariables() {
		return variables;
	}

	public void loadContainerType(AttributeManager attributes) {
		containerType = attributes.getAttribute("type", this);
	}

	/* ---- data source ---- */

	public String getDataSource() {
		return dataSource;
	}

	public void setDataSource(String dataSource) {
		this.dataSource = dataSource;
	}

	/**
	 * Messages from the data source: what 0 is a completed query, 1 an error, 2 an interaction
	 * request and 3 an interaction.
	 */
	public synchronized Handler getDataSourceHandler() {
		if (dataSourceHandler == null) {
			dataSourceHandler = new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					if (msg.what == 0)
						refreshFromDataSource();
					else
						Logger.verbose("WireContainer", "Data source event " + msg.what + " for " + getPath());
				}
			};
		}
		return dataSourceHandler;
	}

	/**
	 * Listens to this container's data source for completed queries.
	 */
	public void refreshDataSource() {
		RootView root = rootOf();
		if (dataSource == null || root == null)
			return;
		DataSource ds = root.getDataSourceByName(dataSource);
		if (ds != null)
			ds.addListener(0, this);
	}

	/**
	 * New data arrived: the container refreshes.
	 */
	protected void refreshFromDataSource() {
		refresh();
	}

	/**
	 * Attributes are evaluated again and the layout is rebuilt.
	 */
	public void refresh() {
		if (attributeManager != null)
			attributeManager.invalidate();
		evaluateAllAttributes();
		buildLayout();
	}

	/**
	 * Tells this container's data source of a user interaction.
	 */
	public void markInteraction() {
		RootView root = rootOf();
		if (dataSource == null || root == null)
			return;
		DataSource ds = root.getDataSourceByName(dataSource);
		if (ds != null)
			ds.fireInteractionEvents();
	}

	/* ---- build ---- */

	public boolean isLayoutBuilt() {
		return layoutBuilt;
	}

	public void setLayoutBuilt(boolean layoutBuilt) {
		this.layoutBuilt = layoutBuilt;
	}

	public void setCanBuildBeforeParents(boolean value) {
		canBuildBeforeParents = value;
	}

	/**
	 * Sizes and places this container from its attributes (width, height, lwidth, lheight, xpos,
	 * ypos, align, valign, leftof, rightof, above, below), applies visible and alpha, and adds it
	 * to its parent's view.
	 */
	public void buildLayout() {
		// Laid out from the attributes as they are now: rules of attributes since removed go.
		WireLayout.LayoutParams lp = new WireLayout.LayoutParams(layoutParamsOf(this));
		setLayoutParams(lp);
		applyLayoutSize(getAttribute("height"), getAttribute("width"), getAttribute("lheight"), getAttribute("lwidth"));
		lp = (WireLayout.LayoutParams) getLayoutParams();
		// TranslateAction moves a view by its translation and then commits its position
		// attributes where it ended, so the view laid out from them keeps no translation.
		setTranslationX(0);
		setTranslationY(0);
		String x = getAttribute("xpos");
		if (x != null && !x.isEmpty()) {
			lp.addRule(18, -1);
			lp.absX = toPixels(x, getParentWidth());
		}
		String y = getAttribute("ypos");
		if (y != null && !y.isEmpty()) {
			lp.addRule(19, -1);
			lp.absY = toPixels(y, getParentHeight());
		}
		applyHorizontalAlign(getAttribute("align"), lp);
		applyVerticalAlign(getAttribute("valign"), lp);
		addSiblingRule(lp, "leftof", RelativeLayout.LEFT_OF);
		addSiblingRule(lp, "rightof", RelativeLayout.RIGHT_OF);
		addSiblingRule(lp, "above", RelativeLayout.ABOVE);
		addSiblingRule(lp, "below", RelativeLayout.BELOW);
		applyVisibility();
		WireContainer parent = getParentContainer();
		if (parent != null && !(parent instanceof NodeConsumer))
			parent.onChildBuilt(this);
		requestLayout();
	}

	/**
	 * A child has built its layout: its view joins this container's views.
	 */
	protected void onChildBuilt(WireContainer child) {
		if (child.getParent() == null)
			addView(child, layoutParamsOf(child));
	}

	/** A pager or list added a page panel. */
	public void onPanelAdded(WireContainer panel) {
	}

	protected int parseHorizontalSize(String value) {
		return value == null || value.isEmpty() ? ViewGroup.LayoutParams.WRAP_CONTENT : toSize(value, getParentWidth());
	}

	protected int parseVerticalSize(String value) {
		return value == null || value.isEmpty() ? ViewGroup.LayoutParams.WRAP_CONTENT : toSize(value, getParentHeight());
	}

	public void applyLayoutSize(String height, String width, String lheight, String lwidth) {
		if (DisplayUtil.isLandscape() && (lwidth != null || lheight != null)) {
			if (lheight != null)
				height = lheight;
			if (lwidth != null)
				width = lwidth;
		}
		applySize(height, width);
	}

	/**
	 * Width and height in dp, in percent of the parent ("50%"), or "fill"/"wrap".
	 */
	public void applySize(String height, String width) {
		WireLayout.LayoutParams lp = layoutParamsOf(this);
		if (width != null && !width.isEmpty())
			lp.width = toSize(width, getParentWidth());
		if (height != null && !height.isEmpty())
			lp.height = toSize(height, getParentHeight());
		setLayoutParams(lp);
	}

	public void applyHorizontalAlign(String align, WireLayout.LayoutParams lp) {
		if (align == null)
			return;
		if (lp == null)
			lp = layoutParamsOf(this);
		if ("center".equalsIgnoreCase(align))
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
		else if ("right".equalsIgnoreCase(align))
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
		else if ("left".equalsIgnoreCase(align))
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
		setLayoutParams(lp);
	}

	public void applyVerticalAlign(String align, WireLayout.LayoutParams lp) {
		if (align == null)
			return;
		if (lp == null)
			lp = layoutParamsOf(this);
		if ("center".equalsIgnoreCase(align) || "middle".equalsIgnoreCase(align))
			lp.addRule(RelativeLayout.CENTER_VERTICAL, -1);
		else if ("bottom".equalsIgnoreCase(align))
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
		else if ("top".equalsIgnoreCase(align))
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
		setLayoutParams(lp);
	}

	private void addSiblingRule(WireLayout.LayoutParams lp, String attribute, int rule) {
		String siblingName = getAttribute(attribute);
		if (siblingName == null || getParentContainer() == null)
			return;
		WireContainer sibling = getParentContainer().findChildByName(siblingName);
		if (sibling != null)
			lp.addRule(rule, sibling.getId());
	}

	private void applyVisibility() {
		String visible = getAttribute("visible");
		if (visible != null)
			setVisibility("false".equalsIgnoreCase(visible) || "no".equalsIgnoreCase(visible) ? View.INVISIBLE : View.VISIBLE);
		String alpha = getAttribute("alpha");
		if (alpha != null) {
			try {
				setAlpha(Float.parseFloat(alpha));
			} catch (NumberFormatException e) {
				Logger.warn("WireContainer", "Invalid alpha `" + alpha + "` on " + getPath());
			}
		}
	}

	private static WireLayout.LayoutParams layoutParamsOf(View view) {
		ViewGroup.LayoutParams p = view.getLayoutParams();
		if (p instanceof WireLayout.LayoutParams)
			return (WireLayout.LayoutParams) p;
		if (p != null)
			return new WireLayout.LayoutParams(p);
		return new WireLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	private static int toSize(String value, int parentSize) {
		if ("fill".equalsIgnoreCase(value) || "match".equalsIgnoreCase(value))
			return ViewGroup.LayoutParams.MATCH_PARENT;
		if ("wrap".equalsIgnoreCase(value))
			return ViewGroup.LayoutParams.WRAP_CONTENT;
		return toPixels(value, parentSize);
	}

	private static int toPixels(String value, int parentSize) {
		String v = value.trim();
		try {
			if (v.endsWith("%"))
				return (int) (Float.parseFloat(v.substring(0, v.length() - 1)) * Math.max(parentSize, 0) / 100f);
			if (v.endsWith("px"))
				return (int) Float.parseFloat(v.substring(0, v.length() - 2));
			return DisplayUtil.dpToPx((int) Float.parseFloat(v));
		} catch (NumberFormatException e) {
			Logger.warn("WireContainer", "Invalid size `" + value + "`.");
			return 0;
		}
	}

	public int getParentWidth() {
		WireContainer parent = getParentContainer();
		if (parent != null && parent.getLayoutParams() != null && parent.getLayoutParams().width > 0)
			return parent.getLayoutParams().width;
		if (parent != null && parent.getWidth() > 0)
			return parent.getWidth();
		return DisplayUtil.getDisplaySize().x;
	}

	public int getParentHeight() {
		WireContainer parent = getParentContainer();
		if (parent != null && parent.getLayoutParams() != null && parent.getLayoutParams().height > 0)
			return parent.getLayoutParams().height;
		if (parent != null && parent.getHeight() > 0)
			return parent.getHeight();
		return DisplayUtil.getDisplaySize().y;
	}

	/**
	 * Runs after the layout pass.
	 */
	public void applyState() {
	}

	/**
	 * Runs the onload action of this container with the given values as its variables.
	 */
	public void applyOnLoad(Map<String, String> params) throws IOException {
		if (params != null)
			variables.putAll(params);
		String onload = getAttribute("onload");
		RootView root = rootOf();
		if (onload != null && root != null && root.getActionManager() != null) {
			Action action = root.getActionManager().getAction(onload);
			if (action != null)
				root.getActionManager().runAction(action, this);
		}
		onLoaded();
	}

	/** Runs once the container has loaded. */
	protected void onLoaded() {
	}

	/**
	 * Writes the readable properties back into the attributes, so the attributes show the
	 * current state.
	 */
	public void publishAttributes() {
		if (attributeManager == null)
			return;
		for (String key : PropertyMap.keySet()) {
			String value = PropertyMap.getDisplayString(key);
			if (value != null)
				attributeManager.setAttribute(key, value);
		}
	}

	/**
	 * Runs the action named by the onloadcomplete attribute, if any.
	 */
	void runLoadCompleteAction() {
		String name = getAttribute("onloadcomplete");
		RootView root = rootOf();
		if (name == null || root == null || root.getActionManager() == null)
			return;
		Action action = root.getActionManager().getAction(name);
		if (action != null)
			root.getActionManager().runAction(action, this);
	}

	/**
	 * Lays the container out again after the device turned.
	 */
	public void runDeviceRotateAction() {
		if (isLayoutBuilt())
			buildLayout();
	}

	/**
	 * Stops listening to the data source; the container stays in place.
	 */
	public void unload() {
		RootView root = rootOf();
		if (dataSource != null && root != null) {
			DataSource ds = root.getDataSourceByName(dataSource);
			if (ds != null)
				ds.removeListener(0, this);
		}
	}

	public void show() {
		setVisibility(View.VISIBLE);
	}

	public void hide() {
		setVisibility(View.INVISIBLE);
	}

	/* ---- touch ---- */

	/**
	 * A press runs the onclickdown action and the hover actions, a release runs onclickup and
	 * onhoveraway, a fling the onswipe* actions.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!hasAnyAttribute("onclickdown", "onclickup", "onhover", "onhoveraway", "onswipeleft", "onswiperight", "onswipeup", "onswipedown"))
			return super.onTouchEvent(event);
		getWireGestureDetector().onTouchEvent(event);
		RootView root = rootOf();
		try {
			if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
				markInteraction();
				runNamedAction("onclickdown");
				if (root != null && hasAttribute("onhover"))
					root.getActionManager().onHover(this);
			} else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
				runNamedAction("onclickup");
				if (root != null && hasAttribute("onhoveraway"))
					root.getActionManager().onHoverAway(this);
			}
		} catch (Exception e) {
			Logger.errorFormatWithThrowable("WireContainer", e, "Error running touch action on %s: %s.", getPath(), e.getMessage());
		}
		return true;
	}

	/**
	 * Turns flings into handleFling calls.
	 */
	protected GestureDetector getWireGestureDetector() {
		if (gestureDetector == null) {
			gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
				@Override
				public boolean onDown(MotionEvent e) {
					return true;
				}

				@Override
				public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
					return handleFling(e1, e2, velocityX, velocityY);
				}
			});
		}
		return gestureDetector;
	}

	private boolean hasAnyAttribute(String... keys) {
		for (String key : keys) {
			if (hasAttribute(key))
				return true;
		}
		return false;
	}

	private boolean runNamedAction(String attribute) throws Exception {
		String actionName = getAttribute(attribute);
		RootView root = rootOf();
		if (actionName == null || root == null || root.getActionManager() == null)
			return false;
		root.getActionManager().runActionByName(actionName, this, getVariables());
		return true;
	}

	public boolean handleFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (Math.abs(velocityX) > Math.abs(velocityY))
			return velocityX < 0 ? onSwipeLeft() : onSwipeRight();
		return velocityY < 0 ? onSwipeUp() : onSwipeDown();
	}

	protected boolean onSwipeLeft() {
		return runSwipeAction("onswipeleft");
	}

	protected boolean onSwipeRight() {
		return runSwipeAction("onswiperight");
	}

	protected boolean onSwipeUp() {
		return runSwipeAction("onswipeup");
	}

	protected boolean onSwipeDown() {
		return runSwipeAction("onswipedown");
	}

	/**
	 * Runs the action that the given swipe attribute names; true when one ran.
	 */
	protected boolean runSwipeAction(String attribute) {
		try {
			return runNamedAction(attribute);
		} catch (Exception e) {
			Logger.errorFormatWithThrowable("WireContainer", e, "Error running %s on %s: %s.", attribute, getPath(), e.getMessage());
			return false;
		}
	}

	/* ---- drawing ---- */

	public static int parseColor(String color, int fallback) {
		if (color == null || color.trim().isEmpty())
			return fallback;
		try {
			return Color.parseColor(color.trim());
		} catch (IllegalArgumentException e) {
			return fallback;
		}
	}

	public void setBackground(String background) {
		setBackgroundColor(parseColor(background, Color.TRANSPARENT));
	}

	/**
	 * Draws the background as a shape with this container's corner radius and border.
	 */
	protected void setBorder(int backgroundColor) {
		setShapeDrawable(new ShapeDrawable2(cornerRadius, backgroundColor, borderColor, borderWidth));
		setBackground(getShapeDrawable());
	}

	public ShapeDrawable2 getShapeDrawable() {
		return shapeDrawable;
	}

	public void setShapeDrawable(ShapeDrawable2 shapeDrawable) {
		this.shapeDrawable = shapeDrawable;
	}

	public void setHasBorderCornerDrawable(boolean value) {
		hasBorderCornerDrawable = value;
	}

	public boolean hasBorderCornerDrawable() {
		return hasBorderCornerDrawable;
	}

	public int getCornerRadius() {
		return cornerRadius;
	}

	public void setCornerRadius(int cornerRadius) {
		this.cornerRadius = cornerRadius;
	}

	public int getBorderWidth() {
		return borderWidth;
	}

	public void setBorderWidth(int borderWidth) {
		this.borderWidth = borderWidth;
	}

	public int getBorderColor() {
		return borderColor;
	}

	public void setBorderColor(int borderColor) {
		this.borderColor = borderColor;
	}

	public void setWidthInPixels(int width) {
		WireLayout.LayoutParams lp = layoutParamsOf(this);
		lp.width = width;
		setLayoutParams(lp);
	}

	public void setHeightInPixels(int height) {
		WireLayout.LayoutParams lp = layoutParamsOf(this);
		lp.height = height;
		setLayoutParams(lp);
	}

	public float getScaleFactor() {
		return scaleFactor;
	}

	public float getZoomScale() {
		return getScaleX();
	}

	public float getMinZoom() {
		return 1f;
	}

	public float getMaxZoom() {
		return 1f;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "(" + getPath() + ")";
	}
}
