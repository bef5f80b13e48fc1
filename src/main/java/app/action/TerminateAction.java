/*
 * Resolves a target container and asks it to load a container type described by this action's
 * properties. When the "type" property is "terminate" or "exit", in any letter case, the root
 * container replaces the resolved target. Nothing is loaded if the chosen target is null. complete
 * runs in the finally block, so it happens even when resolving or loading throws.
 */
package app.action;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.obsavio.android.container.WireContainer;

/**
 * Terminate action implementation; the exit types act on the root container.
 *
 *
 */
public class TerminateAction extends Action
{

    private static final List<String> exitTypes = Arrays.asList("terminate", "exit");


    public TerminateAction(ActionManager mgr, Action parent, Map<String, String> attributes)
    {
        super(mgr, parent, attributes);
    }


    @Override
    public void execute(WireContainer container)
    {
        try
        {
            WireContainer target = resolveTarget(container);
            String type = getProperty("type");

            if (isExitType(type))
            {
                target = getRootContainer();
            }

            if (target != null)
            {
                target.loadContainerType(getProperties());
            }
        }
        finally
        {
            // complete regardless of success or failure
            complete(container);
        }
    }


    boolean isExitType(String type)
    {
        // Lowercasing with Locale.US keeps the match the same on every device locale, so "EXIT"
        // still matches "exit". A null type never counts as an exit type.
        return type != null && exitTypes.contains(type.toLowerCase(Locale.US));
    }
}
