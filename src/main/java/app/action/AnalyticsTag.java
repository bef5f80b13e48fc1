/*
 * Handles analytics attributes in one of two ways, depending on the current fragment. When the
 * fragment allows background work, category and action form a key into its timestamps map: "start"
 * stores the current time and "stop" removes the entry. Otherwise the `action` attribute picks a
 * page-view log or an event log that lists the event's other attributes. The finally block
 * completes the action on every path, the early return included.
 */
package app.action;

import app.util2.Logger;
import app.wire.WireFragment;
import com.obsavio.android.container.WireContainer;

import java.util.HashMap;
import java.util.Map;

/**
 * This class implements the analytics action tag.
 */
public class AnalyticsTag extends Action {

    public AnalyticsTag(ActionManager actionManager, Action parent, Map<String, String> properties) {
        super(actionManager, parent, properties);
    }

    @Override
    public void execute(WireContainer container) {
        try {
            mergeAttributes();

            // The current fragment is cast to WireFragment, so this branch expects one to be
            // showing.
            if (((WireFragment) WireFragment.getCurrentFragment()).isBackgroundAllowed()) {

                String value = null;
                String category = null;
                String action = null;

                if (getProperties().getAttribute("value", container) != null) {
                    try {
                        value = getProperties().getAttribute("value", container);
                        // Parsed only to check that value is a whole number; a bad value is logged
                        // and the rest still runs.
                        Long.parseLong(value);
                    } catch(NumberFormatException e) {
                        Logger.warnFormat("Analytics", "Invalid long specified for `value`: %s", getProperty("value"));
                    }
                }

                category = getProperties().getAttribute("category", container);
                action = getProperties().getAttribute("action", container);
                // Category "video" and action "play" give the key "video/play", which must be the
                // same at start and stop for the entry to be found.
                String key = category + "/" + action;

                if (getProperties().hasAttribute("timed")) {
                    if(getProperties().getAttribute("timed", this.container).equalsIgnoreCase("start")){
                    long startTime = System.currentTimeMillis();
                        ((WireFragment) WireFragment.getCurrentFragment()).timestamps.put(key, startTime);
                    }

                    // stop reads and then removes the stored start time, so a second stop for the
                    // same key finds nothing.
                    if (getProperties().getAttribute("timed", container).equalsIgnoreCase("stop")) {

                        long stopTime = System.currentTimeMillis();
                        Long createTime = ((WireFragment) WireFragment.getCurrentFragment()).timestamps.get(key);
                        ((WireFragment) WireFragment.getCurrentFragment()).timestamps.remove(key);

                    }
                }

                String customIndex = getProperties().getAttribute("customindex", container);
                String customValue = getProperties().getAttribute("customvalue", container);

                return;
            }

            String action = getProperty("action");
            if (action == null || action.isEmpty())
                Logger.error("Analytics", "The `action` attribute is required for the flurry tag.");
            else if (action.equalsIgnoreCase("pageview")) {
                    Logger.info("Analytics", "Logging Flurry pageview.");
            }
            else if (action.equalsIgnoreCase("logevent")) {
                // The copy lets action, event and timed be dropped from the logged parameters
                // without changing the action's own properties.
                Map<String, String> attrs = new HashMap<String, String>(getProperties().getAttributes());
                attrs.remove("action");
                attrs.remove("event");
                attrs.remove("timed");

                String timed = getProperty("timed");
                String event = getProperty("event");
                // Any timed value selects the timed form of the log line.
                if (timed != null) {
                    Logger.infoFormat("Analytics", "Starting timed Flurry logging event `%s` with attributes: %s.", event, attrs.toString());
                }
                else {
                    Logger.infoFormat("Analytics", "Flurry logging event `%s` with attributes: `%s`.", event, attrs.toString());
                }
            }
        }
        finally {
            complete(container);
        }
    }
}
