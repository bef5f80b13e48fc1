package app.util2;

import com.obsavio.android.container.WireContainer;

/**
 * Writes a container and everything under it to the log, one line a container, indented by depth,
 * for the wire's log action.
 */
public final class ContainerLogger {

	private static final String TAG = "ContainerLogger";

	private ContainerLogger() {
	}

	public static void logContainer(WireContainer container) {
		if (container == null) {
			Logger.warn(TAG, "No container to log.");
			return;
		}
		logContainer(container, "");
	}

	private static void logContainer(WireContainer container, String indent) {
		Logger.info(TAG, indent + container.getClass().getSimpleName() + " " + container.getPath());
		WireContainer[] children = container.getChildrenArray();
		if (children == null) {
			return;
		}
		for (WireContainer child : children) {
			if (child != null) {
				logContainer(child, indent + "  ");
			}
		}
	}
}
