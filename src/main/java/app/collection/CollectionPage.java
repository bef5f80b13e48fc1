/*
 * A collection page that places each added child with a PageLayout algorithm. createPage sets the
 * algorithm and the max sizes, then calls applyLayout. addChild2 rejects a child the algorithm
 * can't fit, moves the child's view tree under this page and writes the computed rectangle into
 * its attributes and absolute position. It then resizes the page to the algorithm's current
 * extent. buildLayout finally sizes the page to its max bounds.
 */
package app.collection;

import android.content.Context;
import android.graphics.Rect;
import android.view.ViewGroup;

import com.obsavio.android.container.WireContainer;
import com.obsavio.android.container.view.WireLayout;

import java.util.Map;

import app.nodes.AttributeManager;
import app.util2.Logger;

public class CollectionPage extends WireContainer {

    /**
     * Integer.MAX_VALUE leaves a dimension unbounded; createPage sets only the dimensions that
     * orientation and paginate require.
     */
    private int maxWidth = Integer.MAX_VALUE;
    private int maxHeight = Integer.MAX_VALUE;
	private PageLayout algorithm;

	public CollectionPage(Context context, CollectionContainer.Orientation orientation) {
		super(context);
		canBuildBeforeParents = true;
	}

	/**
	 * Removes holding from its current view parent and adds it to parent, then recurses so each
	 * wire child is re-added under its holder.
	 */
	void moveTree(WireContainer parent, WireContainer holding) {
		if (holding.getParent() != null) {
			((ViewGroup)holding.getParent()).removeView(holding);
		}
		parent.addView(holding);
		for (WireContainer child : holding.getChildrenArray()) {
			moveTree(holding, child);
		}
	}

	public boolean canFit(WireContainer child) {
		return algorithm.canFit(child);
	}

	/**
	 * setLayoutAlgorithm must be called first; canFit, addChild2 and buildLayout use the same
	 * algorithm.
	 */
	public void applyLayout() {
		algorithm.layout(maxHeight, maxWidth);
	}

	@Override
	public void addChild2(WireContainer child) {
		if (!canFit(child)) {
			throw new RuntimeException("Tried to add a container to a full page.  This is a programmer error.");
		}

		super.addChild2(child);
		moveTree(this, child);

		// Set Page Layout Bounds.
		Rect bounds = algorithm.computeRect(child);
		Logger.infoFormat("CollectionPage", "Rect %s for container %s.", bounds, child);
		AttributeManager manager = child.getAttributeManager();
		manager.setAttribute("xpos", String.valueOf(bounds.left));
		manager.setAttribute("width", String.valueOf(bounds.right - bounds.left));
		manager.setAttribute("ypos", String.valueOf(bounds.top));
		manager.setAttribute("height", String.valueOf(bounds.bottom - bounds.top));

		// Set layout params
		((WireLayout.LayoutParams)child.getLayoutParams()).absX = bounds.left;
		((WireLayout.LayoutParams)child.getLayoutParams()).absY = bounds.top;
		((WireLayout.LayoutParams)child.getLayoutParams()).removeRule(18);
		((WireLayout.LayoutParams)child.getLayoutParams()).removeRule(19);
		// The page grows to the algorithm's extent after each child is placed.
		getLayoutParams().width = algorithm.getWidth();
		getLayoutParams().height = algorithm.getHeight();
	}

	@Override
	public void buildLayout() {
		super.buildLayout();
		if (!algorithm.isComplete()) {
			algorithm.layout(maxHeight, maxWidth);
		}

		getLayoutParams().height = maxHeight;
		getLayoutParams().width = maxWidth;
		setLayoutBuilt(true);
	}

	@Override
	public void applyOnLoad(Map<String, String> actions) {
	}

	/**
	 * A name that matches no key gets ColumnFillAlgorithm; see PageLayout.create.
	 */
	public void setLayoutAlgorithm(String algorithm) {
		this.algorithm = PageLayout.create(algorithm);
	}

	public void setMaxHeight(int maxHeight) {
		this.maxHeight = maxHeight;
	}

	public void setMaxWidth(int maxWidth) {
		this.maxWidth = maxWidth;
	}
}
