package app.action;

import app.util2.Encoder;
import app.util2.Logger;
import app.web.HttpRuntimeException;
import com.obsavio.android.container.WireContainer;
import com.obsavio.android.core.PropertyManager;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * This class implements the <assign> action tag.
 */
public class AssignTag extends Action {

    /**
     * Instantiate the action.
     *
     * @param parent:     Parent action (possibly null)
     * @param properties: Properties of the action
     */
    public AssignTag(ActionManager actionManager, Action parent, Map<String, String> properties) {
        super(actionManager, parent, properties);
    }

    /**
     * Perform the assignment on the specified container.
     *
     * @param container: Resolved property container
     */
    @Override
    public void execute(WireContainer container) {
        try {

            // Assign tag can not work without property or value
            if (properties.hasAttribute("property") && properties.hasAttribute("value")) {

                mergeAttributes();

                WireContainer root = getRootContainer();
                PropertyManager propertyManager = root.getPropertyManager();

                String propertyName = properties.getAttribute("property", container);

                // A case-insensitive name such as "DataSourceUsersQuery" marks a datasource query,
                // whose value is resolved and evaluated in escaped form.
                boolean isDatasourceQuery = propertyName.toUpperCase(Locale.US).startsWith("DATASOURCE") && propertyName.toUpperCase(Locale.US).endsWith("QUERY");
                String value = properties.getResolvedAttribute("value", container, isDatasourceQuery);
                // The property name may itself contain expressions and is evaluated before the
                // assignment.
                String resolvedName = propertyManager.evaluate(propertyName, container);
                try {
                    if (isDatasourceQuery) {
                        value = propertyManager.evaluateEscaped(value, container);
                    } else {
                        value = propertyManager.evaluate(value, container);
                    }
                } catch (HttpRuntimeException x) {
                    // keep the unevaluated value and continue.
                }

                // If encoding attribute was provided, encode the value
                if (hasProperty("encoding"))
                    value = Encoder.encode(getProperty("encoding"), value);

                WireContainer localContainer;
                // The assignment is scoped to the target container when one resolves, and
                // otherwise to the passed container.
                localContainer = getTargetContainer();

                // Make the assignment.
                propertyManager.assign(resolvedName, value, localContainer == null ? container : localContainer);
                Logger.verbose("Assign", String.format("Container %s (%s) assigned %s to %s.", container.getPath(), getContainer().hashCode(), resolvedName, value));
            } else {
                Logger.warnFormat("Assign", "The `assign` tag requires both a `property` and a `value`:  %s", this);
            }

            // complete a tostate if it was called
            if (properties.hasAttribute("tostate")) {

                WireContainer target = getTargetContainer();
                if (target != null && properties.hasAttribute("tostate")){

                    String toState = properties.getAttribute("tostate", target);

                    if (toState != null && toState.length() > 0) {
                       target.getParentContainer().registerNamedChild(toState, target);
                    }
                }
            }

        } finally {
            // Completes on every path, including when the required attributes are missing.
            complete(container);
        }
    }

    /**
     * The assign tag needs to use eachchild variable.
     * assign tag inside a for loop is allowed.
     *
     * @param properties Properties of the action
     * @param vars Variables to substitute
     * @return The properties with the variables replaced
     */
    @Override
    protected Map<String, String> replaceVariables(Map<String, String> properties, Map<String, String> vars) {
        // Only keys that this action declares are rewritten, and only values containing "_" are
        // looked at. Each variable whose name starts with "_" is replaced as plain text.
        String pre_propertyName = this.properties.getAttribute("property", getInputContainer());
        Set<String> keys = this.properties.getAttributes().keySet();

        if (pre_propertyName != null) {
            for (String key : keys) {
                String value = properties.get(key);
                if (value.contains("_")) {
                    boolean hasChild = false;
                    for (String v : vars.keySet()) {
                        if (v.startsWith("_")) {
                            if (value.contains(v)) {
                                String replaceVar = vars.get(v);
                                // For Assign in datasource query, we need to escape single quotes
                                boolean isDatasourceQuery = pre_propertyName.toUpperCase(Locale.US).startsWith("DATASOURCE") && pre_propertyName.toUpperCase(Locale.US).endsWith("QUERY");
                                if (isDatasourceQuery) {
                                    // In datasource queries each single quote is doubled, so
                                    // O'Neil becomes O''Neil.
                                    replaceVar = replaceVar.replaceAll("'", "\\'\\'");
                                }
                                value = value.replace(v, replaceVar);
                                hasChild = true;
                            }
                        }
                    }

                    // The map is changed in place, and only when something was substituted.
                    if (hasChild) {
                        properties.put(key, value);
                    }
                }
            }
        }

        return properties;
    }
}
