package app.nodes;

import com.obsavio.android.container.RootView;
import com.obsavio.android.container.WireContainer;
import com.obsavio.android.core.WireNode;

import app.wire.WireFragment;

import java.util.Map;

/**
 * Builds the object node lists of the given nodes as a task.
 */
public class NodeBuildTask extends WireTask<WireNode, Void, Void> {
	private final RuntimeManager runtime;
	private final RootView rootView;
	private final WireContainer parent;
	private final Map<String, String> params;
	/**
	 * Optional. When it is null, nothing runs after the build.
	 */
	private Runnable completionListener;

	public NodeBuildTask(RuntimeManager runtime, RootView rootView, WireContainer parent, Map<String, String> params) {
		this.runtime = runtime;
		this.rootView = rootView;
		this.parent = parent;
		this.completionListener = null;
		this.params = params;
	}

	/**
	 * Runs the completion listener, if one is set.
	 */
	@Override
	protected void onResult(Void v) {
		if (completionListener != null) {
			completionListener.run();
		}
	}

	/**
	 * Builds an object list for each node, reporting errors to the current fragment.
	 */
	@Override
	protected Void runInBackground(WireNode... nodes) {
		// A failed node is reported to the current fragment and the loop goes on, so one bad node
		// does not stop the rest.
		for (final WireNode node : nodes) {
			try {
				// Containers returned here are discarded.
				NodeUtil.buildObjectList(runtime, rootView, parent, node, params);
			} catch (WireException e) {
				((WireFragment) WireFragment.getCurrentFragment()).showWireError(e);
			}


		}
		return null;
	}

	public void setCompletionListener(Runnable completionListener) {
		this.completionListener = completionListener;
	}
}
