package app.action;

import java.util.Map;

import app.nodes.WireException;
import app.util2.Logger;
import app.wire.WireFragment;
import com.obsavio.android.container.IncludeContainer;
import com.obsavio.android.container.RootView;
import com.obsavio.android.container.WireContainer;

/**
 * Abstract base class for in-app actions.
 *
 */
public abstract class InAppAction extends Action
{
    private WireContainer callbackTarget;
    private String cancelAction;
    private String successAction;


    /**
     * Callback names are read once here from oncancel and onsuccess; the setters can replace them
     * later.
     */
    InAppAction(ActionManager mgr, Action parent, Map<String, String> attributes)
    {
        super(mgr, parent, attributes);

        cancelAction = getProperty("oncancel");
        successAction = getProperty("onsuccess");
    }


    public WireContainer getCallbackTarget()
    {
        return callbackTarget;
    }


    String getCancelAction()
    {
        return cancelAction;
    }


    String getSuccessAction()
    {
        return successAction;
    }


    /**
     * Runs the named oncancel action through the root view's action manager, passing the
     * container's variables. Nothing runs when no name is set.
     */
    public void runCancelAction(WireContainer container)
    {
        RootView rootView;

        // A RootView or IncludeContainer is used directly as the root; any other container looks
        // up its own.
        if (container instanceof RootView || container instanceof IncludeContainer)
        {
            rootView = (RootView) container;
        }
        else
        {
            rootView = container.getRootView();
        }

        if (cancelAction != null)
        {
            try
            {
                rootView.getActionManager().runActionByName(cancelAction, container,
                                                            container.getVariables());
            }
            catch (Exception ex)
            {
                // Failures are logged, not rethrown, so the caller carries on.
                Logger.errorFormatWithThrowable("InApp", ex, "Error running 'oncancel' action (%s): %s",
                                                cancelAction, ex.getMessage());
            }
        }
    }


    /**
     * Same rules as runCancelAction, for onsuccess.
     */
    public void runSuccessAction(WireContainer container)
    {
        RootView rootView;

        if (container instanceof RootView || container instanceof IncludeContainer)
        {
            rootView = (RootView) container;
        }
        else
        {
            rootView = container.getRootView();
        }

        if (this.successAction != null)
        {
            try
            {
                rootView.getActionManager().runActionByName(successAction, container,
                                                            container.getVariables());
            }
            catch (Exception ex)
            {
                // Failures are logged, not rethrown.
                Logger.errorFormatWithThrowable("InApp", ex, "Error running 'onsuccess' action (%s): %s.",
                                                successAction, ex.getMessage());
            }
        }
    }


    void setCallbackTarget(WireContainer target)
    {
        callbackTarget = target;
    }


    void setCancelAction(String actionName)
    {
        cancelAction = actionName;
    }


    void setSuccessAction(String actionName)
    {
        successAction = actionName;
    }


    /**
     * <p>Error handling methods.</p>
     */

    /**
     * <p>Log an error to the debug logger and display an error message in the navigator.</p>
     *
     * @param message  The message describing the error.
     * @param ex       The exception that might have been thrown, or null.
     */
    void logError(String message, Throwable ex)
    {
        if (ex == null)
        {
            Logger.error("InApp", message);
        }
        else
        {
            Logger.errorWithThrowable("InApp", ex, message);
        }

        // The current fragment must be a WireFragment; the error is shown there as a
        // WireException.
        WireFragment currentFragment = (WireFragment) WireFragment.getCurrentFragment();

        currentFragment.showWireError(new WireException(message));
    }


    /**
     * <p>Log an error to the debug logger and display an error message in the navigator.</p>
     *
     * @param message The message describing the error.
     */
    void logMessage(String message)
    {
        // Logs without a throwable but still shows the message to the user.
        logError(message, null);
    }

    /**
     * <p>Log an exception to the debug logger and display an error message in the navigator.</p>
     *
     * <p>Uses {@link #logError(String, Throwable)} internally.</p>
     *
     * @param ex The exception to log.
     */
    void logException(Throwable ex)
    {
        // The exception's message is the text shown to the user.
        logError(ex.getMessage(), ex);
    }
}
