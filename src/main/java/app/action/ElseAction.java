/*
 * Runs an `else` block only when its direct parent is an IfConditionalAction and that parent's
 * `rw_execute_else` property evaluates true against the active container. The active container is
 * handed to the parent first. Then the children run, or the action completes at once on every
 * other path.
 */
package app.action;

import app.util2.Logger;
import com.obsavio.android.container.WireContainer;

import java.util.Map;

public class ElseAction extends Action {

    public ElseAction(ActionManager actionManager, Action parent, Map<String, String> properties) {
        super(actionManager, parent, properties);
    }

    @Override
    public void execute(WireContainer activeContainer) {
        Action parent = getParent();

        if (parent instanceof IfConditionalAction) {
            parent.setInputContainer(activeContainer);

            if (getProperties().getBoolean("rw_execute_else", activeContainer)) {
                Logger.info("ElseConditional", "Running 'else' conditions.");

                // An empty block completes directly instead of calling runChildren.
                if (children.size() == 0) {
                    complete(activeContainer);
                }
                else {
                    runChildren(activeContainer);
                }
            }
            else {
                complete(activeContainer);
            }
        }
        else {
            Logger.warn("ElseConditional", "An 'else' tag must reside directly inside an 'if' tag.");
            complete(activeContainer);
        }
    }
}
