/*
 * Writes a message to the log at a level chosen by the `level` attribute, and can dump a container
 * found by path from the `container` attribute. The message is evaluated against the container by
 * a PropertyManager before logging. The finally block completes the action on every exit,
 * including the early returns for missing attributes.
 */
package app.action;

import app.util2.ContainerLogger;
import app.util2.Logger;
import com.obsavio.android.container.WireContainer;
import com.obsavio.android.core.PropertyManager;

import java.util.Map;

public class LogAction extends Action
{
	public LogAction(ActionManager actionManager, Action parent, Map<String, String> attributes)
	{
		super(actionManager, parent, attributes);
	}
	
	@Override
	public void execute(WireContainer container)
	{
		try
		{
			String message = this.getProperty("message");
			String sourceContainerId = this.getProperty("container");
				
			// The container dump happens before the message check, so a `container` attribute
			// alone logs the container and then returns at the null-message check.
			if(sourceContainerId != null)
			{
				WireContainer sourceContainer = container.findContainerByPath(sourceContainerId);
				ContainerLogger.logContainer(sourceContainer);
			}
			
			if(message == null && sourceContainerId == null)
			{
				Logger.error("LogAction", "Either the 'message' attribute or the 'container' attribute is required for the `log` action.");
				return;
			}
			
			if(message == null)
				return;
			
			// evaluate message if it contains booleans.
			PropertyManager propertyManager = new PropertyManager();
			message = propertyManager.evaluate(message, container);
			
			String logLevel = this.getProperty("level");

			String logMessage = message;
			
			// Level matching ignores case; a missing or unknown level falls through to info.
			if("verbose".equalsIgnoreCase(logLevel))
				Logger.verbose("LogAction", logMessage);
			else if("debug".equalsIgnoreCase(logLevel))
				Logger.debug("LogAction", logMessage);
			else if("warn".equalsIgnoreCase(logLevel))
				Logger.warn("LogAction", logMessage);
			else if("error".equalsIgnoreCase(logLevel))
				Logger.error("LogAction", logMessage);
			else
				Logger.info("LogAction", logMessage);
		}
		finally
		{
			this.complete(container);
		}
	}
}
