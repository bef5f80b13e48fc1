/*
 * Deletes either a file or a container, chosen by the merged attributes. `file` takes precedence
 * over `target`, and with neither set the active container itself is deleted. A file deletion only
 * logs its outcome, while a container deletion goes through the session store. The finally block
 * completes the action on every path, including the early return after a file delete and any
 * exception that escapes.
 */
package app.action;

import app.core.ApplicationContext;
import app.util2.FileUtils;
import app.util2.Logger;
import com.obsavio.android.container.WireContainer;

import java.io.File;
import java.util.Map;

/**
 * Implements the `delete` tag.
 *
 * <p>With the attribute `file` set, the named file is deleted.  Otherwise the `target` container, or the
 * active container if no target is given, is deleted.</p>
 *
 */
public class DeleteAction extends Action {
	public DeleteAction(ActionManager actionManager, Action parent, Map<String, String> properties) {
		super(actionManager, parent, properties);
	}

    @Override
    public void execute(WireContainer activeContainer) {
        try {
            mergeAttributes();

            WireContainer genericContainer = null;

            if (getProperties().hasAttribute("file")) {
                // resolveFile may return null. That case and a failed delete both end in the same
                // "No file to delete" log line.
                File fileToDelete = new FileUtils().resolveFile(getProperty("file"));

                if (fileToDelete != null && fileToDelete.delete()) {
                    Logger.info("Delete", "Delete File: " + fileToDelete.getAbsolutePath());
                }
                else {
                    Logger.info("Delete", "No file to delete: " + getProperty("file"));
                }

                // Returning inside the try still runs the finally block, so the action is
                // completed here too.
                return;
            }
            else if (getProperties().hasAttribute("target")) {
                // getTargetContainer can yield null, which reaches the warning branch below
                // instead of a delete.
                genericContainer = getTargetContainer();
            }
            else {
                Logger.debugFormat("Delete", "Deleting active container '%s'.", activeContainer);

                genericContainer = activeContainer;
            }

            if (genericContainer != null) {
                try {
                    // Store errors are caught and logged here, so they don't propagate out of
                    // execute. The outer finally still completes the action.
                    ApplicationContext.getInstance().getSessionStore().deleteContainer(genericContainer);
                }
                catch (Exception e) {
                    Logger.errorFormatWithThrowable("Delete", e, "There was an error deleting a container: %s: %s.", genericContainer.getPath(), e.getMessage());
                }
            }
            else {
                Logger.warnFormat("Delete", "WARNING: 'delete' tag target (%s) did not evaluate to a valid container.  This could leave memory leaks!", getProperty("target"));
            }
        }
        finally {
            complete(activeContainer);
        }
    }
}
