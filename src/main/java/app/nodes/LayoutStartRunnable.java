/*
 * Last step of the root build, run once the node tree exists: it starts the layout thread, queues
 * the init actions, lays the root out at once, and then loads data sources on a pool thread. When
 * that load completes, a DataSourceInitRunnable queues the reloads on the layout thread. Listeners
 * are restored on the current fragment last.
 */
package app.nodes;

import app.wire.WireFragment;
import com.obsavio.android.container.RootView;

class LayoutStartRunnable implements Runnable {
    final RuntimeManager runtimeManager;
    final RootView rootView;

    LayoutStartRunnable(RuntimeManager runtimeManager, RootView rootView) {
        this.runtimeManager = runtimeManager;
        this.rootView = rootView;
    }

    @Override
    public void run() {
        runtimeManager.startLayoutThread();

        runtimeManager.runOnInitActions(rootView);

        runtimeManager.finishContainer(rootView);

        DataSourceInitializer initializer = new DataSourceInitializer(rootView);

        initializer.setOnComplete(new DataSourceInitRunnable(this));

        initializer.executeOnThreadPool(new Void[0]);

        ((WireFragment) WireFragment.getCurrentFragment()).restoreListeners();
    }
}
