package app.action;

import app.util2.Logger;
import app.wire.WireFragment;
import com.obsavio.android.container.WireContainer;

import java.util.Map;

/**
 * This class implements the <set> action tag.
 */
public class SetTag extends Action {

    /**
     * Instantiate the set action.
     *
     * @param parent     Parent action (possible null)
     * @param properties Properties of the action
     */
    public SetTag(ActionManager actionManager, Action parent, Map<String, String> properties) {
        super(actionManager, parent, properties);
    }

    /**
     * Change properties of a specific container.
     *
     * @param container Container object (null for global scope)
     */
    @Override
    public void execute(WireContainer container) {
        try {
            mergeAttributes();

            WireContainer target = getTargetContainer();

            // Without a target nothing is set. A warning is logged only if a `target` was named,
            // and the finally block still completes the action.
            if (target == null) {
                if (hasProperty("target")) {
                    Logger.warnFormat("Set", "The `target` attribute for `set` tag was not found: %s", getProperty("target"));
                }
                return;
            }


            // Every attribute except target, tostate and tofront is copied verbatim onto the
            // target.
            for (final String key : properties.getAttributes().keySet()) {
                String value = properties.getAttributes().get(key);

                if (key.equalsIgnoreCase("tostate")) {
                    // The raw stored value becomes the name under which the target is registered
                    // on its parent.
                    target.getParentContainer().registerNamedChild(value, target);
                    continue;
                }

                if (key.equalsIgnoreCase("tofront")) {
                    // The mere presence of `tofront` triggers this, whatever its value. The view
                    // change runs on the UI thread.
                    WireFragment.getCurrentActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            target.bringToFront();
                        }
                    });
                    continue;
                }

                if (!key.equalsIgnoreCase("target")) {
                    Logger.info("Set", "Setting the " + target.getName() + " container's " + key + " attribute to " + value + ".");
                    target.getAttributeManager().setAttribute(key, value);
                }

            }

            // The target lays itself out again, so that its views show the new attributes.
            WireFragment.getCurrentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    target.refresh();
                }
            });

        } finally {
            complete(container);
        }
    }
}
