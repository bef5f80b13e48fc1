/*
 * Flow step that releases the session's communication client and then points the flow at the item
 * named by its "next" parameter. parseParams stores only that connector; execute and
 * getValidationMessages both read its label through nextItemName, which yields an empty string
 * until a connector is parsed.
 */
package app.flow;

import flow.UserAction;
import app.definition.Pair2;
import app.language.LanguageManager;
import session.ClientSession;

import java.util.ArrayList;

/**
 * This class represents an action that disconnects the application
 * from the host. 
 * <p><p>Format:
 * <p><p>NextConnector
 */
final public class DisconnectAction extends AppElement
{
	private Pair2 nextLink;

	public DisconnectAction(String id, String detail)
	{
		super(id, detail);
	}

	@Override
	public boolean execute(ClientSession session, UserAction appDef)
	{
		session.commClient.release(); // Disconnect Comms
		// Setting status to the next label is how the flow advances; with no connector the status
		// becomes empty.
		session.appState.status = nextItemName();
		
		return true;
	}

	@Override
	public String getName()
	{
		return "DisconnectFromServer";
	}

	@Override
	public String getParamSummary()
	{
		return "";
	}

	@Override
	public boolean parseParams(ClientSession session, ArrayList<String> params)
	{		
		for (int i = 0; i < params.size(); i++) {
			String item = params.get(i);
			int colonPos = item.indexOf(':');
			// Skips entries with nothing before or after the colon, such as ":x" or "next:"; names
			// are lowercased, so "Next:" still matches.
			if (colonPos < 1 || colonPos == item.length() - 1)
				continue;
			String itemName = item.substring(0, colonPos).toLowerCase();
			String itemValue = item.substring(colonPos + 1);
			if (itemName.equals("next"))
				this.nextLink = AppElement.parseConnector(itemValue, "NextConnector");
		}
		
		return true;
	}

	@Override
	public boolean parseMoreParams(ClientSession session, ArrayList<String> params) { return false; }
	
	@Override
	public String getValidationMessages(
			UserAction appDef,
			String flowName,
			String itemNumber,
			int level)
	{
		StringBuilder message = new StringBuilder();

		// Check to see that next items exists
		UserAction.validateItemRef(appDef, message, flowName, itemNumber, getName(), getDetail(), this.nextItemName(), LanguageManager.getMainString("NextItem_Next"), level);

		return message.toString();
	}	
	
	public String nextItemName()
	{
		if (this.nextLink == null) return "";
		return this.nextLink.label;
	}
}
