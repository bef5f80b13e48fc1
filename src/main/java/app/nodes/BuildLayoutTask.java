/*
 * Queued task that builds one container's layout and then runs the optional callback; a
 * ContainerException is logged as info and any other throwable as an error, so nothing escapes
 * execute.
 */
package app.nodes;

import app.util2.Logger;

import com.obsavio.android.container.ContainerException;

public class BuildLayoutTask extends LayoutTask {

	private final Runnable callback;

    public BuildLayoutTask(com.obsavio.android.container.WireContainer container, Runnable callback) {
		super(container);
        this.callback = callback;
	}

	@Override
	protected void execute() {
        try {
            container.buildLayout();
            // The callback runs only when buildLayout returned without throwing.
            if (callback != null)
                callback.run();
        } catch (ContainerException ex) {
            Logger.info("LayoutBuilderTask", ex.getMessage());
        } catch (Throwable e) {
        	Logger.errorFormatWithThrowable("LayoutBuilderTask", e, "There " +
        			"was an error building a layout: %s.  Container %s.",
					e.getMessage(), container);
        }
	}
}
