package app.action;

/**
 * Told when an action it listens to has completed.
 */
public interface ActionListener {

	void onActionComplete(Action action);
}
