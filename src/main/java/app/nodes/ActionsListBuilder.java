package app.nodes;

import com.obsavio.android.container.RootView;
import com.obsavio.android.core.WireNode;

import app.action.Action;
import app.action.ActionManager;
import app.util2.Logger;
import app.wire.WireFragment;

import java.util.HashMap;

/**
 * Builds the actions of a wire's actions node on its own thread: each top-level action goes to the
 * root's action manager, nested tags become child actions. The callback runs when all are built.
 */
public class ActionsListBuilder extends Thread {

	private final RuntimeManager runtime;
	private final RootView rootView;
	private final Runnable callback;
	private final WireNode actionsNode;

	public ActionsListBuilder(RuntimeManager runtime, RootView rootView, Runnable callback, WireNode actionsNode) {
		this.runtime = runtime;
		this.rootView = rootView;
		this.callback = callback;
		this.actionsNode = actionsNode;
	}

	@Override
	public void run() {
		ActionManager actionManager = rootView.getActionManager();
		if (actionsNode != null) {
			for (WireNode node : actionsNode.getChildren()) {
				try {
					actionManager.addChild(build(actionManager, null, node));
				} catch (WireException e) {
					Logger.error("ActionsListBuilder", e.getMessage());
					((WireFragment) WireFragment.getCurrentFragment()).showWireError(e);
				}
			}
		}
		if (callback != null)
			callback.run();
	}

	private Action build(ActionManager actionManager, Action parent, WireNode node) throws WireException {
		Action action = runtime.getLayoutBuilder().createElement(actionManager, parent, node.getName(),
				new HashMap<String, String>(node.getAttributes()));
		for (WireNode child : node.getChildren())
			action.addChild(build(actionManager, action, child));
		return action;
	}
}
