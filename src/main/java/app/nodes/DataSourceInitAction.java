/*
 * Layout-thread task that reloads every data source registered on the root view, reaching that
 * root through the runnable's LayoutStartRunnable rather than through its own container.
 */
package app.nodes;

import com.obsavio.android.container.WireContainer;

class DataSourceInitAction extends LayoutTask {
    final DataSourceInitRunnable runnable;

    DataSourceInitAction(DataSourceInitRunnable runnable, WireContainer rootView) {
        super(rootView);
        this.runnable = runnable;
    }

    @Override
    protected void execute() {
        for (String id : runnable.layoutStart.rootView.getDataSourceMap().keySet())
            runnable.layoutStart.rootView.getDataSourceByName(id).reload();
    }
}
