package app.action;

import android.animation.Animator;
import android.os.Looper;
import android.os.SystemClock;

import com.obsavio.android.container.IncludeContainer;
import com.obsavio.android.container.RootView;
import com.obsavio.android.container.WireContainer;
import com.obsavio.android.core.PropertyManager;

import app.core.ApplicationContext;
import app.datasource.DataSource;
import app.nodes.AttributeManager;
import app.nodes.ConditionEvaluator;
import app.nodes.LayoutTask;
import app.nodes.ParamResolver;
import app.util2.Logger;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * An <code>Action</code> represents a scripted set of operations, such as
 * animations, that are applied to a container.
 * 
 */
public class Action implements Animator.AnimatorListener, ActionListener
{
	/**
	 * Set through setActionType; toString prints it as the first word.
	 */
	private String actionType;
	AttributeManager properties;
	ActionManager actionManager;
	Action parent;
	
	private boolean created;
	
	/**
	 * Whether the initialize() method has been run and the action can be 
	 * started.
	 */
	private boolean prepared;
	
	/**
	 * A <code>List</code> of child <code>Actions</code> of this node.
	 */
	List<Action> children;
	
	/**
	 * The parameters of this <code>Action</code>.
	 */
	Map<String, String> parameters;
	
	/**
	 * The Container input to this Action when the Action is evaluated
	 */
	private WireContainer inputContainer;
	
	/**
	 * The target container of the action, i.e., the Container to which the Action's
	 * operations will be applied
	 */
	WireContainer container;
	
	/**
	 * For animations: The Android property set with which to animate 
	 * the target.
	 */
	Animator animator;
	
	/**
	 * A <code>Collection</code> of objects that will be notified when an 
	 * <code>Action</code> is completed.
	 */
	ArrayList<ActionListener> listeners;
	
	/**
	 * Indicates whether an Action has completed.
	 */
	boolean completed;
	
	/**
	 * A counter used to track the completion of an Action.
	 */
	private int doneCount;
	
	/**
	 * A delay, measured in milliseconds, to wait before executing this action.
	 */
	long delay;
	
	/**
	 * True if this Action has a condition (lhs, operator and rhs) associated
	 * with it.
	 */
	private boolean conditional;
	
	/**
	 * The first term (operand) of a conditional expression
	 */
	private String lhs;
	
	/**
	 * The second term (operand) of a conditional expression
	 */
	private String rhs;
	
	/**
	 * The relation applied to the two operand expressions
	 */
	private String operator;
	
	/**
	 * The target of the action.
	 */
	String target;
	
	/**
	 * The human-readable name of this Action.
	 */
	private String name;
	
	/**
	 * Whether this Action should process each one of its child Actions one 
	 * after the other.
	 */
	boolean sequential;
	
	/**
	 * Ensure that the created flag is set to <code>true</code> upon 
	 * construction.
	 */
	private void markCreated() {
		// Called as the constructor's last step, after initialize(), so created stays false for
		// all of initialize().
		created = true;
	}
	
	/**
	 * Returns a boolean indicating whether the current thread is the 
	 * application's Main thread.
	 * 
	 * @return	Returns <code>true</code> if the current thread is the 
	 * 			application's Main thread; <code>false</code> otherwise.
	 */
	private boolean isMainThread() {
		// Decides in runChild whether a child is handed to the ActionManager or executed directly
		// on the calling thread.
		return Thread.currentThread() == Looper.getMainLooper().getThread();
	}
	
	/**
	 * Reset state variables so that this action can be run again.
	 */
	void reset() {
		// Lets a finished action run again. Without this, complete() would skip all listeners
		// because completed is already true.
		completed = false;
		doneCount = 0;
	}
	
	/**
	 * Run this Action's operations on an Android component.
	 * 
	 * @param wc	The Android component to which to apply the Action's 
	 * 				operations.
	 */
	public void execute(WireContainer wc) {
		completed = false;
		
		boolean conditionSatisfied = evaluateCondition();
		
		if (conditionSatisfied) {
			// Perform the delay before running the action
			if (delay > 0) {
				// Blocks the calling thread for the whole delay. runChild hands any child with a
				// delay to the ActionManager instead of calling execute directly.
				SystemClock.sleep(delay);
			}
			
			runChildren(wc);
		}
		
		// An action with no children completes right after its delay, whether or not its condition
		// passed. An action whose condition failed completes without running its children.
		if (!conditionSatisfied || children.size() == 0) {
			complete(wc);
		}
	}
	
	/**
	 * Execute the child at the given index.
	 *
	 * @params		i	The index of the child to execute.
	 * @params		wc	The Android component to which to apply the child.
	 */
	void runChild(int i, WireContainer wc, Map<String, String> overrides) {
		// In sequential mode onActionComplete passes doneCount as the index, so a count past the
		// last child ends up here.
		if (i >= children.size()) {
			Logger.errorFormat("Action", "Tried to run child %d of %d.", i, children.size());
			return;
		}
		
		Action child;
		
		try {
			// The stored child is a template. Each run works on the instance that instantiate
			// returns.
			child = getActionManager().instantiate(children.get(i));
			
		} catch(Exception e) {
			Logger.errorFormatWithThrowable("Action", e, "Error instantiating template for action %s.  This is probably a programmer error.", children.get(i).getName());
			return;
		}
		
		child.setContainer(wc);
		// Without this listener the parent's doneCount never advances, so the parent never
		// completes and sequential children after the first never start.
		child.addListener(this);
		child.overrides = overrides;
		
			
		WireContainer input = null;
		if (inputContainer != null) {
			input = inputContainer;
		}
		child.setInputContainer(input);
		
		if (overrides != null) {
			child.setParameters(ParamResolver.substituteAll(child.getParameters(), overrides));
		}
	    
		// Set the parameters of the child action to be the resolved versions
		Map<String, String> params = new HashMap<String, String>(child.getParameters());
		
		// Resolve references to variables defined by a parent container.
		if (inputContainer != null) {
			params = child.replaceVariables(params, input.getVariables());
		}
		
		// Resolve references to variables defined in a datasource
		// Walk up the manager tree here.
		Action current = child;
		// The nearest ancestor is applied first. A variable it replaces no longer matches in outer
		// ancestors, so the nearest definition wins.
		while (current.parent != null) {
			current = current.parent;
			if (current.getProperties() != null) {
				child.replaceVariables(params, current.getProperties().getAttributes());
			}
		}
		
		// Attributes must be final before the child runs, because execute and evaluateCondition
		// read them.
		child.getProperties().setAttributes(params);
		
		// Run the child action now that all of the properties are set.
		if (isMainThread() || child.delay > 0) {
			// Defer to the Action Manager to run the action in a new thread.
			actionManager.runAction(child, wc);
		} else {
			child.execute(wc);
		}
	}
	
	/**
	 * Run the child objects of this <code>Action</code> on an Android 
	 * component.
	 * 
	 * @param wc			A Container representing the Android component to 
	 * 						animate.
	 */
	void runChildren(WireContainer wc) {
		runChildrenWith(wc, null);
	}
	
	/**
	 * Run the child objects of this <code>Action</code> on an Android 
	 * component, with the given parameters overriding the ones set in the
	 * inner action.
	 * 
	 * @param wc			A Container representing the Android component to 
	 * 						animate.
	 */
	void runChildrenWith(WireContainer wc, Map<String, String> params) {
		// In sequential mode doneCount is also the index of the next child to start, so it must be
		// zero before the first one runs.
		doneCount = 0;
		if (params != null) overrides = params;
		
		// If the user asked for a specific order of child animation, apply it
		// now.
		if ((sequential) && (children.size() > 0)) {
			// Only the first child starts here. onActionComplete starts each following child as
			// the previous one finishes.
			runChild(0, wc, params);

		} else {
			
			for (int i=0; i<children.size(); i++) {
				runChild(i, wc, params);
			}
		}
	}
	
	/**
	 * Set the Android component to which to apply the Action's operations.
	 * 
	 * @param wc	The Android component to which to apply the Action's 
	 * 				operations.
	 */
	public void setContainer(WireContainer wc) {
		container = wc;
	}

	/**
	 * A given target becomes the container the action applies to.
	 */
	void setTarget(WireContainer wc) {
		if (wc != null)
			container = wc;
	}
	
	void setName(String n) {
		name = n;
	}
	
	void setParameters(Map<String, String> params) {
		parameters = params;
	}
	
	public void setParent(Action parent) {
		this.parent = parent;
	}

	public void setActionType(String aType) {
		actionType = aType;
	}
	
	void setInputContainer(WireContainer ic) {
		inputContainer = ic;
	}
	
	/**
	 * Resolve references to local variables defined by the enclosing
	 * containers and by the parent actions, and store the resolved values
	 * in this action's properties.
	 */
	void mergeAttributes() {
		
		// The input container is preferred. The target container is used only when no input
		// container was set.
		WireContainer current = getInputContainer();
		if (current == null) {
			current = getContainer();
		}
		
		Map<String, String> params = new HashMap<String, String>(getParameters());
		
		// Walks up the containers toward the root, stopping at a RootView, at a container with no
		// root view, or at the root itself.
		while(!(current instanceof RootView) && current != null && current.getRootView() != null && current != current.getRootView()) {
			Map<String, String> vars = current.getAttributeManager().getAttributes();
			params = replaceVariables(params, vars);			
			current = current.getParentContainer();
		}
		
		// Walk up the manager tree here.
		Action action = this;
		// Starts with this action, so its own attributes are applied before those of its parents.
		while(action != null && action.getProperties() != null) {
			
			params = replaceVariables(params, action.getProperties().getAttributes());
			action = action.getParent();
		}
		
		// Writes into the live attribute map, so the resolved values replace the unresolved ones
		// in place.
		getProperties().getAttributes().putAll(params);
	}
	
	/**
	 * Determine whether the conditions associated with this Action have been 
	 * met.
	 * 
	 * @return	Boolean.  Returns true if this Action has no Condition or its
	 * 			Condition has been met.									
	 */
	boolean evaluateCondition () {
		// The lhs, operator and rhs fields only decide whether a condition exists. The values
		// compared come from the parameters resolved below.
		if (!conditional) return true;
		
		String evalLhs;
		String evalRhs;
		
		WireContainer input = inputContainer;
		
		Map<String, String> params = new HashMap<String, String>(getParameters());
		
		while(!(input instanceof RootView) && input != null && input.getRootView() != null && input != input.getRootView()) {
			Map<String, String> vars = input.getAttributeManager().getAttributes();
			params = replaceVariables(params, vars);			
			input = input.getParentContainer();
		}
		
		String evalLeft = params.get("lhs");
		String evalRight = params.get("rhs");
				
		// In the else branch the container must itself be a RootView, because it is cast to one.
		if (container.getRootView() != null && !(container instanceof IncludeContainer)) {
			evalLhs = container.getRootView().getPropertyManager().evaluate(evalLeft, container);
			evalRhs = container.getRootView().getPropertyManager().evaluate(evalRight, container);
			
		} else {
			evalLhs = ((RootView) container).getPropertyManager().evaluate(evalLeft, container);
			evalRhs = ((RootView) container).getPropertyManager().evaluate(evalRight, container);
		}
		
		boolean didPass = ConditionEvaluator.evaluate(evalLhs, evalRhs, operator);
		Logger.verbose("Action", String.format("Conditional run: %s %s %s evaluated to %s.", evalLhs, operator, evalRhs, didPass));
		return didPass;
	}
	
	/**
	 * This action has finished running.
	 * Dispatch messages to listeners.
	 * 
	 * @param	parent	The <code>WireContainer</code> this action ran on
	 */
	synchronized void complete(WireContainer parent) {
		// Synchronized and guarded by completed, so listeners are notified only once. This holds
		// even when both onAnimationEnd and onAnimationCancel fire, or when PlayAction calls
		// complete from both its catch and finally blocks.
		if (!this.completed) {
			this.completed = true;
			
			Logger.verbose("Action", "Action complete: " + this.toString() + ". " + ((parent == null) ? "null" : parent.getName()));
			
			LayoutTask rt = new LayoutTask(null) {
				@Override
				protected void execute() {
					for (ActionListener al : listeners) {
						Logger.infoFormat("Action", "Running onActionComplete for %s.", al);
						if (al != null) {
							al.onActionComplete(Action.this);
						}
					}
				}				
				
				@Override
				public String toString() {
					return String.format("Action: actionComplete: %s", Action.this.toString());
				}
			};
			
			// Listeners run later as a task posted to the session store, not on the thread that
			// completed the action.
			ApplicationContext.getInstance().getSessionStore().postAction(rt);
		}
	}
	
	/**
	 * Add a child action.  Children of a sequential action are made
	 * sequential too.
	 * 
	 * @params	a	The child action to add.
	 */
	public void addChild(Action a) {
		
		// Only children added after sequential is set inherit it.
		if (sequential) a.sequential = true;
		
		children.add(a);
	}
	
	@Override
	public synchronized void onActionComplete(Action a) {
		// Synchronized because children may finish on different threads. In parallel mode the
		// action completes once doneCount reaches the child count, e.g. 3 of 3.
		doneCount++;
		Logger.infoFormat("Action", "Action done: %s.", a);
		Logger.infoFormat("Action", "%d children of %d are done running. Action %s", doneCount, children.size(), this);
		if ((!completed) && (doneCount >= children.size())) {
			complete(container);
			
		}
		
		if ((sequential) && (!completed)) {
			// With 3 children, the first completion gives doneCount 1, which starts child 1. After
			// the third, doneCount is 3 and completed is true, so nothing further runs.
			runChild(doneCount, container, overrides); // this.doneCount++ when the action that runs in runChild is done
		}
	}
	
	void addListener(ActionListener al) {
		listeners.add(al);
	}
	
	/**
	 * Check an action for the presence of each one of the supplied IDs.
	 * 
	 * @param ids	A varargs array of strings identifying the attributes to test for.
	 * @return		Returns true if every one of the supplied attributes can be found in the
	 * 				Action's AttributeManager.
	 */
	boolean hasAll(String... ids) {
		for(String i : ids) {
			if (!getProperties().hasAttribute(i)) return false;
		}
		return true;
	}
	
	/**
	 * Evaluate all name/value pairs in a Map and return a new Map with any dotted property
	 * references resolved to their final values.
	 * 
	 * @param c	The <code>WireContainer</code> relative to which the values are evaluated.
	 * @param ht	The Map to evaluate.  The Map itself is not modified.
	 * 
	 * @return A new Map with its values evaluated.
	 */
	Map<String, String> resolveProperties(WireContainer c, Map<String, String> ht) {
		RootView rv = null;
		if (c instanceof RootView) {
			rv = (RootView) c;
		} else {
			rv = c.getRootView();
		}
		
		if (rv == null && c instanceof RootView) rv = (RootView) c;
		// With no root view the input map itself is returned, not a new one.
		if (rv == null) return ht;
		
		Map<String, String> newHt = new HashMap<String, String>();
		
		
		//
		// Resolve property references in each value
		//
		Set<String> keys = ht.keySet();
		
		for(String key : keys) {
			String value = ht.get(key);
			
			value = rv.getPropertyManager().evaluate(value, c);
			
			newHt.put(key, value);
		}		
		
		return newHt;
	}
	
	/**
	 * Prepare an Action for running.
	 * Reads the delay, name, target and condition attributes, and adds the Action as a
	 * listener on its data source, if one is present.
	 */
	void initialize() {
		
		// Look in the properties for any of the attributes commonly associated 
		// with running a specific action.
		delay = 0L;
		if (this.hasProperty("delay")) {
			// The delay is given in seconds and stored in milliseconds, e.g. 1.5 becomes 1500. The
			// cast truncates, so 0.0015 becomes 1. At construction container is still null.
			delay = (long) (this.getProperties().getFloat("delay", container) * 1000.0);
		}
		
		if (this.hasProperty("name")) {
			this.name = this.getProperty("name");
		}
		
		if (this.hasProperty("target")) {
			this.target = this.getProperty("target");
		}
		
		lhs = getProperty("lhs");
		operator = getProperty("operator");
		rhs = getProperty("rhs");
		
		// All three must be present. An empty operator means no condition, but an empty lhs or rhs
		// still counts.
		conditional = (lhs != null) && (operator != null && !operator.isEmpty()) && (rhs != null);
	
		// Data source listeners are registered only when the parent is an ActionManager.
		if (properties.hasAttribute("datasource") && parent instanceof ActionManager) {
			DataSource ds = ApplicationContext.getInstance().getContainer().getDataSourceByName(properties.getAttribute("datasource", null));
			
			if (ds != null) {
				// Add the current Action as a listener for data source events.
				String evt = properties.getAttribute("datasourceevent", null);
				
				if (evt != null) {
					if (evt.equals("querycomplete")) {
						// Event codes: 0 is querycomplete, 1 datasourceerror, 2 interactionrequest
						// and 3 locationupdate. An unknown name registers nothing.
						ds.addListener(0, this);
					} else if (evt.equals("datasourceerror")) {
						ds.addListener(1, this);
					} else if (evt.equals("interactionrequest")) {
						ds.addListener(2, this);
					} else if (evt.equals("locationupdate")) {
						ds.addListener(3, this);
					} else {
						Logger.warn("Action", "Unknown datasourceevent value '" + evt + "' specified for action " + this + ".");
					}
				} else {
					Logger.info("Action", "Defaulting to 'querycomplete' datasource event, since event was not specified.");
					ds.addListener(0, this);
				}
				
			} else {
				Logger.error("Action", "Datasource " + properties.getAttribute("datasource", null) + " in action " + this.name + " was not found.");
			}
		}
		
		// Set even when the data source lookup failed.
		prepared = true;
	}
	
	/**
	 * Given the set of attributes associated with this action, find the target container
	 * that the action is supposed to apply to.  If the action has no target, the current
	 * container is returned.  If the action has a target, the target is resolved and found.
	 * 
	 * @return	The target <code>WireContainer</code>.
	 */
	WireContainer getTargetContainer() {
		WireContainer ac = container;
		if (ac == null) {
			Logger.warn("Action", "Active container is null - this shouldn't happen.");
			return null;
		}
		
		RootView rv = null;
		if (ac instanceof RootView) {
			rv = (RootView) ac;
		} else {
			rv = ac.getRootView();
		}
		
		PropertyManager pm = rv.getPropertyManager();
		
		WireContainer dp = null;
		if (properties.hasAttribute("target")) {
			String tName = getProperty("target");
			String tString = pm.evaluate(tName, container);
			dp = container.findContainerByPath(tString);
			
			if (dp == null) {
				// Look for the target in the enclosing includes
				WireContainer outer = container.getRootView();
				// Searches each enclosing IncludeContainer outward, stopping at the first root
				// that is not an include.
				while(dp == null && outer instanceof IncludeContainer) {
					dp = outer.findContainerByPath(tString);
					outer = outer.getRootView();
				}
				
				if (dp == null) {
					Logger.error("Action", "Target " + tName + " (evaluated to '" + tString + "') was not found.");
					return null;
				}
			}
		} else {
			dp = ac;
		}
		
		return dp;
	}
	
	WireContainer resolveTarget(WireContainer c) {
		
		WireContainer rv = null;
		if (c instanceof RootView) {
			rv = (RootView) container;
		} else if (c == null) {
			// With no container given, the application's container is used both as the search
			// start and as its root.
			c = ApplicationContext.getInstance().getContainer();
			rv = c;
		} else {
			rv = c.getRootView();
		}
		
		WireContainer dp = null;
		if (properties.hasAttribute("target")) {
			// The target expression is evaluated against this action's container, not against c.
			Map<String, String> ht = resolveProperties(container, getProperties().getAttributes());
			
			String tString = ht.get("target");
			
			dp = c.findContainerByPath(tString);
			
			// The lookup falls back at most one level, to the root view of c or of its root.
			if (dp == null && c instanceof IncludeContainer) {
				dp = c.getRootView().findContainerByPath(tString);
			
			} else if (dp == null &&  rv instanceof IncludeContainer) {
				dp = rv.getRootView().findContainerByPath(tString);
			}
			
			if (dp == null) {
				Logger.error("Action", "Target " + tString + " (evaluated to '" + null + "') was not found.");
				return null;
			}
		} else {
			dp = c;
		}
		
		return dp;
	}

	public ActionManager getActionManager() {
		return actionManager;
	}

	public WireContainer getContainer() {
		return container;
	}
	
	/**
	 * Find a property, resolving references in the property expression.
	 * 
	 * @param	property	The property to find.
	 */
	String getProperty(String property) {
		return getProperties().getAttribute(property, container);
	}

	AttributeManager getProperties() {
		return properties;
	}

	List<Action> getChildren() {
		return children;
	}
	
	public String getName() {
		return name;
	}

	@Override
	public void onAnimationCancel(Animator animation) {
		// Both cancel and end complete the action. The completed flag makes whichever comes second
		// a no-op.
		complete(container);
	}

	@Override
	public void onAnimationEnd(Animator animation) {
		complete(container);
	}

	@Override
	public void onAnimationRepeat(Animator animation) {}

	@Override
	public void onAnimationStart(Animator animation) {}

	Map<String, String> getParameters() {
		return parameters;
	}

	Action getParent() {
		return parent;
	}
	
	RootView getRootContainer() {
		return toRootContainer(container);
	}
	
	RootView toRootContainer(WireContainer p) {
		if (p == null) return null;
		
		if (!(p instanceof RootView) && p.getRootView() != null) {
			// The container being referenced is not a RootView, so there must be a 
			// RootView parent.
			return p.getRootView();
		}
		// Reached for a RootView, or for a container with no root view, which then must itself be
		// a RootView.
		return (RootView) p;
	}

	String getActionType() {
		return actionType;
	}
	
	@Override
	public String toString() {
		String n = getName();
		String map = ((properties != null && properties.getAttributes() != null) ? properties.getAttributes().toString() : null);
		return actionType + " (name " + n + ") " + map;
	}

	WireContainer getInputContainer() {
		return inputContainer;
	}
	
	/**
	 * Evaluate an action given a set of attributes to check.  
	 * 
	 * @param ids	A set of strings representing the tags to check.
	 * @return		Returns <code>true</code> if any one of the tags specified
	 * 				by <code>ids</code> is present and defined.
	 */
	public boolean hasAny(String... ids) {
		for(String i : ids) {
			if (hasProperty(i)) {
				return true;
			}
		}
		
		return false;
	}

	boolean hasProperty(String p) {
		return getProperties().hasAttribute(p);
	}

	boolean isPrepared() {
		return prepared;
	}
	
	/**
	 * Iterate through each String in the "from" Map, and check whether it should
	 * be replaced with a value found in the "to" Map.  If it should be replaced,
	 * do so.  Only keys starting with '_' are treated as variables.
	 * 
	 * @param	from	The <code>Map</code> whose values will be updated in place
	 * @param	to		A <code>Map</code> whose values will be used for the 
	 * 					replacements
	 */
	Map<String, String> replaceVariables(Map<String, String> from, Map<String, String> to) {
		
		// Make sure the keys are sorted in length order so that variables that are components of others
		// (for example, _tc within _tc_dc) are replaced last.  Otherwise the shorter variable would be
		// substituted inside the longer one and the longer one would never be resolved.
		Set<String> keys = new TreeSet<String>(new Comparator<String>() {
			@Override
			public int compare(String key1, String key2) {
				// Longer keys come first; keys of equal length are all kept
				if (key1.length() > key2.length()) {
					return -1;
				} else {
					return 1;
				}
			}				
		});
		
		// Takes the key snapshot while holding the key set's lock.
		synchronized(to.keySet()) {
			keys.addAll(to.keySet());	
		}
				
		Set<String> currentKeys = from.keySet();
		for(String currentKey : currentKeys) {
			
			String currentValue = from.get(currentKey);
			// Values with no underscore cannot hold a variable and are left untouched.
			if (!currentValue.contains("_")) {
				continue;
			}
			
			// Check whether any of the keys in the input Map are found in the replacement Map 
			for(String key : keys) {
				// Example: with _tc = A and _tc_dc = B, the value x_tc_dc becomes xB. If the
				// shorter key went first it would become xA_dc.
				if (currentValue.contains(key) && key.startsWith("_")) {
					currentValue = currentValue.replace(key, to.get(key));
				}
			}
			
			// done processing variables in this attribute
			from.put(currentKey, currentValue);
		}
		
		return from;
	}	
	
	private Map<String,String> overrides;
	
	public Action() {}
	
	public Action(ActionManager anActionManager, Action pa, Map<String,String> ps) {
		properties = new AttributeManager(anActionManager.getRootContainer(), anActionManager.getRootContainer());
		properties.setAttributes(ps);
		
		actionManager = anActionManager;
		
		parent = pa;
		
		children = new ArrayList<Action>();
		
		if (ps != null) {
			// parameters is an independent copy of ps. replaceVariables and setParameters work on
			// this copy.
			parameters = new HashMap<String, String>(ps);
		} else {
			parameters = new HashMap<String, String>();
		}
		
		listeners = new ArrayList<ActionListener>();
		
		completed = false;
		doneCount = 0;
		
		created = false;
		
		// Runs inside the constructor, so subclass field initializers run afterwards and no
		// container is set yet.
		initialize();
				
		markCreated();
	}

}
