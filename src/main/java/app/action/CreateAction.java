/*
 * Resolves the action's attributes against the active container, picks the container named by
 * `target` (or the active container when `target` is absent) and queues a CreateTask for it on the
 * session store. When the target can't be found, or any step throws, nothing is queued and the
 * action is completed right away.
 */
package app.action;

import app.core.ApplicationContext;
import app.util2.Logger;
import com.obsavio.android.container.WireContainer;

import java.util.Map;

/**
 * Executes the `create` tag.
 * <p>
 * Creates the children of the target container (or of the active container) in a queued layout task.
 *
 */
public class CreateAction extends Action {

	public CreateAction(ActionManager actionManager, Action parent, Map<String, String> properties) {
		super(actionManager, parent, properties);
	}

	@Override
	public void execute(WireContainer activeContainer) {
		try {
			mergeAttributes();
			Map<String, String> expandedParameters = resolveProperties(activeContainer, getProperties().getAttributes());
			String loadTargetId = expandedParameters.get("target");

			// A non-null `target` is looked up as a path relative to the active container. A
			// lookup that returns null falls through to the warning branch below.
			WireContainer loadTarget = loadTargetId == null ? activeContainer : activeContainer.findContainerByPath(loadTargetId);

			if (loadTarget != null) {
				// The same container is passed as both the layout target and the container to
				// create into. Completing the action is left to the queued task.
				ApplicationContext.getInstance().getSessionStore().postAction(new CreateTask(this, loadTarget, activeContainer, loadTarget, expandedParameters));
			}
			else {
				Logger.warnFormat("Create", "Target %s not found for action %s.", getProperty("target"), getName());
				complete(activeContainer);
			}
		}
		catch (Exception e) {
			Logger.errorFormatWithThrowable("Create", e, "There was an error during the create: %s", e.getMessage());
			complete(activeContainer);
		}
	}

}
