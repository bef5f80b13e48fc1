/*
 * Makes the action's target container fully opaque and visible on the UI thread, then completes
 * the action from that same UI-thread task.
 */
package app.action;

import com.obsavio.android.container.WireContainer;

import app.wire.WireFragment;

import java.util.Map;

public class ContainerShowAction extends Action {


    public ContainerShowAction(ActionManager actionManager, Action parent, Map<String, String> parameters) {
        super(actionManager, parent, parameters);

    }

    @Override
    public void execute(final WireContainer container) {
        final WireContainer target = getTargetContainer();
        if (container != null) {
            WireFragment.getCurrentActivity().runOnUiThread(new Runnable() {
                public void run() {

                    if (target != null) {
                        // Alpha is forced to 1.0 before show, so a container whose alpha was
                        // lowered still appears.
                        target.setAlpha(1.0F);
                        target.show();
                    }
                    // complete runs on the UI thread only after the target, if resolved, is shown.
                    ContainerShowAction.this.complete(container);
                }
            });
        }
	}
}
