/*
 * Runs applyState on one container as a layout task, logging any failure instead of passing it on.
 */
package app.nodes;

import com.obsavio.android.container.WireContainer;

import app.util2.Logger;

class PostProcessorTask extends LayoutTask {
	public PostProcessorTask(WireContainer container) {
		super(container);
	}

	@Override
	protected void execute() {
		try {
			container.applyState();
		} catch (Throwable t) { // Throwable, so errors are caught as well
			Logger.errorFormatWithThrowable("PostProcessorTask", t, "There was an error post-processing a container: %s.  Container %s.", t.getMessage(), super.container);
		}
	}
}
