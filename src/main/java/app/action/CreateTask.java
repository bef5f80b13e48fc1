/*
 * Layout task queued by CreateAction that asks the session store to create the target's children,
 * handing it a Runnable that completes the originating action. When the target is a WirePager, it
 * is also reloaded right after the create request is made. A failure in that reload is only logged
 * and doesn't affect completion.
 */
package app.action;

import app.core.ApplicationContext;
import app.nodes.LayoutTask;
import app.util2.Logger;
import com.obsavio.android.container.WireContainer;
import com.obsavio.android.container.WirePager;

import java.util.Map;

class CreateTask extends LayoutTask {

	final CreateAction action;
	final WireContainer activeContainer;
	final WireContainer target;
	final Map parameters;

	/**
	 * `target` goes to LayoutTask, while `loadTarget` becomes the field the create works on.
	 * CreateAction passes the same container for both.
	 */
	CreateTask(CreateAction action, WireContainer target, WireContainer activeContainer, WireContainer loadTarget, Map parameters) {
		super(target);

		this.action = action;
		this.activeContainer = activeContainer;
		this.target = loadTarget;
		this.parameters = parameters;
	}

	@Override
	public void execute() {
		Runnable reloadTask = new Runnable() {
			@Override
			public void run() {
				action.complete(activeContainer);
			}
		};

		// Create the target's children; the action completes once that is done.
		ApplicationContext.getInstance().getSessionStore().createContainer(target, parameters, reloadTask);

		// Pagers are reloaded after the create.
		try {
			if (target instanceof WirePager) {
				// The reload uses the action's unexpanded attributes, not the resolved parameters
				// map that was passed to the create.
				ApplicationContext.getInstance().getSessionStore().loadContainer(target, action.properties.getAttributes());
			}
		}
		catch (Exception e) {
			Logger.errorWithThrowable("Create", e, "There was an error reloading the parent after the create.");
		}
	}

	@Override
	public String toString() {
		return "Create: " + "create";
	}
}
