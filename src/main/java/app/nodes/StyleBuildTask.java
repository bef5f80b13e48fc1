/*
 * Background task that adds every style child of the given style nodes to the root view's style
 * manager, and then runs the callback on the same background thread. Null nodes are skipped. A
 * WireException while reading a node is shown by the current fragment, and the remaining nodes are
 * still processed.
 */
package app.nodes;

import app.util2.Logger;
import app.wire.WireFragment;
import com.obsavio.android.container.RootView;
import com.obsavio.android.core.WireNode;

public class StyleBuildTask extends WireTask<WireNode, Void, Void> {
    private RootView container;
    private Runnable callback;

    public StyleBuildTask(RootView rootNode, Runnable callback) {
        this.container = rootNode;
        this.callback = callback;
    }

    @Override
    protected Void runInBackground(WireNode... styleNodes) {
        Logger.info("StyleBuilder", "Building styles.");
        for (WireNode n : styleNodes)
            if (n == null) continue;
            else
                try {
                    for (WireNode styleChild : n.getChildren()) {
                        if (styleChild.getName().equalsIgnoreCase("style")) {
                            // Locking the root view serializes addStyle with any other code that
                            // synchronizes on the same view.
                            synchronized (container) {
                                container.getStyleManager().addStyle(styleChild.getAttributes());
                            }
                        }
                    }
                } catch (WireException we) {
                    ((WireFragment) WireFragment.getCurrentFragment()).showWireError(we);
                }

        Logger.info("StyleBuilder", "Done building styles.");

        // Runs even after a WireException has been shown, so the build chain continues to its next
        // step.
        callback.run();
        return null;
    }
}
