/*
 * Starts a configured launch intent for a `launch` tag and completes the action when that intent
 * reports it has finished. The intent comes from the `app` attribute or, in subroutine mode, from
 * the screen ID of the current fragment. Remaining non-empty attributes are copied into a map for
 * the intent, and a `Wire_Load` subroutine value is tagged by findSubwireId. Each error path
 * completes the action directly.
 */
package app.action;

import app.core.ApplicationContext;
import app.launch.LaunchIntent;
import app.launch.SubRoutineIntent;
import app.util2.Logger;
import app.wire.WireFragment;
import com.obsavio.android.container.IncludeContainer;
import com.obsavio.android.container.WireContainer;
import util.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class LaunchAction extends Action
{
	// Set when the action runs in subroutine mode, in which case the `app`
    // attribute is not required.
    private boolean subroutineMode = false;

	public LaunchAction(ActionManager actionManager, Action parent, Map<String, String> attributes)
	{
		super(actionManager, parent, attributes);
	}

    /**
     * Walks up from the container itself to the first IncludeContainer and returns its subwire ID,
     * falling back to subwireIdAlt when none is found.
     */
    private String findSubwireId(WireContainer container, String subwireIdAlt)
    {
        WireContainer parent = container;
        while (parent != null && (parent instanceof IncludeContainer) == false)
            parent = parent.getParentContainer();

        if (parent != null)
            return ((IncludeContainer)parent).getSubwireId();

        return subwireIdAlt;
    }

	@Override
	public void execute(final WireContainer container)
	{
		this.mergeAttributes();

        // Without an `app` attribute, the `subroutine` attribute is required and
        // the action runs in subroutine mode.
		if (!this.hasProperty("app"))
        {
            if (this.hasAny("subroutine"))
                subroutineMode = true;
            else
            {
                Logger.error("Launch", "The `app` attribute is required for the `launch` tag.");
                this.complete(container);

                return;
            }
        }

        String defaultSubwireId = null;
        LaunchIntent intent = null;

        if (subroutineMode)
        {
            // Get the screen ID of the current fragment.
            WireFragment rootFragment = (WireFragment) WireFragment.getCurrentFragment();
            defaultSubwireId = rootFragment.getScreenId();

            Logger.info("Launch", "Launching Subroutine for " + defaultSubwireId);
            // A null handler reaches the error branch below, which names the `app` property even
            // in subroutine mode.
            SubRoutineIntent contextBasedIntent = ApplicationContext.getInstance().getResultHandler(defaultSubwireId);
            if (contextBasedIntent != null)
                contextBasedIntent.setExitTarget(container);
            intent = contextBasedIntent;
        }
        else
        {
            intent = ApplicationContext.getInstance().getRequestHandler(this.getProperty("app"));
        }

		if (intent == null)
		{
			Logger.errorFormat("Launch", "No launch configuration was found for app `%s`.", this.getProperty("app"));
			this.complete(container);

			return;
		}

		// On the success path, completing the action is left to this callback rather than done
		// after launch.
		intent.setFinishCallback(
			new Runnable()
			{
				@Override
				public void run()
				{
					LaunchAction.this.complete(container);
				}
			});

		HashMap<String, String> attributes = new HashMap<String, String>();

		for (String key : this.getProperties().getAttributes().keySet())
        {
            String value = this.getProperty(key);

            // Example: with screen ID `S1` and an enclosing include whose subwire ID is `Inc`,
            // `Wire_Load` goes out as `Wire_Load_Inc`; with no include it becomes `Wire_Load_S1`.
            // Outside subroutine mode the key is dropped.
            if ("subroutine".equals(key) && "Wire_Load".equals(value))
            {
                if (!StringUtils.isEmpty(defaultSubwireId))
                {
                    String subwireId = findSubwireId(container, defaultSubwireId);
                    value = value + "_" + subwireId;
                    attributes.put(key, value);
                }
            }
            else if (!"app".equals(key) && !value.isEmpty())
            {
                // `app` only selects the intent, so it is not passed on.
                attributes.put(key, value);
            }
        }

		intent.launch(attributes);
	}
}
