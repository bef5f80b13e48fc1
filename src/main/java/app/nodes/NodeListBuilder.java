/*
 * Builds each given wire node in the background through NodeUtil.build, using the same context,
 * root view, parent and options, then runs an optional callback once the task reports its result.
 * The callback is stored by setCallback and read by onResult. If a build throws, the error is
 * shown on the current fragment and null is returned.
 */
package app.nodes;

import com.obsavio.android.container.RootView;
import com.obsavio.android.container.WireContainer;
import com.obsavio.android.core.WireNode;
import app.wire.WireFragment;
import app.util2.Logger;

import java.util.Map;

public class NodeListBuilder extends WireTask<WireNode, Void, WireContainer> {

    private Runnable callback;
    private final RuntimeManager context;
    private final RootView container;
    private final WireContainer parent;
    private final Map<String, String> options;

    public NodeListBuilder(RuntimeManager context, RootView container, WireContainer parent, Map<String, String> options) {
        this.context = context;
        this.container = container;
        this.parent = parent;
        this.options = options;
    }

    @Override
    protected void onResult(WireContainer result) {
        // Reads the field once, so the null check and the call use the same value.
        Runnable callback = this.callback;
        if (callback != null) {
            callback.run();
        }
    }

    @Override
    protected WireContainer runInBackground(WireNode... nodes) {
        Logger.info("NodeListBuilder", "Building node list.");

        // With no nodes passed, the loop is skipped and null is returned, yet onResult still runs
        // the callback.
        WireContainer result = null;

        for (WireNode node : nodes) {
            try {
                // Each pass overwrites result, so with three nodes only the third build's
                // container is returned.
                result = NodeUtil.build(this.context, this.container, this.parent, node, this.options);
            } catch (WireException ex) {
                // Clearing the callback makes onResult skip it, so a failed build never runs
                // it; the first failure also stops the remaining nodes from being built.
                callback = null;
                WireFragment fragment = (WireFragment) WireFragment.getCurrentFragment();
                fragment.showWireError(ex);
                return null;
            }
        }

        Logger.info("NodeListBuilder", "Done building node list.");

        return result;
    }

    /**
     * The callback must be set before the task completes for onResult to run it.
     */
    public void setCallback(final Runnable callback) {
        this.callback = callback;
    }

}
