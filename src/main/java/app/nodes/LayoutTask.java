/*
 * Base for queued layout work: run calls execute and then, even if execute throws, marks the task
 * finished and clears its container, so afterwards getContainer returns null and toString prints
 * an empty path.
 */
package app.nodes;

public abstract class LayoutTask implements Runnable {

    com.obsavio.android.container.WireContainer container;
	private boolean finished;

	protected LayoutTask(com.obsavio.android.container.WireContainer container) {
		this.container = container;		
	}
		
	private synchronized void markFinished() {
		finished = true;
        container = null;
	}

    public com.obsavio.android.container.WireContainer getContainer() {
        return container;
    }

    @Override
	public void run() {
		try {
			execute();
		} finally {
			markFinished();
		}
	}

    @Override
    public String toString() {
        com.obsavio.android.container.WireContainer current = this.container;
        return String.format("%s: %s", this.getClass().getSimpleName(),
                current == null ? "" : current.getPath() );
    }

    protected abstract void execute();

}
