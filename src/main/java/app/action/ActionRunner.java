/*
 * Wraps a named-action call in a Runnable so it can be handed to a thread or handler. The
 * constructor records the RootView, the action name and the container. run() asks the RootView's
 * ActionManager to run that action by name against the container, and logs any exception instead
 * of letting it escape.
 */
package app.action;

import com.obsavio.android.container.RootView;
import com.obsavio.android.container.WireContainer;

import app.util2.Logger;

import java.util.Map;

public class ActionRunner implements Runnable {

    private WireContainer container;
    private String actionName;
    private RootView rootView;
    private Map<String, String> variables;

    private ActionRunner(RootView rootView, String actionName) {
        this.setRootView(rootView);
        this.setActionName(actionName);
    }

    public ActionRunner(RootView rootView, String actionName, WireContainer container) {
        this(rootView, actionName);
        this.setContainer(container);
    }

    void setActionName(String actionName) {
        this.actionName = actionName;
    }

    void setContainer(WireContainer container) {
        this.container = container;
    }

    void setRootView(RootView root) {
        this.rootView = root;
    }

    public void run() {
        if (this.rootView == null) {
            Logger.error("ActionRunner", "RootView was null.  This is a programmer error.");
        }

        // A missing container falls back to the RootView itself, so the action still runs against
        // the root of the view tree.
        if (this.container == null) {
            Logger.warn("ActionRunner", "Active container was null: defaulting to RootView (this is a programmer issue).");
            this.container = this.rootView;
        }

        try {
            this.rootView.getActionManager().runActionByName(this.actionName, this.container, this.variables);
        } catch (Exception e) {
            Logger.errorFormatWithThrowable("ActionRunner", e, "Error running action: %s.", e.getMessage());
        }
    }
}
