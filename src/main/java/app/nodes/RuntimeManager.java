/*
 * Drives one wire's lifecycle: parsing, creating a RootView, and then a chain of build steps
 * (styles, data sources, actions, nodes), where each step starts the next through a callback and
 * LayoutStartRunnable ends the chain. createRootView produces the root that configureRootView then
 * sets up and starts building. Work that must touch containers in order goes to a single
 * LayoutBuilder as LayoutTasks, and that builder runs only after startLayoutThread. Other methods
 * walk the container tree recursively to load, prepare, lay out or post-process it. A concurrent
 * set tracks containers registered for refresh, and terminate stops the layout thread and empties
 * that set.
 */
package app.nodes;

import android.graphics.Color;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.WebView;

import app.core.ApplicationContext;
import app.core.JavaScriptContext;
import app.util2.DisplayUtil;
import app.util2.Logger;
import app.web.SynchronousJavascriptInterface;
import app.wire.AppConfig;
import app.wire.WireFragment;

import com.obsavio.android.container.ContainerException;
import com.obsavio.android.container.IncludeContainer;
import com.obsavio.android.container.NodeConsumer;
import com.obsavio.android.container.PlacePanel;
import com.obsavio.android.container.RootView;
import com.obsavio.android.container.WireContainer;
import com.obsavio.android.container.WirePager;
import com.obsavio.android.container.WireImage;
import com.obsavio.android.core.WireNode;

import util.ServiceRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.SAXParseException;

public class RuntimeManager {
    /**
     * Single worker that runs the queued LayoutTasks; it is created in the constructor but started
     * only by startLayoutThread.
     */
    private LayoutBuilder layoutThread = null;

    /**
     * Set by createRootView; it is null before that, and it keeps its previous value if the
     * ElementFactory constructor throws.
     */
    private ElementFactory layoutBuilder;

    /**
     * Scratch map that holds the resolved attributes while createContainer runs.
     */
    private Map<String, String> attributes = null;
    private WireFile wireParser;
    /**
     * Names the layout thread and appears in its log messages.
     */
    private String runtimeName;
    /**
     * Makes startLayoutThread start the thread only once; resumeLayoutThread does nothing while
     * this is false.
     */
    private boolean layoutThreadStarted = false;
    /**
     * Concurrent set, so containers can be registered and removed from any thread; adding the same
     * container twice keeps one entry.
     */
    private final java.util.Set<WireContainer> refreshContainers =
            java.util.Collections.newSetFromMap(new java.util.concurrent.ConcurrentHashMap<WireContainer, Boolean>());

    /**
     * The layout thread is created here but not started.
     */
    public RuntimeManager(String name) {
        runtimeName = name;
        this.wireParser = new WireFile();
        this.layoutThread = new LayoutBuilder(name);
    }

    /**
     * Waits on a pool thread, for up to five seconds, until every image below the root has built
     * its layout, and then queues the root's init actions on the layout thread. Example: if one
     * image never builds, about 50 polls at 100 ms pass before the 5000 ms limit ends the wait,
     * and the actions run anyway.
     */
    final void runOnInitActions(final RootView rootNode) {
        new WireTask<Void, Void, Void>() {
            private final List<WireImage> images = new ArrayList<>();
            private final long timeoutMs = 5000;
            private long startTime;

            // Depth-first walk that adds the container itself if it is an image, then every image
            // below it.
            private void collectImages(WireContainer container) {
                if (container instanceof WireImage) images.add((WireImage) container);

                for (WireContainer child : container.getChildrenArray()) collectImages(child);
            }

            private void collectChildImages() {
                // Only the root's subtrees are searched; the root itself is not tested.
                for (WireContainer child : rootNode.getChildrenArray()) collectImages(child);
            }

            private boolean allImagesLoaded() {
                for (WireImage image : images) {
                    if (!image.isLayoutBuilt()) return false;
                }
                Logger.info("RuntimeManager", "Images are loaded.  Running oninit actions.");
                return true;
            }

            private boolean timedOut() {
                // The comparison is strictly greater, so at exactly 5000 ms one more poll still
                // happens.
                return System.currentTimeMillis() - startTime > timeoutMs;
            }

            private void waitForImages() {
                collectChildImages();

                // The clock starts after the tree walk, so the time spent collecting does not
                // count against the five seconds.
                startTime = System.currentTimeMillis();

                while (!timedOut() && !allImagesLoaded()) SystemClock.sleep(100);
            }

            @Override
            public Void runInBackground(Void... params) {
                waitForImages();
                return null;
            }

            @Override
            public void onResult(Void result) {
                // Any exception from the init actions is caught and logged inside execute, so it
                // never leaves the task.
                layoutThread.queueTaskSync(
                    new LayoutTask(rootNode) {
                        @Override
                        protected void execute() {
                            // The task was built with rootNode, so container is that RootView.
                            RootView root = (RootView) container;
                            try {
                                Logger.verbose(
                                    "RuntimeManager",
                                    "Running oninit actions for root layout." + container);
                                root.getActionManager().runInitActions(root);
                            }
                            catch (Exception e) {
                                Logger.errorFormatWithThrowable(
                                    "RuntimeManager",
                                    e,
                                    "There was an error encountered while running `init` actions: %s.",
                                    e.getMessage());
                            }
                        }

                        @Override
                        public String toString() {
                            return "RuntimeManager: runOnInitActions";
                        }
                    });
            }
        }.executeOnThreadPool(new Void[] {null});
    }

    /**
     * Third step of the build chain: ActionsListBuilder processes the wire's actions and then runs
     * layoutRunnable, which moves on to building the nodes.
     */
    private void buildWireLayout(final RootView rootView) {
        final Runnable layoutRunnable =
            new Runnable() {
                @Override
                public void run() {
                    // The shake listener is registered only when the root has device-shake
                    // actions.
                    if (rootView.getActionManager().hasDeviceShakeActions()) rootView.registerShakeListener();
                    Logger.info("RuntimeManager", "Building wire layout.");
                    buildWireNodes(rootView);
                }
            };

        new ActionsListBuilder(
            RuntimeManager.this, rootView, layoutRunnable, wireParser.getActions())
            .start();

        Logger.info("RuntimeManager", "Building wire layout.");
    }


    /**
     * Second step: DataSourceBuilder builds the wire's datasources node on the pool, and its
     * callback continues with buildWireLayout.
     */
    private void buildActions(final RootView rootView) {
        Runnable next =
            new Runnable() {
                @Override
                public void run() {
                    Logger.info("RuntimeManager", "Building actions.");
                    buildWireLayout(rootView);
                }
            };

        new DataSourceBuilder(rootView, next).executeOnThreadPool(new WireNode[] {wireParser.getDatasources()});
    }

    /**
     * Final build step: NodeListBuilder builds the main node into the root with no parameters, the
     * root acting as both root and parent, and LayoutStartRunnable runs when it finishes.
     */
    private void buildWireNodes(RootView rootView) {
        NodeListBuilder builder =
            new NodeListBuilder(RuntimeManager.this, rootView, rootView, new HashMap<String, String>());
        builder.setCallback(new LayoutStartRunnable(this, rootView));

        builder.executeOnThreadPool(new WireNode[] {wireParser.getMain()});
    }

    /**
     * Evaluates each attribute value through the root's property manager, in the context of
     * container, into a new map; when no root can be found, the input map itself is returned
     * without evaluation.
     */
    private Map<String, String> resolveAttributes(WireContainer container, Map<String, String> attributes) {
        RootView root = container.getRootView();
        // createRootView sets a root's own root to null, so a RootView stands in as its own root.
        if (root == null && container instanceof RootView) root = (RootView) container;
        if (root == null) return attributes;

        Map<String, String> resolvedAttributes = new HashMap<String, String>();
        for (String key : attributes.keySet()) {
            String s = attributes.get(key);
            s = root.getPropertyManager().evaluate(s, container);
            resolvedAttributes.put(key, s);
        }

        return resolvedAttributes;
    }

    /**
     * Replaces the attributes of wireNode, and recursively of every descendant, with the result of
     * ParamResolver's substitution of parameters; the nodes are changed in place.
     */
    private void evaluateAttributes(WireNode wireNode, Map<String, String> parameters) {
        if (wireNode == null) {
            Logger.warn(
                    "RuntimeManager",
                    "Tried to evaluate attributes of a null wireNode (this is a programmer error!).");

            return;
        }

        wireNode.setAttributes(ParamResolver.substituteAll(wireNode.getAttributes(), parameters));

        for (WireNode wn : wireNode.getChildren()) evaluateAttributes(wn, parameters);
    }

    private RootView findRootView(WireContainer container) {
        if (container instanceof RootView) return (RootView) container;

        return container.getRootView();
    }

    /**
     * Asks the layout thread for one runOnce pass on an AsyncTask background thread; before
     * startLayoutThread has run, only the log line happens.
     */
    public void resumeLayoutThread() {
        Logger.info("RuntimeManager", "resumeLayoutThread called " + runtimeName
                + "No of tasks queued is ::" + layoutThread.queueSize());
        if (layoutThreadStarted) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    layoutThread.runOnce();
                    return null;
                }
            }.execute();
        }
    }

    
    public void loadChildren(WireContainer container){
        loadChildren(container, null);
    }

    /**
     * Pre-order walk in which each child is loaded before its own children. The parameters are
     * only passed down the recursion, and each load goes through the one-argument loadContainer,
     * so it receives an empty map.
     */
    public void loadChildren(WireContainer container, Map<String, String> parameters) {
        if (container == null) return;

        WireContainer[] children = container.getChildrenArray();

        for (WireContainer cont : children) {
            loadContainer(cont);

            loadChildren(cont, parameters);
        }
    }

    /**
     * Visits only the direct children, logging and unloading each one; deeper containers are not
     * walked here.
     */
    public void unloadChildren(WireContainer container) {
        if (container == null) return;

        WireContainer[] children = container.getChildrenArray();

        for (WireContainer cont : children) {
            Logger.info("RuntimeManager", "Unloading container " + cont.getPath());
            cont.unload();
        }
    }

    void loadContainer(WireContainer container) {
        loadContainer(container, null);
    }

    /**
     * A null params becomes an empty map. A failure in applyOnLoad is logged and swallowed, so a
     * walk such as loadChildren goes on to the next container.
     */
    public void loadContainer(final WireContainer container, Map<String, String> params) {
        if (params == null) params = new HashMap<>();

        if (container == null) return;

        try {
            container.applyOnLoad(params);
        }
        catch (Exception e) {
            Logger.errorFormatWithThrowable(
                    "RuntimeManager",
                    e,
                    "Error loading container %s: %s.",
                    container.getPath(),
                    e.getMessage());
        }
    }

    /**
     * Pre-order walk that runs the device-rotate action on the container and on each descendant.
     */
    public void prepareTree(final WireContainer container) {
        if (container == null) return;

        container.runDeviceRotateAction();


        for (WireContainer cont : container.getChildrenArray()) prepareTree(cont);
    }

    public void queueLayout(WireContainer container) {
        if (container != null) layoutThread.queueLayout(container);
    }

    public void postAction(LayoutTask next) {
        layoutThread.queueTask(next);
    }

    public void clearContainerTasks(WireContainer container) {
        layoutThread.queueLayoutFirst(container);
    }

    /**
     * Lays the container out at once through layoutNow instead of queueing it; null is ignored.
     */
    public void finishContainer(WireContainer container) {
        if (container != null) layoutThread.layoutNow(container);
    }

    /**
     * Wraps callback in a layout-thread task tied to container, so the callback runs on the layout
     * thread; a null callback queues nothing.
     */
    void runCallback(final Runnable callback, final WireContainer container) {
        if (callback != null)
            postAction(
                    new LayoutTask(container) {
                        @Override
                        public void execute() {
                            callback.run();
                        }

                        public String toString() {
                            return String.format(
                                    "RuntimeManager: run callback for container %s", container.getPath());
                        }
                    });
    }

    /**
     * Pre-order walk; container must not be null, since its flag is set before the children are
     * read.
     */
    public void setLayoutBuiltRecursive(WireContainer container, boolean value) {
        container.setLayoutBuilt(value);

        for (WireContainer child : container.getChildrenArray()) setLayoutBuiltRecursive(child, value);
    }

    public void setWireParser(WireFile wireParser) {
        this.wireParser = wireParser;
    }

    /**
     * The flag turns repeated calls into no-ops, so every LayoutStartRunnable can call this.
     */
    void startLayoutThread() {
        if (!layoutThreadStarted) {
            layoutThreadStarted = true;
            this.layoutThread.start();
        }
    }

    public void stopLayoutThread() {
        Logger.info("RuntimeManager", "stopLayoutThread called " + runtimeName + "No of tasks queued is ::" + layoutThread.queueSize());
        layoutThread.stopRunning();
    }

    public void cancelTasks(WireContainer container) {
        layoutThread.queueLayoutFirst(container);
    }

    public void postActionFront(LayoutTask next) {
        layoutThread.queueTaskFirst(next);
    }

    /**
     * Recursive layout that builds each container unless it is a plain RootView (an
     * IncludeContainer is built), and then its children. It does not descend below a NodeConsumer,
     * and it lays out a PlacePanel child only when that child is flagged as needing it, clearing
     * the flag first so the panel is skipped until the flag is set again. A ContainerException
     * from buildLayout is logged at info level and the walk continues; one from reading children
     * is logged as an error.
     */
    @Deprecated
    public void layoutTree(WireContainer container) {
        if (container == null) return;

        try {
            if (container instanceof IncludeContainer || !(container instanceof RootView)) {
                try {
                    container.buildLayout();
                } catch (ContainerException ce) {
                    Logger.infoFormat("RuntimeManager", "Layout issue with %s: %s.", container.getPath(), ce.getMessage());
                }
            }

            // Don't lay out consumers of wire nodes.
            if (container instanceof NodeConsumer) return;

            for (WireContainer child : container.getChildrenArray()) {
                if (child instanceof PlacePanel) {
                    PlacePanel pane = (PlacePanel) child;

                    if (pane.isNeedsBuildLayout()) {
                        ((PlacePanel) child).setNeedsBuildLayout(false);
                        layoutTree(child);
                    }
                } else {
                    layoutTree(child);
                }
            }
        } catch (ContainerException ce) {
            Logger.errorFormatWithThrowable("RuntimeManager", ce,
                    "Error in layout of %s: %s.", container.getPath(), ce.getMessage());
        }
    }

    /**
     * Builds a RootView for the current activity, registers it as the application's container, and
     * attaches a JavaScript evaluator: the Rhino path loads the wire's functions into a context,
     * and the other path gets a synchronous interface from the session store. A failing
     * ElementFactory is only logged.
     */
    public WireContainer createRootView(WireNode wireNode) throws WireException {
        RootView rootNode = new RootView(WireFragment.getCurrentActivity());
        rootNode.setWireParser(wireParser);
        // A null root marks this view as the top of the tree; resolveAttributes depends on that.
        rootNode.setRootView(null);
        rootNode.setProperties(ApplicationContext.getInstance().getProperties());
        rootNode.setAppToken(rootNode.getProperties().getProperty("applicationId"));

        try {
            this.layoutBuilder = new ElementFactory(rootNode);
        } catch (IOException e) {
            ServiceRegistry.logger.logError(1, "There was an error building a root layout", e);
        }

        ApplicationContext.getInstance().setContainer(rootNode);

        if (AppConfig.isUseRhino()) {
            ServiceRegistry.logger.logError(Log.DEBUG, "Using Rhino for JavaScript evaluation.", null);
            JavaScriptContext.getInstance().loadFunctions(wireNode, rootNode);
        } else {
            ServiceRegistry.logger.logError(Log.DEBUG, "Using native Android WebView for JavaScript evaluation.", null);
            SynchronousJavascriptInterface sequentialJS =
                    ApplicationContext.getInstance().getSessionStore().createScriptEvaluator(wireNode, rootNode);
            rootNode.setSyncJS(sequentialJS);
        }

        return rootNode;
    }

    /**
     * Points the parser at wireNode, sizes and flags the root, and starts the asynchronous build
     * chain; the method returns before any step of that chain has finished.
     */
    public WireContainer configureRootView(WireNode wireNode, RootView rootNode)
            throws WireException {
        this.wireParser.setRoot(wireNode);
        WireNode mainNode = wireParser.getMain();

        // The main node is matched case-insensitively; without it nothing is built.
        if (mainNode == null || !mainNode.getName().equalsIgnoreCase("main"))
            throw new WireException("There is no 'main' tag in the wire.");

        try {
            String revision = rootNode.getProperties().getProperty("revision", null);
            String applicationId = rootNode.getProperties().getProperty("applicationId", null);
            if (applicationId != null) applicationId = applicationId.trim();
            rootNode.setRevision(revision);
            rootNode.setAppToken(applicationId);

            if (!(rootNode instanceof IncludeContainer)) {
                /* set default properties on the RootNode that are not related to style */
                rootNode.getAttributeManager().setAttributes(mainNode.getAttributes());
                rootNode.applyAttributes();

                String containerHith = rootNode.getProperties().getProperty("containerheight", null);
                String containerWith = rootNode.getProperties().getProperty("containerwidth", null);
                String mode = rootNode.getProperties().getProperty("mode", null);

                // A fixed size needs both properties. Example: containerheight 800 with no
                // containerwidth falls back to the full display size. A non-numeric value throws
                // NumberFormatException, which the catch below turns into a WireException.
                if (containerHith == null || containerWith == null) {
                    Point screenSize = DisplayUtil.getDisplaySize();
                    rootNode.getLayoutParams().width = screenSize.x;
                    rootNode.getLayoutParams().height = screenSize.y;
                } else {
                    int height = Integer.parseInt(containerHith);
                    int width = Integer.parseInt(containerWith);

                    rootNode.getLayoutParams().width = width;
                    rootNode.getLayoutParams().height = height;
                }

                // Only an exact production or release turns dev mode off; a missing or other mode
                // leaves it on.
                if (mode != null && (mode.equals("production") || mode.equals("release")))
                    rootNode.setDevMode(false);
                else
                    rootNode.setDevMode(true);

                rootNode.setBackgroundColor(Color.BLACK);
                rootNode.setLayoutBuilt(true);
            }

            // Runs after styles are built, and continues the chain with data sources, actions and
            // nodes.
            Runnable next = new Runnable() {
                @Override
                public void run() {
                    Logger.info("RuntimeManager", "Building datasources.");
                    buildActions(rootNode);
                }
            };

            WireTask<WireNode, Void, Void> builder = new StyleBuildTask(rootNode, next);

            Logger.info("RuntimeManager", "Building styles.");
            builder.executeOnThreadPool(new WireNode[]{this.wireParser.getStyles()});
        } catch (Exception e) {
            Logger.errorWithThrowable("RuntimeManager", e, e.getMessage());
            throw new WireException(e.getMessage());
        }

        return rootNode;
    }

    /**
     * Builds the wire class named by the resolved class attribute into container. A WirePager
     * takes the class node directly and is laid out at once. Any other container gets a
     * NodeBuildTask on the pool, whose completion lays the container out and appends the class
     * node's children to its wire node. Without a class attribute, nothing is built and no
     * callback is queued; an unknown class name only logs and queues the callback.
     */
    public void createContainer(final WireContainer container, Map<String, String> attributes, final Runnable callback) {

        this.attributes = resolveAttributes(container, attributes);

        final String classResource = this.attributes.get("class");

        if (null != classResource) {
            RootView rootNode = findRootView(container);
            final WireNode classNode = rootNode.getWireParser().getClassNode(classResource);
            if (null == classNode) {
                Logger.errorFormat("RuntimeManager",
                        "No class node found during create in wire with class name `%s`. ", classResource);
                runCallback(callback, container);
                return;
            } else {
                // Substitution uses the attributes map passed in, not the resolved
                // this.attributes.
                evaluateAttributes(classNode, attributes);

                try {
                    if (container instanceof WirePager) {
                        try {
                            ((WirePager) container).addNode(classNode);

                            finishContainer(container);
                        } finally {
                            runCallback(callback, container);
                        }
                    } else {
                        final NodeBuildTask buildClassTask = new NodeBuildTask(this, rootNode, container, attributes);
                        // runCallback sits in finally, so a failure in finishContainer or in
                        // appending children still queues the callback.
                        buildClassTask.setCompletionListener(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    finishContainer(container);
                                    for (WireNode child : classNode.getChildren()) container.getWireNode().addChild(child);
                                } finally {
                                    runCallback(callback, container);
                                }
                            }
                        });

                        buildClassTask.executeOnThreadPool(new WireNode[] {classNode});
                    }
                } catch (Exception e) {
                    Logger.errorWithThrowable("RuntimeManager", e, "Error processing create: " + e.getMessage());
                }
            }
        }

        this.attributes = null;
    }

    /**
     * Detaches container on the UI thread: it unloads the container, drops its views and child
     * containers, removes it from its parent, and removes its wire node from the parent's wire
     * node, warning if that node was not there. A container without a parent is left untouched.
     * The lock covers only the posting of the runnable, not the removal itself.
     */
    public void deleteContainer(final WireContainer container) {
        if (container == null) {
            Logger.warn("RuntimeManager", "Tried to delete a null target.");
            return;
        }

        final WireContainer parent = container.getParentContainer();
        if (parent != null) {
            synchronized (container) {
                WireFragment.getCurrentActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        container.unload();
                        container.removeAllViews();

                        for (WireContainer child : container.getChildrenArray())
                            container.removeChild2(child);

                        container.getParentContainer().removeChild2(container);

                        if (parent.getWireNode() != null &&
                                container.getWireNode() != null &&
                                !parent.getWireNode().removeChild(container.getWireNode())) {
                            Logger.warnFormat("RuntimeManager", "Wire node couldn't be removed: %s.", container);
                        }
                    }
                });
            }
        }
    }

    public ElementFactory getLayoutBuilder() {
        return layoutBuilder;
    }

    public SynchronousJavascriptInterface createScriptEvaluator(WireNode wireNode, RootView rootNode) {
        return new SynchronousJavascriptInterface(wireNode, rootNode);
    }

    public WebView createWebView() {
        return new WebView(WireFragment.getCurrentActivity());
    }

    public WireFile getWireParser() {
        return this.wireParser;
    }

    /**
     * SAX parse errors become a WireException, and a WireException passes through unchanged. Any
     * other failure is only logged, and whatever root the parser holds is still returned. The
     * outer catch rethrows any throwable unwrapped through sneakyThrow, although no checked
     * exception is declared.
     */
    public WireNode parseWire(InputStream inputStream, RootView rootView) {
        try {
            try {
                wireParser.load(inputStream, rootView);
            } catch (SAXParseException e) {
                throw new WireException(e.getMessage());
            } catch (WireException we) {
                throw we;
            } catch (Exception e) {
                Logger.errorFormatWithThrowable("RuntimeManager", e,
                        "Unidentified error occurred while parsing wire: %s.", e.getMessage());
            }

            Logger.info("RuntimeManager", "Wire done PARSING!");

            return wireParser.getRoot();
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public void postContainer(WireContainer container) {
        layoutThread.queuePostLayoutSync(container);
    }

    /* walks the tree bottom-up, post-processing each container */
    public void postProcessTree(WireContainer container) {

        // Plain RootViews are skipped for applyState. Each recursive call catches its own
        // exception, so a failing child is logged by path and its siblings and parent are still
        // processed.
        if (container == null) return;

        try {
            for (WireContainer child : container.getChildrenArray()) postProcessTree(child);

            if (container instanceof IncludeContainer || !(container instanceof RootView))
                container.applyState();

            if (container instanceof NodeConsumer) return;
        } catch (Exception e) {
            Logger.errorFormatWithThrowable("RuntimeManager", e,
                    "Error postprocessing %s: %s.", container.getPath(), e.getMessage());
        }
    }

    /**
     * Clears the built flag on every descendant but not on the root itself, then resets the layout
     * thread for this root.
     */
    public void resetLayout(RootView container) {
        for (WireContainer child : container.getChildrenArray()) setLayoutBuiltRecursive(child, false);

        layoutThread.reset(container);
    }

    /**
     * Builds one wire node into the root, as the main node's children are built.
     */
    public void processNode(WireNode node, RootView rootView) throws WireException {
        // Parameters are empty, and layoutNow runs right after the build, so the new children are
        // laid out at once.
        NodeUtil.build(this, rootView, rootView, node, new HashMap<String, String>());
        finishContainer(rootView);
    }

    /**
     * Lays the container out again so that its new size reaches its children.
     */
    public void measureContainer(final WireContainer container, final boolean force) {
        if (container == null) return;
        // Runs on the layout thread; force marks the view dirty first, so the next pass lays it
        // out again even if nothing changed.
        postAction(new LayoutTask(container) {
            @Override
            protected void execute() {
                if (force) container.forceLayout();
                container.requestLayout();
            }
        });
    }

    /**
     * Scrolls the container's parents so that the container is on screen.
     */
    public void revealContainer(final WireContainer container) {
        if (container == null) return;
        postAction(new LayoutTask(container) {
            @Override
            protected void execute() {
                // The rectangle spans the whole container in its own coordinates.
                container.requestRectangleOnScreen(
                        new android.graphics.Rect(0, 0, container.getWidth(), container.getHeight()));
            }
        });
    }

    /** Containers that take part in a data refresh of the wire. */
    public void registerForRefresh(WireContainer container) {
        // Null is ignored.
        if (container != null) refreshContainers.add(container);
    }

    public void unregisterContainer(WireContainer container) {
        refreshContainers.remove(container);
    }

    /**
     * Same effect as unregisterContainer.
     */
    public void remove(WireContainer container) {
        unregisterContainer(container);
    }

    /**
     * Only logs; no count is checked here.
     */
    public void reportTooManyChildren(WireContainer container) {
        Logger.warnFormat("RuntimeManager", "Container %s has more than 10 containers below it; its children are not loaded.",
                container.getPath());
    }

    public void reportRuntimeScript(WireContainer container) {
        Logger.errorFormat("RuntimeManager", "Container %s evaluates a script at runtime.", container.getPath());
    }

    /**
     * Ends this wire: the layout thread stops and no container takes part in refreshes.
     */
    public void terminate() {
        stopLayoutThread();
        refreshContainers.clear();
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the original throwable is thrown as is; the
        // RuntimeException return type only lets callers write throw sneakyThrow(t), so the
        // compiler sees that the path ends.
        throw (T) thrown;
    }
}
