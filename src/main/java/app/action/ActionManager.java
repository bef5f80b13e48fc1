package app.action;

import android.os.SystemClock;

import com.obsavio.android.container.RootView;
import com.obsavio.android.container.WireContainer;

import app.core.ApplicationContext;
import app.nodes.WireException;
import app.util2.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as the root Action. Top-level actions passed to addChild are indexed by name, and triggered
 * actions are indexed by trigger and then by name, so both maps hold templates and never running
 * copies.
 */
public class ActionManager extends Action {
    private final RootView rootView;
    /**
     * Outer keys are the seven fixed trigger names. Inner maps are keyed by action name, so a
     * second action with the same name replaces the first for that trigger.
     */
    private final Map<String, Map<String, Action>> actionsByTrigger;
    private final Map<String, Action> actionsByName = new HashMap<>();

    public ActionManager(RootView rootView) {
        // Stores this instance in the inherited actionManager field, so it is its own manager when
        // treated as an Action.
        actionManager = this;

        this.rootView = rootView;

        // Before we can run actions, we need to know which actions need to be run on certain triggers.
        actionsByTrigger = new HashMap<>();
        // All seven keys must exist before registerTrigger, hasDeviceShakeActions or any
        // run*Actions method runs, because those call get() on them with no null check.
        actionsByTrigger.put("back", new HashMap<String, Action>());
        actionsByTrigger.put("init", new HashMap<String, Action>());
        actionsByTrigger.put("resume", new HashMap<String, Action>());
        actionsByTrigger.put("suspend", new HashMap<String, Action>());
        actionsByTrigger.put("deviceshake", new HashMap<String, Action>());
        actionsByTrigger.put("imagecapture", new HashMap<String, Action>());
        actionsByTrigger.put("videocapture", new HashMap<String, Action>());
    }


    /**
     * Collects triggers for the specified action. For example: "back", "init", "somevalue".
     */
    private List<String> collectTriggers(Action action) {
        // The dedicated on* properties are checked first and entries from 'on' are appended after
        // them. A trigger named both ways appears twice, which is harmless because the later put
        // stores the same action under the same name.
        List<String> triggers = new ArrayList<String>();

        if (action.hasProperty("onback")) {
            triggers.add("back");
        }
        if (action.hasProperty("onresume")) {
            triggers.add("resume");
        }
        if (action.hasProperty("onsuspend")) {
            triggers.add("suspend");
        }
        if (action.hasProperty("oninit")) {
            triggers.add("init");
        }
        if (action.hasProperty("ondeviceshake")) {
            triggers.add("deviceshake");
        }
        if (action.hasProperty("onimagecapture")) {
            triggers.add("imagecapture");
        }
        if (action.hasProperty("onvideocapture")) {
            triggers.add("videocapture");
        }

        // The 'on' attribute can contain 1 or more triggers, separated by '|'.
        if (action.hasProperty("on")) {
            String triggersString = action.getProperty("on");

            // split takes a regex, so the pipe must be escaped. For example "init|resume" gives
            // ["init", "resume"]. Segments are not trimmed, so "init | resume" yields "init " and
            // " resume", and registerTrigger logs both as invalid.
            if (triggersString.contains("|")) {
                Collections.addAll(triggers, triggersString.split("\\|"));
            } else {
                triggers.add(triggersString);
            }
        }

        return triggers;
    }


    /**
     * Clear the known trigger map.
     */
    public void clearTriggers() {
        // Installs fresh empty maps for the same seven keys instead of removing them, so later
        // get() calls still find every trigger. actionsByName is left alone, and named actions
        // stay runnable.
        actionsByTrigger.put("back", new HashMap<String, Action>());
        actionsByTrigger.put("init", new HashMap<String, Action>());
        actionsByTrigger.put("resume", new HashMap<String, Action>());
        actionsByTrigger.put("suspend", new HashMap<String, Action>());
        actionsByTrigger.put("deviceshake", new HashMap<String, Action>());
        actionsByTrigger.put("imagecapture", new HashMap<String, Action>());
        actionsByTrigger.put("videocapture", new HashMap<String, Action>());
    }


    /**
     * Retrieves an action for the specified name.
     */
    public Action getAction(String actionName) {
        // Returns null for an unknown name. On a hit it returns the stored template itself, not an
        // instance.
        return this.actionsByName.get(actionName);
    }

    /**
     * Indicates whether we have any actions that are to be run on device shake
     */
    public boolean hasDeviceShakeActions() {
        // Relies on the "deviceshake" key that the constructor and clearTriggers always put in
        // place.
        return !this.actionsByTrigger.get("deviceshake").isEmpty();
    }

    /**
     * Instantiates an Action by creating a deep copy of a template.
     */
    public Action instantiate(Action template) throws WireException {
        // A null template yields null instead of an exception.
        if (template == null) {
            Logger.warn("ActionManager", "Tried to instantiate a null template.");
            return null;
        }

        // Duplicate the action.
        Action action = ApplicationContext.getInstance().getSessionStore().getLayoutBuilder().createElement(this, template.parent, template.getActionType(), new HashMap<>(template.getParameters()));
        action.parent = template.parent;
        action.setInputContainer(template.getInputContainer());
        action.setContainer(template.getContainer());

        // Copy listeners.
        for (ActionListener l : template.listeners) {
            action.addListener(l);
        }

        // Copy the properties.
        action.setParameters(new HashMap<>(template.parameters));
        action.sequential = template.sequential;

        // Instantiate child actions by making deep copies of each child.
        for (Action child : template.getChildren()) {
            // Children are copied recursively and depth-first, in the template's order. setParent
            // then points each copy at the new action instead of the template's parent.
            Action copy = instantiate(child);
            action.getChildren().add(copy);
            copy.setParent(action);
        }

        return action;
    }

    /**
     * Records an action as one that needs to be run for a certain system trigger. An action's
     * 'on' attribute defines which trigger(s) it is to be run on.
     */
    public void registerTrigger(Action action) {
        // Check for all known triggers to see if they appear on this action's attributes.
        List<String> actionTriggers = collectTriggers(action);
        // Matching ignores case, but actions are always stored under the lowercase key. An unknown
        // trigger is only logged, so the remaining triggers in the list are still registered.
        for (String trigger : actionTriggers) {
            if ("back".equalsIgnoreCase(trigger)) {
                actionsByTrigger.get("back").put(action.getName(), action);
            } else if ("init".equalsIgnoreCase(trigger)) {
                actionsByTrigger.get("init").put(action.getName(), action);
            } else if ("resume".equalsIgnoreCase(trigger)) {
                actionsByTrigger.get("resume").put(action.getName(), action);
            } else if ("suspend".equalsIgnoreCase(trigger)) {
                actionsByTrigger.get("suspend").put(action.getName(), action);
            } else if ("deviceshake".equalsIgnoreCase(trigger)) {
                actionsByTrigger.get("deviceshake").put(action.getName(), action);
            } else if ("imagecapture".equalsIgnoreCase(trigger)) {
                actionsByTrigger.get("imagecapture").put(action.getName(), action);
            } else if ("videocapture".equalsIgnoreCase(trigger)) {
                actionsByTrigger.get("videocapture").put(action.getName(), action);
            } else {
                Logger.warnFormat("ActionManager", "Invalid value for `on` attribute: %s.", trigger);
            }
        }
    }


    /**
     * Executes the specified action with the specified container.
     */
    public void runAction(Action actionTemplate, WireContainer container) {
        Action action;
        try {
            // Each run works on a fresh copy, so state left by one run never reaches the stored
            // template. A failed copy is logged and the call returns normally.
            action = instantiate(actionTemplate);
        } catch (Exception e) {
            Logger.errorFormatWithThrowable("ActionManager", e, "Error instantiating template for action: %s", actionTemplate);
            return;
        }

        Logger.verbose("ActionManager", "Running " + action.toString() + " for container " + (container != null ? container.getName() : "<null>") + ".");
        // With no container the action is not enqueued at all. Only a warning is logged.
        if (container != null) {
            action.setContainer(container);
            // The copy is reset before it is queued, so it starts from its initial state.
            action.reset();
            ActionsQueue.enqueue(action, container);
        } else {
            Logger.warn("ActionManager", "Action " + action.toString() + " couldn't be run - no container.");
        }
    }


    /** 
     * Whenever an action is run and a specific container is target (e.g.: "target"), then that target
     * becomes the source for properties and inputContainer and target get set to that target.
     */
    public void runActionWithVariables(Action actionTemplate, WireContainer containerContext, Map<String, String> variables, WireContainer target) throws Exception {
        executeAction(actionTemplate, containerContext, variables, target);
    }

    /**
     * Runs the specified action.
     */
    public void runActionByName(String actionName, WireContainer container, Map<String, String> variables) throws Exception {
        // The context container also becomes the target and the input container.
        executeNamedAction(actionName, container, variables, container);
    }

    /**
     * Set the target to be a specified container.
     */
    public void runActionByNameWithTarget(String actionName, WireContainer container, Map<String, String> variables, WireContainer actionTarget) throws Exception {
        executeNamedAction(actionName, container, variables, actionTarget);
    }

    /**
     * Handles the sequence of events that takes place when the mouse cursor hovers away from the specified container.
     */
    public void onHoverAway(WireContainer container) throws Exception {
        Logger.verbose("ActionManager", "Hovered away from " + container.getName());

        if (container.getAttributeManager().hasAttribute("onhoveraway")) {
            String hoverAwayAction = container.getAttributeManager().getAttribute("onhoveraway", container);
            WireContainer targetContainer;

            if (container.getAttributeManager().hasAttribute("hoverawaytarget")) {
                String hoverAwayTarget = container.getAttributeManager().getAttribute("hoverawaytarget", container);
                targetContainer = container.findContainerByPath(hoverAwayTarget);
                if (targetContainer == null) {
                    targetContainer = container;
                }
            } else {
                targetContainer = container;
            }

            Logger.verbose("ActionManager", "Running specified 'hoverAwayAction' action for container " + container.getName() + ": " + hoverAwayAction);
            // The action runs with the target's own variables, which may come from a container
            // other than the hovered one.
            runActionByName(hoverAwayAction, targetContainer, targetContainer.getVariables());
        }
    }


    /**
     * Executes the specified action.
     */
    void executeAction(Action actionTemplate, WireContainer containerContext, Map<String, String> variables, WireContainer target) throws Exception {
        // Make sure the action is valid.
        if (actionTemplate == null) {
            // A null template is reported to the caller as an exception.
            throw new Exception("Null action template - can't run this action.");
        }

        Action action;
        try {
            action = instantiate(actionTemplate);
        } catch (Exception e) {
            // A failed copy is logged and swallowed, so callers see a normal return and nothing is
            // queued.
            Logger.errorFormatWithThrowable("ActionManager", e, "Error instantiating template for action: %s", actionTemplate);
            return;
        }

        // With a null context the copy keeps the container that instantiate took from the
        // template.
        if (containerContext != null) {
            action.setContainer(containerContext);
        }

        // The initial container is also the input container unless it's replaced by whatever is specified with the 'target' attribute'.
        action.setInputContainer(target);
        action.setTarget(target);

        // Merge in variables that came with the function-call.
        if (variables != null) {
            // putAll replaces any variable of the same name that the template already held.
            action.getProperties().getVariables().putAll(variables);
        }

        // Execute the action.
        Logger.verbose("ActionManager", "Running " + action.toString() + " for container " + (containerContext != null ? containerContext.getName() : "<null>") + " with variables: " + variables);
        action.reset();
        // The copy is queued even when containerContext is null, unlike runAction, which refuses a
        // null container.
        ActionsQueue.enqueue(action, containerContext);
    }


    /**
     * Runs an action by its name.
     */
    public void runNamedAction(String actionName, WireContainer container, Map<String, String> variables) throws Exception {
        executeNamedAction(actionName, container, variables, container);
    }


    @Override
    public void addChild(Action child) {
        // This method overrides the basic behavior by also stashing each top-level action by its name in a dictionary.
        // This allows the interpreter to easily run an action by name whenever it needs to.

        // Wait for the action to finish preparing.
        while (!child.isPrepared()) {
            // Polls every 20 ms with no timeout and blocks the calling thread. It must not run on
            // a thread that the preparation itself depends on.
            SystemClock.sleep(20);
        }

        // Store the child action.
        if (child.getName() == null) {
            // The fallback name is the hash code as a decimal string, for example "123456789". If
            // another action has the same name, it replaces this one in actionsByName.
            String tempName = String.valueOf(child.hashCode());
            Logger.warn("ActionManager", "Unnamed action: assigning name " + tempName);
            child.setName(tempName);
        }

        this.actionsByName.put(child.getName(), child);
    }

    /**
     * Runs the specified action by its name.
     */
    void executeNamedAction(String actionName, WireContainer containerContext, Map<String, String> variables, WireContainer target) throws Exception {
        Action action = this.actionsByName.get(actionName);

        if (action == null) {
            // An unknown name is reported to the caller as an exception carrying that name.
            throw new Exception("Action " + actionName + " not found.");
        }

        executeAction(action, containerContext, variables, target);
    }


    /**
     * Run onBack actions. Returns true if back was consumed by app logic, false otherwise.
     */
    public boolean runBackActions(RootView rootView) {
        // Default to `true` if the app has no onback actions defined so we don't force a close of the app.
        boolean backWasConsumed = this.actionsByTrigger.get("back").values().size() == 0;
        for (Action action : this.actionsByTrigger.get("back").values()){
            if (action.evaluateCondition()) {
                // Runs against the rootView argument, not the field.
                this.runAction(action, rootView);
                backWasConsumed = true;
            }
        }

        return backWasConsumed;
    }


    /**
     * Runs all actions with the `ondeviceshake` handler.
     */
    public void runDeviceShakeActions(WireContainer containerContext) {
        // Runs in HashMap order, with no defined sequence between actions.
        for (Action action : actionsByTrigger.get("deviceshake").values()) {
            Logger.verboseFormat("ActionManager", "Running action %s with 'on=deviceshake' attribute set.", action.getName());
            runAction(action, containerContext);
        }
    }

    /**
     * Runs all drop actions for containers that were just dropped together in the specified list.
     */
    public void runDropActions(List<WireContainer> containers) throws Exception {
        // A null or empty list is a no-op.
        if (containers == null || containers.isEmpty()) {
            return;
        }

        for (WireContainer container : containers) {
            // A container can have an `ondrop` attribute to indicate that it was moved on top of another area.
            if (container.getAttributeManager().hasAttribute("ondrop")) {
                String dropAction = container.getAttributeManager().getAttribute("ondrop", container);
                String dropTarget = container.getAttributeManager().getAttribute("droptarget", container);
                WireContainer targetContainer = container.findContainerByPath(dropTarget);

                Logger.verbose("ActionManager", "Running specified 'ondrop' action for container " + container.getName() + ": " + dropAction);

                // When a target is found, run the action with the target container.
                if (targetContainer != null) {
                    // The drop target becomes the context, while the dragged container becomes
                    // target and input and supplies the variables.
                    runActionByNameWithTarget(dropAction, targetContainer, container.getVariables(), container);
                }
                // Otherwise the target is the source container itself.
                else {
                    // An unknown action name throws here and stops processing of the containers
                    // still left in the list.
                    runActionByName(dropAction, container, container.getVariables());
                }
            }
        }
    }

    /**
     * Handles the sequence of events that takes place when the mouse cursor hovers over the specified container.
     */
    public void onHover(WireContainer container) throws Exception {
        Logger.verbose("ActionManager", "Hovered over " + container.getName());

        if (container.getAttributeManager().hasAttribute("onhover")) {
            String hoverAction = container.getAttributeManager().getAttribute("onhover", container);
            WireContainer targetContainer;

            if (container.getAttributeManager().hasAttribute("hovertarget")) {
                String hoverTarget = container.getAttributeManager().getAttribute("hovertarget", container);
                targetContainer = container.findContainerByPath(hoverTarget);
                if (targetContainer == null) {
                    targetContainer = container;
                }
            } else {
                targetContainer = container;
            }

            Logger.verbose("ActionManager", "Running specified 'hoverAction' action for container " + container.getName() + ": " + hoverAction);
            // Uses the target's variables, the same as onHoverAway.
            runActionByName(hoverAction, targetContainer, targetContainer.getVariables());
        }
    }

    /**
     * Runs all init actions.
     */
    public void runInitActions(WireContainer containerContext) {
        // Every init action runs as its own copy in HashMap order. The same applies to resume and
        // suspend below.
        for (Action action : actionsByTrigger.get("init").values()) {
            Logger.verboseFormat("ActionManager", "Running action %s with 'on=init' attribute set.", action.getName());
            runAction(action, containerContext);
        }
    }

    /**
     * Run all resume actions.
     */
    public void runResumeActions(WireContainer containerContext) {
        for (Action action : actionsByTrigger.get("resume").values()) {
            Logger.verboseFormat("ActionManager", "Running action %s with 'on=resume' attribute set.", action.getName());
            runAction(action, containerContext);
        }
    }

    /**
     * Runs all suspend actions.
     */
    public void runSuspendActions(WireContainer containerContext) {
        for (Action action : actionsByTrigger.get("suspend").values()) {
            Logger.verboseFormat("ActionManager", "Running action %s with 'on=suspend' attribute set.", action.getName());
            runAction(action, containerContext);
        }
    }

    @Override
    public RootView getRootContainer() {
        // Returns the RootView given to the constructor.
        return this.rootView;
    }
}
