/*
 * Refreshes the data source of the action's target container on the UI thread. If the target is
 * missing or has a "sticky" attribute, only a warning is logged. complete is called as soon as the
 * refresh has been posted, without waiting for it to run.
 */
package app.action;

import app.util2.Logger;
import app.wire.WireFragment;
import com.obsavio.android.container.WireContainer;

import java.util.Map;

/**
 * Unload action implementation.
 *
 */
public class UnloadAction extends Action
{

    public UnloadAction(ActionManager mgr, Action parent, Map<String, String> attributes)
    {
        super(mgr, parent, attributes);
    }


    @Override
    public void execute(WireContainer container)
    {
        final WireContainer target = getTargetContainer();

        if (target != null && !target.hasAttribute("sticky"))
        {
            WireFragment.getCurrentActivity().runOnUiThread(new Runnable()
            {
                public void run()
                {
                    target.refreshDataSource();
                }
            });
        }
        else
        {
            Logger.warnFormat("Unload", "Unload target %s wasn't found or has sticky enabled.", getProperty("target"));
        }
        // complete is reached on both branches, so a skipped unload still finishes the action.
        complete(container);
    }
}
