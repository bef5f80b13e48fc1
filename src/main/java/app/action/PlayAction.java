package app.action;

import com.obsavio.android.container.RootView;
import com.obsavio.android.container.WireContainer;

import app.util2.Logger;

import java.util.Map;

/**
 * Runs a named action defined in an action manager.
 * 
 */
public class PlayAction extends Action {
	
	public PlayAction(ActionManager am, Action p, Map<String,String> a) {
		super(am, p, a);
	}

	/**
	 * Run a named action.
	 */
	@Override
	public void execute(WireContainer w) {
		try {
			// Must come before resolveTarget so references in the target attribute are already
			// resolved.
			this.mergeAttributes();
			
			// Get the target of the action call and resolve any references to properties
			WireContainer dp = resolveTarget(w);
			
			// Get the named animation to run
			String animationName = this.properties.getAttribute("action", w);
			
			if (animationName == null) {
				// The action attribute takes precedence, and anim is used only when it is absent.
				animationName = this.properties.getAttribute("anim", w);
			}
			
			// Accept "yes" or "YES" as flags to use superwire
			if (this.properties.getAttribute("superwire", dp) != null && this.properties.getAttribute("superwire", dp).equalsIgnoreCase("yes")) {
				//
				// --- Superwire method of calling actions ----------------------------------------
				//
				
				// superwire: look the action up in the root container's action manager, then in
				// the enclosing root view's action manager, and run it.
				RootView cc = getRootContainer();
					
				try {
					Action a = cc.getActionManager().getAction(animationName);
					
					// Fall back to the enclosing root view's action manager
					if (a == null) {
						a = cc.getRootView().getActionManager().getAction(animationName);
						// cc is switched to the manager that owns the action, so it runs there
						// with that root as context.
						if (a != null) cc = cc.getRootView();
					}
					
					if (a != null) {
						// Forces all children of the found action to start together.
						a.sequential = false; // force parallel action invocation
						cc.getActionManager().runActionWithVariables(a, dp, this.properties.getAttributes(), cc);						
					} else {
						throw new Exception("Couldn't find action.");
					}
					
				} catch (Exception l) {
					Logger.errorFormatWithThrowable("Play", l, "Error playing superwire action %s: %s", animationName, l.getMessage());
					complete(w);
				}
				//
				// --- /Superwire method of calling actions ------------------------------------
				//
			} else {
				RootView rvw = getRootContainer();
				
				ActionManager am = rvw.getActionManager();
				
				//
				// --- Standard method of running an action -------------------------------------
				//
				
				// Get a reference to the named action to run
				Action source = am.getAction(animationName);
				
				if (source != null) {
					// A fresh instance is run so repeated plays do not share completion state with
					// the stored action.
					Action actionCopy = am.instantiate(source);
					actionCopy.addListener(this); // make sure the copy knows to notify us
					actionManager.runActionWithVariables(actionCopy, dp, this.properties.getAttributes(), dp);
					
				} else {
					throw new Exception(String.format("Action %s could not be found.", animationName));
				}
				//
				// --- /Standard method of running an action ------------------------------------
				//						
			}
			
		} catch(Exception e) {
			Logger.errorFormatWithThrowable("Play", e, "Error playing action: %s", e.getMessage());
			complete(w);
		}
		
		finally
		{
			// Always runs, so a play completes as soon as it has started the named action, without
			// waiting for it. The call in catch is harmless because complete() runs only once.
			complete(w);
		}
	}
}
