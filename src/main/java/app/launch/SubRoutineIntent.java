package app.launch;

import android.content.Intent;

import com.brinetia.mobileclient.appmain.AppMain;
import com.obsavio.android.container.IncludeContainer;
import com.obsavio.android.container.RootView;
import com.obsavio.android.container.WireContainer;

import app.action.Action;
import app.action.ActionManager;
import app.core.ApplicationContext;
import app.nodes.WireException;
import app.util2.Logger;
import app.wire.WireFragment;

import util.ServiceRegistry;

public class SubRoutineIntent extends LaunchIntent {

	/**
	 * Once set from "subroutineexittarget" or setExitTarget, it is kept for later exits handled by
	 * this instance.
	 */
	private WireContainer exitTarget = null;

	@Override
	public String getName() {
		return "subroutine";
	}

	@Override
	public int getRequestCode() {
		return 1200;
	}

	@Override
	public void execute() {
		String param = getParam("subroutine");
		// Starts the subroutine named by the "subroutine" parameter; both flags are false here.
		AppMain.controller.queueWireEvent(param, false, false);
	}

	@Override
	public String handleResult(int resultCode, Intent data) {
		ServiceRegistry.logger.logError(3, "SubRoutineIntent::onReturn" + resultCode, null);
		// handle the "onsubroutineexit" event if specified
		if (this.getParam("onsubroutineexit") != null) {
			RootView root = ApplicationContext.getInstance().getContainer();

			try {
				ActionManager actionMgr = root.getActionManager();
				Action a = actionMgr.getAction(this.getParam("onsubroutineexit"));
				// look the action up on the root view as well, so that includes can respond
				// to events raised from subroutines
				if (a == null && root instanceof IncludeContainer) {
					RootView rootView =  root.getRootView();
				    if (rootView != null){
				    	a = rootView.getActionManager().getAction(this.getParam("onsubroutineexit"));
				    }
				} 
				
				//Override the exit target (the return container in a subroutine)
				if (this.getParam("subroutineexittarget") != null){
					// The path is resolved from the current container and overrides any target set
					// earlier.
					exitTarget = root.findContainerByPath(this.getParam("subroutineexittarget"));
				}
				
				if (a != null){
					// The action runs against exitTarget, which is null unless it was set.
					actionMgr.runActionWithVariables(a, exitTarget, null, root);
				} else {
					((WireFragment)WireFragment.getCurrentFragment()).showWireError(new WireException("Action Not Found with Name" + this.getParam("onsubroutineexit")));
				}
			} catch (Exception ex) {
				Logger.errorFormatWithThrowable("SubRoutineIntent", ex,
						"There was an error running an ONHIDE event: %s.",
						ex.getMessage());
			}
		} else {
			//no custom subroutine exit event defined - hand the exit code back to the controller
			AppMain.controller.exitSubroutine(0x03);
		}
		// Always null, so no "_launchresults" is added.
		return null;
	}

	/*
	 * Sets the container the exit action runs against.
	 */
	public void setExitTarget(WireContainer exitTarget) {
		this.exitTarget = exitTarget;
	}

}
