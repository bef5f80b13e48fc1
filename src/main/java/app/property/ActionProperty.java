package app.property;

import app.action.Action;
import app.action.ActionManager;
import app.property.PropertySet.Type;
import app.util2.Logger;
import com.obsavio.android.container.WireContainer;

/**
 * Property whose value is an action looked up by name in the container's action manager.
 */
public class ActionProperty extends Property<Action> {
  private final String logTag = "ActionProperty";
  private String actionName;
  private final WireContainer container;

  /**
   * Creates a new ActionProperty for the given container.
   *
   * @param name the name of the property to look for in the container's attributes to find the
   * action name.
   * @param access the access type of this property.
   * @param containerSource container whose root view supplies the ActionManager.
   */
  public ActionProperty(String name, Access access, WireContainer containerSource) {
    super(name, access);
    container = containerSource;
  }

  private ActionManager resolveActionManager() {
    // Refreshes actionName from the attributes before the null checks, overwriting what parseValue
    // stored.
    actionName = resolveActionName();
    if (container == null) {
      Logger.errorFormat(logTag, "Container was null.  Can't get action %s.", actionName);
      return null;
    }
    if (container.getRootView() == null) {
      Logger.errorFormat(logTag, "Container's root view was null.  "
          + "Can't get action %s.", container.getAttributeManager().resolveAttribute(
          getName(), container));
      return null;
    }
    if (container.getRootView().getActionManager() == null) {
      Logger.errorFormat(logTag, "Couldn't find an action manager: "
          + "can't get action %s.", container.getAttributeManager().resolveAttribute(getName(), container));
      return null;
    }
    // Each link is null-checked first, so a missing container, root view or manager logs and
    // returns null instead of throwing.
    return container.getRootView().getActionManager();
  }

  @Override
  public Type getType() {
    return Type.Action;
  }

  /**
   * Converts the container's attribute 'value' for this property's name into a string.
   *
   * @return the ID string for the action.
   */
  String resolveActionName() {
    // Returns an empty string when the container or its attribute manager is missing.
    if (container != null && container.getAttributeManager() != null) {
      return container.getAttributeManager().resolveAttribute(getName(), container);
    } else {
      return "";
    }
  }

  /**
   * Runs this property's Action through the container's action manager, if both are available.
   */
  public void executeAction() {
    // Does nothing when no action was parsed or no action manager can be reached.
    if (value != null) {
      ActionManager actionManager = resolveActionManager();
      if (actionManager != null) {
        actionManager.runAction(value, container);
      }
    }
  }

  /**
   * Looks up the action with the given name in the root view's action manager.
   *
   * @param stringValue value to convert to an Action.
   */
  @Override
  protected Action parseValue(String stringValue) {
    // Records the requested name even when the lookup below fails.
    actionName = stringValue;
    if (stringValue != null && !stringValue.isEmpty()) {
      // Requires a non-null container, root view and action manager; a missing one yields null.
      ActionManager actionManager = resolveActionManager();
      actionName = stringValue;
      if (actionManager == null) {
        return null;
      }
      Action action = actionManager.getAction(actionName);
      if (action == null) {
        Logger.warnFormat(logTag, "Action specified in the `%s` attribute "
            + "couldn't be found: %s", getName(), actionName);
      }
      // May be null when the name is not found. The warning is the only signal.
      return action;
    } else {
      // Null or empty text means no action.
      return null;
    }
  }
}
