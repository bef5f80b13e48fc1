/*
 * Builds a scrolling collection of elements, one per template node or, when a datasource is named,
 * one per datasource item built from copies of all template nodes. loadAttributes registers the
 * properties and fills elementLists, and buildElements turns each node list into a built
 * CollectionElement. buildLayout creates the page container, the first page and the scroll view,
 * then starts loadNextElement at element 0. Each finished element comes back through
 * onElementReady, which puts it on the current page or on a new one when it doesn't fit, until the
 * onloadcomplete action runs. The layingOut flag defers refreshes and nested layouts while a
 * layout pass runs.
 */
package app.collection;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import com.obsavio.android.container.ColorContainer;
import com.obsavio.android.container.NodeConsumer;
import com.obsavio.android.container.PageContainer;
import com.obsavio.android.container.WireContainer;
import com.obsavio.android.container.view.WireLayout;
import com.obsavio.android.core.WireNode;

import app.core.ApplicationContext;
import app.datasource.DataSource;
import app.nodes.AttributeManager;
import app.nodes.BuildLayoutTask;
import app.nodes.ConditionEvaluator;
import app.nodes.LayoutTask;
import app.nodes.NodeBuildTask;
import app.nodes.NodeListBuilder;
import app.nodes.ParamResolver;
import app.nodes.RuntimeManager;
import app.nodes.WireTask;
import app.property.BooleanProperty;
import app.property.IntegerProperty;
import app.property.ListValidatedProperty;
import app.property.Property;
import app.property.StringProperty;
import app.util2.Logger;
import app.util2.WireHorizontalScrollView;
import app.util2.WireVerticalScrollView;
import app.wire.WireFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CollectionContainer extends WireContainer implements NodeConsumer, PageContainer {
	/**
	 * Nodes received through addNode. In data-driven mode they are templates expanded per
	 * datasource item; otherwise each one becomes its own element.
	 */
	private final ArrayList<WireNode> templateNodes = new ArrayList<>();
	/**
	 * One node list per element; buildElements pairs index i here with index i of elements.
	 */
	private List<List<WireNode>> elementLists = new ArrayList<>();

    /**
     * Built element containers, created lazily in buildElements and reused while their object list
     * still equals the matching entry of elementLists.
     */
    private List<CollectionElement> elements;

    /**
     * Vertical chains pages with bottomof and caps page width; Horizontal chains them with rightof
     * and caps page height.
     */
    enum Orientation {
        Vertical,
        Horizontal,
    }

	private enum LoadType {
		OnDemand,
		Automatic
	}

	private enum HorizontalAlignment {
		Left,
		Center,
		Right,
	}

	private enum VerticalAlignment {
		Top,
		Center,
		Bottom
	}

	private enum Justify {
		Left,
		Center,
		Right,
		Justified,
	}

	private enum VerticalJustify {
		Top,
		Center,
		Bottom,
		Justified
	}

	private enum LayoutType {
		Rows,
		Columns,
		Flow,
	}

	/**
	 * Page that receives ready elements; onElementReady replaces it when the next element doesn't
	 * fit.
	 */
	private CollectionPage currentPage;
	private boolean dataDriven;
	private ColorContainer pageContainer;
	/**
	 * Index of the element being loaded; buildLayout resets it to 0, and loadNextElement and
	 * onElementReady advance it.
	 */
	private int elementIndex;

    private List<CollectionPage> pages = new ArrayList<>();
    private Orientation orientation;
	private FrameLayout scrollView;

	/**
	 * True only inside buildLayout's try block; refreshFromDataSource and nested buildLayout calls
	 * defer while it is set.
	 */
	private boolean layingOut = false;

	public CollectionContainer(Context context) {
		super(context);
	}

    /**
     * Names the page from the current count, matching the name createPage gave it. Needs
     * pageContainer to exist, which buildLayout ensures before the first call.
     */
    private void addPage(CollectionPage page) {
        page.setName("page" + pages.size());
        pages.add(page);

        addChild2(page);
        pageContainer.addView(page);
    }

    /**
     * Reconciles elements with elementLists: an element whose object list equals the new list is
     * kept, otherwise it and every element after it are removed and a new one is built. Example:
     * elements from lists A, B, C and new lists A, X keep A, remove B and C at index 1, then build
     * X.
     */
    private void buildElements() {
        final RuntimeManager runtime = ApplicationContext.getInstance().getSessionStore();

        if (elements == null)
            elements = new ArrayList<>();

        for (int i = 0; i < elementLists.size(); i++) {
            List<WireNode> objectList = elementLists.get(i);
            // True when no element exists at index i yet or its object list differs from the new
            // one.
            if (elements.size() < i+1 || !elements.get(i).getObjectList().equals(objectList)){
                if (elements.size() > i)
                    while (elements.size() > i)
                        removeElement(i);

                final CollectionElement elementContainer = createElement(i);
                elementContainer.setObjectList(objectList);
                elements.add(elementContainer);
                for (WireNode node : objectList) {
                    // A node whose class attribute names a template is built from that template,
                    // with the node's attributes as parameters; otherwise the node itself is
                    // built.
                    WireNode template = getRootView().getWireParser().findTemplate(node.getAttribute("class"));
                    if (template != null) {
                        WireTask<WireNode, Void, Void> builder = new NodeBuildTask(runtime, getRootView(), elementContainer, node.getAttributes());
                        builder.execThreaded(new WireNode[]{template});
                        // Waiting for each threaded build makes the nodes build one at a time, in
                        // list order.
                        builder.awaitCompletion();
                    } else {
                        WireTask<WireNode, Void, WireContainer> builder = new NodeListBuilder(runtime, getRootView(), elementContainer, node.getAttributes());
                        builder.execThreaded(new WireNode[]{node});
                        builder.awaitCompletion();
                    }
                }
            }
        }
        // Drops elements left over when the list count shrank, such as when a datasource returns
        // fewer items than before.
        while (elements.size() > elementLists.size())
            removeElement(elements.size() - 1);
    }

	/**
	 * Detaches the element from the wire child list and from the Android view parent, each only
	 * when the parent is of that type.
	 */
	private void removeElement(int index) {
		CollectionElement removed = elements.remove(index);
		if (removed.getParent() instanceof WireContainer)
			((WireContainer) removed.getParent()).removeChild2(removed);
		if (removed.getParent() instanceof ViewGroup)
			((ViewGroup) removed.getParent()).removeView(removed);
	}

	/**
	 * Builds one node list per datasource result from the template nodes, with attributes
	 * substituted from the item's info map. If the datasource isn't found, it logs and leaves
	 * elementLists unchanged.
	 */
	private void expandDataSource() {
		DataSource datasource = getRootView().getDataSourceByName(PropertyMap.getValueString("datasource"));
		if (datasource == null) {
			Logger.errorFormat("Collection", "Couldn't find datasource `%s` for collection `%s`.", PropertyMap.getValueString("datasource"), getPath());
			return;
		}

		elementLists = new ArrayList<>();

		for (int i = 0; i < datasource.getResultCount(); i++) {
			Map<String, String> item = datasource.getProvider().getItemInfo(i);
			List<WireNode> nodeList = new ArrayList<>();
			for (WireNode node : templateNodes) {
				// Substitution reads the template's attributes before node is reassigned, so only
				// the new node receives the item's values.
				final Map<String, String> params = ParamResolver.substituteAll(node.getAttributes(), item);
				node = new WireNode(node);
				node.setAttributes(params);

				// hasAllAttributes is checked on this container, while the compared values come
				// from the substituted node. When all three are present, the node is kept only if
				// the condition is true.
				if (hasAllAttributes("lhs", "rhs", "operator")) {
					if (ConditionEvaluator.evaluate(node.getAttribute("lhs"),
							node.getAttribute("rhs"),
							node.getAttribute("operator"))) {
						nodeList.add(node);
					}
				} else {
					nodeList.add(node);
				}
			}
			elementLists.add(nodeList);
		}
	}

    /**
     * Gives each template node its own one-node list, appended to elementLists without clearing
     * it.
     */
    private void buildStaticElements() {
        for (WireNode node : templateNodes) {
            List<WireNode> nodeList = new ArrayList<>();
			nodeList.add(node);
            elementLists.add(nodeList);
        }
    }

    /**
     * Needs elementIndex below elements.size(). If the element's children are built, it advances
     * and either runs the complete action or posts a LayoutTask to load the next element.
     * Otherwise it finishes every unbuilt child and posts its layout build. The element then
     * reports back through CollectionElement.onChildBuilt and onElementReady.
     */
    private void loadNextElement() {
        final CollectionElement element = elements.get(elementIndex);
        if (element.areChildrenBuilt()) {
            elementIndex++;
            if (elementIndex >= elements.size()) {
				runLoadCompleteAction();
            } else {
                ApplicationContext.getInstance().getSessionStore().postAction(new LayoutTask(null) {
                    @Override
                    protected void execute() {
                        loadNextElement();
                    }
                });
            }
        } else {
            for (final WireContainer child : element.getChildrenArray()) {
                if (!child.isLayoutBuilt()) {
                    ApplicationContext.getInstance().getSessionStore().finishContainer(child);
                    ApplicationContext.getInstance().getSessionStore().postAction(new BuildLayoutTask(child, new Runnable() {
                        @Override
                        public void run() {
                            // Grows the element to cover the child; for example, an element of
                            // 100x40 with a child of 80x60 becomes 100x60.
                            element.getLayoutParams().height = Math.max(element.getLayoutParams().height, child.getLayoutParams().height);
                            element.getLayoutParams().width = Math.max(element.getLayoutParams().width, child.getLayoutParams().width);
                            element.setLayoutBuilt(true);
                            ApplicationContext.getInstance().getSessionStore().postProcessTree(child);
                        }
                    }));
                }
            }
        }
    }

	/**
	 * Starts with WRAP_CONTENT params already marked built, and may build before it is attached to
	 * any page.
	 */
	private CollectionElement createElement(int index) {
		final CollectionElement container = new CollectionElement(WireFragment.getCurrentActivity());
		container.setRootView(getRootView());
		container.setAttributeManager(new AttributeManager(getRootView(), container));
		container.setParent(this);
		container.setName("element" + index);
		container.setCanBuildBeforeParents(true);
		container.setLayoutParams(new WireLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		container.setLayoutBuilt(true);

		return container;
	}

	/**
	 * Maps the layout property to an algorithm name, with Rows as the default branch. In Vertical
	 * mode the page width is capped at the container's width, and the height only when paginating;
	 * Horizontal does the reverse. Later pages are anchored to the previous one, and applyLayout
	 * runs last because it uses the max sizes just set.
	 */
	private CollectionPage createPage() {
		CollectionPage page = new CollectionPage(WireFragment.getCurrentActivity(), orientation);
		page.setName("page" + pages.size());
		page.setAttributeManager(new AttributeManager(getRootView(), page));
		page.setCanBuildBeforeParents(true);
		LayoutType layout = (LayoutType)PropertyMap.getObject("layout");
		switch (layout) {
			default:
			case Rows:
				page.setLayoutAlgorithm("rows");
				break;
			case Columns:
				page.setLayoutAlgorithm("columns");
				break;
			case Flow:
				page.setLayoutAlgorithm("flow");
				break;
		}
		if (Orientation.Vertical.equals(orientation)) {
			page.setMaxWidth(getLayoutParams().width);
            if (PropertyMap.getBoolean("paginate"))
                page.setMaxHeight(getLayoutParams().height);

			if (!pages.isEmpty()) {
				page.setAttribute("bottomof", pages.get(pages.size() - 1).getName());
			}
		} else {
            page.setMaxHeight(getLayoutParams().height);
            if (PropertyMap.getBoolean("paginate"))
                page.setMaxWidth(getLayoutParams().width);

            if (!pages.isEmpty()) {
                page.setAttribute("rightof", pages.get(pages.size() - 1).getName());
            }
        }
		page.applyLayout();
		return page;
	}

	/**
	 * A missing or empty onloadcomplete does nothing; an exception from the action is logged, not
	 * thrown.
	 */
	private void runLoadCompleteAction() {
		if (!PropertyMap.containsKey("onloadcomplete"))
			return;

		String action = PropertyMap.getValueString("onloadcomplete");
		if (action == null || action.isEmpty())
			return;

		try {
			getRootView().getActionManager().runActionByName(action, this, null);
		} catch (Exception e) {
			Logger.errorFormatWithThrowable("Collection", e, "Error running onloadcomplete action `%s`: %s.", action, e.getMessage());
		}
	}

	/**
	 * Wraps pageContainer in a horizontal or vertical scroll view, following orientation, with
	 * this container as scroll-end listener. Must run after the first page exists; buildLayout
	 * keeps that order.
	 */
	private void setupScrollView() {
		if (Orientation.Horizontal.equals(orientation)) {
			HorizontalScrollView horizontalView = new WireHorizontalScrollView(WireFragment.getCurrentActivity());
			scrollView = horizontalView;
			horizontalView.setFillViewport(false);
			((WireHorizontalScrollView)scrollView).setScrollEndListener(this);
		} else {
			ScrollView verticalView = new WireVerticalScrollView(WireFragment.getCurrentActivity());
			scrollView = verticalView;
			verticalView.setFillViewport(false);
			((WireVerticalScrollView)scrollView).setScrollEndListener(this);
		}
		// buildLayout creates the first page before calling this, so an empty page list means the
		// call order was broken.
		if (pages == null || pages.isEmpty()) {
			throw new RuntimeException("No pages were set up before the scrollview was initialized.  This is a programmer error.");
		}

		// Clears whatever super.buildLayout added, so the scroll view is this container's only
		// child.
		removeAllViews();
		addView(scrollView);

		// Returns true when the gesture detector consumes the event, or for UP and CANCEL. Any
		// other event returns false, so the scroll view still handles it and scrolls.
		scrollView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				markInteraction();
				if (getWireGestureDetector().onTouchEvent(event))
					return true;

				return (event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_CANCEL);
			}
		});

		// The scroll view takes this container's own layout size.
		scrollView.setLayoutParams(new WireLayout.LayoutParams(getLayoutParams().width, getLayoutParams().height));
		scrollView.addView(pageContainer);
	}

    @Override
	protected void refreshFromDataSource() {
		if (layingOut) {
			ApplicationContext.getInstance().getSessionStore().postAction(new LayoutTask(this) {
				@Override
				protected void execute() {
					refreshFromDataSource();
				}
			});
		} else {
			expandDataSource();
			buildElements();
			buildLayout();
		}
	}

	/**
	 * Places only the element at elementIndex, matched by path, so elements land on pages in list
	 * order. If the current page can't fit it, a new page is created and appended. Past the last
	 * element it only advances and runs the complete action.
	 */
	public void onElementReady(CollectionElement child) {
		if (child == null)
			return;

		if (elementIndex < elements.size()) {
			WireContainer element = elements.get(elementIndex);
			if (element == null) {
				throw new RuntimeException("Couldn't find element to be added.");
			} else if (!element.getPath().equals(child.getPath())) {
				Logger.info("Collection", "Won't add element out of order.");
				return;
			}

			if (!currentPage.canFit(child)) {
				currentPage = createPage();
				addPage(currentPage);
			}

			currentPage.addChild2(child);
		}

        elementIndex++;
		if (elementIndex >= elements.size()) {
			runLoadCompleteAction();
		} else {
			loadNextElement();
		}
	}

    @Override
    public void loadAttributes() {
        super.loadAttributes();
	    // The override copies each value set on the property into the orientation field.
	    PropertyMap.add(new ListValidatedProperty<Orientation>("orientation", Property.Access.ReadOnly, Orientation.Vertical, Orientation.values()) {
		    @Override
		    public void setValue(Orientation param) {
			    orientation = param;
		    }
	    });
        PropertyMap.add(new StringProperty("datasource", Property.Access.ReadOnly));
        PropertyMap.add(new ListValidatedProperty<>("loadtype", Property.Access.ReadOnly, LoadType.OnDemand, LoadType.values()));
	    PropertyMap.add(new BooleanProperty("paginate", Property.Access.ReadOnly, false));
        PropertyMap.add(new IntegerProperty("pagelimit", Property.Access.ReadWrite, Integer.MAX_VALUE, 0, Integer.MAX_VALUE));
	    PropertyMap.add(new StringProperty("header", Property.Access.ReadOnly));
	    PropertyMap.add(new StringProperty("footer", Property.Access.ReadOnly));
	    PropertyMap.add(new IntegerProperty("loadahead", Property.Access.ReadWrite, 2, 0, Integer.MAX_VALUE));
	    PropertyMap.add(new IntegerProperty("loadbehind", Property.Access.ReadWrite, 1, 0, Integer.MAX_VALUE));
	    PropertyMap.add(new ListValidatedProperty<>("alignment", Property.Access.ReadWrite, HorizontalAlignment.Left, HorizontalAlignment.values()));
	    PropertyMap.add(new ListValidatedProperty<>("valignment", Property.Access.ReadWrite, VerticalAlignment.Top, VerticalAlignment.values()));
	    PropertyMap.add(new ListValidatedProperty<>("justify", Property.Access.ReadWrite, Justify.Justified, Justify.values()));
        PropertyMap.add(new ListValidatedProperty<>("vjustify", Property.Access.ReadWrite, VerticalJustify.Justified, VerticalJustify.values()));
	    PropertyMap.add(new ListValidatedProperty<>("layout", Property.Access.ReadOnly, LayoutType.Rows, LayoutType.values()));
	    PropertyMap.add(new StringProperty("onloadcomplete", Property.Access.ReadOnly));

        final String dataSource = PropertyMap.getValueString("datasource");
        // A missing or empty datasource name means static mode, with one element per template
        // node.
        dataDriven = dataSource != null && !dataSource.isEmpty();
	    orientation = (Orientation)PropertyMap.getObject("orientation");

	    if (dataDriven)
            expandDataSource();
        else
            buildStaticElements();

        buildElements();
    }

	@Override
	public void buildLayout() {
		if (layingOut) {
			ApplicationContext.getInstance().getSessionStore().queueLayout(this);
			return;
		}

		try {
			layingOut = true;
			// Make the root layout.
			super.buildLayout();

			// Make a unique container for pages.
			if (pageContainer == null) {
				pageContainer = new ColorContainer(WireFragment.getCurrentActivity());
				pageContainer.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				pageContainer.setAttributeManager(new AttributeManager(getRootView(), pageContainer));
				pageContainer.setName("pages");
			}
			// Layout params are reset on every pass, not only when the container is created.
			pageContainer.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

			if (currentPage == null) {
				currentPage = createPage();
				addPage(currentPage);
			}

			if (scrollView == null) {
				setupScrollView();

				for (CollectionPage page : pages) {
					if (page.getParent() != null)
						((ViewGroup)page.getParent()).removeView(page);

					pageContainer.addView(page);
				}
			}

			// Loading continues element by element through the callbacks, starting from index 0.
			if (!elements.isEmpty()) {
				elementIndex = 0;
				loadNextElement();
			}
		} finally {
			layingOut = false;
			setLayoutBuilt(true);
		}

    }

    @Override
	public int getPage() {
		return 0;
	}

	@Override
	public void onScrollOffsetChanged(int offset) {
	}

	@Override
	public void selectPage(int page, boolean processActions) {
	}

	@Override
    public void showPage(int page, boolean animate) {
    }

    @Override
    public List<WireContainer> getChildList() {
        return null;
    }

    @Override
    public void addChild(WireContainer container) {
    }

    @Override
    public void removeChild(WireContainer container) {
    }

    @Override
    public void selectTab(int tabIndex) {
    }

    @Override
    public void applyOnLoad(Map<String, String> actions) {
    }

    @Override
    public void addNode(WireNode node) {
        templateNodes.add(node);
        if (!dataDriven) {
            List<WireNode> nodeList = new ArrayList<>();
            nodeList.add(node);
            this.elementLists.add(nodeList);
            buildElements();
            ApplicationContext.getInstance().getSessionStore().queueLayout(this);
        }
    }
}
