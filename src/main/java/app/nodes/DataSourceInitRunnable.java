/*
 * Completion callback for data source initialization; it only posts a DataSourceInitAction, so the
 * reloads themselves run on the layout thread.
 */
package app.nodes;

class DataSourceInitRunnable implements Runnable {
    final LayoutStartRunnable layoutStart;

    DataSourceInitRunnable(LayoutStartRunnable layoutStart) {
        this.layoutStart = layoutStart;
    }

    @Override
    public void run() {
        layoutStart.runtimeManager.postAction(new DataSourceInitAction(this, layoutStart.rootView));
    }
}
